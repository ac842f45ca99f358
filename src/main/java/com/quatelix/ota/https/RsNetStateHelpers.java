/*
 * Answers network-state queries through ConnectivityManager and registers a ConnectivityReceiver.
 * getInstance hands out one shared instance. isNetworkAvailable and isWifiAvailable scan every
 * reported network for a connected one, while isMobileDataAvailable looks only at the mobile type.
 * listen stores its context and registers the receiver, and unListen later uses that stored
 * context to unregister it.
 */
package com.quatelix.ota.https;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quatelix.ota.common.Logger;

public class RsNetStateHelpers {
    private static final String TAG = "RsNetStateHelpers";
    private static RsNetStateHelpers mNetHelper = null;
    private Context context = null;
    private ConnectivityReceiver connectivityReceiver = null;

    /**
     * Created on the first call; every later call returns that same object.
     */
    public static RsNetStateHelpers getInstance(){
        if(null == mNetHelper){
            mNetHelper = new RsNetStateHelpers();
        }
        return mNetHelper;
    }
    
    /**
     * method that check network status for mobile data
     * 
     * @param context
     * @return true if mobile data is availabel, else false
     */
    public static boolean isMobileDataAvailable(Context context) {
        // Looks only at the mobile network type; false when the device reports no such network or
        // it isn't connected.
        boolean bRet = false;
        ConnectivityManager connectMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNetInfo = connectMgr
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetInfo != null) {
            bRet = mobileNetInfo.isConnected();
        }

        return bRet;
    }

    /**
     * method that check network status
     * 
     * @param context
     * @return true if Network is availabel, else false
     */
    public boolean isNetworkAvailable(Context context) {
        boolean bRet = false;
        
        if(null == context){
            return bRet;
        }

        ConnectivityManager connectMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connectMgr != null){
            // Returns true at the first network of any type whose state is CONNECTED; connecting
            // or disconnected entries don't count, and a null context, manager or array gives
            // false.
            NetworkInfo[] netInfoArray = connectMgr.getAllNetworkInfo();
            if(netInfoArray != null){
            	int i = 0;
                for(i = 0; i < netInfoArray.length; i++){
                    if(netInfoArray[i].getState() == NetworkInfo.State.CONNECTED){
                        Logger.d(TAG,
                                netInfoArray[i].getTypeName()+"["+netInfoArray[i].getSubtypeName()+"] is connected");
                        bRet = true;
                        return bRet;
                    }
                }
            }
        }
        
        return bRet;
    }

    /**
     * method that check wifi status
     * 
     * @param context
     * @return true if wifi is availabel, else false
     */
    public boolean isWifiAvailable(Context context) {
        boolean bRet = false;
        
        if(null == context){
            return bRet;
        }

        ConnectivityManager connectMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connectMgr != null){
            NetworkInfo[] netInfoArray = connectMgr.getAllNetworkInfo();
            if(netInfoArray != null){
            	int i = 0;
                for(i = 0; i < netInfoArray.length; i++){
                    if(netInfoArray[i].getState() == NetworkInfo.State.CONNECTED){
                        Logger.d(TAG,
                                netInfoArray[i].getTypeName()+"["+netInfoArray[i].getSubtypeName()+"] is connected");
                        // Each connected network is logged, but only a connected wifi entry sets
                        // true and stops the scan, so a connected mobile network alone gives
                        // false.
                        if(netInfoArray[i].getType() == ConnectivityManager.TYPE_WIFI){
                            bRet = true;
                            break;
                        }
                    }
                }
            }
        }

        Logger.d(TAG, "wifi available =  "+ bRet);
        
        return bRet;
    }
    
    /**
     * begin listen the network status change
     */
    public void listen(Context context){
        // Calling listen again first unregisters the earlier receiver through the stored context,
        // so this helper keeps at most one registration.
        if(connectivityReceiver != null){
            unListen();
        }
        
        this.context = context;
        connectivityReceiver = new ConnectivityReceiver(this);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityReceiver, filter);
    }
    
    /**
     * unregister network listener
     */
    public void unListen() {
        // Does nothing unless listen ran; clearing the receiver makes a second call a no-op, while
        // the stored context stays.
        if (connectivityReceiver != null && context != null) {
            context.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }
}
