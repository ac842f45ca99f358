// Stand-in TLS for the watch's cloud API server (and the other stand-ins): one certificate for 127.0.0.1/localhost, trusted by the JVM.
package com.telvanex.stubs

import java.io.File
import java.security.KeyStore
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * The app's OkHttpClient trusts the JVM default trust store, so touching this object (before any
 * client is built) points javax.net.ssl.trustStore at a PKCS12 file holding [heldCertificate].
 */
object StandInTls {
    const val TRUST_STORE_PASSWORD = "standin"

    val heldCertificate: HeldCertificate = HeldCertificate.Builder()
        .commonName("localhost")
        .addSubjectAlternativeName("127.0.0.1")
        .addSubjectAlternativeName("localhost")
        .build()

    /** For a server's useHttps(serverCertificates.sslSocketFactory(), false). */
    val serverCertificates: HandshakeCertificates =
        HandshakeCertificates.Builder().heldCertificate(heldCertificate).build()

    val trustStore: File = File.createTempFile("standin-trust", ".p12").apply {
        deleteOnExit()
        val ks = KeyStore.getInstance("PKCS12")
        ks.load(null, null)
        ks.setCertificateEntry("standin", heldCertificate.certificate)
        outputStream().use { ks.store(it, TRUST_STORE_PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    /** Makes sure the trust store is written and the properties are set; returns its file. */
    fun install(): File = trustStore
}
