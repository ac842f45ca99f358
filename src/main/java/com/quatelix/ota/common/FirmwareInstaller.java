/*
 * Starts a firmware install from a downloaded or local OTA package and checks the installed
 * version afterwards, with outcomes returned as codes. updateFirmware and localUpdateFirmware can
 * first check the package SHA-1 through FirmwareVerifier and return 20 on a mismatch. They then
 * rework the package path into the form recovery should see: installUpdateFromPath and forceUpdate
 * use the configured storage partition, and localInstallUpdatePackage uses the root-path prefix.
 * Depending on RsConfiguration, install then goes one of two ways: write a recovery command file
 * and reboot into recovery, or call RecoverySystem.installPackage. Apart from 20, results are 0
 * when install was started and -1 otherwise, and most settings come from the RsConfiguration and
 * RsOtaManager singletons.
 */
package com.quatelix.ota.common;

import android.content.Context;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.text.TextUtils;

import com.quatelix.ota.custmor.base.FirmwareVerifier;
import com.quatelix.ota.main.DeviceInfo;
import com.quatelix.ota.main.RsConfiguration;
import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.main.RsOtaManager;
import com.quatelix.ota.main.RsUiStage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

public class FirmwareInstaller {

	private static final String TAG = "RsFirmwareInstall";

	/**
	 * Concatenates to "/data/ota_package/update/".
	 */
	public static final String ROOTDIR = "/data/ota_package" + "/update/";

	/**
	 * Command file handed to recovery; writeRecoveryCommand replaces its whole content with one
	 * "--update_package=" argument.
	 */
	private static final String FUMO_PKG_PATH_IN_COMMAND = "/cache/recovery/command";
	/**
	 * Parent directory of the command file, created when the command file does not yet exist.
	 */
	private static final String FUMO_PKG_PATH_IN_RECOVERY = "/cache/recovery";

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static FirmwareInstaller INSTANCE = null;

	/**
	 * With partition "data" the given path is passed on unchanged. For "sdcard" or any other
	 * value, the path is rebuilt as recovery directory plus entity key plus ".zip". For example,
	 * "/sdcard" and key "abc" give "/sdcard/abc.zip". The original path is kept if that directory
	 * is empty or there is no update entity.
	 */
	private int installUpdateFromPath(String path, Context context) {
		int result = -1;

		final String storagePartition = RsConfiguration.getInstance().getStoragePartition();
		String recoveryPath = path;
		if (!"data".equals(storagePartition)) {
			String recoveryDir;
			if ("sdcard".equals(storagePartition)) {
				recoveryDir = RsConfiguration.getInstance().getSdcardRecoveryPath();
			} else {
				recoveryDir = RsConfiguration.getInstance().getOtherRecoveryPath();
			}

			if (!TextUtils.isEmpty(recoveryDir)) {
				RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
				if (entity != null) {
					StringBuffer sb = new StringBuffer();
					if ("sdcard".equals(storagePartition)) {
						sb.append(RsConfiguration.getInstance().getSdcardRecoveryPath());
					} else {
						sb.append(RsConfiguration.getInstance().getOtherRecoveryPath());
					}

					// Adds a separator only when it is missing, so a directory of "/sdcard" or
					// "/sdcard/" both yield "/sdcard/abc.zip".
					if (!sb.toString().endsWith("/")) {
						sb.append("/");
					}
					sb.append(entity.getKey()).append(".zip");
					recoveryPath = sb.toString();
				}
			}
		}

		// In command mode, 0 is returned only after the command file was written and reboot
		// returned; if the write fails, no reboot is attempted and -1 is returned.
		if (RsConfiguration.getInstance().installModeCommand()) {
			if (writeRecoveryCommand("--update_package=" + recoveryPath)) {
				Logger.d(TAG, "recovery system install package");
				PowerManager pManager = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				// Rebooting into "recovery" makes recovery read the command file just written.
				pManager.reboot("recovery");
				result = 0;
			}
		} else {
			result = frameworkInstallFirmware(context, recoveryPath);
		}

		return result;
	}

	/**
	 * Returns false for a null argument, for any exception while writing, or for an I/O error in
	 * the read-back. The read-back only logs what was stored.
	 */
	private boolean writeRecoveryCommand(String updatePath) {
		if (updatePath != null) {
			Logger.d(TAG, "write command file path = " + FUMO_PKG_PATH_IN_COMMAND);
			try {
				File file = new File(FUMO_PKG_PATH_IN_COMMAND);
				if (!file.exists()) {
					File dir = new File(FUMO_PKG_PATH_IN_RECOVERY);
					if (!dir.exists()) {
						// mkdir creates only the last directory level, and its result is not
						// checked, so a failure shows up as the FileWriter exception caught below.
						dir.mkdir();
					}
				} else {
					file.delete();
				}
				// FileWriter starts the file empty, and the finally block closes it even if write
				// throws.
				FileWriter command = new FileWriter(FUMO_PKG_PATH_IN_COMMAND);
				try {
					command.write(updatePath);
				} finally {
					command.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e(TAG, "write command file failed");
				return false;
			}
			// A length of 0 (a missing file or a directory) skips the read-back, and the method
			// still returns true.
			long len = getFileSize(FUMO_PKG_PATH_IN_COMMAND);
			if (len > 0) {
				try {
					FileInputStream fstream = new FileInputStream(FUMO_PKG_PATH_IN_COMMAND);
					byte[] buf = new byte[(int)len];
					fstream.read(buf);
					fstream.close();
					Logger.e(TAG, "from " + FUMO_PKG_PATH_IN_COMMAND + " read data："
							 + new String(buf));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
			return true;
		} else {
			Logger.e(TAG, "write command file failed update path = NULL");
			return false;
		}
	}

	/**
	 * Returns 0 when the path does not exist or is not a regular file.
	 */
	private static long getFileSize(String filename) {
		File file = new File(filename);
		long size = 0;
		if (file.exists() && file.isFile()) {
			size = file.length();
		}
		return size;

	}

	public static FirmwareInstaller getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new FirmwareInstaller();
		}
		return INSTANCE;
	}

	/**
	 * 检测版本是否更新
	 *
	 * @return 0--更新成功；-1--更新失败
	 */
	public int checkUpdateResult() {
		// The update entity must be set, because its version is read without a null check. Beyond
		// an exact match, the target also matches as version plus "_" or "-" plus build time. For
		// example, present "V1.2" with build time "B7" accepts "V1.2", "V1.2_B7" or "V1.2-B7". An
		// empty present or target version gives -1.
		int result = -1;
		String estimateVersion = RsOtaManager.getInstance().getUpdateEntity().getVersion();
		String presentVersion = StringUtils.encodeString(DeviceInfo
						.getFirmwareVersion());
		RsOtaManager.getInstance().getUpdateEntity().getFileSavePath();
		String buildtime = StringUtils.encodeString(DeviceInfo.getBuildTime());
		Logger.d(TAG, "target Version:" + estimateVersion + ",present Version:"
					   + presentVersion + ",buildtime:" + buildtime);

		if (!TextUtils.isEmpty(presentVersion) && !TextUtils.isEmpty(estimateVersion)) {
			if (!presentVersion.equals(estimateVersion)) {

				if (presentVersion.equals(estimateVersion)) {
					result = 0;
				} else {
					String preVerBuild = presentVersion + "_" + buildtime;
					if (preVerBuild.equals(estimateVersion)) {
						result = 0;
					} else {
						String pVerBuild = presentVersion + "-" + buildtime;
						Logger.d(TAG, "else presentVersion : " + pVerBuild);
						if (pVerBuild.equals(estimateVersion)) {
							result = 0;
						}
					}
				}
			} else {
				result = 0;
			}
		} else {
			Logger.i(TAG, "check update result failed as version is null!");
		}
		return result;
	}

	/**
	 * 升级
	 * @param path  升级包路径
	 */
	public int forceUpdate(String path, Context context) {
		int result = -1;

		// Uses the same partition-based path rework as installUpdateFromPath but checks no SHA-1.
		final String storagePartition = RsConfiguration.getInstance().getStoragePartition();
		String recoveryPath = path;
		if (!"data".equals(storagePartition)) {
			String recoveryDir;
			if ("sdcard".equals(storagePartition)) {
				recoveryDir = RsConfiguration.getInstance().getSdcardRecoveryPath();
			} else {
				recoveryDir = RsConfiguration.getInstance().getOtherRecoveryPath();
			}

			if (!TextUtils.isEmpty(recoveryDir)) {
				RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
				if (entity != null) {
				    StringBuffer sb = new StringBuffer();
					if ("sdcard".equals(storagePartition)) {
						sb.append(RsConfiguration.getInstance().getSdcardRecoveryPath());
					} else {
						sb.append(RsConfiguration.getInstance().getOtherRecoveryPath());
					}

					if (!sb.toString().endsWith("/")) {
						sb.append("/");
					}
					sb.append(entity.getKey()).append(".zip");
					recoveryPath = sb.toString();
				}
			}
		}

		// The mode is passed as the decimal number 644, which becomes the text "chmod 644
		// /cache/recovery/command". Its result is ignored.
		PermissionUtil.chmod(644, FUMO_PKG_PATH_IN_COMMAND);
		if (RsConfiguration.getInstance().installModeCommand()) {
			if (writeRecoveryCommand("--update_package=" + recoveryPath)) {
				Logger.d(TAG, "recovery system install package");
				PowerManager pManager = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				pManager.reboot("recovery");
				result = 0;
			}
		} else {
			result = frameworkInstallFirmware(context, recoveryPath);
		}

		return result;
	}

	/**
	 * 框架层提供升级能力（直接重启并升级）
	 * @param context
	 * @param path  升级包路径
	 * @return
	 * 0--升级成功； -1--升级失败或路径不存在
	 */
	public int frameworkInstallFirmware(Context context, String path) {
		int result = -1;
		// Returns -1 without calling RecoverySystem when the path is empty or the file does not
		// exist.
		Logger.d(TAG, "frameworkInstallFirmware(),path: " + path);
		if (TextUtils.isEmpty(path)) {
			Logger.d(TAG, "path is null");
			return -1;
		} else {
			File updateFile = new File(path);
			if (!updateFile.exists()) {
				Logger.d(TAG, "path not exists");
				return -1;
			}
		}
		File packageFile = new File(path);
		try {
			// installPackage asks the system to reboot into recovery with this package. The UI
			// stage and 0 are set only if the call returns without an IOException.
			RecoverySystem.installPackage(context, packageFile);
			RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_INSTALL);
			result = 0;
		} catch (IOException e) {
			Logger.e(TAG, "install  failure");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * @param rootPath
	 *            差分包目录
	 * @param updatePackagePath
	 *            差分包路径
	 * @param context
	 *            上下文
	 */
	public int localInstallUpdatePackage(String rootPath, String updatePackagePath,
	        Context context) {
		// Returns -1 when either path is empty.
		int result = -1;
		if (!TextUtils.isEmpty(rootPath) && !TextUtils.isEmpty(updatePackagePath)) {
            //legacy_recovery 支持，将本地升级路径替换为recovery路径的
			String rPath = updatePackagePath;
			// The local root is swapped for the matching recovery path in every place it occurs.
			// For example, root "/storage/emulated/0" and recovery path "/sdcard" turn
			// "/storage/emulated/0/u.zip" into "/sdcard/u.zip". A root matching neither configured
			// root leaves the path unchanged.
			if (rootPath.equals(RsConfiguration.getInstance().getSdcardInternalRootPath())) {
				rPath = updatePackagePath.replace(rootPath, RsConfiguration.getInstance()
							.getSdcardRecoveryPath());
				Logger.d(TAG, "Internal replace path: " + rootPath + " replace by : "
							   + RsConfiguration.getInstance().getSdcardRecoveryPath());
			} else if (rootPath.equals(RsConfiguration.getInstance().getSdcardExternalRootPath())) {
				rPath = updatePackagePath.replace(rootPath, RsConfiguration.getInstance()
							.getSdcardRecoveryExternalPath());
				Logger.d(TAG, "External replace path: " + rootPath + " replace by : "
							   + RsConfiguration.getInstance().getSdcardRecoveryExternalPath());
			}

			Logger.i(TAG, "local install updatePackage path: " + rPath);
			if (RsConfiguration.getInstance().installModeCommand()) {
				if (writeRecoveryCommand("--update_package=" + rPath)) {
					Logger.d(TAG, "recovery system install package");
					PowerManager pManager = (PowerManager) context
								.getSystemService(Context.POWER_SERVICE);
					pManager.reboot("recovery");
					result = 0;
				}
			} else {
				result = frameworkInstallFirmware(context, rPath);
			}
		}
		return result;
	}

	/**
	 * 验证升级包并升级
	 *
	 * @param rootPath
	 *            差分包目录
	 * @param updatePackagePath
	 *            差分包路径
	 * @param context
	 *            上下文
	 */
	public int localUpdateFirmware(String rootPath, String updatePackagePath, Context context) {
	    // Code 20 separates a failed SHA-1 check from the -1 install failures. When the
	    // configuration turns verification off, the install runs directly.
	    int result = 0;
		if (RsConfiguration.getInstance().isVerifyPackageSha1()) {
			if (!FirmwareVerifier.getInstance().verifyPackageSha1(updatePackagePath)) {
				Logger.e(TAG, "verify package sha1 failed!");
				result = 20;
			}
		}
		if (result == 0) {
			result = localInstallUpdatePackage(rootPath, updatePackagePath, context);
		}

		return result;
	}

	public int updateFirmware(Context context) {
		int result = 0;
		// The update entity must be set, since its saved file path is read without a null check.
		String path = RsOtaManager.getInstance().getUpdateEntity().getFileSavePath();
		if (RsConfiguration.getInstance().isVerifyPackageSha1()) {
		    if (!FirmwareVerifier.getInstance().verifyPackageSha1(path)) {
		        Logger.e(TAG, "verify package sha1 failed!");
		        result = 20;
		    }
		}
		if (result == 0) {
			result = installUpdateFromPath(path, context);
		}

		return result;
	}
}
