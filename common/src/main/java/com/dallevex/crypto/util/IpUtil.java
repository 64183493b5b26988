/*
 * Converts IPv4 addresses between dotted text and int, formats a network restriction as CIDR text,
 * and finds this host's LAN address, which getIpAddress keeps in a static field after the first
 * scan.
 */
package com.dallevex.crypto.util;

import com.dallevex.crypto.ApiError;
import com.dallevex.crypto.ApiException;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * IPv4 helpers. An address as int keeps the first octet in the highest byte.
 */
public class IpUtil {

	static String ipAddress = null;

	/**
	 * The first site-local IPv4 address of this host, found once.
	 */
	public static String getIpAddress() {
		// findIpAddress never returns null, so later calls reuse the first result.
		if (ipAddress == null) {
			ipAddress = findIpAddress();
		}
		return ipAddress;
	}

	static String findIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isLoopback() || !ni.isUp()) {
					continue;
				}
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (addr instanceof Inet4Address && addr.isSiteLocalAddress()) {
						return addr.getHostAddress();
					}
				}
			}
			return InetAddress.getLocalHost().getHostAddress();
		} catch (SocketException | UnknownHostException e) {
			return "127.0.0.1";
		}
	}

	/**
	 * There must be exactly four parts, each parsing to 0..255; a parse error becomes -1 so the
	 * range check rejects it.
	 */
	public static int ipAddrToInt(String ip) {
		String[] ss = ip == null ? new String[0] : ip.split("\\.");
		if (ss.length != 4) {
			throw new ApiException(ApiError.PARAMETER_INVALID, "ip", "Invalid IPv4 address: " + ip);
		}
		int n = 0;
		for (String s : ss) {
			int b;
			try {
				b = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				b = -1;
			}
			if (b < 0 || b > 255) {
				throw new ApiException(ApiError.PARAMETER_INVALID, "ip", "Invalid IPv4 address: " + ip);
			}
			n = (n << 8) | b;
		}
		return n;
	}

	public static String intAddrToString(int ip) {
		return ((ip >>> 24) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
	}

	/**
	 * Display text such as "192.168.1.0/24"; "" when the address is 0, i.e. unrestricted.
	 */
	public static String getIPRestriction(int netAddress, int netmask) {
		if (netAddress == 0) {
			return "";
		}
		// The prefix is the number of set mask bits, so 0xFFFFFF00 gives "/24".
		return intAddrToString(netAddress) + "/" + Integer.bitCount(netmask);
	}
}
