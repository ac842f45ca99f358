/*
 * Reads the SIM's serial number and takes a snapshot of the cells the telephony service currently
 * reports, turning each cell into a CellTowers record. getCellInfo walks allCellInfo once. For
 * each cell it copies identity and signal fields, by radio technology, into locals shared across
 * the loop, and drops cells without a usable cell id. It returns the kept towers keyed by a
 * technology label. Both methods look up TelephonyManager from the application-wide context on
 * every call, so no state is kept between calls.
 */
package com.telvanex.commonservice.modules.service.position

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import androidx.annotation.RequiresPermission

import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.http.location.CellTowers
import com.telvanex.commonservice.utils.Logger

@SuppressLint("HardwareIds", "MissingPermission")
object CellManager {

    private const val TAG = "GetCellInfo"

    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    fun getIccid(): String? {
        // Returns null when the service lookup gives null; otherwise it returns whatever
        // simSerialNumber reports.
        val tm: TelephonyManager? =
            BaseApplication.getGlobalContext()
                .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return tm?.simSerialNumber
    }

    /**
     * Returns null when the SIM is not ready or the cell list is empty. Otherwise it returns a map
     * with exactly one entry: the key is the label of the last cell visited, and the value holds
     * every kept tower. For example, cells [GSM cid 1234, LTE cid 5678] give {"lte": [1234,
     * 5678]}. If every cell falls into the else branch, the result is {"NA": []}.
     */
    fun getCellInfo(): HashMap<String, ArrayList<CellTowers>>? {
        Logger.d(TAG, "getCellInfo")
        val result = ArrayList<CellTowers>()
        var resultMap: HashMap<String, ArrayList<CellTowers>>? = HashMap()
        val tm =
            BaseApplication.getGlobalContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var phoneType = "NA"
        // This check comes before any cell data is read, so a missing or locked SIM yields null
        // rather than an empty map.
        if (tm.simState != TelephonyManager.SIM_STATE_READY) {
            return null
        }

        // -1 marks a field that no branch has set. The CDMA branch never assigns mcc.
        var mcc: Int? = null
        var mnc = -1
        var lac = -1
        var cid = -1
        var rss = -1
        var isRegistered = false
        val tel = BaseApplication.getGlobalContext()
            .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val allCellInfo = tel.allCellInfo
        if (allCellInfo.isNotEmpty()) {
            for (cell in allCellInfo) {
                when (cell) {
                    is CellInfoGsm -> {
                        phoneType = "gsm"
                        mcc = cell.cellIdentity.mcc
                        mnc = cell.cellIdentity.mnc
                        lac = cell.cellIdentity.lac
                        cid = cell.cellIdentity.cid
                        isRegistered = cell.isRegistered
                        rss = cell.cellSignalStrength.dbm
                    }

                    is CellInfoWcdma -> {
                        phoneType = "wcdma"
                        mcc = cell.cellIdentity.mcc
                        mnc = cell.cellIdentity.mnc
                        lac = cell.cellIdentity.lac
                        cid = cell.cellIdentity.cid
                        rss = cell.cellSignalStrength.dbm
                        isRegistered = cell.isRegistered
                    }

                    is CellInfoLte -> {
                        phoneType = "lte"
                        // The LTE identity is copied only when both the tracking area code and the
                        // cell identity are reported; Int.MAX_VALUE is the platform's value for an
                        // unavailable field.
                        if (cell.cellIdentity.tac != Int.MAX_VALUE && cell.cellIdentity.ci != Int.MAX_VALUE) {
                            mcc = cell.cellIdentity.mcc
                            mnc = cell.cellIdentity.mnc
                            lac = cell.cellIdentity.tac
                            cid = cell.cellIdentity.ci
                            rss = cell.cellSignalStrength.dbm
                            isRegistered = cell.isRegistered
                        }
                    }
                    is CellInfoCdma -> {
                        // CDMA has no MCC, MNC, LAC or CID, so the system id, network id and base
                        // station id are stored in the mnc, lac and cid slots of CellTowers.
                        phoneType = "cdma"
                        mnc = cell.cellIdentity.systemId
                        cid = cell.cellIdentity.basestationId
                        lac = cell.cellIdentity.networkId
                        rss = cell.cellSignalStrength.dbm
                        isRegistered = cell.isRegistered
                    }
                    else -> {}
                }
                // Skips a cell whose id was never set (-1) or is reported unavailable
                // (Int.MAX_VALUE), so only identifiable cells reach the result.
                if (cid == -1 || cid == Int.MAX_VALUE) {
                    continue
                }
                val cellTowers = CellTowers(cid, lac, rss, mcc, mnc, isRegistered)
                result.add(cellTowers)
            }
            resultMap!![phoneType] = result
        } else {
            resultMap = null
        }
        return resultMap
    }
}
