/*
 * A snapshot of this JVM's memory and thread count, taken once, at construction.
 */
package com.selrario.cldc.Activation;

import com.selrario.cldc.DataPath.GenericRecord;

/**
 * The memory and thread figures of this node's virtual machine.
 */
public class HealthRecord extends GenericRecord {

    public HealthRecord() {
        Runtime rt = Runtime.getRuntime();
        // Each value is stored as a decimal string: memory figures in bytes, the timestamp in
        // milliseconds since the epoch.
        field("timestamp", "" + System.currentTimeMillis());
        field("total_memory", "" + rt.totalMemory());
        field("free_memory", "" + rt.freeMemory());
        field("threads", "" + Thread.activeCount());
    }

    public String typeName() {
        return "HealthRecord";
    }
}
