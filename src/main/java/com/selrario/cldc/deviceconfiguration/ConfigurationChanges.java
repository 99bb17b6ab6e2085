/*
 * Collects the additions, deletions and field updates found between two configuration states and
 * replays them onto a MutableConfiguration. Each entry is first checked with the node schema's
 * filter, and entries for which it returns true are not queued. apply runs deletions, then
 * additions, then updates. An APConfException from any call ends apply and leaves the later
 * entries unapplied.
 */
package com.selrario.cldc.deviceconfiguration;

import com.selrario.cldc.LSQL.APConfException;
import com.selrario.cldc.LSQL.LSQLException;
import com.selrario.cldc.orchestrator.OrchestratorNode;
import com.selrario.cldc.util.Log;

import java.util.Enumeration;
import java.util.Vector;

public class ConfigurationChanges {

    private final OrchestratorNode node;

    private final Vector additions = new Vector();
    private final Vector deletions = new Vector();
    private final Vector updates = new Vector();


    ConfigurationChanges(OrchestratorNode node) {
        this.node = node;
    }

    private boolean filter(ConfigObject anX) {
        return node.schema().filter(anX);
    }

    private void amend(FieldChanges2 anX) {
        node.schema().amend(anX);
    }

    /**
     * Synchronized like the queueing methods, so no entry can be queued while the lists are being
     * replayed.
     */
    public synchronized void apply(MutableConfiguration aFactory) throws LSQLException, APConfException {
        applyDeletions(aFactory);
        applyAdditions(aFactory);
        applyUpdates(aFactory);
    }

    private void debug(String message) {
        Log.debug("ConfigurationChanges", message);
    }

    /**
     * Each deletion gets its own try, so one failed LSQL call does not stop the remaining
     * deletions.
     */
    private void applyDeletions(MutableConfiguration aFactory) throws APConfException {
        Enumeration e = deletions.elements();
        while (e.hasMoreElements()) {
            try {
                aFactory.deleteObject((ConfigObject) e.nextElement());
            }
            catch (LSQLException e1) {
                handleLSQLException(e1);
            }
        }
    }

    /**
     * Logs the failure; the object that failed is skipped.
     */
    private void handleLSQLException(LSQLException anException) {
        Log.error("ConfigurationChanges", anException);
    }

    private void applyAdditions(MutableConfiguration aFactory) throws APConfException {
        Enumeration e = additions.elements();
        while (e.hasMoreElements()) {
            try {
                aFactory.addObject((ConfigObject) e.nextElement());
            }
            catch (LSQLException e1) {
                handleLSQLException(e1);
            }
        }
    }

    /**
     * Each FieldChanges2 names its target object and the changed fields; the receiving
     * configuration decides how to apply it.
     */
    private void applyUpdates(MutableConfiguration aFactory) throws APConfException {
        Enumeration e = updates.elements();
        while (e.hasMoreElements()) {
            FieldChanges2 changes = (FieldChanges2) e.nextElement();
            try {
                aFactory.updateObject(changes);
            }
            catch (LSQLException e1) {
                handleLSQLException(e1);
            }
        }
    }

    public synchronized void delete(ConfigObject anX) {
        if (!filter(anX)) {
            deletions.addElement(anX);
        }
    }


    /**
     * Filtering looks at the object the change set refers to, not at the individual changed
     * fields.
     */
    public synchronized void update(FieldChanges2 anX) {
        if (!filter(anX.object())) {
            updates.addElement(anX);
        }
    }

    public synchronized void add(ConfigObject anX) {
        if (!filter(anX)) {
            additions.addElement(anX);
        }
    }
}
