package com.selrario.cldc.radius;

/**
 * Utility functionality 
 */

public class Utils {

    static private final char hexm[] =  
        { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    public static String hex(byte[] bytes) {
        return hex(bytes, bytes.length);
    }
    
    public static String hex(byte[] bytes, int len) {
        return hex(bytes, 0, len);
    }
    
    public static String hex (byte[] bytes, int off, int len) {
        return hex(bytes, off, len, true);
    }

    public static String plainHex (byte[] bytes) {
        return hex (bytes, 0, bytes.length, false);
    }
    
    public static String hex(byte[] bytes, int off, int len, boolean colons) {
        StringBuffer sb = new StringBuffer();
        byte b;

        for (int i = 0; i < len; ++i) {
            b = bytes[i + off];
            sb.append(hexm[0xf & b >> 4]);
            sb.append(hexm[b & 0xf]);
            if (colons)
                sb.append(":");
        }

        return sb.toString();
    }    

    public static String hexstr (byte[] bytes, int len) {
        StringBuffer sb = new StringBuffer();
        byte b;

        for (int i = 0; i < len; ++i) {
            b = bytes[i];
            sb.append(hexm[0xf & b >> 4]);
            sb.append(hexm[b & 0xf]);
        }

        return sb.toString();
    }

    /** return a new buffer that is 16 * (1 + input.len/16) long
     * buffer will use padding on right side for remainder
     */
    public static byte[] padToMod16(byte[] buffer, byte padding) {
        byte[] padded = new byte[16 * (1 + buffer.length / 16)];
        System.arraycopy(buffer, 0, padded, 0, buffer.length);
        for
            (int i = buffer.length;
            i < padded.length;
            ++i)
            padded[i] = padding;
        return padded;
    }

    /** returns true iff both byte arrays are the same */
    public static boolean compareBytes (byte [] byte1_array, byte [] byte2_array) {
        return compareBytes(byte1_array, 0, byte2_array, 0);
    }
    
    /** 
     * Compare the remaining sections of the two byte arrays starting at offset1 and offset2
     * respectively. 
     */
    public static boolean compareBytes (byte [] byte1_array, int offset1,
            byte [] byte2_array, int offset2) {
        if ((byte1_array.length - offset1) != (byte2_array.length - offset2))
            return false;
        for (int k = 0; k < (byte1_array.length - offset1); k++) {
            if (byte1_array[k + offset1] != byte2_array[k + offset2])
                return false;
        }
        return true;        
    }
    
    /**
     * Compare len bytes of the two byte arrays starting at offset1 and offset2.
     * @param byte1_array
     * @param offset1
     * @param byte2_array
     * @param offset2
     * @param len
     * @return true iff both byte arrays are the same for len bytes starting at the offsets
     * respectively.
     */
    public static boolean compareBytes (byte [] byte1_array, int offset1,
            byte [] byte2_array, int offset2, int len) {
        if (byte1_array.length < offset1 + len || byte2_array.length < offset2 + len)
            return false;
        for (int k = 0; k < len; k++) {
            if (byte1_array[k + offset1] != byte2_array[k + offset2])
                return false;
        }
        return true;  
    }
}
