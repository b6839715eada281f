/*
 * Static helpers for WeChat Pay signing: random strings from a 62-character alphabet, plus MD5 and
 * HMAC-SHA256 digests, each turned into lower-case hex by the shared hex helper. The digest
 * methods return null instead of throwing when an algorithm or encoding is unavailable.
 */
package com.dortevex.xmj.wxapi;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 微信支付签名工具.
 */
public class MD5 {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * SecureRandom, so the generated strings are hard to predict.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** 随机字符串 of the given length. */
    public static String getRandomStringByLength(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /** MD5 of the bytes as lower-case hex. */
    public static String getMessageDigest(byte[] buffer) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(buffer));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 支付分签名: the parameters sorted by name as "k=v&...&key=KEY", HMAC-SHA256 with the key,
     * as lower-case hex.
     */
    public static String paySignDesposit(Map<String, Object> params, String key) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap copy sorts keys in natural String order, so the same parameters always sign
        // alike, whatever order the caller's map uses.
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {
            sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        // The key ends the signed text and is also the HMAC key on the lines below.
        sb.append("key=").append(key);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            return hex(mac.doFinal(sb.toString().getBytes("UTF-8")));
        } catch (Exception e) {
            return null;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x keeps leading zeros and treats the byte as unsigned, so -1 becomes "ff" and 10
            // becomes "0a".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
