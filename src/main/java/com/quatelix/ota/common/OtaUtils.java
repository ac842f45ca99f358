/*
 * Static helpers that share no state. They set a file's mode to 755 by starting a chmod process,
 * recursively delete a file or directory, turn byte counts into readable size strings, and
 * rearrange a compact UTC timestamp string.
 */
package com.quatelix.ota.common;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class OtaUtils {


	/**
	 * 修改文件权限,chmod 755
	 * 
	 * @param file
	 *            需要修改权限的文件
	 * @return
	 */
	public static boolean chmod755(String file) {
		if (StringUtils.isEmpty(file)) {
			return false;
		}
		try {
			String command = "chmod 755 " + file;

			// exec starts the process without waiting for it, so true means only that the command
			// was launched.
			Runtime.getRuntime().exec(command);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 
	 * @param filePath
	 *            文件路径
	 * @return
	 */
	public static boolean deleteFile(String filePath) {
		// Blank and missing paths both count as deleted, unlike FileUtil.deleteFile, which
		// returns false for them.
		if (StringUtils.isBlank(filePath)) {
			// File为空的时候，默认删除成功
			return true;
		}
		File fileFolder = new File(filePath);
		if (!fileFolder.exists()) {
			return true;
		}
		if (fileFolder.isFile()) {
			return fileFolder.delete();
		} else if (fileFolder.isDirectory()) {
			File[] files = fileFolder.listFiles();

			// A null listFiles result is treated as an empty folder, so the folder's own delete
			// still runs.
			for (File file : files != null ? files : new File[0]) {
				if (file.isFile()) {
					file.delete();
				}
				if (file.isDirectory()) {
					deleteFile(file.getAbsolutePath());
				}
			}
			return fileFolder.delete();
		} else {
			return false;
		}
	}

	/**
	 * 转换文件大小
	 * 
	 * @param fileS
	 * @return
	 */
	public static String formatFileSize(long fileS) {// 转换文件大小
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		// Zero is handled apart because the #.00 pattern would render it as .00; for other sizes,
		// 1536 gives 1.50KB and 1048576 gives 1.00MB.
		if (fileS == 0) {
			fileSizeString = "0.00B";
		} else if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "KB";
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / 1024 / 1024) + "MB";
		} else {
			fileSizeString = df.format((double) fileS / 1024 / 1024 / 1024)
					+ "G";
		}
		return fileSizeString;
	}

	public static String getKBByBytes(long bytes) {
		return String.valueOf(String.format("%.2f", bytes / 1024.0)) + "K";
	}

	public static String getMBByBytes(long bytes) {
		return String.valueOf(String.format("%.2f", bytes / 1024.0 / 1024))
				+ "MB";
	}

	public static String getSizeDesc(long bytes) {
		// Counts up to and including 1024 stay in bytes, so 1024 gives 1024B while 1025 gives
		// 1.00K.
		if (bytes <= 1024) {
			return String.valueOf(bytes) + "B";
		} else if (bytes > 1024 && bytes < 1024 * 1024)
			return getKBByBytes(bytes);
		else
			return getMBByBytes(bytes);
	}

	public static String utc2Local(String utcTime) {
		if (StringUtils.isEmpty(utcTime)) {
			return null;
		}
		StringBuffer utcTimeBuffer = new StringBuffer();
		// Characters 0-3, 4-5 and 6-7 become year, month and day, index 8 is skipped, and 9-10 and
		// 11-12 become hour and minute, giving yyyy-MM-dd HH:mm with no time-zone shift. Inputs
		// shorter than 13 characters throw StringIndexOutOfBoundsException.
		utcTimeBuffer.append(utcTime.substring(0, 4)).append("-")
				.append(utcTime.substring(4, 6)).append("-")
				.append(utcTime.substring(6, 8)).append(" ")
				.append(utcTime.substring(9, 11)).append(":")
				.append(utcTime.substring(11, 13));
		return utcTimeBuffer.toString();
	}

}
