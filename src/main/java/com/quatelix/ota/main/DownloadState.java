/*
 * Numeric download states that DownloadCallback sends through progress updates and that
 * handleProgress maps back with valueOf.
 */
package com.quatelix.ota.main;

enum DownloadState {
    DOWNLOAD_START(0),
    DOWNLOAD_CANCEL(1),
    DOWNLOAD_LOADING(2),
    DOWNLOAD_PAUSE(3),
    DOWNLOAD_RESUME(4),
    DOWNLOAD_SUCCESS(5),
    DOWNLOAD_FAILED(6);

    private DownloadState(int v) {
        code = v;
    }

    /**
     * The field initializer runs before the constructor body, so the value set in the constructor
     * is the one kept.
     */
    private int code = 0;

    public int value() {
        return code;
    }

    /**
     * Overload next to the built-in valueOf(String); any code outside 0 to 6 gives null, which
     * matches no branch in handleProgress.
     */
    public static DownloadState valueOf(int v) {
        switch (v) {
            case 0:
                return DOWNLOAD_START;
            case 1:
                return DOWNLOAD_CANCEL;
            case 2:
                return DOWNLOAD_LOADING;
            case 3:
                return DOWNLOAD_PAUSE;
            case 4:
                return DOWNLOAD_RESUME;
            case 5:
                return DOWNLOAD_SUCCESS;
            case 6:
                return DOWNLOAD_FAILED;
            default:
                return null;
        }
    }
}
