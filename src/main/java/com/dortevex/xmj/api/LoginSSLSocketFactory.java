/*
 * Builds a TLS socket factory for two-way authentication from two files in the app's assets.
 * login.p12 is a PKCS12 keystore that supplies the client key and certificate sent to the server.
 * login.bks is a BKS keystore holding the certificates used to judge the server. getSocketFactory
 * returns null if any step throws, so callers must check the result before use. Both asset streams
 * are closed in the finally block whether or not setup succeeds.
 */
package com.dortevex.xmj.api;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class LoginSSLSocketFactory {

    private static final String KEY_STORE_TYPE_P12 = "PKCS12";
    // 客户端私钥文件访问密钥
    private static final String KEY_STORE_PASSWORD = "<keystore-password>";
    // 客户端信任的证书库访问密钥
    private static final String KEY_STORE_TRUST_PASSWORD = "<keystore-password>";

    public static SSLSocketFactory getSocketFactory(Context context) {
        InputStream inputStream_bks = null;
        InputStream inputStream_p12 = null;

        try {
            AssetManager asset = context.getAssets();
            inputStream_bks = asset.open("login.bks");
            inputStream_p12 = asset.open("login.p12");

            SSLContext sslContext= SSLContext.getInstance("TLS");

            KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE_P12);
            // The keystore is loaded from the stream, so the p12 file must be a valid PKCS12 file
            // that opens with this password. Otherwise load throws and the method returns null.
            keyStore.load(inputStream_p12, KEY_STORE_PASSWORD.toCharArray());

            // 信任证书库使用BKS格式
            KeyStore trustStore = KeyStore.getInstance("BKS");
            trustStore.load(inputStream_bks, KEY_STORE_TRUST_PASSWORD.toCharArray());
            TrustManagerFactory trustManagerFactory= TrustManagerFactory.getInstance("X509");
            // Only the certificates in the BKS truststore decide which servers the resulting
            // sockets accept.
            trustManagerFactory.init(trustStore);

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            // The key manager needs the same password again to unlock the private key entry inside
            // the PKCS12 store.
            keyManagerFactory.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
            // A missing asset, a wrong password or an unsupported keystore type all end here with
            // a printed stack trace and a null result.
            return null;
        } finally {
            try {
                if (inputStream_bks != null) {
                    inputStream_bks.close();
                }
                if (inputStream_p12 != null) {
                    inputStream_p12.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
