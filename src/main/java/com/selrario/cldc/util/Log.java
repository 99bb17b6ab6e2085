/*
 * A static logging front end. Each public method picks a syslog severity from SyslogMessage, may
 * print the exception's stack trace, and passes text to the private log method. That method drops
 * messages less severe than the filter level and prefixes free memory and the calling thread's
 * ThreadCounter id. It then prints the formatted SyslogMessage to standard output or, after
 * setRemote, sends it through SyslogSender.
 */
package com.selrario.cldc.util;

public class Log
{
	// debug ///////////////////////////////////////////////////////////////
	private static boolean TRACE_EXCEPTIONS = true;
	
	////////////////////////////////////////////////////////////////////////////
	
	
	private static boolean local = true;

	/**
	 * Lower numbers are more severe, and a message passes when its priority is at or below this
	 * level. For example, after setFilterLevel(SyslogMessage.WARNING), ERROR (3) is logged and
	 * INFORMATIONAL (6) is dropped. The default lets all eight levels through.
	 */
	private static int FILTER_LEVEL = SyslogMessage.DEBUG;
	
	public static final boolean DEBUG = false;

	
    /** 
     * All messages after this method is invoked will be sent out 
     * via syslog instead of being printed locally
     */
	public static void setRemote() {
        /* false is remote */
		local = false;
	}


	public static void setFilterLevel(int level) {
		FILTER_LEVEL = level;
	}

	
	private static void log(int priority, String message) {
		if (priority <= FILTER_LEVEL) {
			// Free memory is shown in whole KB by integer division, so 52300 free bytes print as
			// "(51 KB) ".
			SyslogMessage sysLog = new SyslogMessage("(" + (Runtime.getRuntime().freeMemory()/1024) + " KB) " + threadIndicator() + message);
			sysLog.setPriority(priority);
			if (local == false) {
				SyslogSender.send(sysLog);
			} else {
				System.out.println(sysLog);
			}
		}
	}
	
	private static String threadIndicator() {
		String id = ThreadCounter.getId(Thread.currentThread());
		if (null != id)
			return "[" + id + "] ";
		return "";
	}
	
	//   /////////////////////////////////////////////////////////////////////////////////////
	// NORMAL MESSAGES
	
	// DEBUG
	// Debug-level message
	public static void debug(String message) {
		log(SyslogMessage.DEBUG, message);
	}


	
	// INFORMATION
	public static void info(String message) {
		log(SyslogMessage.INFORMATIONAL, message);
	}
	
	
	// ERROR CONDITIONS 

	public static void error(Exception e) {
		trace(e);
		
		log(SyslogMessage.ERROR, e.getMessage());
	}

	public static void error(String e) {
		log(SyslogMessage.ERROR, e);
	}

	
	public static void notice(String message) {
		log(SyslogMessage.NOTICE, message);
	}
	
	public static void emergency(String message) {
		log(SyslogMessage.EMERGENCY, message);
	}

	
	public static void debug(String module, String message) {
		log (SyslogMessage.DEBUG, module, message);
	}

	private static void log (int priority, String module, String message) {
		// A module-qualified message becomes "module->message" before filtering.
		log(priority, module + "->" + message);
	}
	
	public static void error(String module, Exception e) {
		trace(e);
		log(SyslogMessage.ERROR, module, e.getMessage());
	}



	// WARNINGS
	// e.g. bad user input
	public static void warning(Exception e) {
		trace(e);
		log(SyslogMessage.WARNING, e.getMessage());
	}
	
	public static void warning(String message) {
		log(SyslogMessage.WARNING, message);
	}
	
	public static void warning (String module, String message) {
		log(SyslogMessage.WARNING, module, message);
	}
	
	public static void warning (String module, Exception e) {
		trace(e);
		// Routes through warning(module, message), so the stack trace prints once and the text is
		// filtered at WARNING.
		warning (module, e.getMessage());
	}

	
	// CRITICAL CONDITIONS
	public static void critical (Throwable e) {
		trace(e);
		// String.valueOf turns a null message into "null" before upper-casing, so the log shows
		// "CRITICAL: NULL" instead of failing.
		log(SyslogMessage.CRITICAL,"CRITICAL: " + String.valueOf(e.getMessage()).toUpperCase());      
	}

	
	public static void critical (String message) {
        log(SyslogMessage.CRITICAL,"CRITICAL: " + message.toUpperCase());      
	}

	
	public static void emergency(Throwable e) {
		trace(e);
		// Uses toString, so the log shows the exception class name along with its message.
		emergency(e.toString());
	}
    
	public static void critical (String module, Throwable e) {
		trace(e);
		log(SyslogMessage.CRITICAL, module, "CRITICAL: " + String.valueOf(e.getMessage()).toUpperCase());
	}
	
	
	public static void emergency(String module, Exception e) {
		trace(e);
		log(SyslogMessage.EMERGENCY, module, "EMERGENCY: " + String.valueOf(e.getMessage()).toUpperCase());
	}

	
	private static void trace(Throwable e) {
		if (TRACE_EXCEPTIONS) {
			e.printStackTrace();
		}
	}
	
	public static void info(String module, String message) {
	    log(SyslogMessage.INFORMATIONAL, module, message);
	}

}
