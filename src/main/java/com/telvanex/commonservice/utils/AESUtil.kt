/*
 * Encrypts and decrypts data with AES in CBC mode with PKCS5 padding, taking key and IV as the
 * UTF-8 bytes of caller strings, and decrypts Base64 RC4 text under a fixed derived key. The
 * String helpers wrap the byte-level methods with UTF-8 and no-wrap Base64 and turn failures into
 * null, while decrypt and the stream methods let exceptions reach the caller. Each call builds its
 * own Cipher, so calls share no state.
 */
package com.telvanex.commonservice.utils

import android.util.Base64
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AESUtil {
    /**
     * The plaintext is encoded as UTF-8 before encryption, and any exception thrown here yields
     * null.
     */
    fun encryptAES(key: String, iv: String, content: String): String? {
        try {
            return Base64Util.encode(encrypt(key, iv, content.toByteArray(UTF_8)), Base64.NO_WRAP)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * A null content fails at the !! assertion and, like a wrong key or padding error, is caught
     * and yields null.
     */
    fun decryptAES(key: String, iv: String, content: String?): String? {
        try {
            return String(
                decrypt(key, iv, Base64.decode(content!!, Base64.NO_WRAP)), UTF_8
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * The key's UTF-8 byte count picks the AES key size, so a 16-character ASCII key gives
     * AES-128. Padding rounds the output up to whole 16-byte blocks, so 5 bytes become 16 and 16
     * bytes become 32.
     */
    private fun encrypt(key: String, iv: String, content: ByteArray): ByteArray? {
        try {
            val rawKey = key.toByteArray(UTF_8)
            val buf = iv.toByteArray(UTF_8)
            val skeySpec: SecretKey = SecretKeySpec(rawKey, "AES")
            val ivSpec: AlgorithmParameterSpec = IvParameterSpec(buf)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec)
            return cipher.doFinal(content)

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Unlike encrypt, errors such as a wrong key, an IV that is not 16 bytes or bad padding reach
     * the caller.
     */
    @Throws(Exception::class)
    fun decrypt(key: String, iv: String, encrypted: ByteArray?): ByteArray {
        val rawKey = key.toByteArray(UTF_8)
        val buf = iv.toByteArray(UTF_8)
        val skeySpec: SecretKey = SecretKeySpec(rawKey, "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, IvParameterSpec(buf))
        return cipher.doFinal(encrypted)
    }

    @kotlin.jvm.Throws(java.lang.Exception::class)
    fun encryptStream(key: String, iv: String, `is`: InputStream, os: OutputStream?) {
        val rawKey = key.toByteArray(UTF_8)
        val buf = iv.toByteArray(UTF_8)
        val skeySpec: SecretKey = SecretKeySpec(rawKey, "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, IvParameterSpec(buf))
        // The loop ends when read returns -1. Closing the cipher stream writes the final padded
        // block and also closes os, while the input stream stays open.
        val out = CipherOutputStream(os, cipher)
        val buffer = ByteArray(1024)
        var len: Int
        while (`is`.read(buffer).also { len = it } >= 0) {
            out.write(buffer, 0, len)
        }
        out.close()
    }

    @Throws(Exception::class)
    fun decryptStream(key: String, iv: String, `is`: InputStream, os: OutputStream?) {
        val rawKey = key.toByteArray(UTF_8)
        val buf = iv.toByteArray(UTF_8)
        val skeySpec: SecretKey = SecretKeySpec(rawKey, "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, IvParameterSpec(buf))
        // Mirrors encryptStream with the cipher in decrypt mode, so os receives the plaintext and
        // is closed when the loop ends.
        val out = CipherOutputStream(os, cipher)
        val buffer = ByteArray(1024)
        var len: Int
        while (`is`.read(buffer).also { len = it } >= 0) {
            out.write(buffer, 0, len)
        }
        out.close()
    }

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Uses the Md5Util.md5 result for a fixed string as the RC4 key and reads the decrypted bytes
     * as UTF-8.
     */
    fun rc4decrypt(encryptedText: String): String {
        return String(rc4(Md5Util.md5("RC4_KEY_PLACEHOLDER"), encryptedText), UTF_8)
    }

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * RC4 is a stream cipher, so the output is as long as the Base64-decoded input and there is no
     * padding.
     */
    private fun rc4(key: String, data: String): ByteArray {
        val cipher = Cipher.getInstance("RC4")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(UTF_8), "RC4"))
        return cipher.doFinal(Base64.decode(data, Base64.DEFAULT))
    }
}
