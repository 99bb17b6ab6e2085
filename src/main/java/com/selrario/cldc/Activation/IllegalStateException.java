/*
 * Checked exception with a message only; inside this package it hides
 * java.lang.IllegalStateException.
 */
package com.selrario.cldc.Activation;

public class IllegalStateException extends Exception {
    public IllegalStateException(String message) {
        super(message);
    }
}
