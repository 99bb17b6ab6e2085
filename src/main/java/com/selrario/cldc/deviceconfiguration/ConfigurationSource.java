/*
 * Gives access to wireless users; ConfigurationModel keys them by username.
 */
package com.selrario.cldc.deviceconfiguration;

import java.util.Hashtable;

public interface ConfigurationSource {
    Hashtable getWirelessUsers();
}
