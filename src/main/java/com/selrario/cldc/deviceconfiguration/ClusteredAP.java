/*
 * Wraps a configuration record of type cluster-member that describes one access point in a
 * cluster. All reads and writes go through the adapter's accessors on the wrapped ConfigObject. A
 * record is either taken from an existing ConfigObject or built from a ClusterMember.
 */
package com.selrario.cldc.deviceconfiguration;

import com.selrario.cldc.clustermembership.ClusterMember;

public class ClusteredAP extends ConfigObjectAdapter {

    public final static String TYPE = "cluster-member";
    public final static PrimaryKey PK = Schema.PK_IS_NAME_ATTRIBUTE;
    public static final String LOCATION = "location";
    public static final String MAC = "mac";
    public static final String IP = "ip";
    public static final String ENABLED = "enabled";
    public static final String REMOVED = "removed";
    public static final String RADIO_MACS = "radio_macs";
    public static final String[] SHARED_FIELDS = new String[]{
            LOCATION, MAC, IP, ENABLED, REMOVED, RADIO_MACS
    };

    public ClusteredAP(ConfigObject object) {
        super(object);
    }

    /**
     * New records start enabled and not marked for removal. The member id is stored twice: as the
     * name attribute, which serves as primary key under PK_IS_NAME_ATTRIBUTE, and as the mac
     * field, which both id() and macAddress() read.
     */
    public ClusteredAP(Schema schema, ClusterMember aMember) {
        super(new ConfigObject(schema));
        setType(TYPE);
        setNameAttribute(aMember.id());
        field(MAC, aMember.id());
        field(IP, aMember.ipAddress());

        booleanField(ENABLED, true);
        booleanField(REMOVED, false);
        field(LOCATION, aMember.location());
        field(RADIO_MACS, aMember.radioMacs());
    }

    private void setType(String aType) {
        getObject().setType(aType);
    }

    public String location() {
        return field(LOCATION);
    }

    public String id() {
        return field(MAC);
    }

    public String ipAddress() {
        return field(IP);
    }

    public void ipAddress(String anIp) {
        field(IP, anIp);
    }

    public boolean isMarkedForRemoval() {
        return booleanField(REMOVED);
    }

    public void location(String aLocation) {
        field(LOCATION, aLocation);
    }

    public String macAddress() {
        return field(MAC);
    }

    public String radioMacs() {
        return field(RADIO_MACS);
    }
}
