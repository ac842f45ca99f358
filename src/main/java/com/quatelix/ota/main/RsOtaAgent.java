/*
 * Gives callers one shared entry point for checking, downloading and reporting updates. A lazily
 * created single instance owns one UpdateConfig, RsCheckManager, RsDownloadManager and
 * ReportManager, and forwards each public call to one of them. A static Context, kept from the
 * first call that supplies one, is the context used to start and stop the PDL service. download()
 * starts that service, registers the agent's own listener and records the package only when the
 * downloader returns 0. Until a package is recorded, pause, resume and cancel do nothing and
 * return false.
 */
package com.quatelix.ota.main;

import android.content.Context;

import com.quatelix.ota.callback.IConfigCallback;
import com.quatelix.ota.callback.IDeviceInfoCallback;
import com.quatelix.ota.callback.RsCheckRequestCallback;
import com.quatelix.ota.callback.RsDownloadRequestCallback;
import com.quatelix.ota.callback.RsReportRequestCallback;
import com.quatelix.ota.common.Logger;
import com.quatelix.ota.common.StringUtils;

public class RsOtaAgent {
	private static final String TAG = "RsOtaAgent";

	/**
	 * Built on the first getInstance() call; every later call returns this same object and
	 * therefore the same four managers.
	 */
	private static RsOtaAgent INSTANCE = null;

	/**
	 * context对象, 用来启动/停止PDL Service
	 */
	static Context mContext = null;
	private UpdateConfig updateConfig;
	private RsCheckManager checker;
	private RsDownloadManager downloader;
	private ReportManager reporter;

	/**
	 * Package-private and written by setDownloadRequestCallback, but download() registers
	 * downloadListener with the downloader, not this field.
	 */
	RsDownloadRequestCallback downloadRequestCallback = null;

	/**
	 * 当前下载的升级包对象
	 */
	RsFwUpdatePackage updatePackage = null;

	private RsOtaAgent() {
		updateConfig = new UpdateConfig();
		checker = new RsCheckManager();
		downloader = new RsDownloadManager();
		reporter = new ReportManager();

		// The listener is given this agent and is built here so it already exists when download()
		// registers it.
		downloadListener = new OtaAgentDownloadCallback(this);
	}

	public static RsOtaAgent getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RsOtaAgent();
		}
		return INSTANCE;
	}

	protected RsCheckManager getChecker() {
		return checker;
	}

	public void autoUpdate(Context context) {
		Logger.d(TAG, "auto update");
		getChecker().autoCheck(context);
	}

	protected RsDownloadManager getDownloader() {
		return downloader;
	}

	protected ReportManager getReporter() {
		return reporter;
	}

	public void cancelAutoUpdate(Context context) {
		Logger.d(TAG, "cancel auto update");
		getChecker().cancelAutoCheck(context);
	}

	public boolean cancelDownload(Context context) {
		// updatePackage is set only after a download the downloader accepted, so before that there
		// is nothing to cancel and false is returned.
		if (context == null || updatePackage == null) {
			return false;
		}

		Logger.d(TAG, "cancel download");
		getDownloader().cancelDownload();

		return true;
	}

	public void cancelUpdate(Context context) {
		Logger.d(TAG, "cancel update");
		getChecker().cancelCheck(context);
	}

	public boolean download(Context context, RsFwUpdatePackage aUpdatePackage) {
		if (context == null || aUpdatePackage == null) {
			return false;
		}

		saveContext(context);

		Logger.d(TAG, "download:" + aUpdatePackage.getDownloadURL());
		
		// 初始化 pdl 下载环境
		initDownloadEnvi();

		// Re-registered on every call, so the downloader always reports to downloadListener
		// whatever setDownloadRequestCallback stored.
		getDownloader().setDownloadRequestCallback(downloadListener);
		int result = getDownloader().download(context, aUpdatePackage);
		// Unlike saveContext, this overwrites the stored context with the caller's, even when the
		// downloader then rejects the request.
		mContext = context;
		// A non-zero result leaves updatePackage at its previous value, so pause, resume and
		// cancel stay enabled or disabled as they were.
		if (result != 0) {
			return false;
		}

		updatePackage = aUpdatePackage;

		return true;
	}

	public void forceUpdate(Context context) {
		saveContext(context);
		Logger.d(TAG, "force update");
		getChecker().checkImmediately(context);
	}

	public UpdateConfig getUpdateConfig() {
		return updateConfig;
	}

	/**
	 * Keeps only the first context, so later calls with another context leave it unchanged. A null
	 * argument changes nothing.
	 */
	private void saveContext(Context context) {
		if (mContext == null) {
			mContext = context;
		}
	}

	public void initDownloadEnvi() {
		startPdl();
	}
	
	/**
	 * The context is saved first because startPdl hands the stored mContext to the PDL service.
	 */
	public void initSdk(Context context) {
		saveContext(context);
		
		initDownloadEnvi();
	}

	public boolean isDownloading() {
		return getDownloader().isDownloading();
	}

	public boolean pauseDownload(Context context) {
		if (context == null || updatePackage == null) {
			return false;
		}
		Logger.d(TAG, "pause download");
		getDownloader().pauseDownload();

		return true;
	}

	/**
	 * Drops the report without notice when context is null or fwId or step is empty; code is
	 * passed on unchecked.
	 */
	public void report(Context context, String fwId, String step, int code) {
		if (context == null || StringUtils.isEmpty(fwId)
				|| StringUtils.isEmpty(step)) {
			return;
		}

		saveContext(context);

		Logger.d(TAG, "report");

		getReporter().report(context, fwId, step, code);
	}

	public boolean resumeDownload(Context context) {
		if (context == null || updatePackage == null) {
			return false;
		}
		Logger.d(TAG, "resume download");
		getDownloader().resumeDownload();
		return true;
	}

	public void setCheckListener(RsCheckRequestCallback callback) {
		getChecker().setCheckRequestCallback(callback);
	}

	public void setDownloadRequestCallback(
			RsDownloadRequestCallback downloadRequestCallback) {
		this.downloadRequestCallback = downloadRequestCallback;
	}

	public void setReportRequestCallback(RsReportRequestCallback callback) {
		getReporter().setReportRequestCallback(callback);
	}

	public void setUpdateStrategy(IConfigCallback callback) {
		updateConfig.setConfigStrategy(callback);
	}
	
	/**
	 * Uses the stored static context, not a caller's, so an earlier saveContext or download must
	 * have set it.
	 */
	public void startPdl() {
		downloader.startPdlService(mContext);
	}
	
	public void stopPdl() {
		downloader.stopPdlService(mContext);
	}

	/**
	 * Declared here but assigned in the constructor, so it is never null once getInstance() has
	 * returned.
	 */
	private RsDownloadRequestCallback downloadListener;
	
	public void setDeviceInfo(IDeviceInfoCallback deviceHook) {
		DeviceInfo.setDeviceHook(deviceHook);
	}
}
