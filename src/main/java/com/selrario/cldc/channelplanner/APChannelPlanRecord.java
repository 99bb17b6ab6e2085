/*
 * Names an XMLRecord type and the field keys for an AP's ip, band, current, planned and previous
 * channel, and a locked flag.
 */
package com.selrario.cldc.channelplanner;

import com.selrario.cldc.DataPath.XMLRecord;

/**
 * Record of the last known channel values for an AP.
 */
class APChannelPlanRecord extends XMLRecord
{
	private static final String TYPE = "APChannelPlanRecord";
	public static final String IP = "ip";
	public static final String BAND = "band";
	public static final String CUR_CHANNEL = "cur_channel";
	public static final String PLAN_CHANNEL = "plan_channel";
	public static final String PREV_CHANNEL = "prev_channel";
	public static final String LOCKED = "locked";
	
	public String typeName()
	{
		return TYPE;
	}

	
}
