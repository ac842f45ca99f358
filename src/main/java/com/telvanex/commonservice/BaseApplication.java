/*
 * Fills the static holders for context, server, IoT, position and watch state when the app process
 * starts. It then starts OTA and connects network, database and battery events to the
 * WatchStateChangeImpl and OtaManager singletons. Code that reads these statics before onCreate
 * runs sees null.
 */
package com.telvanex.commonservice;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Handler;

import com.telvanex.commonservice.model.infobean.AwsIotConfig;
import com.telvanex.commonservice.model.infobean.PositionInfoBean;
import com.telvanex.commonservice.model.infobean.ServerInfo;
import com.telvanex.commonservice.modules.OtaManager;
import com.telvanex.commonservice.modules.WatchStateChangeImpl;
import com.telvanex.commonservice.modules.callbacks.ChatDbObserver;
import com.telvanex.commonservice.modules.callbacks.GoplayDbObserver;
import com.telvanex.commonservice.modules.callbacks.NetStateChangeReceiver;
import com.telvanex.commonservice.modules.callbacks.WatchStateChangeObserver;
import com.telvanex.commonservice.modules.database.DatabaseManager;
import com.telvanex.commonservice.utils.Logger;

/**
 * The app's start. Callers read each member both as a field and through its getter, so they are
 * static here.
 */
public class BaseApplication extends Application {
    private static final String TAG = "BaseApplication";

    /**
     * Assigned only in onCreate.
     */
    public static Context globalContext;
    public static WatchStateChangeObserver stateObserver;
    public static ServerInfo serverInfo;
    public static AwsIotConfig iotConfig;
    public static PositionInfoBean positionInfo;
    /** Staging: the test keystore, user_id_staging and active_status 2. */
    public static boolean test = false;

    public static Context getGlobalContext() {
        return globalContext;
    }

    public static WatchStateChangeObserver getStateObserver() {
        return stateObserver;
    }

    public static boolean isTest() {
        return test;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        globalContext = getApplicationContext();
        serverInfo = new ServerInfo();
        // When the system property commonservice.initUrl is set, it replaces the default init URL
        // of a fresh ServerInfo; otherwise that default is kept.
        serverInfo.setInitUrl(System.getProperty("commonservice.initUrl", serverInfo.getInitUrl()));
        iotConfig = new AwsIotConfig();
        positionInfo = new PositionInfoBean();
        stateObserver = WatchStateChangeImpl.INSTANCE;
        Logger.Companion.d(TAG, "onCreate, init url " + serverInfo.getInitUrl());

        // Runs before OtaManager is added as a network observer below, so it has been called
        // before any connectivity change reaches it.
        OtaManager.INSTANCE.initOta();

        // Both singletons observe the one receiver, which is registered for connectivity changes
        // only after both have been added.
        NetStateChangeReceiver.INSTANCE.registerObserver(WatchStateChangeImpl.INSTANCE);
        NetStateChangeReceiver.INSTANCE.registerObserver(OtaManager.INSTANCE);
        registerReceiver(NetStateChangeReceiver.INSTANCE, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        Handler handler = new Handler(getMainLooper());
        // Passing true also reports changes to URIs below each table URI.
        getContentResolver().registerContentObserver(DatabaseManager.INSTANCE.getCHAT_TABLE(), true, new ChatDbObserver(handler));
        getContentResolver().registerContentObserver(DatabaseManager.INSTANCE.getGOPLAY_CONTENT_TABLE(), true, new GoplayDbObserver(handler));

        // ACTION_BATTERY_CHANGED is sticky, so this receiver also gets the last battery state
        // right after registration.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WatchStateChangeImpl.WatchBaseInfo info = WatchStateChangeImpl.INSTANCE.getWatchBaseInfo();
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Stores the battery as a percent: level 45 of scale 50 gives 90. A missing level
                // or a non-positive scale stores -1.
                info.setBattery(level < 0 || scale <= 0 ? -1 : level * 100 / scale);
                // Any non-zero plug source counts as charging.
                info.setCharging(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
                // The temperature is stored as delivered, in tenths of a degree Celsius, and is -1
                // when absent.
                info.setBatteryTemp(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
            }
        }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
