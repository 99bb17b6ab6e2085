/*
 * Signals ControlledQueue use after close: any enqueue, or a dequeue when the queue is empty.
 */
package com.selrario.cldc.util;

 public class QueueClosedException extends Exception {
    
    public QueueClosedException() {
        super();
    }
}
