/*
 * Checks a downloaded update package in two independent ways. verifyPackageLegal runs Android's
 * RecoverySystem signature check against the device's OTA certificate zip and returns 0, 13 or
 * 1605; debug mode skips the check. verifyPackageSha1 opens the package as a zip and reads its
 * updater script line by line. For each apply_patch_check call that PatchCheckParser extracts, it
 * hashes the named file with SHA-1 and compares the result with the source and target hashes.
 * Paths that match neither hash are written to a timestamped log under /sdcard/rsota. The instance
 * is a lazily created singleton.
 */
package com.quatelix.ota.custmor.base;

import android.os.RecoverySystem;

import com.quatelix.ota.common.Logger;
import com.quatelix.ota.common.SystemPropertiesUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FirmwareVerifier {
    private static final String TAG = "RsFirmwareVerify";
    private static final boolean VERIFY_PKG_LEGAL = true;
    /**
     * Zip entry whose apply_patch_check lines drive the SHA-1 comparison.
     */
    private static final String FUMO_PKG_SCRIPT_PATH = "META-INF/com/google/android/updater-script";
    private static FirmwareVerifier INSTANCE = null;
    /**
     * Certificate bundle passed to RecoverySystem.verifyPackage; if it is missing,
     * verifyPackageLegal returns 13.
     */
    private static final String CERTS_ZIP = "/system/etc/security/otacerts.zip";

    /**
     * Masking with 255 turns the signed byte into 0..255, and single digits are zero-padded, so
     * 0x0A becomes "0A" and -1 becomes "FF".
     */
    private String toHex(byte[] bytes) {
        StringBuilder temp = new StringBuilder("");
        for (int i = 0; i < bytes.length; ++i) {
            String hex = Integer.toHexString(bytes[i] & 255);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            temp.append(hex);
        }
        return temp.toString().toUpperCase().trim();
    }

    /**
     * Creates the folder if absent and writes the text to a new file named appcheck plus a
     * yyyy-MM-dd HH-mm-ss timestamp; I/O errors are only printed.
     */
    private void writeLog(String log) {

        File file = new File("/sdcard/rsota");

        //如果不存在保存文件的文件夹，则创建一个
        if (!file.exists()) {
            file.mkdir();
        }

        String filepath;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

        //文件路径和显示名字命名
        String currentTime = simpleDateFormat.format(new Date());

        filepath = "appcheck" + currentTime;


        String filePath = "/sdcard/rsota" + "/" + filepath;


        try {
            //写入文件
            FileWriter fileWriter = new FileWriter(new File(filePath));
            fileWriter.write(log);
            //关闭流
            fileWriter.close();
        } catch (IOException e) {

            e.printStackTrace();
        }

    }

    /**
     * Hashes the file in 10 MB chunks and returns the uppercase hex digest. It returns an empty
     * string when opening fails with EACCES (permission denied) and null for other failures.
     * verifyPackageSha1 counts an empty result as a match and null as a mismatch.
     */
    private String computeSha1(String apppath) {
        FileInputStream fSrc;
        int len;
        int maxLen;
        MessageDigest digest;
        File file = new File(apppath);

        try {

            fSrc = new FileInputStream(file);
            digest = MessageDigest.getInstance("SHA-1");
            maxLen = 10 * 1024 * 1024;
            byte[] data = new byte[maxLen];
            while ((len = fSrc.read(data)) > 0) {

                digest.update(data, 0, len);
            }
            fSrc.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            if (msg.contains("EACCES")) {
                return "";
            }
            return null;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        try {
            return toHex(digest.digest());
        } catch (OutOfMemoryError e) {//内存溢出不计为参与校验
            e.printStackTrace();
            return null;
        }
    }

    public static FirmwareVerifier getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FirmwareVerifier();
        }

        return INSTANCE;
    }

    /**
     * Debug mode is on when the rs.mode.debug property is non-zero (default 0); it makes
     * verifyPackageLegal return 0 without checking.
     */
    public boolean isDebugMode() {
        return SystemPropertiesUtil.getInt("rs.mode.debug", 0) != 0;
    }

    /**
     * 允许升级包
     *
     * @param path 升级包路径
     */
    public int verifyPackageLegal(String path) {
        // 0 means verified, 1605 means the signature check threw, and 13 means the package or
        // certificate zip does not exist.
        int result = 0;
        Logger.d(TAG, "verifyPackageLegal()");

        if (isDebugMode()) {
            return 0;
        }

        File fileUpdatePackage = new File(path);
        //非法升级包处理
        File fCerts = new File(CERTS_ZIP);
        if (fileUpdatePackage.exists() && fCerts.exists()) {
            try {
                RecoverySystem.verifyPackage(fileUpdatePackage,
                        null, fCerts);
            } catch (Exception e) {
                Logger.d(TAG, "verifyPackageLegal error...");
                e.printStackTrace();
                result = 1605;
            }
        } else {
            result = 13;
        }
        return result;
    }

    /**
     * 验证sha1，需结合apply_patch验证功能
     *
     * @param path 文件路径
     */
    public boolean verifyPackageSha1(String path) {

        // Only the first updater-script entry found is read. A package without one, or any
        // exception, ends at the final return true.
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(path);
            @SuppressWarnings("unchecked")
            Enumeration entries = zipFile.entries();
            ZipEntry zipEntry = null;
            InputStream in = null;
            while (entries.hasMoreElements()) {

                zipEntry = (ZipEntry) entries.nextElement();
                if (FUMO_PKG_SCRIPT_PATH.equals(zipEntry.getName())) {
                    in = zipFile.getInputStream(zipEntry);
                    break;
                }
            }

            if (in != null) {
                InputStreamReader reader = new InputStreamReader(in);
                BufferedReader br = new BufferedReader(reader);
                PatchCheckParser patchCheckParser = new PatchCheckParser(this);
                String line = br.readLine();

                String txt = "";
                boolean allMatch = true;
                String sha1 = null;
                while (line != null) {
                    // Lines that are not complete apply_patch_check calls are skipped.
                    if (patchCheckParser.parseApplyCheck(line)) {
                        sha1 = this.computeSha1(patchCheckParser.getAppPath());
                        // A file fails when hashing returned null or when its hash equals neither
                        // the source nor the target hash, case-insensitively. An empty hash
                        // (access denied) passes.
                        if (sha1 == null
                                || ((sha1.compareToIgnoreCase(patchCheckParser.getSrcHash()) != 0)
                                && (sha1.compareToIgnoreCase(patchCheckParser.getDestHash()) != 0) && sha1.length() != 0)) {

                            Logger.d(TAG, "funtion = " + patchCheckParser.getAppPath()
                                    + ", sha1 not match");
                            allMatch = false;
                            txt += patchCheckParser.getAppPath();
                            txt += "\r\n";

                        } else {
                            Logger.d(TAG, "funtion = " + patchCheckParser.getAppPath()
                                    + ", sha1 match");
                        }
                    }
                    line = br.readLine();
                }
                br.close();
                reader.close();

                // The mismatched paths, one per line, are logged only when at least one check
                // failed.
                if (allMatch == false) {
                    this.writeLog(txt);
                }
                return allMatch;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // closes the zip (and its reader) also without the updater script or after a failure
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached when the script is missing or reading threw, so those cases count as passing.
        return true;
    }
}
