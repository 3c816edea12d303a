package com.rallerex.login;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

public class DeviceUUID {

	private Context context;

	public DeviceUUID(Context context) {
		this.context = context;
	}

	/**
	 * 得到MD5加密过的设备ID
	 */
	public String getMyUUID() {
		// The ID is the MD5 of the Wi-Fi MAC text followed by Build.SERIAL, so it stays stable
		// only while both stay stable.
		// Appending "" turns a null MAC into the text "null" instead of throwing.
		String device_MAC = getLocalMacAddress() + "";
		return Md5.md5(device_MAC + Build.SERIAL);

	}

	private String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

}
