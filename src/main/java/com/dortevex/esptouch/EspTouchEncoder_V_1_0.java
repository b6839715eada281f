/*
 * Builds, in the constructor, a list of small integers from an SSID and password. There are five
 * rounds, and each is a fixed leading pattern, then a magic block of combined length and SSID
 * checksum, then fifteen passes of a password-length prefix with three values per byte of password
 * plus SSID. getEncodedData returns a copy trimmed to the filled length.
 */
package com.dortevex.esptouch;

import java.util.Arrays;

public class EspTouchEncoder_V_1_0
{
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

	/**
	 * Bitwise CRC-8, low bit first: each shift moves the register right and XORs in 0x8c when the
	 * low bits of register and data differ, giving 0 to 255; empty input gives 0.
	 */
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
		// getBytes uses the platform default charset, so the checksum of non-ASCII text depends on
		// that charset.
		return CRC8(data.getBytes());
	}

	private void leadingPart()
	{
		for (int i = 0; i < 50; i++) {
			for (int j = 1; j <= 4; j++) {
				appendEncodedData(j);
			}
		}
	}

	private void magicCode(String ssid, String passwd)
	{
		int len = ssid.length() + passwd.length();
		if (len < 16) {
			// Lengths under 16 get 128 added so the high nibble is nonzero: 10 becomes 138, giving
			// codes 8 and 0x1A.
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

	private void sequence(int index, byte datac)
	{

		// The shift binds before the mask, so a negative byte still yields its high nibble 0 to
		// 15.
		int first = datac >> 4 & 0x0f;
		int second = datac & 0x0f;
		byte crc = (byte) CRC8(new byte[]
			{ (byte) (datac & 0xff), (byte) (index & 0xff) });

		int crch = (crc >> 4) & 0x0f;
		int crcl = (crc & 0x0f);
		appendEncodedData((crch << 4) | first);
		// 0x140 instead of 0x100 marks the one case where the third value is 0.
		if (crcl == 0 && second == 0) {
			appendEncodedData(20 << 4 | index);
		} else {
			appendEncodedData((16 << 4) | index);
		}
		appendEncodedData(crcl << 4 | second);
	}

	public EspTouchEncoder_V_1_0(String ssid, String passwd)
	{
		mEncodedData = new int[1024 * 32];
		mLength = 0;

		// Fills 5 × (280 + 15 × (4 + 3n)) slots for n bytes; n = 20 gives 6200, and n above 138
		// overflows the 32768-slot buffer with ArrayIndexOutOfBoundsException.
		for (int i = 5; i > 0; i--) {
			leadingPart();
			magicCode(ssid, passwd);
			for (int j = 0; j < 15; j++) {
				prefixCode(passwd);
				byte[] datas = (passwd + ssid).getBytes();
				for (int index = 0; index < datas.length; index++) {
					byte datac = datas[index];
					sequence(index, datac);
				}
			}
		}
	}
}
