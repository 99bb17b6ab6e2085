package com.selrario.cldc.util;

 /**
 * declaration for a runnable that can be stopped 
 */
public interface ControlledThread extends Runnable {

    /**
     * Runnable that can be started and waited on until it stops.
     */
    void waitForStop();

    void start();

}
