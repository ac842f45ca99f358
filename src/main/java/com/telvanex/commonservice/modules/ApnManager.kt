package com.telvanex.commonservice.modules

import com.google.gson.Gson
import com.telvanex.commonservice.model.ApnData
import com.telvanex.commonservice.model.ApnIds
import com.telvanex.commonservice.model.ApnSms
import com.telvanex.commonservice.modules.database.DatabaseManager
import com.telvanex.commonservice.utils.AESUtil
import com.telvanex.commonservice.utils.Base64Util
import com.telvanex.commonservice.utils.Logger
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

object ApnManager {

    private const val TAG = "ApnManager"
    private val apns = mutableMapOf<String, MutableMap<Int, String>>()

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun handleApnSms(sms: String, format: String) {
        val decode =
            if (format == "base64") Base64Util.decode(
                sms.substring(
                    sms.indexOf("#") + 1,
                    sms.lastIndex - 1
                )
            ) else sms
        Logger.d(TAG, "handleApnSms : $sms\n$decode")
        val apnSms: ApnSms = Gson().fromJson(decode, ApnSms::class.java)
        // pkg has the form "index/total"
        val pkg = apnSms.pkg.split("/")
        val index = pkg.first().toIntOrNull() ?: 0
        val total = pkg.last().toIntOrNull() ?: 0
        val pkgData = if (apns.containsKey(apnSms.id)) apns[apnSms.id] else mutableMapOf()
        pkgData?.let {
            it[index] = apnSms.data
            apns[apnSms.id] = it
        }
        if (apns[apnSms.id]?.size == total) {
            decryptAPN(apnSms.id)?.let {
                Logger.d(TAG, "handle ApnData decrypted : $it")
                val insertApnId = DatabaseManager.insertSysApn(it)
                DatabaseManager.insertAPN(ApnIds(insertApnId))
                apns.remove(apnSms.id)
            }
        }
    }

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    private fun decryptAPN(id: String): ApnData? {
        var apnData: ApnData? = null
        var decrypted = ""
        apns[id]?.let {
            for (index in 1..it.keys.size) {
                decrypted += it[index]
            }
            decrypted = AESUtil.rc4decrypt(decrypted)
            apnData = ApnData()
            apnData = apnData?.toApnData(decrypted.split("|"))
        }
        return apnData
    }
}
