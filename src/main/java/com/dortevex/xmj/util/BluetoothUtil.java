/*
 * Converts Bluetooth MAC strings between the colon-separated form and the bare form, and turns a
 * signal-strength reading into a rough distance string.
 */
package com.dortevex.xmj.util;

import java.text.DecimalFormat;

public class BluetoothUtil {
	/**
	 * 去掉蓝牙设备mac中的冒号
	 * 
	 * @param deviceMac
	 *            eg:12:34:56:78:23
	 * @return 1234567823
	 */
	public static String deleteMacColon(String deviceMac) {
		String[] macAddress = deviceMac.split(":");
		StringBuffer messageStr = new StringBuffer();
		for (int i = 0; i < macAddress.length; i++) {
			messageStr.append(macAddress[i]);
		}
		return messageStr.toString();
	}

	public static String addMacColon(String deviceMac) {
		// 每两位插入冒号
		StringBuilder deviceMacColon = new StringBuilder(deviceMac);
		try {
			// Colons are inserted from the highest index down so that each insert leaves the
			// earlier positions unshifted: "1234567890AB" becomes "12:34:56:78:90:AB". If the
			// input is shorter than 10 characters the first insert throws, and the input is
			// returned unchanged.
			deviceMacColon = deviceMacColon.insert(10, ":");
			deviceMacColon = deviceMacColon.insert(8, ":");
			deviceMacColon = deviceMacColon.insert(6, ":");
			deviceMacColon = deviceMacColon.insert(4, ":");
			deviceMacColon = deviceMacColon.insert(2, ":");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceMacColon.toString();
	}

	private static final double A_Value = 50d;
	private static final double n_Value = 2.5d;

	public static String getDistance(int rssi) {
		// Computes 10^((|rssi| - 50) / 25). For example, rssi -75 gives 10^1 = 10 and rssi -50
		// gives 10^0 = 1, so the result grows exponentially as the signal weakens.
		double temp = Math.pow(10d, ((Math.abs(rssi) - A_Value) / (10d * n_Value)));
		return getLocationNumber(temp);
	}

	public static String getLocationNumber(double number) {
		// Keeps at most one decimal place, so 3.16 formats as "3.2" and 10.0 as "10".
		java.text.DecimalFormat df = new java.text.DecimalFormat("###.#");
		String output = df.format(number);
		return output;
	}

}
