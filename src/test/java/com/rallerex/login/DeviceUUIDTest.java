package com.rallerex.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceUUIDTest {

	@Test
	public void idIsMd5OfMacThenSerial() {
		Context context = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff");
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
				.setConnectionInfo(info);
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN12345");
		// printf 'aa:bb:cc:dd:ee:ffSN12345' | md5sum
		assertEquals("0ac559a89ce8d60d01895f934dabd8fe",
				new DeviceUUID(context).getMyUUID());
	}
}
