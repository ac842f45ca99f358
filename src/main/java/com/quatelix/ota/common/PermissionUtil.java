/*
 * Builds chmod command lines and runs them either directly with Runtime.exec or, for rooted
 * devices, by feeding them to an "su" shell. A direct exec returns true once the process is
 * started, without waiting for chmod. The root path returns true only when su exits with 0.
 */
package com.quatelix.ota.common;

import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 进行系统机的 chmod 755 动作,或其它需要申请管理员权限才能操作的代码
 *
 *
 */
public class PermissionUtil {

	private static final String TAG = "RsPermissionUtil";

	/**
	 * 执行simple chmod 赋权命令
	 */
	public static boolean chmod(int mode, String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		boolean result = false;
		StringBuffer buf = new StringBuffer();
		// The mode is appended as a decimal int, so callers pass digits meant as octal: 644 gives
		// "chmod 644 path".
		buf.append("chmod ").append(mode).append(" ").append(path);
		String command = null;
		command = buf.toString();
		try {
			// Runtime.exec(String) splits the command on whitespace, so a path containing spaces
			// becomes several arguments.
			Runtime.getRuntime().exec(command);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 执行 rooted chmod 赋权命令: 755, so the installer can read the file or enter the folder but
	 * no other app can write it.
	 */
	public static boolean chmod755(String path, boolean isRooted) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		boolean result = false;
		String command = null;

		StringBuffer buf = new StringBuffer();
		buf.append("chmod ").append("755").append(" ").append(path);
		command = buf.toString();
		try {
			if (isRooted) {
				// Only this branch waits for the command to finish and reports its exit status.
				result = runRootCommand(command);
			} else {
				Runtime.getRuntime().exec(command);
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static boolean chmodDir(int mode, String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		boolean result = false;
		StringBuffer buf = new StringBuffer();
		// Produces, for example, "chmod 755 -R /dir", changing the whole tree.
		buf.append("chmod ").append(mode).append(" -R ").append(path);
		String command = null;
		command = buf.toString();
		try {
			Runtime.getRuntime().exec(command);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static void getRoot() {
		try {
			// Starts su without writing to it or waiting; the process is not kept.
			Runtime.getRuntime().exec("su");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 以root权限执行命令，退出码为0时返回true
	public static boolean runRootCommand(String command) {
		Process process = null;
		DataOutputStream os = null;
		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(command + "\n");
			// A bare "exit" ends the shell with the status of the chmod, so waitFor returns that
			// command's result.
			os.writeBytes("exit\n");
			os.flush();
			int suProcessRetval = process.waitFor();
			if (0 == suProcessRetval) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			Logger.d(TAG, "Unexpected error - Here is what I know: " + e.getMessage());
			return false;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				// Errors while closing or destroying are ignored so the return value above stands.
				process.destroy();
			} catch (Exception e) {
			}
		}
	}
}
