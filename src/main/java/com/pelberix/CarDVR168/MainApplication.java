/*
 * Holds the app-wide link flags and device facts on the single Application instance, which
 * onCreate publishes in a static field so that any class can reach it through getApplication().
 * The fields are plain getters and setters with no synchronization, and each reader sees whatever
 * the last setter stored. The device-modify dialog is one writer: it sets modifySSID or modifyPWD
 * to true when it sends a new name or password.
 */
package com.pelberix.CarDVR168;

import android.app.Application;

/**
 * The app's shared state: the link flags every screen and service reads, and the device facts
 * the handshake reports. The app starts offline until a device finishes its handshake.
 */
public class MainApplication extends Application {

    /**
     * Null until onCreate runs, so getApplication() only works once the framework has created the
     * application.
     */
    private static MainApplication sApplication;
    private boolean isOffLineMode = true;
    private boolean isNeedReconnect = false;
    private boolean errorFlag = false;
    private boolean isFirstReadData = false;
    private boolean sdcardState = false;
    private boolean realCamera = false;
    /**
     * Set to true by the device-modify dialog when it sends command 0005 with a new name.
     */
    private boolean modifySSID = false;
    /**
     * Set to true by the device-modify dialog when it sends command 0006 with a new password.
     */
    private boolean modifyPWD = false;
    private String lastModifySSID;
    private String deviceUUID;

    public static MainApplication getApplication() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
    }

    public boolean getIsOffLineMode() {
        return isOffLineMode;
    }

    public void setIsOffLineMode(boolean isOffLineMode) {
        this.isOffLineMode = isOffLineMode;
    }

    public boolean getIsNeedReconnect() {
        return isNeedReconnect;
    }

    public void setIsNeedReconnect(boolean isNeedReconnect) {
        this.isNeedReconnect = isNeedReconnect;
    }

    public void setErrorFlag(boolean errorFlag) {
        this.errorFlag = errorFlag;
    }

    public void setIsFirstReadData(boolean isFirstReadData) {
        this.isFirstReadData = isFirstReadData;
    }

    public boolean getSdcardState() {
        return sdcardState;
    }

    public void setSdcardState(boolean sdcardState) {
        this.sdcardState = sdcardState;
    }

    public boolean getRealCamera() {
        return realCamera;
    }

    public void setRealCamera(boolean realCamera) {
        this.realCamera = realCamera;
    }

    public boolean isModifySSID() {
        return modifySSID;
    }

    public void setModifySSID(boolean modifySSID) {
        this.modifySSID = modifySSID;
    }

    public boolean isModifyPWD() {
        return modifyPWD;
    }

    public void setModifyPWD(boolean modifyPWD) {
        this.modifyPWD = modifyPWD;
    }

    public void setLastModifySSID(String lastModifySSID) {
        this.lastModifySSID = lastModifySSID;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    /** The app's folder on external storage, where its device caches live. */
    public String getAppName() {
        // The same folder name the trip path of DVRCarManager uses under external storage.
        return "chainway";
    }
}
