/*
 * Serializable holder for one firmware update offer, including its URLs, version, size, text,
 * install schedule arrays, reminder settings and the current download or install state. Other code
 * fills it through setters and reads it back through getters, with no logic of its own apart from
 * the isDataValid check. state starts at STATE_IDLE, and isInstallByServer starts false.
 */
package com.quatelix.ota.main;

import java.io.Serializable;

public class RsFwUpdatePackage implements Serializable {
    /**
     * Apart from STATE_IDLE (0), each state constant is a distinct power of two from 1 to 128. The
     * DP_ values belong to the download steps and the UP_ values to the install steps.
     */
    public static final int DP_STATE_FAILED = 16;
    public static final int DP_STATE_PAUSED = 4;
    public static final int DP_STATE_PENDING = 1;
    public static final int DP_STATE_PROGRESS = 2;
    public static final int DP_STATE_SUCCEED = 8;
    public static final int STATE_IDLE = 0;
    public static final int UP_STATE_FAILED = 128;
    public static final int UP_STATE_PROGRESS = 32;
    public static final int UP_STATE_SUCCEED = 64;
    /**
     * Fixed so that serialized instances keep matching this class while its fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    private int autoCheckIntervalTime;
    private int autodl;
    private String correlator;
    private String dateline;
    private String downloadURL;
    private String ext;
    private String description = null;
    private String fileSavePath;
    private int force;
    private String fwExt;
    private String icv;
    /**
     * These four arrays are set and read through the Install* accessors: isD by CalendarDay, isH
     * by Hour, isM by Month and isW by WeekDay.
     */
    private int[] isD;
    private int[] isH;
    private int[] isM;
    private int[] isW;
    private String key;
    private int pdl;
    private String pDownloadURL;
    private int remindTime;
    private int remindType;
    private long size;
    /**
     * Starts at STATE_IDLE and is changed only through setState.
     */
    private int state = 0;
    private int type;
    private String ui_Mode;
    private boolean isInstallByServer = false;
    private String version;

    public int getAutoCheckIntervalTime() {
        return autoCheckIntervalTime;
    }

    public int getAutodl() {
        return autodl;
    }

    public String getCorrelator() {
        return correlator;
    }

    public String getDateLine() {
        return dateline;
    }

    public String getDescription() {
        return description;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public String getExt() {
        return ext;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public int getForceUpdate() {
        return force;
    }

    public String getFwExt() {
        return fwExt;
    }

    public String getIcv() {
        return icv;
    }

    /**
     * Each of the four schedule getters returns the stored array itself, so changes made by a
     * caller are seen by this object.
     */
    public int[] getInstallCalendarDay() {
        return isD;
    }

    public int[] getInstallHour() {
        return isH;
    }

    public int[] getInstallMonth() {
        return isM;
    }

    public int[] getInstallWeekDay() {
        return isW;
    }

    public String getKey() {
        return key;
    }

    public int getPDL() {
        return pdl;
    }

    public String getPDownloadURL() {
        return pDownloadURL;
    }

    public int getRemindTime() {
        return remindTime;
    }

    public int getRemindType() {
        return remindType;
    }

    public boolean getServerInstall() {
        return isInstallByServer;
    }

    public long getSize() {
        return size;
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return type;
    }

    public String getUI_Mode() {
        return ui_Mode;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The only validity rule is a non-empty downloadURL. Every other field, including version and
     * size, may still be unset.
     */
    public boolean isDataValid() {
        return !com.quatelix.ota.common.StringUtils.isEmpty(downloadURL);
    }

    public void setAutoCheckIntervalTime(int autoCheckIntervalTime) {
        this.autoCheckIntervalTime = autoCheckIntervalTime;
    }

    public void setAutodl(int autodl) {
        this.autodl = autodl;
    }

    public void setCorrelator(String correlator) {
        this.correlator = correlator;
    }

    public void setDateLine(String dateLine) {
        this.dateline = dateLine;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    public void setForceUpdate(int forceUpdate) {
        this.force = forceUpdate;
    }

    public void setFwExt(String fwExt) {
        this.fwExt = fwExt;
    }

    public void setIcv(String icv) {
        this.icv = icv;
    }

    /**
     * Each schedule setter stores the caller's array reference directly, without copying it.
     */
    public void setInstallCalendarDay(int[] installCalendarDay) {
        this.isD = installCalendarDay;
    }

    public void setInstallHour(int[] installHour) {
        this.isH = installHour;
    }

    public void setInstallMonth(int[] installMonth) {
        this.isM = installMonth;
    }

    public void setInstallWeekDay(int[] installWeekDay) {
        this.isW = installWeekDay;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setPDL(int pdl) {
        this.pdl = pdl;
    }

    public void setPDownloadURL(String pDownloadURL) {
        this.pDownloadURL = pDownloadURL;
    }

    public void setRemindTime(int remindTime) {
        this.remindTime = remindTime;
    }

    public void setRemindType(int remindType) {
        this.remindType = remindType;
    }

    public void setServerInstall(boolean installServer) {
        this.isInstallByServer = installServer;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Accepts any int. Nothing here checks it against the state constants above.
     */
    public void setState(int state) {
        this.state = state;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUI_Mode(String uiMode) {
        this.ui_Mode = uiMode;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
