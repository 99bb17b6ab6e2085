/*
 * Turns a colon-separated hexadecimal MAC string into a long the first time it is asked for, then
 * caches the value.
 */
package com.selrario.cldc.net;

public class MacAddress{
	
	private final char SEPARATOR = ':';
	private final String address;
	private long numeric = 0;

	public MacAddress(String address){
		this.address = address;
	}
	
	public synchronized long asLong(){
		if(numeric == 0) calculateNumeric(); 
		return numeric;
	}

	private void calculateNumeric() {
		StringBuffer num = new StringBuffer();
		for(int i = 0 ; i < address.length() ; i++){
			char  c = address.charAt(i);
			if(c != SEPARATOR) num.append(c);
		}
		// For example, 00:1A:2B:3C:4D:5E becomes 001A2B3C4D5E, which parses in base 16 to
		// 0x1A2B3C4D5E. A non-hex character makes parseLong throw.
		numeric = Long.parseLong(num.toString(),16);
	}
	
}
