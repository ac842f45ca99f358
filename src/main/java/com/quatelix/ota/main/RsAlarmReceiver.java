/*
 * Receives alarm broadcasts and, for the firmware-check alarm action only, records the current
 * time and then starts an immediate firmware check through RsOtaAgent's checker.
 */
package com.quatelix.ota.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatelix.ota.common.Logger;
import com.quatelix.ota.common.PreferenceUtil;

public class RsAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "RsAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.d(TAG, "on receive action = " + action);

        if (action.equals(RsCheckManager.FW_CHECK_ALARM_ACTION)) {
            // The time is stored as a decimal string of epoch milliseconds, written before the
            // check starts, so it records when the alarm fired whatever the check's outcome.
            PreferenceUtil.putString(context, RsCheckManager.FW_CHECK_PREF_KEY_LAST_TIME, String.valueOf(System.currentTimeMillis()));
            RsOtaAgent.getInstance().getChecker().checkImmediately(context);
        }
    }
}
