/*
 * Reports whether the device looks like a Samsung. It scans the brand, manufacturer and
 * fingerprint that Build holds when the class loads, looking for any of three fixed spellings. The
 * match is case-sensitive, so any other spelling is not found.
 */
package com.telnovik.configuration;

import android.os.Build;

public class DeviceDetection {

	private static String[] SAMSUNG_TEXT = new String[] { "samsung", "SAMSUNG",
			"SamSung" };

	private static String[] BUILD_FIELDS = new String[] { Build.BRAND,
			Build.MANUFACTURER, Build.FINGERPRINT };

	public static boolean IS_DEVICE_SAMSUNG;

	public static boolean isDeviceSamsung() {
		boolean result = false;
		for (String s : BUILD_FIELDS) {
			if (containsSamsungText(s)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public static boolean containsSamsungText(String text) {
		boolean result = false;
		for (String s : SAMSUNG_TEXT) {
			if (text.contains(s)) {
				result = true;
				break;
			}
		}
		return result;
	}
}
