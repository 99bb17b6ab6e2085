/*
 * Checked exception with a message only, thrown by waitForStop when its join is interrupted.
 */
package com.selrario.cldc.Activation;

public class ActivatorException extends Exception {
    public ActivatorException(String message) {
        super(message);
    }
}
