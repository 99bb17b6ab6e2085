package com.selrario.cldc.linux;

import com.selrario.cldc.util.Log;

/**
 * Abstract class that declares the required methods to be a Net Interface.
 */
public abstract class NetInterface {
    static { System.loadLibrary("cldcnative"); }

    // native methods
    private native String nativeGetIpAddress(byte[] deviceName, int length);
    private native String nativeGetNetmask(byte[] deviceName, int length);
    private native String nativeGetHardwareAddress(String deviceName);
    
	/**
	 *  Get the name of the net interface, ie., "eth0", "wlan1", etc.
     *  @return name of the net interface.
     */
    public abstract String getDeviceName();

	/**
	 * Returns the netmask of this interface.
	 * @param deviceName the name of the interface device
	 * @return the netmask of this interface or null if
	 * not available.
	 */
	protected String getNetmask(String deviceName) {
		// getBytes uses the platform default charset and adds no terminator, so the byte count is
		// passed along with the bytes.
		byte name[] = deviceName.getBytes();
		String mask = nativeGetNetmask(name, name.length);
        // Surrounding whitespace from the native text is stripped. A null result is passed back as
        // is and means the netmask is not available.
        if (mask != null) mask = mask.trim();
		return mask;
	}

	/**
	 * Get the 6 byte hardware address for this internet interface.
	 * @param deviceName the name of the interface device
	 * @return a String containg the colon separated hardware
	 * address of this device or null if not available.
	 */
	protected String getHardwareAddress(String deviceName) {
		// Unlike the netmask and IP lookups, this native call takes the name as a String rather
		// than as bytes plus a length.
		String address = nativeGetHardwareAddress(deviceName);
        if (address != null) address = address.trim();
		return address;
	}

	/**
	 * Get the IP address for this internet interface.
	 *
	 * @param deviceName the name of the interface device
	 * @return a string containing the IP address for this network interface.
	 */
	protected String getIPAddress(String deviceName) {
		byte name[] = deviceName.getBytes();
		String ipAddress = nativeGetIpAddress(name, name.length);
        // A null from the native side means no address; callers must handle it.
        if (ipAddress != null) ipAddress = ipAddress.trim();
		return ipAddress;
	}

	private void debug(String toPrint) {
		Log.debug("NetInterface", toPrint);
	}

}
