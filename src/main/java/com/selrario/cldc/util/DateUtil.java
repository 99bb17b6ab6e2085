package com.selrario.cldc.util;

public class DateUtil {
    
    /**
     * Returns the current system time.
     */
    public final static long now() {
    	// Milliseconds since the epoch.
    	return System.currentTimeMillis();
    }
}
