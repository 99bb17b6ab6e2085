/*
 * Wraps a raw EAP packet: code at byte 0, identifier at 1, big-endian length at 2 and 3, type at
 * 4, and type data from 5. Success and Failure end after the four-byte header. The accessors read
 * the length from the header rather than from the array size. embedInRadiusResponse splits the
 * packet into EAP-Message attributes.
 */
package com.selrario.cldc.radius;

public class EAPPacket 
{
	byte[] data;

	public EAPPacket(byte[] edata)
	{
		// Keeps the caller's array itself, so later setters write into it.
		data = edata;
	}

	public EAPPacket(byte[] edata, int count)
	{
		byte[] newdata = new byte[count];
		System.arraycopy(edata, 0, newdata, 0, count);
		data = newdata;
	}

	public EAPPacket(int code, int type, byte id) {
	  this(code, type, id, null, 0, 0);
	}
	
	public EAPPacket(int code, int type, byte id, byte[] tdata)
	{
	  this(code,type,id,tdata,0,tdata.length);
	}

	public EAPPacket(int code, int type, byte id, byte[] tdata, int dataLength) {
	    this(code, type, id, tdata, 0, dataLength);
	}
	
	public EAPPacket(int code, int type, byte id, byte[] tdata, int start, int dataLength)
	{
		data = new byte[5+dataLength];
		setCode(code);
		setType(type);
		setId(id);
		// The length counts the header and the type byte, so 16 bytes of type data give 21.
		setLength(dataLength+5);  // 5 for code, type, id and length octets
		
		if(null != tdata) {
		  System.arraycopy(tdata, start, data, 5, dataLength);
		}
	}
	
	public EAPPacket(int code, byte id)
	{
		data = new byte[4];
		setCode(code);
		setId(id);
		setLength(4);
	}
	
	public static EAPPacket failurePacket(byte id)
	{
		return new EAPPacket(EAPHandler.EAP_CODE_FAILURE,id);
	}

	public byte getCode()
	{
		return data[0];
	}

	public void setCode(int code)
	{
		data[0] = (byte)(0xFF & code);
	}

	public void setType(int type)
	{
		data[4] = (byte)(0xFF & type);
	}

	public byte getId()
	{
		return data[1];
	}

	public void setId(byte id)
	{
		data[1] = id;
	}

	public int getLength()
	{
		// E.g. bytes 0x01 0x2C give 256*1 + 44 = 300.
		return 256*(0xFF&data[2]) + (0xFF&data[3]);
	}

	public void setLength(int length)
	{
		data[2] = (byte)(0xFF & ((length & 0xFF00)>>8));
		data[3] = (byte)(0xFF & length);
	}

	public int getType()
	{
		return (data.length > 4) ? data[4] : 0; // Success and Failure have no type
	}
	
	public byte[] getData()
	{
		byte[] newdata = new byte[getLength()-4];
		System.arraycopy(data, 4, newdata, 0, getLength()-4);
		return newdata;
	}

	public byte[] getTypeData()
	{
		byte[] newdata = new byte[getLength()-5];
		System.arraycopy(data, 5, newdata, 0, getLength()-5);
		return newdata;
	}

	public int getDataOffset()
	{
		return 4;
	}
	
	public int getTypeDataOffset()
	{
		return 5;
	}
	
	public int getDataLength()
	{
		return getLength() - 4;
	}
	
	public int getTypeDataLength()
	{
		return getLength() - 5;
	}
	
	public void embedInRadiusResponse(RadiusResponse response)
	{
		int total = getLength();
		// Rounds up to 253-byte pieces, the most one RADIUS attribute value can hold: a 600-byte
		// packet becomes 3 attributes of 253, 253 and 94 bytes.
		int numpackets = (total + 252)/253;
		
		for(int i = 0; i < numpackets; i++)
		{
			int offset = i*253;
			int size = (total-offset > 253) ? 253 : (total-offset);
			byte[] tdata = new byte[size];
			System.arraycopy(data, offset, tdata, 0, size);
			
			response.addAttribute(EAPHandler.ATTR_EAP_MESSAGE, tdata);
		}
		
		// Registering the packet lets EAPHandler read its id when it waits for the next Response.
		response.setAssociatedpacket(this);
	}
}
