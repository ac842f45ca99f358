/*
 * Shares one partial wake lock among callers through a static counter. Each acquire with a
 * non-null context creates and acquires the lock if none exists and then increments the counter.
 * The lock is only released by a release call made while the counter is 1.
 */
package com.quatelix.ota.common;

import android.content.Context;
import android.os.PowerManager;

/**
 * Provide partial wake lock.
 */
public class WakeLockUtil {
    private static PowerManager.WakeLock mPartialWakelock = null;
    private static String TAG = "RsWakeLock";
    /**
     * Counts acquire calls with a non-null context minus release calls.
     */
    private static int referenceCount = 0;
    
    /**
     * Acquire the partial wake lock
     * @param context 
     */
    public static void acquirePartialWakelock(Context context) {
        if (context == null) {
            return;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // Only the first acquire creates the lock; later calls just raise the counter.
        if (mPartialWakelock == null) {
            mPartialWakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                  "aotauaPartialLock");
            if(!mPartialWakelock.isHeld()){
                Logger.d(TAG, "need to aquire partial wake up");
                mPartialWakelock.acquire();
            } else {
                mPartialWakelock = null;
                Logger.w(TAG, "not need to aquire partial wake up");
            }
        }
        referenceCount++;
    }

    /**
     * Release the partial wake lock
     */
    public static void releasePartialWakeLock() {
        // Traced: two acquires give 2, the first release leaves the lock held at 1, and the second
        // releases it and reaches 0.
        if(1 == referenceCount) {
            if(null != mPartialWakelock) {
                if (mPartialWakelock.isHeld()){
	                // Turning off reference counting makes this one release free the lock no
	                // matter how often it was acquired.
	                mPartialWakelock.setReferenceCounted(false);
	                mPartialWakelock.release();
	                mPartialWakelock = null;
	                Logger.d(TAG, "release partial wakelock");
                }else {
                    Logger.d(TAG, "partial wakelock is not held");
                }
            }else {
                Logger.d(TAG, "partial wakelock is null");
            }
        }
        // Decremented on every call, including calls that release nothing.
        referenceCount--;
    }
    

}
