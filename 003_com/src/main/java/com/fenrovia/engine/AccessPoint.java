/*
 * Stores an access point's colon-separated hex address with a signal value, and orders points by
 * the address packed into a long, then by the address string.
 */
package com.fenrovia.engine;

class AccessPoint implements Comparable<AccessPoint>{
	final long packedAddress;
	final String address;
	double rssi = -Double.MAX_VALUE;
	AccessPoint(long packedAddress_, String address_){
		packedAddress = packedAddress_; address = address_;
	}
	/**
	 * Reads the six hex pairs at fixed offsets, so "01:02:03:04:05:06" parses as hex 010203040506.
	 */
	static long packAddress(String address){
		return Long.valueOf(address.substring(0, 2) + 
		address.substring(3, 5) + address.substring(6, 8) + address.substring(9, 11)
		 + address.substring(12, 14) + address.substring(15, 17),16);
	}
	public int compareKey(AccessPoint other) {
		if (packedAddress > other.packedAddress) return 1;
		if (packedAddress == other.packedAddress) return address.compareTo(other.address);
		return -1;
	}
	@Override
	public int compareTo(AccessPoint another) {
		return compareKey((AccessPoint) another);
	}
}
