package com.telvanex.commonservice.utils

import com.telvanex.commonservice.BaseApplication
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.util.Properties

object KeyStoreHelper {

    private const val TAG = "KeyStoreHelper"

    /** Name of the classpath resource which contains the configuration properties */
    private const val PropertyFile = "aws-iot-sdk-samples.properties"

    /**
     * Load a property from the bundled configuration resource
     *
     * @param name
     * @return the trimmed-non-empty value, or null
     */
    fun getConfig(name: String?): String? {
        // A relative name, so it resolves next to this class's package
        // (com/telvanex/commonservice/utils/). A missing resource yields null rather than an
        // exception.
        val propertyFileSource = KeyStoreHelper::class.java.getResource(PropertyFile) ?: return null
        val prop = Properties()
        try {
            // The resource is re-read on every call, and use closes the stream.
            propertyFileSource.openStream().use { `is` -> prop.load(`is`) }
        } catch (e: IOException) {
            return null
        }

        val value = prop.getProperty(name) ?: return null
        // A blank value (only characters <= ' ') counts as absent. A non-blank value is returned
        // untrimmed, so "  x " comes back as "  x ".
        if (value.trim { it <= ' ' }.isEmpty()) {
            return null
        }
        return value
    }

    /**
     * Get a keystore password pair using files in the cache directory.
     *
     * @return KeyStorePasswordPair containing the KeyStore and the key password
     */
    fun getKeyStorePasswordPair(certificateFile: String?, privateKeyFile: String?
    ): KeyStorePasswordPair? {
        return getKeyStorePasswordPair(certificateFile, privateKeyFile, null)
    }

    /**
     * Get a keystore password pair using files in the cache directory with the explicit private key algorithm
     *
     * @return KeyStorePasswordPair containing the KeyStore and the key password
     */
    fun getKeyStorePasswordPair(
        certificateFile: String?,
        privateKeyFile: String?,
        keyAlgorithm: String?
    ): KeyStorePasswordPair? {
        if (certificateFile == null || privateKeyFile == null) {
            Logger.e(TAG, "Certificate or private key file missing")

            return null
        }
        // Both files are loaded and each logs its own failure before the null result.
        val privateKey = loadPrivateKeyFromFile(privateKeyFile, keyAlgorithm)
        val certChain = loadCertificatesFromFile(certificateFile)
        return if (certChain != null && privateKey != null) {
            getKeyStorePasswordPair(certChain, privateKey)
        } else null

    }

    /**
     * Returns a KeyStorePasswordPair which contains the KeyStore and
     * the password used to protect the private key contained in the
     * KeyStore.
     *
     * The private key is stored under the alias "alias".
     */
    fun getKeyStorePasswordPair(
        certificates: List<Certificate>,
        privateKey: PrivateKey?
    ): KeyStorePasswordPair? {
        val keyStore: KeyStore
        val keyPassword: String
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
            // load(null) initializes an empty in-memory store. setKeyEntry throws
            // KeyStoreException on an unloaded store.
            keyStore.load(null)
            // 128 random bits in base 32 give at most 26 characters (128 / 5 = 25.6). Leading zero
            // digits are dropped, so it can be shorter.
            keyPassword = BigInteger(128, SecureRandom()).toString(32)
            var index = 0
            // setKeyEntry takes an array. Its size equals the list's, so every slot is filled and
            // the list order is kept.
            val certChain = arrayOfNulls<Certificate>(certificates.size)
            for (certificate in certificates) {
                certChain[index++] = certificate
            }
            keyStore.setKeyEntry(
                "alias", privateKey, keyPassword.toCharArray(),
                certChain
            )
        } catch (e: KeyStoreException) {
            Logger.e(TAG, "Failed to create key store")

            return null
        } catch (e: NoSuchAlgorithmException) {
            Logger.e(TAG, "Failed to create key store")

            return null
        } catch (e: CertificateException) {
            Logger.e(TAG, "Failed to create key store")

            return null
        } catch (e: IOException) {
            Logger.e(TAG, "Failed to create key store")

            return null
        }

        return KeyStorePasswordPair(keyStore, keyPassword)
    }

    /**
     * Load a list of X509 certificates from a pem file in the cache
     * directory.
     */
    private fun loadCertificatesFromFile(filename: String): List<Certificate>? {
        // filename is resolved relative to the app cache directory.
        val file = File(BaseApplication.globalContext.cacheDir, filename)
        if (!file.exists()) {
            Logger.e(TAG, "Certificate file: $filename is not found.")

            return null
        }

        try {
            return BufferedInputStream(FileInputStream(file)).use {
                CertificateFactory
                    .getInstance("X.509")
                    .generateCertificates(it) as List<Certificate>
            }

        } catch (e: IOException) {

        } catch (e: CertificateException) {

        }

        // Reached only when reading or parsing failed; both exceptions fall through here.
        Logger.e(TAG, "Failed to load certificate file $filename")
        return null
    }

    /**
     * Load a private key from a file in the cache directory.
     */
    private fun loadPrivateKeyFromFile(filename: String, algorithm: String?): PrivateKey? {
        val file = File(BaseApplication.globalContext.cacheDir, filename)
        if (!file.exists()) {
            Logger.e(TAG, "Private key file not found: $filename")
            return null
        }
        try {
            // The return inside use still closes the stream before the key is handed back.
            DataInputStream(FileInputStream(file)).use { stream -> return PrivateKeyReader.getPrivateKey(stream, algorithm) }
        } catch (e: GeneralSecurityException) {
            Logger.e(TAG, "Failed to load private key from file GeneralSecurityException $filename")
        } catch (e: IOException) {
            Logger.e(TAG, "Failed to load private key from file IOException $filename")
        }

        return null
    }

    /**
     * Return type for getKeyStorePasswordPair which
     * contains both a KeyStore and the password for the private key
     * of that KeyStore. The password is created at random.
     */
    class KeyStorePasswordPair
        (
        /** KeyStore containing both a certificate and a private key */
        var keyStore: KeyStore,
        /**
         * Password used to retrieve private key from the KeyStore
         */
        var keyPassword: String
    )

}
