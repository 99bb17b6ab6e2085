package com.selrario.cldc.radius;

public class AVP 
{
    private int off;
    private int length;
    private final byte data[];
    
    public static final int AVP_TYPE_RESULT = 3;
    public static final byte AVP_RESULT_SUCCESS = 1;
    public static final byte AVP_RESULT_FAILURE = 2;
    
    
    public AVP(byte[] data, int off, int length) 
    {
        super();
        this.data = data;
        this.off = off;
        this.length = length;
    }
    
    /**
     * Returns flag indicating whether this AVP is mandatory or not
     * @return true if AVP is mandatory, false otherwise
     */
    public boolean isMandatory()
    {
        return (0 != (data[off+0] & 0x80));
    }
    
    public int getType()
    {
        return (0x3FFF & ((data[off+0] << 8) | (0xFF & data[off+1])));
    }
    
    /**
     * Returns flag indicating that this is an authentication result
     * @return true if AVP type is result, false otherwise
     */
    public boolean isResult()
    {
        return (AVP_TYPE_RESULT == getType());
    }
    
    /**
     * Returns flag indicating if the result is successful
     */
    public boolean isSuccess()
    {
        return (data[off+5]==AVP_RESULT_SUCCESS);
    }
    
    /**
     * Construct a rasult AVP object.
     * @param successful If <b>true</b> return a success AVP, otherwise return a failure AVP.
     */
    public static AVP makeResult(boolean successful)
    {
        byte data[] = new byte[6];
        
        /* attr type + mandatory bit */
        data[0] = (byte)0x80;
        data[1] = (byte)AVP_TYPE_RESULT;
        /* 2-byte length */
        data[2] = (byte)0x00;
        data[3] = (byte)0x02;
        /* 2-byte result value */
        data[4] = (byte)0x00;
        data[5] = successful?AVP_RESULT_SUCCESS:AVP_RESULT_FAILURE;
        
        return new AVP(data,0,data.length);        
    }
    
    /**
     * Gets the raw data for this AVP.
     */
    public byte[] getData()
    {
        /* If the AVP was created from an array and it was an exact fit, just return the array. Otherwise, copy */
        if(0 != off || length !=data.length)
        {
            byte[] ret = new byte[length];
            System.arraycopy(data, off, ret, 0, length);
            return ret;
        }
        else
        {
            return data;
        }
    }
}
