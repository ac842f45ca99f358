/*
 * Schedules and runs firmware update checks. autoCheck picks a repeat interval in minutes, using
 * the client's configured interval when the server value equals
 * UpdateConfig.TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER and the server's value otherwise;
 * scheduleAlarm then registers an RsAlarmReceiver for FW_CHECK_ALARM_ACTION and sets a repeating
 * wake-up alarm for that action. cancelAlarm undoes both and clears the stored last check time.
 * checkImmediately starts a CheckTask that reads callback, checking and cancelled and resets both
 * flags when it finishes, while cancelCheck only marks a running check cancelled and asks
 * OtaSession to stop it.
 */
package com.quatelix.ota.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quatelix.ota.callback.RsCheckRequestCallback;
import com.quatelix.ota.common.Logger;
import com.quatelix.ota.common.PreferenceUtil;
import com.quatelix.ota.common.StringUtils;
import com.quatelix.ota.https.OtaSession;

import java.util.concurrent.Executors;

public class RsCheckManager {
    private static final String TAG = "RsCheckManager";

    public static final String FW_CHECK_ALARM_ACTION = "com.quatelix.action.ua.CHECK_REPEAT";
    public static final String FW_CHECK_PREF_KEY_LAST_TIME = "ua_check_last_time";

    /**
     * Set only after a successful registration in scheduleAlarm and cleared on unregister; it
     * decides whether scheduleAlarm registers and whether cancelAlarm has anything to undo.
     */
    private RsAlarmReceiver alarmReceiver = null;
    /**
     * Package-private, like the two flags below, so CheckTask can read and reset them; checking
     * blocks overlapping checks and cancelled makes CheckTask report onCancelled.
     */
    RsCheckRequestCallback callback = null;
    boolean checking = false;
    boolean cancelled = false;

    private void cancelAlarm(Context context) {
        if (null == context) {
            return;
        }

        // Without a receiver from scheduleAlarm this method returns early, leaving any alarm and
        // the stored time untouched.
        if (null == alarmReceiver) {
            return ;
        }

        Logger.d(TAG, "cancel alarm");

        Intent intent = new Intent(FW_CHECK_ALARM_ACTION);
        // The package must match scheduleAlarm's intent, or the alarm is not found.
        intent.setPackage(context.getPackageName());

        // Same action, package, request code 0 and flags as in scheduleAlarm, so this
        // PendingIntent matches the one the alarm holds.
        PendingIntent penIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager amanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        amanager.cancel(penIntent);

        // Clearing the last time makes the next scheduleAlarm start a full interval from now
        // instead of from an earlier check.
        PreferenceUtil.putString(context, FW_CHECK_PREF_KEY_LAST_TIME, null);

        context.unregisterReceiver(alarmReceiver);
        alarmReceiver = null;
    }


    /**
     * interval is the repeat interval in minutes.
     */
    private void scheduleAlarm(Context context, int interval) {
        if (null == context) {
            return;
        }

        Logger.d(TAG, "start alarm interval = " + interval);

        try {
            if (null == alarmReceiver) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(FW_CHECK_ALARM_ACTION);
                alarmReceiver = new RsAlarmReceiver();
                context.registerReceiver(alarmReceiver, intentFilter);
            }
        } catch (Exception e) {
            Logger.d(TAG, "registerReceiver exception");
            e.printStackTrace();
            // Without a registered receiver no alarm is set: its checks would never run.
            alarmReceiver = null;
            return;
        }

        long triggerAtTime = 0;
        // The 1L makes the product a long; in int arithmetic any interval above 35791 minutes
        // would overflow. Example: 60 minutes gives 3,600,000 ms.
        long intervalMillis = 1L * interval * 60 * 1000;
        String lastTimeStr = PreferenceUtil.getString(context, FW_CHECK_PREF_KEY_LAST_TIME);
        
        if (StringUtils.isEmpty(lastTimeStr)) {
            Logger.d(TAG, "last check time is null, get current system time");
            triggerAtTime = (System.currentTimeMillis() + intervalMillis);
        } else {
            Logger.d(TAG, "last check time is " + lastTimeStr);
            // Example: a last check at T and a 60-minute interval give T + 3,600,000; if that
            // moment has already passed, the alarm fires now and then repeats every interval.
            long lastTime = Long.parseLong(lastTimeStr);

            triggerAtTime = lastTime + intervalMillis;
            if (triggerAtTime < System.currentTimeMillis()) {
                Logger.d(TAG, "the check time is arrived, execute right now!");
                triggerAtTime = System.currentTimeMillis();
            } else {
                Logger.d(TAG, "the check time is not arrived!");
            }
        }

        Intent intent = new Intent(FW_CHECK_ALARM_ACTION);
        intent.setPackage(context.getPackageName());
        PendingIntent penIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager amanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device; setting an alarm for an equal
        // PendingIntent replaces the earlier one, so repeated scheduling leaves a single alarm.
        amanager.setRepeating(AlarmManager.RTC_WAKEUP,
                              triggerAtTime, intervalMillis, penIntent);
    }

    public void autoCheck(Context context) {
        int nextCheckTime = RsOtaAgent.getInstance().getUpdateConfig().getNextCheckIntervalFromServer(context);
        if (UpdateConfig.TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER == nextCheckTime) {
            scheduleAlarm(context, RsOtaAgent.getInstance().getUpdateConfig()
                .getCheckIntervalFromClient());
        } else {
            scheduleAlarm(context, nextCheckTime);
        }
    }

    public void cancelAutoCheck(Context context) {
        cancelAlarm(context);
    }

    public void setCheckRequestCallback(RsCheckRequestCallback cb) {
        callback = cb;
    }

    public void cancelCheck(Context ctx) {
        // Does nothing when no check is running; CheckTask clears the flag again when it finishes.
        if (checking) {
            cancelled = true;
            OtaSession.cancelSyncNewVersion(ctx);
        }
    }

    public void checkImmediately(Context context) {
        // A request made while a check runs starts no new task; it only repeats the loading
        // notification so the caller's UI shows the running check.
        if (checking) {
            Logger.w(TAG, "last check has not finished!");
            if (null != callback) {
                RsUserData.getInstance().setLastError(0);
                if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_IDLE) {
                    RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_CHECK);
                }
                callback.onLoading();
            }
            return;
        }

        checking = true;
        Logger.d(TAG, "checkImmediately");
        if (null != callback) {
            RsUserData.getInstance().setLastError(0);
            if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_IDLE) {
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_CHECK);
            }
            callback.onLoading();
        }
        CheckTask task = new CheckTask(this,context);
        // Each call creates a new cached thread pool for this single task.
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }

}
