/*
 * Stand-in for the drive SDK's download listener: a small working replacement written from its
 * callers (BackgroundGetDeviceDataService). DVRCarManager calls it on the main thread.
 */
package com.pelberix.cyx_drive_sdk.dvr;

/**
 * Progress of one FTP download run of the device's trip files.
 */
public interface OnDownloadFTPFileListener {
    /** Files found on the device; is_success is false when connect or login failed (nothing follows). */
    void onDownloadInit(int strokeCount, boolean is_success);

    /** File strokeIndex (0-based) of strokeCount is being downloaded. */
    void onDownloadPrograss(String fileName, int strokeCount, int strokeIndex);

    /** Every file was downloaded. */
    void onDownloadAllSuccess(int strokeCount);

    /** File strokeIndex failed. */
    void onDownloadFailed(int errorcode, int strokeCount, int strokeIndex);

    /** End of a run that got past onDownloadInit. */
    void onDownloadFinish();
}
