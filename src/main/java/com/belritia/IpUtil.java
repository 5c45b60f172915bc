package com.belritia;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 取得本机在局域网中的IPv4地址，游戏大厅把它广播给客户端去连接
 */
public class IpUtil {
	private static final String TAG = "IpUtil";

	/**
	 * Returns the first IPv4 address of an interface that is up and not loopback, or null when
	 * there is none.
	 */
	public String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				if (!intf.isUp() || intf.isLoopback()) {
					continue;
				}
				Enumeration<InetAddress> addrs = intf.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					// IPv6 addresses are skipped, and the first IPv4 address in the platform's
					// interface order wins when several interfaces are up.
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			Log.e(TAG, "getLocalIpAddress", e);
		}
		return null;
	}
}
