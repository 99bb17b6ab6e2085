/*
 * Keeps a static table from thread hash codes to sequential string ids, starting at "0", which Log
 * uses to tag each message with its calling thread.
 */
package com.selrario.cldc.util;

import java.util.Hashtable;

/** 
 * Assigns sequential ids to registered threads.
 */
public class ThreadCounter {

    private static final Hashtable /* thread hash code -> id */table = new Hashtable();

    private static int count = 0;

    static synchronized String nextId() {
        return "" + count++;
    }

    public static synchronized void register(Thread thread) {
        Integer key = makeKey(thread);
        String id = nextId();
        table.put(key, id);
    }

    private static void debug(String string) {
    }

    public static synchronized void deregister(Thread thread) {
        Integer key = makeKey(thread);
        table.remove(key);
    }

    private static Integer makeKey(Thread thread) {
        int hc = thread.hashCode();
        return new Integer(hc);
    }

    public static synchronized String getId(Thread thread) {
        Integer key = makeKey(thread);
        // Returns "id,hashcode"; for an unregistered thread the id part is "null", giving for
        // example "null,12345".
        return (String) table.get(key) + "," + key.toString();
    }

    public static synchronized int getThreadsUsed() {
        // Counts every register call, not the threads currently registered; deregister does not
        // lower it.
        return count;
    }
}
