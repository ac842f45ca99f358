/*
 * Reacts to connectivity broadcasts to keep the OTA flow going. On each change it retries a
 * pending install report when any network is connected and retries a failed check. It also resumes
 * or pauses the download depending on Wi-Fi versus mobile data. On the first broadcast that finds
 * a network, it restarts a download left in the download stage. The static lastNetWorkIsWifi
 * carries the previous network type between broadcasts and is updated only after the handlers have
 * run. One 3-second throttle per instance is shared by the check and download handlers.
 */
package com.quatelix.ota.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.quatelix.ota.common.Logger;
import com.quatelix.ota.https.RsNetStateHelpers;

public class RsOtaReceiver extends BroadcastReceiver {

	private final String tag = "RsOtaReceiver";
	/**
	 * Starts true, so the first switch to mobile data after startup counts as leaving Wi-Fi and
	 * pauses a download in progress.
	 */
	private static boolean lastNetWorkIsWifi = true;
	/**
	 * Static, so the resume-on-first-network step runs once for the whole process, across receiver
	 * instances.
	 */
	private static boolean isFirstNetChange = true;
	/**
	 * Per instance, so the throttle does not span separate receiver objects. Starting at 0 lets
	 * the first call through.
	 */
	private long lastEventTime = 0;

	// 3秒内的重复事件不处理
	private boolean passThrottle() {
		// A call within 3000 ms of the last accepted one is rejected without moving lastEventTime.
		// For example, accepted at t=0, rejected at 1000 and 2999, accepted at 3000.
		if (System.currentTimeMillis() - lastEventTime < 3000) {
			return false;
		} else {
			lastEventTime = System.currentTimeMillis();
			return true;
		}
	}

	private boolean isNetworkConnected(Context context) {
		if (context == null) {
			return false;
		}

		boolean isAvailable = false;
		ConnectivityManager mConnectivityManager = (ConnectivityManager)context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (mConnectivityManager != null) {
			// Returns true as soon as any network reports CONNECTED, of any type. Otherwise false,
			// including when the service or the list is null.
			NetworkInfo[] netInfo = mConnectivityManager.getAllNetworkInfo();
			if (netInfo != null) {
				for (int i = 0; i < netInfo.length; i++) {
					if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						Log.d(tag,
							  "" + netInfo[i].getTypeName() + "[" + netInfo[i].getSubtypeName() +
							  "] is connected");
						isAvailable = true;
						return isAvailable;
					}
				}
			}
		}
		return isAvailable;
	}

	private void resumeDownloadOnReboot() {
		Context context = RsOtaManager.getInstance().getContext();

		// The flag is cleared only once a network is available, so broadcasts that arrive while
		// offline keep this attempt pending.
		if (!isFirstNetChange) {
			return;
		}

		boolean isNetworkAvailable = RsNetStateHelpers.getInstance().isNetworkAvailable(context);
		if (!isNetworkAvailable) {
			return;
		}

		isFirstNetChange = false;

		// The flag is already cleared, so a stage other than download ends the attempt for good.
		int stage = RsUiStage.getInstance().getUIStage();
		// 不在下载阶段的话, 不处理
		if (stage != RsUiStage.RS_UI_STAGE_DOWNLOAD) {
			return;
		}

		// Any exception, such as one from a null update entity at getAutodl, is only logged.
		try {
			// Wi-Fi resumes without further conditions; mobile data resumes only when the
			// package's autodl value is 2.
			if (RsNetStateHelpers.getInstance().isWifiAvailable(context)) {
				Logger.d(tag, "rebootResumeDownload Resume download." );
				RsOtaAgent.getInstance().download(context, RsOtaManager.getInstance().getUpdateEntity());
				return;
			}
			if ((RsOtaManager.getInstance().getUpdateEntity().getAutodl() == 2)
					&& RsNetStateHelpers.getInstance().isMobileDataAvailable(context)) {
				Logger.d(tag, "rebootResumeDownload Resume download..");
				RsOtaAgent.getInstance().download(context,
						RsOtaManager.getInstance().getUpdateEntity());
			}
		} catch (Exception e) {
			Logger.d(tag, e.toString());
		}
	}

	public void dealCheckFailed() {
		Logger.d(tag, "dealCheckFailed()");
		int stage = RsUiStage.getInstance().getUIStage();
		int lastError = RsUserData.getInstance().getLastError();
		// Retries only when the stage is idle and the stored last error is 905, and only if the
		// throttle lets it through.
		if (stage == RsUiStage.RS_UI_STAGE_IDLE && lastError == 905) {
			if (passThrottle()) {
				RsOtaAgent.getInstance().forceUpdate(
						RsOtaManager.getInstance().getContext());
				Logger.d(tag, "deal check failed");
			}
		}
	}

	/**
	 * The parameter hides the static field and holds the previous broadcast's network type.
	 */
	public void dealDownloadOnNetChanged(boolean lastNetWorkIsWifi) {
		Context context = RsOtaManager.getInstance().getContext();
		int stage = RsUiStage.getInstance().getUIStage();

		if (RsNetStateHelpers.getInstance().isWifiAvailable(context)) {
			if (RsUserData.getInstance().getAutoDownload() && passThrottle()) {
				if (stage == RsUiStage.RS_UI_STAGE_DOWNLOAD) {
					RsFwUpdatePackage updatePackage = RsOtaManager
							.getInstance().getUpdateEntity();

					// An active download is resumed in place; otherwise a new download of the
					// stored package starts.
					if (RsOtaAgent.getInstance().isDownloading()) {
						Logger.d(tag, "Continue to resumeDownload");
						RsOtaAgent.getInstance().resumeDownload(context);
					} else {
						Logger.d(tag, "Continue to Download");
						RsOtaAgent.getInstance().download(context, updatePackage);
					}
					Logger.d(tag, "resumeDownload");
				}
			}
		} else if (RsNetStateHelpers.getInstance().isMobileDataAvailable(context)) {
			// Pauses only on a change from Wi-Fi to mobile data, so later broadcasts while still
			// on mobile data do not pause again.
			if (!lastNetWorkIsWifi)
				return;

			if (passThrottle()) {
				if (stage == RsUiStage.RS_UI_STAGE_DOWNLOAD) {
					Logger.d(tag, "pause download");
					RsOtaAgent.getInstance().pauseDownload(context);
				}
			}
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent == null || context == null) {
			return;
		}
		String action = intent.getAction();
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			Logger.d(tag, "mt CONNECTIVITY_ACTION..........................................");
			boolean netAvailable = isNetworkConnected(context);
			if (netAvailable) {
				boolean needReport = RsUserData.getInstance().getNeedReport();
				if (needReport) {
					Logger.d(tag, "The network is available,Resubmitted the installation results...");
					RsInstallManger.getInstance().retryInstallReport();
				}
			}

			// Both handlers share one throttle. When dealCheckFailed takes an event, the throttled
			// branches of dealDownloadOnNetChanged are skipped for that broadcast.
			dealCheckFailed();
			dealDownloadOnNetChanged(lastNetWorkIsWifi);
			resumeDownloadOnReboot();

			// Updated only after the handlers above, which therefore see the previous type. With
			// no network the old value is kept.
			if (RsNetStateHelpers.getInstance().isWifiAvailable(context)) {
				lastNetWorkIsWifi = true;
				Logger.d(tag, "Wifi is available");
			} else if (RsNetStateHelpers.getInstance().isMobileDataAvailable(context)) {
				lastNetWorkIsWifi = false;
				Logger.d(tag, "MobileData is Available");
			} else {
				if (!RsNetStateHelpers.getInstance().isNetworkAvailable(context)) {
					Logger.d(tag,
							"Network is not available");
				}
			}
			Logger.d(tag, "lastNetWorkIsWifi:" + lastNetWorkIsWifi);
		}

	}
}
