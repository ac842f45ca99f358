package com.telvanex.commonservice.utils

import java.io.InputStream
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import android.util.Base64

object PrivateKeyReader {
    /**
     * Reads a PEM (PKCS#8) private key; the algorithm defaults to RSA.
     */
    fun getPrivateKey(stream: InputStream, algorithm: String?): PrivateKey {
        val pem = String(stream.readBytes())
            .replace(Regex("-----(BEGIN|END) [A-Z ]*PRIVATE KEY-----"), "")
            .replace(Regex("\\s"), "")
        val spec = PKCS8EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT))
        return KeyFactory.getInstance(algorithm ?: "RSA").generatePrivate(spec)
    }
}
