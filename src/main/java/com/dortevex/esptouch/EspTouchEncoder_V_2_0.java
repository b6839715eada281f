/*
 * Builds, in the constructor, a list of integers from SSID, BSSID, password, hidden flag and a
 * local IPv4 address. Each of five rounds appends 515 down to 512 fifty times, then makes fifteen
 * passes over one data block. The block holds a five-entry header (entry count, password byte
 * length, SSID and BSSID checksums, XOR of everything), then the address octets, the password
 * bytes and, only when hidden, the SSID bytes. sequence turns each entry into three values offset
 * by EXTRA_LEN, and getEncodedData returns a trimmed copy.
 */
package com.dortevex.esptouch;

import java.net.InetAddress;
import java.util.Arrays;

public class EspTouchEncoder_V_2_0
{
	private static final int EXTRA_HEAD_LEN = 5;
	private static final int EXTRA_LEN = 40;

	// store all encoded data, including the unused capacity
	private int[] mEncodedData;

	// the valid data length, it is less or equal than mEncodedData
	private int mLength;

	public int[] getEncodedData()
	{
		return Arrays.copyOf(mEncodedData, mLength);
	}

	private void appendEncodedData(int encodedData)
	{
		mEncodedData[mLength++] = encodedData;
	}

	private int CRC8(byte[] data)
	{
		int len = data.length;
		byte crc = 0x00, extract, sum;
		int ip = 0;
		byte tmp;
		while (len-- > 0) {
			extract = data[ip++];
			for (tmp = 8; tmp != 0; tmp--) {
				sum = (byte) ((crc & 0xff) ^ (extract & 0xff));
				sum = (byte) ((sum & 0xff) & 0x01);
				crc = (byte) ((crc & 0xff) >>> 1);
				if ((sum & 0xff) != 0) {
					crc = (byte) ((crc & 0xff) ^ 0x8c);
				}
				extract = (byte) ((extract & 0xff) >>> 1);
			}
		}
		return crc & 0xff;
	}

	private int CRC8(String data)
	{
		return CRC8(data.getBytes());
	}

	private void leadingPart()
	{
		for (int i = 0; i < 50; i++) {
			for (int j = 0; j < 4; j++) {
				appendEncodedData((char) (515 - j));
			}
		}
	}

	private void magicCode(String ssid, String passwd)
	{
		int len = ssid.length() + passwd.length();
		if (len < 16) {
			len = len + (1 << 7);
		}
		int[] codes = new int[4];
		codes[0] = ((len >>> 4) & 0xf);
		if (codes[0] == 0) {
			codes[0] = 8;
		}
		codes[1] = (1 << 4) | (len & 0xf);
		codes[2] = (2 << 4) | ((CRC8(ssid) >>> 4) & 0xf);
		codes[3] = (3 << 4) | (CRC8(ssid) & 0xf);
		// append the magic code to datas
		for (int i = 0; i < 20; i++) {
			for (int j = 0; j < 4; j++) {
				appendEncodedData(codes[j]);
			}
		}
	}

	private void prefixCode(String passwd)
	{
		int prefixLen = passwd.length();
		int[] codes = new int[4];
		codes[0] = (4 << 4) | ((prefixLen >>> 4) & 0xf);
		codes[1] = (5 << 4) | (prefixLen & 0xf);
		codes[2] = (6 << 4) | ((CRC8(new byte[]
			{ (byte) prefixLen }) >>> 4) & 0xf);
		codes[3] = (7 << 4) | (CRC8(new byte[]
			{ (byte) prefixLen }) & 0xf);
		// append the prefix code to datas
		for (int j = 0; j < 4; j++) {
			appendEncodedData(codes[j]);
		}
	}

	private void sequence(int index, int data)
	{
		// For data 0xC0, index 3 and a CRC of 0x5A the three values are 40 + 0x5C = 132, 43 |
		// 0x100 = 299 and 40 + 0xA0 = 200; data must be 0 to 255 so first stays one nibble.
		int first = data >> 4;
		int second = data & 0x0f;
		byte crc = (byte) CRC8(new byte[]
			{ (byte) (data & 0xff), (byte) (index & 0xff) });

		int crch = (crc >> 4) & 0x0f;
		int crcl = (crc & 0x0f);
		appendEncodedData(EXTRA_LEN + ((crch << 4) | first));
		appendEncodedData((EXTRA_LEN + index) | (1 << 8));
		appendEncodedData(EXTRA_LEN + ((crcl << 4) | second));
	}

	public EspTouchEncoder_V_2_0(String ssid, String bssid, String passwd, boolean hidden, InetAddress localInetAddress)
	{
		mEncodedData = new int[1024 * 32];
		mLength = 0;

		// Fills 5 × (200 + 45 × d) slots for d entries; d above 141 overflows the 32768-slot
		// buffer with ArrayIndexOutOfBoundsException.
		for (int i = 5; i > 0; i--) {
			leadingPart();
			for (int j = 0; j < 15; j++) {
				int ssidLen = ssid.getBytes().length;
				int passwdLen = passwd.getBytes().length;
				// Expects a dotted IPv4 string; a part that is not decimal makes Integer.valueOf
				// below throw NumberFormatException.
				String[] adds = localInetAddress.getHostAddress().split("\\.");
				int addsLen = adds.length;

				int datalen;
				if (hidden) {
					datalen = EXTRA_HEAD_LEN + addsLen + passwdLen + ssidLen;
				} else {
					datalen = EXTRA_HEAD_LEN + addsLen + passwdLen;
				}
				int[] datas = new int[datalen];
				// Counts SSID bytes even when they are not sent: hidden false with SSID 2,
				// password 4 and 4 octets gives 13 entries but datas[0] = 15.
				datas[0] = EXTRA_HEAD_LEN + addsLen + passwdLen + ssidLen;
				datas[1] = passwdLen;
				datas[2] = CRC8(ssid);
				String[] bss = bssid.split(":");
				byte[] bsss = new byte[bss.length];
				for(int b = 0; b<bss.length;b++){
					// Each colon-separated part is parsed as hex, so "aa:bb" gives bytes 0xAA,
					// 0xBB; a non-hex part throws NumberFormatException.
					bsss[b] = (byte)(Integer.parseInt(bss[b],16));
				}
				datas[3] = CRC8(bsss);

				char totalXor = 0;
				// Covers datas[0..3] only; datas[4] is still 0 here.
				for (int k = 0; k < 4; k++) {
					totalXor ^= datas[k];
				}
				for (int k = 0; k < addsLen; k++) {
					datas[EXTRA_HEAD_LEN + k] = Integer.valueOf(adds[k]);
					totalXor ^= datas[EXTRA_HEAD_LEN + k];
				}
				byte[] pwdBytes = passwd.getBytes();
				for (int k = 0; k < pwdBytes.length; k++) {
					datas[EXTRA_HEAD_LEN + addsLen + k] = pwdBytes[k] & 0xff;
					totalXor ^= pwdBytes[k] & 0xff;
				}
				byte[] ssidBytes = ssid.getBytes();
				for (int k = 0; k < ssidBytes.length; k++) {
					if (hidden) {
						datas[EXTRA_HEAD_LEN + addsLen + passwdLen + k] = ssidBytes[k] & 0xff;
					}
					// SSID bytes enter the XOR whether or not they are placed in the block.
					totalXor ^= ssidBytes[k] & 0xff;
				}
				datas[4] = totalXor;

				for (int index = 0; index < datas.length; index++) {
					sequence(index, datas[index]);
				}
			}
		}
	}

}
