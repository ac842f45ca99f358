/*
 * Trust manager whose two check methods only log a message and never throw, so every client and
 * server chain passes; it lists no accepted issuers.
 */
package com.quatelix.ota.https;

import android.util.Log;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class TrustAllCertificates implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        Log.i("trustAllHosts", "checkClientTrusted");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        Log.i("trustAllHosts", "checkServerTrusted");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
