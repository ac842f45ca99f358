/*
 * Handles two broadcast actions: a scheduled-install alarm and a test action. On the alarm, it
 * fetches the current update entity from RsOtaManager and asks InstallTimeScheduler whether it is
 * install time. If so, it starts installing the saved file through RsInstallManger. The test
 * action reads six typed extras and logs and toasts each one that differs from its default. Both
 * actions share a one-second throttle kept in a static timestamp.
 */
package com.quatelix.ota.custmor.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.quatelix.ota.common.Logger;
import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.main.RsInstallManger;
import com.quatelix.ota.main.RsOtaManager;

public class RsInstallAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "RsAlarmReceiver";
    public static final String TEST_EXT_BROADCAST = "com.quatelix.test.action";
    /**
     * Time in ms of the last accepted broadcast; static so it is kept across receiver instances.
     */
    private static long oldTime = 0L;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Logger.d(TAG, "on receive action = " + action);
        if (passThrottle()) {
            /**
             * 定时安装框
             */
            if (InstallTimeScheduler.INSTALL_ALARM.equals(action)) {
                RsFwUpdatePackage updateUnit = RsOtaManager.getInstance().getUpdateEntity();
                // Without a pending update entity there is nothing to install.
                if (null == updateUnit) {
                    Logger.d(TAG, "entity is null");
                    return;
                }
                // Outside the install time the alarm is only logged and ignored.
                if (InstallTimeScheduler.getInstance().isInstallTime(updateUnit)) {
                    RsInstallManger.getInstance().startInstall(updateUnit.getFileSavePath());
                } else {
                    Logger.d(TAG, "Time false");
                }
            } else if(TEST_EXT_BROADCAST.equals(action)){

                try {
                    String extString = intent.getStringExtra("extString");
                    boolean extBoolean = intent.getBooleanExtra("extBoolean", false);
                    double extDouble = intent.getDoubleExtra("extDouble", -9.9);
                    float extFloat = intent.getFloatExtra("extFloat", -99f);
                    long extLong = intent.getLongExtra("extLong", -9);
                    int extInt = intent.getIntExtra("extInt", -9);
                    // Each default acts as a marker: only a non-empty string, a true boolean or a
                    // number different from its default is shown. Sending exactly -9 as extInt
                    // therefore shows nothing.
                    if(!TextUtils.isEmpty(extString)) {
                        Logger.d(TAG, "get extString : " + extString);
                        Toast.makeText(context, extString, Toast.LENGTH_SHORT).show();
                    }
                    if(extBoolean) {
                        Logger.d(TAG, "get extBoolean : " + extBoolean);
                        Toast.makeText(context, "extBoolean : " + extBoolean, Toast.LENGTH_SHORT).show();
                    }
                    if(extDouble!= -9.9) {
                        Logger.d(TAG, "get extDouble : " + extDouble);
                        Toast.makeText(context, "extDouble : " + extDouble, Toast.LENGTH_SHORT).show();
                    }
                    if(extFloat != -99f) {
                        Logger.d(TAG, "get extFloat : " + extFloat);
                        Toast.makeText(context, "extFloat : " + extFloat, Toast.LENGTH_SHORT).show();
                    }
                    if(extLong != -9) {
                        Logger.d(TAG, "get extLong : " + extLong);
                        Toast.makeText(context, "extLong : " + extLong, Toast.LENGTH_SHORT).show();
                    }
                    if(extInt != -9) {
                        Logger.d(TAG, "get extInt : " + extInt);
                        Toast.makeText(context, "extInt : " + extInt, Toast.LENGTH_SHORT).show();
                    }
                }catch(Exception e){
                    Logger.d(TAG, e.toString());
                }
            }
        } else {
            Logger.d(TAG, "more action.");
        }
    }


    /**
     * 检测相同的两次Broadcast的发送
     */
    private boolean passThrottle() {
        // A broadcast within 1000 ms of the last accepted one is rejected and the timestamp is
        // cleared, so the next one always passes. In a burst at T, T+500 and T+800 ms, the first
        // and third are handled.
        if ((System.currentTimeMillis() - oldTime) < 1000) {
            oldTime = 0L;
            return false;
        }
        oldTime = System.currentTimeMillis();
        return true;
    }


}
