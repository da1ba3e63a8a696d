package vn.com.quadeno.app51.lib.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The device facts that a tracking record carries.
 */
public class DeviceUtils {
	private static final String TAG = "DeviceUtils";
	private static final String SDCARD_CID = "/sys/block/mmcblk1/device/cid";

	/**
	 * The first non-loopback IPv4 address, "" if there is none.
	 */
	public static String getDeviceIpAddress() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			Log.e(TAG, "can not list the network interfaces", e);
		}
		return "";
	}

	/**
	 * The SD card's id, null where there is no SD card.
	 */
	public static String getSdCardId() {
		try (BufferedReader reader = new BufferedReader(new FileReader(SDCARD_CID))) {
			return reader.readLine();
		} catch (IOException e) {
			return null;
		}
	}

	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String mac = wifi.getConnectionInfo().getMacAddress();
		return mac == null ? "0" : mac;
	}

	public static String getDeviceModel(Context context) {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * The name of the device's first account, "" if it has none.
	 */
	public static String getDeviceAccount(Context context) {
		Account[] accounts = AccountManager.get(context).getAccounts();
		return accounts.length > 0 ? accounts[0].name : "";
	}
}
