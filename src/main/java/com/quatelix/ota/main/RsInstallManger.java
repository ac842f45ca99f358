/*
 * Runs firmware installation and reports its result, as one shared instance. startInstall runs in
 * one of three ways: a progress task in test mode, a ParseTask for A/B devices, or a FirmwareTask
 * otherwise, with the last two only after the environment checks pass. For A/B installs,
 * startUpdateSystem passes the parsed payload to UpdateEngine. installResultVerify later checks
 * the UI stage and clears it, deletes the package, notifies installListener and calls
 * startInstallReport. That method keeps the result in RsUserData so retryInstallReport can resend
 * it. setInstallListener must be called before startInstall or installResultVerify use the
 * listener.
 */
package com.quatelix.ota.main;

import android.os.ServiceSpecificException;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.text.TextUtils;

import com.quatelix.ota.callback.InstallListener;
import com.quatelix.ota.common.FirmwareInstaller;
import com.quatelix.ota.common.Logger;
import com.quatelix.ota.common.ParsedUpdate;
import com.quatelix.ota.common.PermissionUtil;
import com.quatelix.ota.common.WakeLockUtil;
import com.quatelix.ota.custmor.base.FirmwareVerifier;
import com.quatelix.ota.custmor.base.RsResourceManager;
import com.quatelix.ota.https.RsNetStateHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RsInstallManger {
	/**
	 * Directory that holds payload_properties.txt and whose mode startUpdateSystem changes before
	 * applying the payload.
	 */
	public static final String ROOTDIR = "/data/ota_package/";
	private static RsInstallManger INSTANCE = null;
	private static final String TAG = "RsInstallManger";
	InstallListener installListener;
	UpdateEngine updateEngine;

	/**
	 * One callback object, made with this manager, is reused each time startUpdateSystem binds the
	 * engine.
	 */
	private UpdateEngineCallback updateCallback = new InstallEngineCallback(this);

	private RsInstallManger() {
		// Only A/B devices have update_engine; elsewhere the constructor throws.
		if (RsConfiguration.getInstance().isABMode()) {
			updateEngine = new UpdateEngine();
		}
	}

	public static RsInstallManger getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RsInstallManger();
		}
		return INSTANCE;
	}

	/**
	 * Returns each line of payload_properties.txt as one array element. A missing file is only
	 * logged here, but opening it then throws FileNotFoundException, so that case and any other
	 * error return null.
	 */
	public static String[] getPayloadProperties() {
		String str = ROOTDIR + "payload_properties.txt";
		try {
			File pathPayloadproperties = new File(str);
			if (!pathPayloadproperties.exists()) {
				Logger.d(TAG, "pathPayloadproperties not exists");
			}
			InputStream inputStream = new FileInputStream(pathPayloadproperties);
			InputStreamReader inputReader = new InputStreamReader(inputStream);
			BufferedReader bufReader = new BufferedReader(inputReader);

			String line = "";
			List<String> list = new ArrayList<String>();
			while ((line = bufReader.readLine()) != null) {
				Logger.i(TAG, "getPayloadProperties line: " + line);
				list.add(line);
			}

			bufReader.close();
			inputReader.close();

			return list.toArray(new String[list.size()]);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns 0 when the file exists and all the resource checks pass. Otherwise it returns the
	 * code of the first failing check, in this order: file (13), battery (18), free memory (16),
	 * free space (17).
	 */
	public int checkInstallEnvironment(String path) {
		File file = new File(path);
		if (!file.exists() || TextUtils.isEmpty(path)) {
			return 13;
		}
		if (!RsResourceManager.getInstance().checkBattery()) {
			return 18;
		}
		if (!RsResourceManager.getInstance().checkFreeMemorySize()) {
			return 16;
		}
		if (!RsResourceManager.getInstance().checkFreeSpace()) {
			return 17;
		}
		return 0;
	}

	public void clearInstallMsg() {
		Logger.d(TAG, "clearInstallMsg");
		RsUserData.getInstance().setNeedReport(false);
		RsUserData.getInstance().setReportCorrelator(null);
		RsUserData.getInstance().setReportTaskKey(null);
		RsUserData.getInstance().setUpdateResult(0);
	}

	public void create() {
		Logger.d(TAG, "RsReportManager set callback;");
		RsOtaAgent.getInstance().setReportRequestCallback(new ReportCallback(this));
	}

	/**
	 * Only a non-A/B device in the INSTALL stage, or an A/B device in the INSTALLEND stage, gets
	 * past this check. The stage is then reset to IDLE, so a second call does nothing.
	 */
	public void installResultVerify() {
		int ret;
		if (!RsConfiguration.getInstance().isABMode() && RsUiStage.getInstance().getUIStage() != RsUiStage.RS_UI_STAGE_INSTALL
				|| RsConfiguration.getInstance().isABMode() && RsUiStage.getInstance().getUIStage() != RsUiStage.RS_UI_STAGE_INSTALLEND) {
			return;
		}
		RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
		RsOtaManager.getInstance().deleteUpdatePkg();
		RsUserData.getInstance().setCountPopRemind(0);
		RsUserData.getInstance().setExtClearTime(0);
		if (FirmwareVerifier.getInstance().isDebugMode()) {
			ret = 0;
		} else {
			ret = FirmwareInstaller.getInstance().checkUpdateResult();
		}
		Logger.d(TAG, "install result verify, install result: " + ret);
		// The correlator and task key must be stored before startInstallReport, which reads them
		// from RsUserData.
		setInstallMsg();
		if (ret == 0) {
			installListener.onInstallSuccess();
		} else {
			installListener.onInstallFailure();
		}
		startInstallReport(ret);
	}

	public void retryInstallReport() {
		Logger.d(TAG, "retryInstallReport");
		startInstallReport(RsUserData.getInstance().getUpdateResult());
	}

	public void setInstallListener(InstallListener installListener) {
		this.installListener = installListener;
	}

	public void setInstallMsg() {
		RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
		if (entity == null) {
			Logger.d(TAG, "setInstallMsg entity is null");
			return;
		}
		RsUserData.getInstance().setReportCorrelator(entity.getCorrelator());
		RsUserData.getInstance().setReportTaskKey(entity.getKey());
	}

	public void startInstall(String path) {
		if (RsConfiguration.getInstance().is_Test()) {
			InstallProgressTask installProgressTask = new InstallProgressTask(this);
			String[] strs = new String[1];
			strs[0] = path;
			installProgressTask.execute(strs);
			return;
		}
		// For example, if the battery check fails, onFailure(18) is called and no install task is
		// started.
		RsUserData.getInstance().setCountPopRemind(0);
		int ret = checkInstallEnvironment(path);
		if (ret == 0) {
			if (RsConfiguration.getInstance().isABMode()) {
				ParseTask parseTask = new ParseTask(this);
				String[] strs = new String[1];
				strs[0] = path;
				parseTask.execute(strs);
			} else {
				FirmwareTask firmwareTask = new FirmwareTask(this);
				String[] strs = new String[1];
				strs[0] = path;
				firmwareTask.execute(strs);
			}
		} else {
			installListener.onFailure(ret);
		}
	}

	/**
	 * The flag and result are saved before the network check, so a report skipped while offline
	 * can be sent later through retryInstallReport.
	 */
	public void startInstallReport(int installResult) {
		RsUserData.getInstance().setNeedReport(true);
		RsUserData.getInstance().setUpdateResult(installResult);
		if (!RsNetStateHelpers.getInstance().isNetworkAvailable(RsOtaManager.getInstance().getContext())) {
			return;
		}
		int state;
		// Maps the install result to a report state: 0 becomes 1600, 1605 and 1606 pass through
		// unchanged, and any other value becomes 1602 (for example, 7 becomes 1602).
		switch (installResult) {
			case 0:
				state = 1600;
				break;
			case 1605:
			case 1606:
				state = installResult;
				break;
			default:
				state = 1602;
		}
		RsOtaAgent.getInstance().report(
				RsOtaManager.getInstance().getContext(),
				RsUserData.getInstance().getReportCorrelator(),
				RsUserData.getInstance().getReportTaskKey(), state);
	}

	public void startUpdateSystem(ParsedUpdate parsedUpdate) {
		PermissionUtil.chmodDir(775, ROOTDIR);

		Logger.d(TAG, "Set 775 Path : " + ROOTDIR);
		// The engine is created here when the constructor skipped it because A/B mode was off.
		if (updateEngine == null) {
			updateEngine = new UpdateEngine();
		}
		Logger.d(TAG, "mUpdateEngine : " + (updateEngine != null));
		updateEngine.bind(updateCallback);
		try {
			updateEngine.applyPayload(parsedUpdate.getUrl(), parsedUpdate.getOffset(), parsedUpdate.getSize(), parsedUpdate.getProps());
		} catch(ServiceSpecificException e) {
			updateEngine.unbind();
			e.printStackTrace();
			Logger.e(TAG, e.toString());
			WakeLockUtil.releasePartialWakeLock();
			if (e.errorCode == 1)
				installListener.onInstallSuccessNeedReboot();
		}
	}
}
