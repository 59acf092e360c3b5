package com.pelberix.CarDVR168.base.baseinterface;

/**
 * Callbacks every screen of the app implements.
 */
public interface IBaseActivity {

    /** A software download finished (is_sucess) with the file's path and name. */
    void onDownloadSoft(boolean is_sucess, String path_name, String file_name);

    /** Refreshes the screen; param[0] says what to refresh. */
    void refresh(Object... param);
}
