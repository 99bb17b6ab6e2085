/*
 * Checked exception with a message only, used for unknown services and methods and for refused
 * forwarding.
 */
package com.selrario.cldc.Activation;

public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }
}
