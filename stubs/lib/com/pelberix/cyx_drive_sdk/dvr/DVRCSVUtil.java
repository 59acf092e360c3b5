/*
 * Stand-in for the drive SDK's DVRCSVUtil: a small working replacement written from its callers
 * (BackgroundGetDeviceDataService), holding only the upload listener they implement.
 */
package com.pelberix.cyx_drive_sdk.dvr;

public class DVRCSVUtil {

    /**
     * Progress of one HTTP upload run of the downloaded trip files; DVRCarManager calls it on the
     * main thread.
     */
    public interface OnUploadStrokeListener {
        /** Files waiting; is_success is false when no device is registered (nothing follows). */
        void onUploadInit(int strokeCount, boolean is_success);

        /** File strokeid (index strokeIndex of strokeCount) failed with errorcode (HTTP code, or -1). */
        void onUploadFailed(int errorcode, String strokeid, int strokeCount, int strokeIndex);

        /** File listidstr (index strokeIndex of strokeCount) is being uploaded. */
        void onUploadPrograss(String listidstr, int strokeCount, int strokeIndex);

        /** Every file was uploaded. */
        void onUploadAllSuccess(int strokeCount);

        /** End of a run that got past onUploadInit. */
        void onUploadFinish();
    }
}
