/*
 * Checked exception that wraps another exception by copying only its message, not the exception
 * itself as a cause.
 */
package com.selrario.cldc.LSQL;

public class APConfException extends Exception {

    APConfException(Exception x) {
        super(x.getMessage());
    }

}
