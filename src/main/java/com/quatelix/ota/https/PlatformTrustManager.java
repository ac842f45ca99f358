/*
 * Checks X.509 certificate chains against the platform's default trust store by passing every call
 * to the system trust manager. The constructor takes the first X509TrustManager from a
 * TrustManagerFactory initialised with a null keystore. PlatformTrustSslSocketFactory creates one
 * of these and installs it as the only trust manager of its SSL context.
 */
package com.quatelix.ota.https;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class PlatformTrustManager implements X509TrustManager {	
    final PlatformTrustSslSocketFactory factory;

    // platform trust manager that validates certificates against the system CAs
    private final X509TrustManager defaultTrustManager;
    
	PlatformTrustManager(PlatformTrustSslSocketFactory factory) throws NoSuchAlgorithmException,
			KeyStoreException {
		this.factory = factory;
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory load the platform's default trust store instead of a
		// caller-supplied one.
		tmf.init((KeyStore) null);
		X509TrustManager found = null;
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				found = (X509TrustManager) tm;
				break;
			}
		}
		// Construction fails here rather than leaving the delegate null, which would make every
		// later check throw NullPointerException.
		if (found == null)
			throw new KeyStoreException("no X509TrustManager available");
		this.defaultTrustManager = found;
	}
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(chain, authType);
	}
	
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkServerTrusted(chain, authType);
	}
	
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}
}
