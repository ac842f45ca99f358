package com.quatelix.ota.https;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Builds the Apache HttpClient that RsHttpUtils posts with: a plain one for http URLs and one
 * whose https scheme uses PlatformTrustSslSocketFactory (certificates checked against the platform
 * trust store) for https URLs.
 */
class HttpClientFactory {
    private static final int CONNECTION_TIMEOUT = 30 * 1000;
    private static final int SO_TIMEOUT = 30 * 1000;

    private static HttpParams getHttpParams() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
        return params;
    }

    static HttpClient getHttpClient(Context context) {
        return new DefaultHttpClient(getHttpParams());
    }

    static HttpClient getSSLHttpClient(Context context) throws Exception {
        // A null key store makes the superclass use the platform's default trust material.
        SSLSocketFactory sslSocketFactory = new PlatformTrustSslSocketFactory(null);
        HttpParams params = getHttpParams();
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sslSocketFactory, 443));
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(manager, params);
    }
}
