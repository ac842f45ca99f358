/*
 * Collects device facts for the OTA client as plain strings. Model, manufacturer, device id,
 * carrier, firmware, OS version and build time come from a static IDeviceInfoCallback installed
 * with setDeviceHook, and each of these getters returns UNKNOWN until a hook is set. Location data
 * is read from Android system services: getLocation joins the cell string and the GPS string, so
 * with no data it yields "-1,-1,00,0,0". Language and UDID come from the given Context and fall
 * back to UNKNOWN when it is null.
 */
package com.quatelix.ota.main;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.talribex.udid.Udid;
import com.quatelix.ota.callback.IDeviceInfoCallback;

import java.util.Locale;

public class DeviceInfo {
    /**
     * Shared by every hook-backed getter and replaced as a whole by setDeviceHook; null means each
     * getter falls back to UNKNOWN.
     */
    private static IDeviceInfoCallback devHook = null;

    public final static String UNKNOWN = "unknown";

    public static void setDeviceHook(IDeviceInfoCallback devInfoHook) {
        devHook = devInfoHook;
    }

    /**
     * Returns "longitude,latitude" from the last known GPS fix, longitude first; it stays "0,0"
     * when the service is missing, GPS is disabled or no fix is cached, and no new fix is
     * requested.
     */
    public static String getGPSLocation(Context currentContext) {
        LocationManager gpsLocationManager =
            (LocationManager)(currentContext.getSystemService(
                                  Context.LOCATION_SERVICE));
        String ret = "0,0";
        if (gpsLocationManager != null) {
            // check if gps is enabled
            if (gpsLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Location gpsLocation =
                    gpsLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gpsLocation != null) {
                    ret = String.valueOf(gpsLocation.getLongitude()) + "," +
                        String.valueOf(gpsLocation.getLatitude());
                }
            }
        }
        return ret;
    }

    /**
     * Returns three comma-separated fields: for GSM the cid, the lac and the carrier string after
     * its first three characters; for CDMA the base station id, network id and system id. A null
     * or other cell type keeps "-1,-1,00", and any exception, such as a missing location
     * permission or a carrier shorter than three characters, also resets to it.
     */
    public static String getCellId(Context currentContext) {
        String result = "-1,-1,00";
        try {
            TelephonyManager telManager = (TelephonyManager) currentContext.
                getSystemService(Context.TELEPHONY_SERVICE);
            CellLocation cellLocation = telManager.getCellLocation();
            if (cellLocation != null) {
                if (cellLocation instanceof GsmCellLocation) {
                    // The cell location is fetched a second time for the cast, so this value can
                    // differ from the one tested above, hence the second null check.
                    GsmCellLocation location =
                        (GsmCellLocation)telManager.getCellLocation();
                    if (location == null) {
                        return "-1,-1,00";
                    }

                    String carrier = getCarrier();
                    int lac = location.getLac();
                    int cid = location.getCid();
                    // Example: cid 1234, lac 56 and carrier "ABC01" give "1234,56,01".
                    result = String.valueOf(cid) + "," + String.valueOf(lac) +
                        "," + carrier.substring(3);
                } else if (cellLocation instanceof CdmaCellLocation) {
                    CdmaCellLocation location = (CdmaCellLocation)telManager.
                        getCellLocation();
                    if (location == null) {
                        return "-1,-1,00";
                    }

                    int nid = location.getNetworkId();
                    int bid = location.getBaseStationId();
                    int sid = location.getSystemId();
                    result = String.valueOf(bid) + "," +
                        String.valueOf(nid) + "," + String.valueOf(sid);
                }
            }
        } catch (Exception e) {
            result = "-1,-1,00";
        }
        return result;
    }

    public static String getLocation(Context currentContext) {
        return getCellId(currentContext) + "," + getGPSLocation(currentContext);
    }

    public static String getMod() {
        String result = UNKNOWN;
        if (devHook != null) {
            result = devHook.getModel();
        }
        return result;
    }

    public static String getMan() {
        String result = UNKNOWN;
        if (devHook != null) {
            result = devHook.getManufacturer();
        }
        return result;
    }

    public static String getDeviceId() {
        String result = UNKNOWN;
        if (devHook != null) {
            result = devHook.getDeviceId();
        }
        return result;
    }

    public static String getCarrier() {
        String result = UNKNOWN;
        if (devHook != null) {
            result = devHook.getCarrier();
        }
        return result;
    }

    public static String getFirmwareVersion() {
        String result = UNKNOWN;
        if (devHook != null) {
            result = devHook.getFirmwareVersion();
        }
        return result;
    }

    public static String getOSVersion() {
        String result = UNKNOWN;
        if (devHook != null) {
            result = devHook.getSystemReleaseVersion();
        }
        return result;
    }

    public static String getBuildTime() {
        String result = UNKNOWN;
        if (devHook != null) {
            result = devHook.getBuildTime();
        }
        return result;
    }

    /**
     * Builds language-country from the configuration locale, e.g. English in the United States
     * gives "en-US"; a locale with no country gives a trailing dash such as "en-".
     */
    public static String getCurrentSystemLanguage(Context context) {
        if(context == null) {
            return UNKNOWN;
        }

        StringBuilder returnValue = new StringBuilder();
        returnValue.setLength(0);
        Locale locale = context.getResources().getConfiguration().locale;
        String appSetLang = locale.getLanguage();
        String countrySet = locale.getCountry();
        return returnValue.append(appSetLang).append("-").append(countrySet).toString();
    }

    /**
     * Delegates to the Udid library; only a null context is handled here.
     */
    public static String getUtdid(Context context){
        if (context == null)
             return UNKNOWN;

        return Udid.getUdid(context);
    }
}
