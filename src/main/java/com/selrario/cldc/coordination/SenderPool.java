/*
 * Bounds how many sender threads run at once and lets the caller wait for them all. The caller
 * starts each thread and then passes it to add, which blocks while maxThreads or more tracked
 * threads are alive, joining and dropping the oldest tracked thread each time; awaitCompletion
 * joins whatever is still tracked.
 */
package com.selrario.cldc.coordination;

import com.selrario.cldc.util.Log;

import java.util.Enumeration;
import java.util.Vector;

public class SenderPool
{
    private final int maxThreads;
    private final Vector threads = new Vector();

    public SenderPool(int maxThreads)
    {
        this.maxThreads = maxThreads;
    }

    /**
     * Threads dropped by add were already joined; this joins the rest in insertion order.
     */
    public synchronized void awaitCompletion()
    {
        Enumeration enumeration = threads.elements();
        while(enumeration.hasMoreElements())
        {
            Thread thread = (Thread) enumeration.nextElement();
            try
            {
                thread.join();
            }
            catch(InterruptedException e)
            {
                Log.error(e);
            }
        }
    }

    public synchronized void add(Thread sender)
    {
        threads.addElement(sender);
        // Example with maxThreads 3: after the third still-running sender is added, countLiving is
        // 3, so the first is joined and removed; add returns with two tracked, and at most three
        // ever run together.
        while(countLiving() >= maxThreads)
        {
            waitForSomeoneToDie();
        }
    }

    void waitForSomeoneToDie()
    {
        Log.debug("waiting for a sender to die");
        // Joins the oldest tracked thread rather than whichever finishes first.
        if(threads.size() > 0)
        {
            Thread sender = (Thread) threads.elementAt(0);
            threads.removeElementAt(0);
            try
            {
                sender.join();
                sender = null;
            }
            catch(InterruptedException e)
            {
                Log.error(e);
            }
        }
        Log.debug("sender dead");
    }

    int countLiving()
    {
        Enumeration enumeration = threads.elements();
        int ret = 0;
        while(enumeration.hasMoreElements())
        {
            Thread sender = (Thread) enumeration.nextElement();
            if(sender.isAlive())
                ret++;
        }

        Log.debug("senders living: " + ret + " ");
        return ret;
    }
}
