/*
 * Passes every hostname check to the default HttpsURLConnection hostname verifier, so a host
 * passes only when that verifier accepts it.
 */
package com.dortevex.xmj.api;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class TrustAllHostnameVerifier implements HostnameVerifier{

    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
