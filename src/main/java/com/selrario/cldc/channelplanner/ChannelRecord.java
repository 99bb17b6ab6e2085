/*
 * A generic record typed ChannelRecord; the monitor uses it to return a radio channel.
 */
package com.selrario.cldc.channelplanner;

import com.selrario.cldc.DataPath.GenericRecord;

class ChannelRecord extends GenericRecord {

	public ChannelRecord() {
		super();
	}
	
	@Override
	public String typeName() {
		return "ChannelRecord";
	}

}
