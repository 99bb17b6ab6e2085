/*
 * Callback interface the LSQL message receiver calls. One method handles a whole-configuration
 * change notice and the other handles a notice that carries one changed object.
 */
package com.selrario.cldc.LSQL;

import com.selrario.cldc.DataPath.XMLRepresentationException;
import com.selrario.cldc.deviceconfiguration.ConfigObject;
import com.selrario.cldc.net.MalformedHTTPMessageException;

import java.io.IOException;

public interface ConfigurationChangeListener {
    public void handleConfigurationChange()
            throws XMLRepresentationException, IOException,
            MalformedHTTPMessageException, LSQLException, APConfException;
    public void handleObjectChange( ConfigObject object );
}
