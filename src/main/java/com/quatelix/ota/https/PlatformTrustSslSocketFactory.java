/*
 * Socket factory for Apache HttpClient that builds every socket from its own TLS SSLContext, so
 * certificate checks go through PlatformTrustManager. Both createSocket overloads ask that
 * context's socket factory for a new socket, once the constructor has initialised the context.
 */
package com.quatelix.ota.https;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class PlatformTrustSslSocketFactory extends SSLSocketFactory {
	/**
	 * Field initialisers run right after the super call returns, so this context already exists
	 * when the constructor body initialises it.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public PlatformTrustSslSocketFactory(KeyStore keyStore) throws KeyManagementException,
			KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		// The keyStore is only handed to the superclass. Sockets are made from sslContext, whose
		// only trust manager is PlatformTrustManager.
		super(keyStore);
		TrustManager tm = new PlatformTrustManager(this);
        // Null key managers mean no client certificate is offered, and a null SecureRandom leaves
        // the choice of random source to the context.
        sslContext.init(null, new TrustManager[] {tm}, null);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException{
		// This layered form wraps an already connected plain socket in TLS for host:port, and
		// autoClose decides whether closing the TLS socket also closes that socket.
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
