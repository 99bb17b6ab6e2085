package com.selrario.cldc.util;

/**
 * Constructs the syslog message string in accordance with RFC3164.
 * 
 *    KERNEL		(0)
 *    USERLEVEL		(1)
 *    MAIL			(2)
 *    SYSTEM		(3)
 *    SECURITY_PRIVATE	(4)
 *    SYSLOG		(5)
 *    PRINTER		(6)
 *    NEWS			(7)
 *    UUCP			(8)
 *    CLOCK			(9)
 *    SECURITY2		(10)
 *    FTP			(11)
 *    NTP			(12)
 *    LOGAUDIT		(13)
 *    LOGALERT		(14)
 *    CLOCK2		(15)
 *    LOCALUSE1		(16)
 *    LOCALUSE2		(17)
 *    LOCALUSE3		(18)
 *    LOCALUSE4		(19)
 *    LOCALUSE5		(20)
 *    LOCALUSE6		(21)
 *    LOCALUSE7		(22)
 *    EMERGENCY		LOG_EMERG
 *    ALERT			LOG_ALERT
 *    CRITICAL		LOG_CRIT
 *    ERROR			LOG_ERR
 *    WARNING		LOG_WARNING
 *    NOTICE		LOG_NOTICE
 *    INFORMATIONAL	LOG_INFO
 *    DEBUG			LOG_DEBUG
 */
public class SyslogMessage {

    /**
     * Severity numbers: lower is more severe, and Log filters on them.
     */
    public final static int EMERGENCY = 0;
    public final static int ALERT = 1;
    public final static int CRITICAL = 2;
    public final static int ERROR = 3;
    public final static int WARNING = 4;
    public final static int NOTICE = 5;
    public final static int INFORMATIONAL = 6;
    public final static int DEBUG = 7;


    public static final String[] months = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};

    private int severity = DEBUG;

    // user-level facility
    private int facility = 1;

    private String message;

    /**
     * Shared by all messages, so setHostname affects every message formatted afterwards.
     */
    private static String hostname = "unknown";

    private static String processname = "kaffe";
    
    /**
     * Set when the class loads. Timestamps count from this moment.
     */
    private static long basetime = System.currentTimeMillis();


    public SyslogMessage(String message) {
        this.message = message;
    }

    public static void setHostname(String hostname) {
        SyslogMessage.hostname = hostname;
    }

    public static void setProcessname(String processname) {
        SyslogMessage.processname = processname;
    }

    public void setPriority(int severity) {
        this.severity = severity;
    }

    public void setFacility(int facility) {
        this.facility = facility;
    }
    
    /**
     * Facility times 8 plus severity. For example, user-level (1) with ERROR (3) gives 11, written
     * as "<11>".
     */
    private int priority() {
        return severity + facility*8;
    }

    private String pri() {
        return '<'+String.valueOf(priority())+'>';
    }

    private String hostname() {
        return hostname+" ";
    }
    
    private String processname() {
        return processname + ": ";
    }
    
    private String msg() {
        return processname() + message;
    }

    /**
     * The timestamp in this implementation is indicated in the form
     * [seconds since initiation], measured from class load time,
     * rather than the RFC 3164 form Mon DD HH:MM:SS.
     */
    private String timestamp() {
        long now = System.currentTimeMillis();
        now -= basetime;
        // For example, 1500 ms after class load gives "[1.500]", and 1005 ms gives "[1.005]".
        long seconds = now / 1000;
        long msec = now % 1000;
        return "["+seconds +'.'+String.valueOf(1000+msec).substring(1)+"]";
    }

    /**
     * Layout is <pri>[seconds.msec]host process: message.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer().append(pri()).append(timestamp()).append(hostname()).append(msg());
        return buf.toString();
    }
 }
