/*
 * Decrypts Base64-encoded Blowfish ciphertext and extracts a six-character password from the
 * plaintext. getDecodePwd chains three steps: Base64 decoding, Blowfish decryption in ECB mode
 * with PKCS5 padding, then taking a substring whose start index is the plaintext's last character.
 */
package com.dortevex.xmj.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * 基于BASE64的Blowfish加解密算法
 */
public class BlowfishUtils {

	/**
	 * 返回BASE64String解码后的byte数组对象
	 * 
	 * @param base64String
	 *            BASE64String
	 * @return byte[] base64String解码后的byte数组对象
	 */
	public static byte[] base64String2ByteFun(String base64String) {
		return Base64.decodeBase64(base64String.getBytes());
	}

	/**
	 * BASE64是先解码后Blowfish解密
	 * 
	 * @param secKey
	 *            Blowfish/ECB/PKCS5Padding密钥
	 * @param base64EncodedString
	 *            BASE64编码的密文
	 * @return 对基于BASE64String的Blowfish加密后的字符串的解密
	 */
	public static String blowfishDecodeBase64(String secKey,
			String base64EncodedString) throws Exception {
		Cipher c = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
		// The key bytes, like the returned plaintext string, use the platform default character
		// encoding.
		SecretKeySpec k = new SecretKeySpec(secKey.getBytes(), "Blowfish");
		c.init(Cipher.DECRYPT_MODE, k);
		byte[] cleartext = c.doFinal(base64String2ByteFun(base64EncodedString));
		return new String(cleartext);
	}

	// 末位数字为起始下标，从该位置截取6位
	public static String decodePwd(String encodePwd) {
		StringBuilder decodePassword = new StringBuilder(encodePwd);
		// Example: for "abcdefghij2" the last digit is 2, so the result is "cdefgh". A last
		// character that is not a digit, or a string too short for six characters from that index,
		// throws.
		int start = Integer.valueOf(decodePassword.substring(
				encodePwd.length() - 1, encodePwd.length()));
		String pwd = decodePassword.substring(start, start + 6);
		return pwd;
	}

	public static String getDecodePwd(String key, String pwd) {
		try {
			String encodePwd = blowfishDecodeBase64(key, pwd);
			encodePwd = decodePwd(encodePwd);
			return encodePwd;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A failure in decoding, decryption or extraction is printed and returns this fixed
		// fallback instead of throwing.
		return "000000";
	}

}
