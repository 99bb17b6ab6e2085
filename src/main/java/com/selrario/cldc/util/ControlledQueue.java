/*
 * A thread-safe FIFO queue. enqueue appends an item and wakes waiting threads, dequeue blocks
 * while the queue is empty and then removes the oldest item, and close wakes all waiters so that
 * they fail with QueueClosedException.
 */
package com.selrario.cldc.util;

import java.util.Vector;

 public class ControlledQueue {
    
    private boolean closed = false;
        
    private Vector list = new Vector ();
    
    public ControlledQueue() {    
    }
    
    public synchronized void enqueue(Object o) throws QueueClosedException {
        checkOpen();
        list.addElement(o);
        notifyAll();
    }
    
    public synchronized Object dequeue() throws QueueClosedException {
        // Closure is checked only while the queue is empty, so items already queued are still
        // returned after close(). An interrupt is ignored and the wait resumes.
        while (list.size() <= 0) {
            checkOpen();
            try {
                wait();
            } catch (InterruptedException ex) {
                // fall through
            }
        }
        Object o = list.elementAt(0);
        list.removeElementAt(0);
        list.trimToSize();
        return o;
    }
    
    private void checkOpen() throws QueueClosedException {
        if (closed) {
            throw new QueueClosedException();
        }
    }
    
    public synchronized boolean isOpen() {
        return !closed;
    }
    
    public synchronized void close() {
        closed = true;
        this.notifyAll();
    }
}
