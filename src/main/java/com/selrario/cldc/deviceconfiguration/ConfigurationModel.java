/*
 * Holds the node's in-memory configuration, indexed by type and key through IndexedConfiguration,
 * and keeps it in step with the local store reached through the node's lsqlClient. populate
 * reloads everything from the store's document. handleConfigurationChange reloads, corrects this
 * node's location, notifies the RADIUS server and channel planner, and broadcasts the shared
 * objects to the cluster. Lists arriving from elsewhere are merged by comparing shared content
 * only. writeToAPConf also compares locally written fields against a freshly loaded copy and
 * applies the result to the store.
 */
package com.selrario.cldc.deviceconfiguration;

import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.LSQL.APConfException;
import com.selrario.cldc.LSQL.ConfigurationChangeListener;
import com.selrario.cldc.LSQL.LSQLException;
import com.selrario.cldc.channelplanner.ChannelPlanner;
import com.selrario.cldc.messaging.Message;
import com.selrario.cldc.net.MalformedHTTPMessageException;
import com.selrario.cldc.net.SocketException;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.radius.RadiusServer;
import com.selrario.cldc.synchronization.SynchronizationSetMessage;
import com.selrario.cldc.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ConfigurationModel extends IndexedConfiguration implements ConfigurationChangeListener, MutableConfiguration, ConfigurationSource {

    /**
     * Values for the shareAndLocal flag: false limits comparisons to shared objects and fields,
     * true also takes in what the schema writes locally.
     */
    private static final boolean SHARED_ONLY = false;
    private static final boolean SHARED_AND_LOCAL = true;

    final OrchestratorNode node;
    private RadiusServer radiusServer;
    private ChannelPlanner channelPlanner;

    public ConfigurationModel(OrchestratorNode aNode) {
        node = aNode;
    }

    /**
     * Replaces all objects from the store's document, then pushes the cluster id into the node's
     * master criteria. A document without the orchestrator record fails in exportState after the
     * objects have already been replaced.
     */
    public synchronized void populate() throws XMLRepresentationException, IOException, MalformedHTTPMessageException, SocketException {
        byte[] configText = node.lsqlClient().configAsDocument();
        createObjects(new ConfigDOM(node.schema(), configText));
        exportState();
    }

    private synchronized void createObjects(ConfigDOM aConfig) {
        // Clearing first makes objects missing from the new document disappear instead of
        // lingering.
        types.clear();
        Enumeration objects = aConfig.objects();
        while (objects.hasMoreElements()) {
            ConfigObject aRecord = (ConfigObject) objects.nextElement();
            addObject(aRecord);
        }
    }

    public synchronized void addObject(ConfigObjectAdapter aPrototype) {
        addObject(aPrototype.getObject());
    }

    private void exportState() throws ElementNotFoundException {
        String clusterId = getOrchestratorConfig().getClusterId();
        node.masterCriteria().setClusterId(clusterId);
    }

    public void notifyRadiusServer() {
        radiusServer.handleConfigChanged(this);
    }

    /**
     * An XMLRepresentationException here is logged and leaves the channel planner on its earlier
     * configuration.
     */
    public void notifyChannelPlanner() {
        try {
            channelPlanner.handleConfigChanged(getChannelPlannerConfig());
        }
        catch (XMLRepresentationException e) {
            warning(e);
        }
    }

    public synchronized OrchestratorConfig getOrchestratorConfig() throws ElementNotFoundException {
        return new OrchestratorConfig(node.masterCriteria(), getSingleton(OrchestratorConfig.PK));
    }

    public synchronized DebugConfig getDebugConfig() throws ElementNotFoundException {
        return new DebugConfig(getSingleton(DebugConfig.PK));
    }

    public synchronized SystemConfig getHostConfig() throws ElementNotFoundException {
        return new SystemConfig(getSingleton(SystemConfig.PK));
    }

    /**
     * aPK.value() serves as both the type name of the table and the key inside it. A missing entry
     * raises ElementNotFoundException rather than returning null.
     */
    private ConfigObject getSingleton(PKSingleton aPK) throws ElementNotFoundException {
        Hashtable table = getTypeTable(aPK.value());
        ConfigObject found = (ConfigObject) table.get(aPK.value());
        if (null == found) {
            throw new ElementNotFoundException("couldn't find singleton " + aPK.value());
        }
        return found;
    }


    /**
     * Builds a separate IndexedConfiguration holding only objects whose type the schema marks as
     * shared. This is what gets broadcast and what incoming lists are compared with.
     */
    public synchronized ObjectList currentObjects() {
        IndexedConfiguration shared = new IndexedConfiguration();
        Enumeration itTypes = types.elements();
        while (itTypes.hasMoreElements()) {
            Hashtable allObjects = (Hashtable) itTypes.nextElement();
            Enumeration itObjects = allObjects.elements();
            while (itObjects.hasMoreElements()) {
                ConfigObject object = (ConfigObject) itObjects.nextElement();
                if (object.isShared()) {
                    shared.addObject(object);
                }
            }
        }
        return shared;
    }

    /**
     * The current shared state is the previous state and the incoming list the new one. Objects
     * only the sender has are added, objects only this model has are deleted, and differing shared
     * fields are updated, all applied back onto this model.
     */
    public synchronized void updateFromObjectList(ObjectList objects) throws LSQLException, APConfException {
        ConfigurationChanges changeSet = listDifferences(currentObjects(), objects, SHARED_ONLY);
        changeSet.apply(this);
    }

    /**
     * Yields the changes that turn aModelToChangeFrom into this model, comparing both models'
     * shared objects with locally written fields included.
     */
    public synchronized ConfigurationChanges changesFrom(ConfigurationModel aModelToChangeFrom) {
        return listDifferences(aModelToChangeFrom.currentObjects(), currentObjects(), SHARED_AND_LOCAL);
    }

    /**
     * Deletions and updates come from walking the previous state and additions from walking the
     * new state. Objects are matched across the two states by defines and definition.
     */
    private synchronized ConfigurationChanges listDifferences(ObjectList aPreviousState, ObjectList aNewState, boolean shareAndLocal) {
        ConfigurationChanges changeSet = new ConfigurationChanges(node);
        updatesAndDeletions(aPreviousState, aNewState, changeSet, shareAndLocal);
        additions(aPreviousState, aNewState, changeSet, shareAndLocal);
        return changeSet;
    }

    private synchronized void additions(ObjectList aPreviousState, ObjectList aNewState, ConfigurationChanges aChangeSet, boolean shareAndLocal) {
        Enumeration newValues = aNewState.elements();
        while (newValues.hasMoreElements()) {
            ConfigObject e = (ConfigObject) newValues.nextElement();
            if (include(e, shareAndLocal)) {
                if (!aPreviousState.defines(e)) {
                    aChangeSet.add(e);
                }
            }
        }
    }

    /**
     * An object takes part when its type is shared, or, with shareAndLocal true, when the schema
     * writes it locally.
     */
    private final boolean include(ConfigObject e, boolean shareAndLocal) {
        return node.schema().isShared(e) || (shareAndLocal && node.schema().writeLocally(e));
    }

    /**
     * An included old object that is absent from the new state is deleted. Otherwise its new
     * definition is diffed against it, and an update is queued only if a field changed. Fields
     * that exist only in the old object are not reported, since differencesFrom walks the new
     * object's fields.
     */
    private synchronized void updatesAndDeletions(ObjectList aPreviousState, ObjectList aNewState, ConfigurationChanges aChangeSet, boolean shareAndLocal) {
        Enumeration oldValues = aPreviousState.elements();
        while (oldValues.hasMoreElements()) {
            ConfigObject e = (ConfigObject) oldValues.nextElement();
            if (include(e, shareAndLocal)) {
                if (!aNewState.defines(e)) {
                    aChangeSet.delete(e);
                }
                else {
                    ConfigObject x = aNewState.definition(e);
                    FieldChanges2 changes = x.differencesFrom(e, shareAndLocal);
                    if (changes.count() > 0) {
                        aChangeSet.update(changes);
                    }
                }
            }
        }
    }

    private void debug(String aString) {
        Log.debug(aString);
    }

    public synchronized void setRadiusServer(RadiusServer radiusServer) {
        this.radiusServer = radiusServer;
    }

    public void setChannelPlanner(ChannelPlanner channelPlanner) {
        this.channelPlanner = channelPlanner;
    }


    /**
     * The views wrap the stored objects themselves, so setters on a returned ClusteredAP change
     * this model; patchLocation relies on this.
     */
    public synchronized Enumeration getClusteredAPs() {
        Hashtable apConfiguration = getTypeTable(ClusteredAP.TYPE);
        Vector apList = new Vector();
        if (apConfiguration != null) {
            Enumeration aps = apConfiguration.elements();
            while (aps.hasMoreElements()) {
                ConfigObject object = (ConfigObject) aps.nextElement();
                apList.addElement(new ClusteredAP(object));
            }
        }
        return apList.elements();
    }

    /**
     * A later record with the same username replaces an earlier one in the result.
     */
    public synchronized Hashtable getWirelessUsers() {
        Hashtable users = getTypeTable("radius-user");
        Hashtable usersByName = new Hashtable();
        if (users != null) {
            Enumeration de = users.elements();
            while (de.hasMoreElements()) {
                WirelessUser u = new WirelessUser((ConfigObject) de.nextElement());
                usersByName.put(u.username(), u);
            }
        }
        return usersByName;
    }

    public synchronized ConfigObject getChannelPlannerConfig() {
        Hashtable table = getTypeTable("channel-planner");
        return (ConfigObject) table.get("channel-planner");
    }

    public Schema schema() {
        return node.schema();
    }

    /**
     * The clusterable flag is read before populate so it can be compared with the reloaded value;
     * only a change from not clusterable to clusterable makes the node leave standalone mode.
     * Network and XML failures are logged as warnings and any other exception as an error, so none
     * propagate to the caller.
     */
    public synchronized void handleConfigurationChange() throws LSQLException, APConfException {
        try {
            node.lsqlMessageReceiver().setLocallyModifiedIfClustered();
            boolean clusteredOrchestrator = getOrchestratorConfig().clusterable();
            populate();
            patch();
            notifyRadiusServer();
            notifyChannelPlanner();
            distributeConfiguration();
            boolean clusteringJustEnabled = !clusteredOrchestrator && getOrchestratorConfig().clusterable();
            if (clusteringJustEnabled) {
                node.exitStandalone();
            }
        }
        catch (XMLRepresentationException e) {
            warning(e);
        }
        catch (IOException e) {
            warning(e);
        }
        catch (MalformedHTTPMessageException e) {
            warning(e);
        }
        catch (SocketException e) {
            warning(e);
        }
        catch (Exception e) {
            Log.error(e);
        }
    }

    /**
     * Returns true only when a location was corrected and written back, and writeToAPConf also
     * reloads this model.
     */
    public synchronized boolean patch() throws LSQLException, APConfException, XMLRepresentationException, IOException, MalformedHTTPMessageException, SocketException {
        if (patchLocation()) {
            writeToAPConf();
            return true;
        }
        return false;
    }

    /**
     * Looks for cluster-member records whose mac equals this node's id. The first one whose
     * location differs from the orchestrator's location gets that location in memory, and true is
     * returned at once. Matching records that already agree are passed over.
     */
    private synchronized boolean patchLocation() throws ElementNotFoundException {
        String defaultLocation = getOrchestratorConfig().location();
        Enumeration e = getClusteredAPs();
        String myId = node.getNodeId();
        while (e.hasMoreElements()) {
            ClusteredAP clusteredAp = (ClusteredAP) e.nextElement();
            if (clusteredAp.id().equals(myId)) {
                if (!defaultLocation.equals(clusteredAp.location())) {
                    clusteredAp.location(defaultLocation);
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized void distributeConfiguration() throws ElementNotFoundException, XMLRepresentationException, IOException, MalformedHTTPMessageException, LSQLException, APConfException, SocketException {
        node.coordinationAgent().broadcast(asSynchronizationSet());
    }

    private void warning(Exception e) {
        Log.warning(e);
    }

    /**
     * Loads a second model straight from the store as the reference and diffs this model against
     * it with locally written fields included. It applies the result through the store client,
     * calls setLocalRunningConfig, and then reloads so this model reflects what the store now
     * holds.
     */
    public synchronized void writeToAPConf() throws LSQLException, APConfException, XMLRepresentationException, IOException, MalformedHTTPMessageException, SocketException {
        ConfigurationModel reference = new ConfigurationModel(node);
        reference.populate();
        ConfigurationChanges changes = changesFrom(reference);
        changes.apply(node.lsqlClient());
        node.lsqlClient().setLocalRunningConfig();
        populate();
    }

    public synchronized Message asSynchronizationSet() throws ElementNotFoundException {
        return new SynchronizationSetMessage(node, currentObjects());
    }

    /**
     * A change for an object this model does not define is silently ignored; otherwise the stored
     * object is updated in place.
     */
    public synchronized void updateObject(FieldChanges2 changes) throws LSQLException, APConfException {
        ConfigObject definition = findDefinition(changes.object());
        if (null != definition) {
            definition.updateFrom(changes);
        }
    }

    public void deleteObject(ConfigObjectAdapter anX) throws LSQLException, APConfException {
        deleteObject(anX.getObject());
    }

    public void handleObjectChange(ConfigObject configObject) {
        node.objectChangeProcessor().handleObjectChange(configObject);
    }
}
