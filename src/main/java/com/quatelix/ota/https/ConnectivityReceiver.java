/*
 * Broadcast receiver that RsNetStateHelpers.listen registers for connectivity-change broadcasts;
 * it returns early on a null intent or context and takes no action when the connectivity action
 * arrives.
 */
package com.quatelix.ota.https;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

class ConnectivityReceiver extends BroadcastReceiver {
    @SuppressWarnings("unused")
    final RsNetStateHelpers helpers;

    /**
     * Keeps the helper that created it, since listen passes itself in here.
     */
    public ConnectivityReceiver(RsNetStateHelpers networkHelpers) {
        helpers = networkHelpers;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null){
            return;
        }
        
        if(context == null){
            return;
        }
        
        String action = intent.getAction();
        if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
            // connectivity changes are not handled
        }
    }
}
