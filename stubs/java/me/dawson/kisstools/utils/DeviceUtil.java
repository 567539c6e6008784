// Stands in for the kisstools library (me.dawson.kisstools, not served by any registry).
package me.dawson.kisstools.utils;

import android.util.DisplayMetrics;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import me.dawson.kisstools.KissTools;

public class DeviceUtil {
	private static DisplayMetrics metrics() {
		return KissTools.getContext().getResources().getDisplayMetrics();
	}

	public static int getWidth_px() {
		return metrics().widthPixels;
	}

	public static int getHeight_px() {
		return metrics().heightPixels;
	}

	public static int dp2px(float dp) {
		return (int) (dp * metrics().density + 0.5f);
	}

	/** The device's IPv4 address, "" when it has none. */
	public static String getIp() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
				}
			}
		} catch (Exception e) {
			// no interface readable: no address
		}
		return "";
	}
}
