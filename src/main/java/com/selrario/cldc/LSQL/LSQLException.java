/*
 * Checked exception for LSQL failures, built from a message or from the message of another
 * exception.
 */
package com.selrario.cldc.LSQL;

public class LSQLException extends Exception {

    public LSQLException(String string) {
        super(string);
    }

    public LSQLException(Exception x) {
        super(x.getMessage());
    }

}
