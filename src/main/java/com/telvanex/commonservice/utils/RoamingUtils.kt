/*
 * Reads and writes data-roaming flags in the global system settings and decides whether the device
 * has just moved abroad. isJustRoaming compares the SIM country code with the network country code
 * and with the network code saved by its previous call, then overwrites that saved value. Each
 * call therefore both reads and updates shared state, so the outcome depends on call order. Every
 * method reaches the settings through the application-wide context.
 */
package com.telvanex.commonservice.utils

import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager
import com.telvanex.commonservice.BaseApplication

object RoamingUtils {
    private val mccUK = listOf("234", "235")
    private val mccUS = listOf("310", "311", "312", "313", "314", "315", "316")
    private val mccIN = listOf("404", "405", "406")
    private val mccAE = listOf("424", "430", "431")
    private val mccJP = listOf("440", "441")
    private val mccCN = listOf("460", "461")

    /**
     * A missing setting counts as 0, so this stays false until setDataRoamingInit writes 1.
     */
    fun isDataRoamingInit(): Boolean {
        return Settings.Global.getInt(
            BaseApplication.globalContext.contentResolver,
            "data_roaming_init",
            0
        ) == 1
    }

    fun setDataRoamingInit() {
        Settings.Global.putInt(
            BaseApplication.globalContext.contentResolver,
            "data_roaming_init",
            1
        )
    }

    /**
     * Only a stored 1 counts as enabled; an absent value or any other number reads as false.
     */
    fun getDataRoamingType(): Boolean {
        return Settings.Global.getInt(
            BaseApplication.globalContext.contentResolver,
            "data_roaming",
            0
        ) == 1
    }

    fun enableDataRoamingType() {
        setDataRoamingType(1)
    }

    fun disableDataRoamingType() {
        setDataRoamingType(0)
    }

    private fun setDataRoamingType(value: Int) {
        Settings.Global.putInt(
            BaseApplication.globalContext.contentResolver,
            "data_roaming",
            value
        )
    }

    //iso for Local SIM; net iso for network
    fun isJustRoaming(): Boolean {
        // if Global roaming data is off, roaming not enable
        if (!getDataRoamingType()) return false

        val tm = BaseApplication.globalContext
            .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        //iso
        val cardMcc = tm.simCountryIso
        //network iso
        val netMcc = tm.networkCountryIso
        //network can't be null/empty, maybe leave the network.
        if (netMcc.isNullOrBlank()) {
            Logger.d("RoamingUtils", "no network return")
            return false
        }

        // With nothing saved yet, "0" is used, which isJustRoamingInner treats as a first run.
        val sp = Settings.Global.getString(
            BaseApplication.globalContext.contentResolver,
            "last_network_mcc"
        ) ?: "0"


        // A null SIM country gives false, but the network country is still saved below.
        val justRoaming = cardMcc?.let { isJustRoamingInner(it, netMcc, sp) } ?: false
        Settings.Global.putString(
            BaseApplication.globalContext.contentResolver,
            "last_network_mcc",
            netMcc
        )
        return justRoaming
    }

    private fun isJustRoamingInner(
        simMcc: String,
        networkMcc: String,
        lastNetworkMcc: String
    ): Boolean {
        // Example: SIM "us", network "gb" and last "0" give true, and "gb" is saved; a second call
        // with the same codes sees last "gb" differ from "us" and gives false, so true appears
        // only on the first check after leaving home.
        Logger.d("RoamingUtils", "isJustRoamingInner : $simMcc -- $networkMcc -- $lastNetworkMcc")
        //if the same country, can't roaming
        //if last == 0, just do the init; otherwise check the last country in "homeland". if current in homeland, can't roaming.
        return simMcc != networkMcc && (lastNetworkMcc == "0" || simMcc == lastNetworkMcc)
    }

    private fun inWhich(mcc: String): List<String> {
        return if (mccUK.contains(mcc)) {
            mccUK
        } else if (mccUS.contains(mcc)) {
            mccUS
        } else if (mccIN.contains(mcc)) {
            mccIN
        } else if (mccAE.contains(mcc)) {
            mccAE
        } else if (mccJP.contains(mcc)) {
            mccJP
        } else if (mccCN.contains(mcc)) {
            mccCN
        } else {
            listOf()
        }
    }
}
