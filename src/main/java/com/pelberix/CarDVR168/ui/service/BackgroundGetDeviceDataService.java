/*
 * Watches the phone's linear-acceleration sensor and, when a short run of readings shows sustained
 * movement, starts moving trip data between a Wi-Fi dashcam device and the server. Sensor
 * callbacks fill a five-sample window; judgeSensorData checks it and picks a foreground or
 * background path depending on whether the app is in the background. Offline mode (held by
 * MainApplication) decides between uploading stored data over HTTP, downloading from the device
 * over FTP, or first joining the device's Wi-Fi network. In the background, joining the network,
 * downloading, disconnecting and a delayed upload form a chain driven by broadcasts caught in
 * mReceiver. The static isGetingDeviceData flag and isIniting are shared by all these paths to
 * keep transfers from overlapping and to pause sensor sampling while a connection is being made.
 */
package com.pelberix.CarDVR168.ui.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.pelberix.CarDVR168.MainApplication;
import com.pelberix.CarDVR168.dvr.DVRCarManager;
import com.pelberix.CarDVR168.tool.WifiHelper;
import com.pelberix.CarDVR168.util.AppUtil;
import com.pelberix.CarDVR168.util.Dbug;
import com.pelberix.CarDVR168.util.IAction;
import com.pelberix.CarDVR168.util.IConstant;
import com.pelberix.CarDVR168.util.PreferencesHelper;
import com.pelberix.cyx_drive_sdk.dvr.DVRCSVUtil;
import com.pelberix.cyx_drive_sdk.dvr.OnDownloadFTPFileListener;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.ICommon;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 *    @describe 后台获取设备数据
 */
public class BackgroundGetDeviceDataService extends Service implements IConstant, IAction, ICommon {
    /**
     * Used both as the log tag and as the wake lock's tag.
     */
    String tag = getClass().getSimpleName();
    /**
     * Partial wake lock acquired in onCreate and held for the whole life of the service; onDestroy
     * releases it.
     */
    private PowerManager.WakeLock    wake_lock;

    private SensorManager        mSensorManager;
    /**
     * Kept in a field so onDestroy can unregister the same listener instance that onCreate
     * registered.
     */
    private MySensorEventListener mySensorEventListener;
    private Handler mHandler;
    private WifiHelper mWifiHelper;//wifi 操作类
    /**
     * True from the moment connectDevice starts joining a device network until a
     * NETWORK_STATE_CHANGED broadcast settles the attempt; while true, sensor samples are dropped
     * and no new transfer can be triggered.
     */
    private boolean isIniting = false;
    /**
     * Sliding batch of acceleration magnitudes; it never holds more than five values because the
     * listener judges and clears it as soon as a sixth sample arrives.
     */
    private List<Double> mXYZData = new ArrayList<>();
    /**
     * Built once per service creation; the static writeDataToFile and createFile helpers take such
     * a path, and nothing else in this class writes to it.
     */
    private String mSensorPathStr;
    /**
     * Static, so it is shared by every instance; it is true from the start of a download or upload
     * until a completion or failure callback clears it, and every trigger path checks it so only
     * one transfer runs at a time.
     */
    private static boolean isGetingDeviceData = false;

    /**
     * Holds the offline-mode, reconnect, error and first-read flags that the receiver and the
     * transfer paths read and write.
     */
    public MainApplication mApplication;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Dbug.i(tag,"------------onCreate-----------");
        //获取wake锁
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is not
        // reference-released elsewhere, so only onDestroy lets it go.
        wake_lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wake_lock.acquire();
        mSensorManager=(SensorManager) getSystemService(SENSOR_SERVICE);
        mySensorEventListener=new MySensorEventListener();
        // Only the linear-acceleration sensor is registered, at UI rate; onDestroy unregisters
        // this same sensor from this same listener.
        mSensorManager.registerListener(mySensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_UI);
        mApplication = (MainApplication) getApplication();

        mWifiHelper = WifiHelper.getInstance(getApplicationContext());
        mHandler = new Handler();
        // Reset here because the static flag can outlive a destroyed instance and would otherwise
        // block every later transfer.
        isGetingDeviceData = false;
        //设置log txt 存放路径
        mSensorPathStr = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/chainway/" + format("yyyyMMddHHmmss")
                + "sensor" + ".txt";
        // The file name carries the creation moment as 14 digits (year, month, day, hour, minute,
        // second), so each service start gets its own name; if format returned null the path would
        // contain the text "null".
        Dbug.i(tag,"------------FilePath:-----------"+mSensorPathStr);
        //注册广播
        registerReceiver();
    }


    //加速度传感器
    private class MySensorEventListener implements SensorEventListener{
        @Override
        public void onSensorChanged(SensorEvent event) {

            // Both sensor types fall through to the same code; only linear acceleration is
            // registered, so the accelerometer case runs only if that listener is registered
            // elsewhere.
            switch(event.sensor.getType()){
                case Sensor.TYPE_ACCELEROMETER://TYPE_ACCELEROMETER 加速度，包含重力加速度
                case Sensor.TYPE_LINEAR_ACCELERATION:
                //TYPE_LINEAR_ACCELERATION 去除重力加速度
                    double x = event.values[0];
                    double y = event.values[1];
                    double z = event.values[2];
                    // Magnitude of the 3-axis vector in m/s²; for example values (3, 4, 0) give
                    // sqrt(9 + 16 + 0) = 5.
                    double xyz = Math.sqrt((x*x)+(y*y)+(z*z));
                        // Samples arriving while a Wi-Fi connection is being made are dropped, so
                        // no transfer can be triggered mid-connection.
                        if(!isIniting)
                        {
                            // Batches do not overlap: samples 1 to 5 are collected, the 6th
                            // triggers a judgement of 1 to 5, then the list restarts holding only
                            // the 6th, and the 11th judges 6 to 10.
                            if (mXYZData.size() >= 5) {
                                judgeSensorData();
                                mXYZData.clear();
                                mXYZData.add(xyz);
                            } else {
                                mXYZData.add(xyz);
                            }
                     }
                    break;
            }
        }

        /**
         * Accuracy changes are ignored; only the values in onSensorChanged matter.
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    }

    /**
    *    @describe 获取当前时间
     */
    public static String format(String pattern)
    {
        // Returns null when pattern is null or when SimpleDateFormat rejects it, so callers
        // concatenating the result get the text "null" instead of an exception.
        String format = null;
        if (pattern != null) {
            try {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat(pattern,
                        Locale.getDefault());
                format = sdf.format(cal.getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return format;
    }

    /**
    * 创建文件
     */
    public static void createFile(String path) {
        // Does nothing if the file already exists; File.createNewFile does not create parent
        // directories, so a missing parent folder ends in the printed IOException.
        File file = new File(path);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
    *    @describe写数据
     */
    public static void writeDataToFile(String filepath, String str) {
        /** 保存数据txt */

        BufferedWriter bw = null;

        try {
            // Opening FileOutputStream with append = true adds to the end of an existing file and
            // creates it if absent; the writer uses the platform default charset, and each call
            // adds one line.
            bw = new BufferedWriter(new OutputStreamWriter(

                    new FileOutputStream(filepath, true)));

            //追加写入文件

            bw.write(str + "\n");

        } catch (Exception e) {
            e.printStackTrace();

        } finally {

            // Closing in finally flushes the buffered text and frees the stream even when the
            // write threw; failures are only printed, never passed to the caller.
            try {

                if (bw != null) {
                    bw.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only ever started, never bound; any bindService call reaches this
        // exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Dbug.i(tag,"------------onStartCommand-----------");
        // The return value comes from Service's default handling, which the framework uses to
        // decide whether to restart the service after its process is killed.
        return super.onStartCommand(intent,START_STICKY, startId);
    }

    @Override
    public void onDestroy()
    {
        Dbug.i(tag, "onDestroy=============");
        // Released only if still held, because releasing a lock that is not held throws.
        if(wake_lock != null && wake_lock.isHeld()) {
            wake_lock.release();
        }
        if(mySensorEventListener != null && mSensorManager != null)
        {
            // Must match the sensor registered in onCreate, otherwise callbacks would keep
            // arriving into a destroyed service.
            mSensorManager.unregisterListener(mySensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION));
        }
        // Pairs with registerReceiver in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(mReceiver);

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        Dbug.w(tag, "onTaskRemoved=============");
        // Stopping here runs onDestroy, which frees the wake lock, sensor listener and receiver
        // when the user swipes the app's task away.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    /**
    *    @describe 加速度sensor数据逻辑处理
     */
    private void judgeSensorData() {
        // Starts as true and is only ever switched off, so a single failing neighbour pair in the
        // batch cancels the trigger.
        boolean isNeedGetData = true;
        for(int i = 0; i < mXYZData.size() - 1; i++)
        {
            // A pair fails if either value is below 2 m/s² or the next value exceeds the current
            // one by more than 2; for [3, 4, 5, 3, 2.5] no pair fails, while [3, 6, 5, 4, 3] fails
            // at 3 < 6 − 2.
            if(mXYZData.get(i) < 2 || mXYZData.get(i+1) < 2 || (mXYZData.get(i) < mXYZData.get(i+1) - 2))
            {

                isNeedGetData = false;
            }
        }
        // The same batch result leads to different actions: in the foreground the app is assumed
        // to be able to transfer directly, in the background the device Wi-Fi may first have to be
        // joined.
        if(!AppUtil.isAppInBackground(BackgroundGetDeviceDataService.this))
        {
            if(isNeedGetData)
                connnectToGetDeviceData_noBackground();
        }else {
            if(isNeedGetData)
                connnectToGetDeviceData_Background();
        }
    }


    /**
     * Background-only FTP download from the device for the saved device id; on success in the
     * background it disconnects from the device and schedules uploadData, keeping
     * isGetingDeviceData set across that whole chain.
     */
    private void getDevicesData() {
    //获取Device id
    final String device_id = PreferencesHelper.getSharedPreferences(getApplicationContext())
            .getString("device_id",null);
        // Without a saved device id nothing happens and no flag is touched.
        if(device_id != null){
            DVRCarManager.getInstance().initRegisterInfo(device_id,"chainway",getApplicationContext());

            // Re-checked here because it may run from a posted Runnable, after another path has
            // already started a transfer.
            if(!isGetingDeviceData) {
                // The flag is only taken when still in the background; if the app came to the
                // foreground meanwhile, the call does nothing.
                if(AppUtil.isAppInBackground(BackgroundGetDeviceDataService.this)) {
                    isGetingDeviceData = true;
                    DVRCarManager.getInstance().setIsDownloading(true);
                    DVRCarManager.getInstance().downloadFTPFiles("192.168.1.1",
                            21, "FTPX",
                            "12345678", device_id, new OnDownloadFTPFileListener() {
                                private boolean isAllSuccess = false;
                                @Override
                                public void onDownloadInit(int strokeCount, boolean is_success) {

                                    // On an init failure the flag is cleared and the device
                                    // network is dropped at once, since no upload will follow.
                                    if (!is_success) {
                                        //下载失败处理
                                        isGetingDeviceData = false;
                                        DVRCarManager.getInstance().setIsDownloading(false);
                                        disconnectDevice();
                                    }
                                    Dbug.i(tag,"-------------onDownloadInit-----");
                                }


                                @Override
                                public void onDownloadPrograss(String fileName, int strokeCount, int strokeIndex) {

                                    Dbug.i(tag,"-------------onDownloadPrograss----filename:"+fileName+"----count:"+strokeCount+"----index:"+strokeIndex);
                                }

                                @Override
                                public void onDownloadAllSuccess(int strokeCount) {
                                    Dbug.i(tag,"-------------onDownloadAllSuccess-----");
                                    isAllSuccess = true;
                                    //成功一键下载所有数据
                                    DVRCarManager.getInstance().setIsDownloading(false);
                                    //保存下载时间
                                    PreferencesHelper.putLongValue(getApplicationContext(), "download_cardev_time", System.currentTimeMillis());
                                    // In the foreground the flag is cleared and nothing more is
                                    // done; in the background it stays set until the upload
                                    // callbacks clear it.
                                    if(!AppUtil.isAppInBackground(BackgroundGetDeviceDataService.this)) {
                                        isGetingDeviceData = false;
                                    }else {
                                        //如果在后台下载了数据，就断开wifi连接
                                        disconnectDevice();
                                        //下载完成延迟上传数据
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Runs 4000 ms after the disconnect request, on the
                                                // handler created in onCreate, so the upload starts
                                                // after the switch away from the device network has
                                                // been requested.
                                                uploadData();
                                            }
                                        },4000);
                                    }
                                }

                                @Override
                                public void onDownloadFailed(int errorcode, int strokeCount, int strokeIndex) {

                                    Dbug.i(tag,"-------------onDownloadFailed-----");
                                }

                                // In the background after full success the flag stays set until the
                                // upload callbacks clear it; when a file failed no upload follows,
                                // so the flag is cleared and the device dropped as on an init failure.
                                @Override
                                public void onDownloadFinish() {
                                    DVRCarManager.getInstance().setIsDownloading(false);
                                    DVRCarManager.getInstance().sendFinishDownloadBroadcast(getApplicationContext());
                                    if(!AppUtil.isAppInBackground(BackgroundGetDeviceDataService.this)) {
                                        isGetingDeviceData = false;
                                    } else if (!isAllSuccess) {
                                        isGetingDeviceData = false;
                                        disconnectDevice();
                                    }
                                }
                            });
                }
            }
        }
    }


    /**
     * Uploads stored trip data over HTTP; it does not set isGetingDeviceData itself, relying on
     * getDevicesData having set it, and clears it on init failure, all-success or finish.
     */
    private void uploadData() {
        final String device_id = PreferencesHelper.getSharedPreferences(getApplicationContext())
                .getString("device_id",null);

        if(device_id != null){
            DVRCarManager.getInstance().setIsUploading(true);
            DVRCarManager.getInstance().uploadHTTPFiles(new DVRCSVUtil.OnUploadStrokeListener() {
                @Override
                public void onUploadInit(int strokeCount, boolean is_success) {
                    Dbug.i(tag, "-------------onUploadInit-----issuccess:"+is_success);
                    // A failed init leaves nothing to wait for, so both the shared flag and the
                    // manager's uploading state are cleared here.
                    if(!is_success)
                    {
                        isGetingDeviceData = false;
                        DVRCarManager.getInstance().setIsUploading(false);
                    }
                }

                @Override
                public void onUploadFailed(int errorcode, String strokeid, int strokeCount, int strokeIndex) {
                    // A single stroke failure is only logged; the flag waits for onUploadFinish.
                    Dbug.i(tag,"-------------onUploadFailed-----errorcode:"+errorcode);
                }

                @Override
                public void onUploadPrograss(String listidstr, int strokeCount, int strokeIndex) {

                    Dbug.i(tag,"-------------onUploadPrograss----filename:"+listidstr+"----count:"+strokeCount+"----index:"+strokeIndex);
                }

                @Override
                public void onUploadAllSuccess(int strokeCount) {

                    // Clearing the flag here and again in onUploadFinish is harmless, since both
                    // only set it to false.
                    Dbug.i(tag,"-------------onUploadAllSuccess-----");
                    //成功一键上传所有数据
                    isGetingDeviceData = false;
                    DVRCarManager.getInstance().setIsUploading(false);
                    //保存上传时间
                    PreferencesHelper.putLongValue(getApplicationContext(), "upload_cardev_time", System.currentTimeMillis());
                }

                @Override
                public void onUploadFinish() {

                    // Clearing here as well ensures the flag is released even when not every
                    // stroke succeeded.
                    isGetingDeviceData = false;
                    DVRCarManager.getInstance().setIsUploading(false);
                    DVRCarManager.getInstance().sendFinishUploadBroadcast(getApplicationContext());
                    Dbug.i(tag,"-------------onUploadFinish-----");
                }
            });
        }

    }

    /**
    *    @describe 后台时连接获取数据
     */
    private void connnectToGetDeviceData_Background() {
        // Background trigger: in offline mode it only starts joining the saved device network, and
        // the rest continues from mReceiver once the device reports in; otherwise it posts
        // getDevicesData directly.
        Dbug.i(tag, "--------------connnectToGetDeviceData_NOBackground---");
        //是否为离线模式，如果是就连接wifi
        if (mApplication.getIsOffLineMode() && !isGetingDeviceData) {
            // SSID and password of the last used device come from shared preferences; a missing
            // password falls back to a fixed default, and a missing SSID means no attempt at all.
            String ssid = PreferencesHelper.getSharedPreferences(getApplicationContext())
                    .getString("cur_dev_ssid", null);
            String password = PreferencesHelper.getSharedPreferences(getApplicationContext())
                    .getString("cur_dev_pwd", "12345678");
            Dbug.i(tag, "----------ssid:" + ssid + ",password:" + password);
            if (ssid != null) {
                connectDevice(ssid, password);
            }
        } else {
            // The flag is not taken here; getDevicesData takes it when the posted Runnable runs.
            if(!isGetingDeviceData) {
                // Both branches post the same Runnable; the second one only rebuilds the handler
                // if it has been lost.
                if(mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            //获取设备文件
                            getDevicesData();
                        }
                    });
                }else
                {
                    mHandler = new Handler();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            //获取设备文件
                            getDevicesData();
                        }
                    });
                }
            }
        }
    }

    /**
     * Foreground trigger: in offline mode it uploads stored data over HTTP, otherwise it downloads
     * from the device over FTP, taking isGetingDeviceData before either starts.
     */
    private void connnectToGetDeviceData_noBackground() {
        Dbug.i(tag, "--------------connnectToGetDeviceData_NOBackground---");
        final String device_id = PreferencesHelper.getSharedPreferences(getApplicationContext())
                .getString("device_id",null);
        if(device_id != null){
            // Registration info is set up before either transfer, so the upload and download below
            // act for the saved device id.
            DVRCarManager.getInstance().initRegisterInfo(device_id,"chainway",getApplicationContext());


            //离线模式时上传数据，否则从设备下载数据
            if (mApplication.getIsOffLineMode() && !isGetingDeviceData) {
                // The flag is taken before the asynchronous call so that a sensor batch judged
                // during the upload cannot start a second one.
                isGetingDeviceData = true;
                DVRCarManager.getInstance().setIsUploading(true);
                DVRCarManager.getInstance().uploadHTTPFiles(new DVRCSVUtil.OnUploadStrokeListener() {
                    @Override
                    public void onUploadInit(int strokeCount, boolean is_success) {
                        Dbug.i(tag, "-------------onUploadInit-----issuccess:"+is_success);
                        if(!is_success)
                        {
                            isGetingDeviceData = false;
                            DVRCarManager.getInstance().setIsUploading(false);
                        }
                    }

                    @Override
                    public void onUploadFailed(int errorcode, String strokeid, int strokeCount, int strokeIndex) {
                        Dbug.i(tag,"-------------onUploadFailed-----errorcode:"+errorcode);
                    }

                    @Override
                    public void onUploadPrograss(String listidstr, int strokeCount, int strokeIndex) {

                        Dbug.i(tag,"-------------onUploadPrograss----filename:"+listidstr+"----count:"+strokeCount+"----index:"+strokeIndex);
                    }

                    @Override
                    public void onUploadAllSuccess(int strokeCount) {

                        Dbug.i(tag,"-------------onUploadAllSuccess-----");
                        //成功一键上传所有数据
                        isGetingDeviceData = false;
                        DVRCarManager.getInstance().setIsUploading(false);
                        //保存上传时间
                        PreferencesHelper.putLongValue(getApplicationContext(), "upload_cardev_time", System.currentTimeMillis());
                    }

                    @Override
                    public void onUploadFinish() {

                        isGetingDeviceData = false;
                        DVRCarManager.getInstance().setIsUploading(false);
                        DVRCarManager.getInstance().sendFinishUploadBroadcast(getApplicationContext());
                        Dbug.i(tag,"-------------onUploadFinish-----");
                    }
                });
            } else {
                // Reached both when online and when offline but busy; the inner check keeps the
                // busy case a no-op.
                if(!isGetingDeviceData) {
                    isGetingDeviceData = true;
                    DVRCarManager.getInstance().setIsDownloading(true);
                    DVRCarManager.getInstance().downloadFTPFiles("192.168.1.1",
                            21,"FTPX",
                            "12345678", device_id, new OnDownloadFTPFileListener() {
                                @Override
                                public void onDownloadInit(int strokeCount, boolean is_success) {

                                    // Unlike the background listener, an init failure here keeps
                                    // the device connection, because the app is in the foreground.
                                    if (!is_success) {
                                        //下载失败处理
                                        isGetingDeviceData = false;
                                        DVRCarManager.getInstance().setIsDownloading(false);
                                    }
                                    Dbug.i(tag,"-------------onDownloadInit-----");
                                }


                                @Override
                                public void onDownloadPrograss(String fileName, int strokeCount, int strokeIndex) {

                                    Dbug.i(tag,"-------------onDownloadPrograss----filename:"+fileName+"----count:"+strokeCount+"----index:"+strokeIndex);
                                }

                                @Override
                                public void onDownloadAllSuccess(int strokeCount) {
                                    Dbug.i(tag,"-------------onDownloadAllSuccess-----");
                                    //成功一键下载所有数据
                                    DVRCarManager.getInstance().setIsDownloading(false);
                                    // In the foreground there is no follow-up upload, so the flag
                                    // is released as soon as all files are downloaded.
                                    isGetingDeviceData = false;
                                    //保存下载时间
                                    PreferencesHelper.putLongValue(getApplicationContext(), "download_cardev_time", System.currentTimeMillis());
                                }


                                @Override
                                public void onDownloadFailed(int errorcode, int strokeCount, int strokeIndex) {
                                    Dbug.i(tag,"-------------onDownloadFailed-----");
                                }

                                @Override
                                public void onDownloadFinish() {
                                    DVRCarManager.getInstance().setIsDownloading(false);
                                    DVRCarManager.getInstance().sendFinishDownloadBroadcast(getApplicationContext());
                                    // Also cleared here so a run that ends without full success
                                    // still releases the flag.
                                    isGetingDeviceData = false;
                                    Dbug.i(tag,"-------------onDownloadFinish-----");
                                }
                            });
                }
            }
        }

    }

    /**
    * 连接设备
     */
    public void connectDevice(String ssid, String password)
    {
        // Only acts when Wi-Fi is on, the SSID is non-empty, and the SSID shows up in the device
        // scan list; in every other case it just logs and returns.
        Dbug.i(tag, "-------------connectDevice----------");
        WifiManager wifiManager =(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled())
        {
            if (TextUtils.isEmpty(ssid)) {
                Dbug.i(tag, "SSID is null");
            } else {
                if (TextUtils.isEmpty(password)) {
                    Dbug.i(tag, "PWD is null");
                    // "0" is the marker for an open network, so a stored password that is
                    // literally "0" is also joined without encryption.
                    password = "0";//密码为空时按无加密连接
                }
                mWifiHelper = WifiHelper.getInstance(getApplicationContext());
                if (mWifiHelper != null)
                {
                        // Joining is only attempted for a network seen in the current filtered
                        // scan, so an out-of-range device is never added.
                        if (isExistWiFi(ssid))
                        {
                            // Set before connecting so sensor batches stop triggering; mReceiver
                            // clears it when the network state settles.
                            isIniting = true;
                            if(password.equals("0"))
                            {
                                Dbug.i(tag, "=======connectDevice=====SSID=" + ssid + ", password=" + WifiHelper.WifiCipherType.NONE);
                                mWifiHelper.addNetWorkAndConnect(ssid, password, WifiHelper.WifiCipherType.NONE);

                            }else {

                                Dbug.i(tag,"=======connectDevice=====SSID="+ssid +", password="+password);
                                mWifiHelper.addNetWorkAndConnect(ssid, password, WifiHelper.WifiCipherType.WPA);
                            }
                        }
                }else {
                    Dbug.i(tag,"---------mWifiHelper:null-----");
                }

            }
        }
    }
    /**
     *  断开设备
     */
    public void disconnectDevice() {
        // Switches back to offline mode, asks the device to reload its configuration, closes the
        // communication service's socket if that service is up, then forgets the device network
        // and joins another Wi-Fi.
        Dbug.d(tag, "disconnectDevice-----------------");
        //断开连接，重置数据

        mApplication.setIsNeedReconnect(false);//这里不需要重连
        mApplication.setIsOffLineMode(true);//重置离线模式
        // Arguments are passed as given by the device protocol of CommandHub.
        CommandHub.getInstance().sendCommand("1", "0034", "1");//重新获取一次配置

        //检查CommunicationService是否在运行
        if(CommunicationService.getIsInitService())
        {
            // Command 2 is only sent when CommunicationService reports it was initialised, so the
            // service is not started just to receive it.
            sendCommandToService(2);
            Dbug.i("CommunicationService","-----------SERVICE_CMD_CLOSE_SOCKET----disconnectDevice");
        }
        // Removal comes before connectOtherWifi, which is given the same comma-separated prefix
        // string as the scan filter.
        removeCurrentNetwork();
        //切换到其他wifi
        mWifiHelper.connectOtherWifi("wifi_camera_,168CarDVR-");

    }

    /**
     * ( 前提条件：connectWiFi之后 )
     * 连接上特定的model之后，切换wifi之前要先remove原来的network
     */
    protected void removeCurrentNetwork()
    {
        // Forgets the currently joined network only if its SSID looks like a device network,
        // leaving any other network untouched.
        Dbug.i(tag,"==========removeCurrentNetwork");
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if(wifiInfo != null && wifiInfo.getSSID() != null) {
            // The comma splits the literal into two prefixes: index is 12, so ssidBeforeComma is
            // the 12 characters before the comma and ssidAfterComma is everything after it.
            int index = "wifi_camera_,168CarDVR-".lastIndexOf(",");
            String ssidBeforeComma = "wifi_camera_,168CarDVR-".substring(0,index);
            String ssidAfterComma = "wifi_camera_,168CarDVR-".substring(index+1,"wifi_camera_,168CarDVR-".length());
            // contains works even though WifiInfo usually wraps the SSID in quotes; an SSID
            // containing "168" anywhere also counts as a device.
            if (wifiInfo.getSSID().contains(ssidBeforeComma) || wifiInfo.getSSID().contains(ssidAfterComma) || wifiInfo.getSSID().contains("168")) {
                Dbug.w(tag, "wifiInfo.getNetworkId:" + wifiInfo.getNetworkId());
                mWifiHelper.removeNetWork(wifiInfo.getNetworkId());
            }
        }else {
            Dbug.e(tag, "-=-=-=wifiInfo is null or  wifiInfo.getSSID() is null");
        }


    }

    /**
     * check if wifi is exist
     *
     * @param ssid the wifi ssid
     *
     * @return true if ssid in device list
     */
    private boolean isExistWiFi(String ssid) {
        // Matches by exact SSID against the scan list that WifiHelper has already filtered by the
        // device prefixes; stops at the first match and returns false for an empty list.
        boolean isExist = false;
        List<ScanResult> list = mWifiHelper.getSpecifiedSSIDList("wifi_camera_,168CarDVR-");
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).SSID.equals(ssid)) {
                isExist = true;
                break;
            }

        }
        return isExist;
    }
    /**
     * 发送命令给service
     */
    public void sendCommandToService(int command) {
        // Each call starts or re-delivers to CommunicationService with the command number in the
        // "service_command" extra; starting a running service only delivers another intent.
        Intent intent = new Intent(this,CommunicationService.class);
        Dbug.i("CommunicationService", "-------------sendCommandToService----id:"+command);
        intent.putExtra("service_command", command);
        startService(intent);
    }

    private void registerReceiver() {
        // Listens for the app's own device events and for the system Wi-Fi, supplicant and
        // connectivity changes that drive offline mode and isIniting.
        IntentFilter filter = new IntentFilter("com.pelberix.wificar.player_device_wifi_disabled");
        filter.addAction("com.pelberix.wificar.player_sdcard_state");
        filter.addAction("com.pelberix.wificar.player_device_connection_error");
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.pelberix.wificar.player_reject_connection");
        filter.addAction("com.pelberix.wificar.player_request_ui_description");
        filter.addAction("com.pelberix.wificar.player_quit_application");
        filter.addAction("com.pelberix.wificar.player_get_encryption_error");
        // From Android 13 a runtime receiver must declare whether other apps may reach it; not
        // exported keeps third-party broadcasts out while system broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(mReceiver, filter);
        }
    }

    /**
     * Translates device and network events into MainApplication flags; the request-UI-description
     * event is what continues the background chain after a device network has been joined.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // The device turning its Wi-Fi off marks an error and forces offline mode.
                case "com.pelberix.wificar.player_device_wifi_disabled": {
                    mApplication.setErrorFlag(true);
                    //断开连接，重置数据
                    if(!mApplication.getIsOffLineMode()) {
                        mApplication.setIsOffLineMode(true);
                    }
                }
                break;

                case "com.pelberix.wificar.player_device_connection_error": {
                    int errorType = intent.getIntExtra("device_connection_error", -1);
                    Dbug.i(tag, "==errorType==" + errorType);
                    // Error types 1 and 2 set the error flag; any other value, including the −1
                    // default for a missing extra, only logs, but offline mode is forced in every
                    // case.
                    switch (errorType) {

                        case 1: {
                            mApplication.setErrorFlag(true);

                        }
                        break;
                        case 2: {
                            mApplication.setErrorFlag(true);

                        }
                        break;
                    }
                    //断开连接，重置数据
                    if(!mApplication.getIsOffLineMode()) {
                        mApplication.setIsOffLineMode(true);
                    }

                }
                break;
                case "com.pelberix.wificar.player_sdcard_state":
                    break;
                case "com.pelberix.wificar.player_reject_connection":
                    break;
                case "com.pelberix.wificar.player_request_ui_description": {
                    Dbug.i(tag, "-----------------ACTION_REQUEST_UI_DESCRIPTION---------");
                    // The device has reported in, so the app switches to online mode; this must
                    // happen before getDevicesData runs, or the background trigger would try to
                    // reconnect instead.
                    mApplication.setIsOffLineMode(false);
                    mApplication.setIsFirstReadData(true);
                    mApplication.setIsNeedReconnect(false);
                    // In the foreground nothing is posted; the transfer then waits for the next
                    // sensor batch.
                    if (AppUtil.isAppInBackground(BackgroundGetDeviceDataService.this))
                    {
                        if(mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    //获取设备文件
                                    getDevicesData();
                                }
                            });
                        }else {
                            mHandler = new Handler();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    //获取设备文件
                                    getDevicesData();
                                }
                            });
                        }
                    }
                }
                break;
                case "com.pelberix.wificar.player_get_encryption_error": {
                    // do nothing

                }
                break;
                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION: {  // Broadcast for the password error

                    SupplicantState supl_state = intent
                            .getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    int supl_error = intent.getIntExtra(
                            WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                    // Only a disconnect caused by an authentication error, such as a wrong
                    // password, forces offline mode; other supplicant changes are ignored.
                    if (SupplicantState.DISCONNECTED.equals(supl_state) && supl_error == WifiManager.ERROR_AUTHENTICATING) {
                        if(!mApplication.getIsOffLineMode()) {
                            mApplication.setIsOffLineMode(true);
                        }
                        Dbug.i(tag, "-----------------password error---------");
                    }
                }
                break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION: { //网络状态发生变化
                    WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    //Connect where device_ssid
                    WifiInfo info = manager.getConnectionInfo();
                    if (info != null && !TextUtils.isEmpty(info.getSSID())) {
                        // Quotes are stripped so the prefix checks below compare the bare network
                        // name.
                        String prefixSSID = info.getSSID().replace("\"", "");
                        Dbug.i(tag, "Current prefixSSID=====" + prefixSSID + ", getNetworkId==" + info.getNetworkId());
                        // 网络信息
                        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        NetworkInfo.State state = networkInfo.getState();
                        boolean isConnected = networkInfo.isConnected(); // 是否已连接

                        Dbug.e(tag, "Is connected: " + isConnected + ", isNeedReconnection=,isReadyToConnect=" + "State:" + networkInfo.getState());
                        // A positive match needs a real connection, a valid network id (≥ 0) and a
                        // device-like SSID.
                        if (isConnected && info.getNetworkId() >= 0
                                && (prefixSSID.startsWith("wifi_camera_") || prefixSSID.startsWith("168CarDVR-") || prefixSSID.contains("168"))) {
                            Dbug.e(tag, "Connect device wifi success, now init=====");
                            String dev_mac_address = info.getMacAddress();
                            // The Wi-Fi MAC address reported by WifiInfo is stored under "ter_id"
                            // in shared preferences.
                            PreferencesHelper.putStringValue(context, "ter_id", dev_mac_address);
                            if (AppUtil.isAppInBackground(BackgroundGetDeviceDataService.this)) {
                                // In the background the communication service is started with
                                // command 1; in the foreground no command is sent from here.
                                sendCommandToService(1);
                            }
                            // Clearing isIniting lets sensor batches trigger transfers again.
                            isIniting = false;
                            Dbug.e("connected---", "完成连接");
                        } else if (state.equals(NetworkInfo.State.CONNECTING)
                                && (prefixSSID.startsWith("wifi_camera_") || prefixSSID.startsWith("168CarDVR-") || prefixSSID.contains("168"))) {
                            Dbug.e("connecting---", "连接中");
                        } else if (state.equals(NetworkInfo.State.UNKNOWN)
                                && (prefixSSID.startsWith("wifi_camera_") || prefixSSID.startsWith("168CarDVR-") || prefixSSID.contains("168"))) {
                            // An unknown state on a device network ends the connection attempt and
                            // forces offline mode.
                            Dbug.e("connected---nuknown", "未知错误");
                            isIniting = false;
                            if(!mApplication.getIsOffLineMode()) {
                                mApplication.setIsOffLineMode(true);
                            }
                        } else if (state.equals(NetworkInfo.State.DISCONNECTED)
                                && (prefixSSID.startsWith("wifi_camera_") || prefixSSID.startsWith("168CarDVR-") || prefixSSID.contains("168"))
                                && info.getNetworkId() < 0 && networkInfo.getDetailedState().equals(NetworkInfo.DetailedState.DISCONNECTED)) {
                            Dbug.e("disconnected---", "完成失败,密码错误");
                            // Here only isIniting is cleared; offline mode is left as it is.
                            isIniting = false;
                        } else if (state.equals(NetworkInfo.State.SUSPENDED)
                                && (prefixSSID.startsWith("wifi_camera_") || prefixSSID.startsWith("168CarDVR-") || prefixSSID.contains("168"))) {
                            Dbug.e("SUSPENDED---", "网络存在疑问");
                            isIniting = false;
                            if(!mApplication.getIsOffLineMode()) {
                                mApplication.setIsOffLineMode(true);
                            }
                        } else {
                            // Any other state, including a connection to a non-device network,
                            // ends the attempt and forces offline mode.
                            isIniting = false;
                            if(!mApplication.getIsOffLineMode()) {
                                mApplication.setIsOffLineMode(true);
                            }
                        }
                    } else {
                        // With no readable SSID, offline mode is forced; isIniting is cleared only
                        // when the app was online before this broadcast.
                        Dbug.e(tag, "SSID is null");
                        if(!mApplication.getIsOffLineMode()) {
                            mApplication.setIsOffLineMode(true);
                            isIniting = false;
                        }
                    }
                }
                break;
                case ConnectivityManager.CONNECTIVITY_ACTION: {
                    ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                    WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    //Connect where device_ssid
                    WifiInfo info = manager.getConnectionInfo();
                    String prefixSSID = "";
                    if(info != null) {
                        prefixSSID = info.getSSID().replace("\"", "");
                    }

                    NetworkInfo netInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // Any connectivity change that leaves no Wi-Fi info or a non-device SSID
                    // forces offline mode, so the next trigger goes through the reconnect or
                    // upload path.
                    if (netInfo == null || info == null || (!prefixSSID.startsWith("wifi_camera_") && !prefixSSID.startsWith("168CarDVR-") && !prefixSSID.contains("168")) || TextUtils.isEmpty(info.getSSID())) {

                        Dbug.i(tag, "--------------CONNECTIVITY_ACTION---------网络存在疑问");
                        if(!mApplication.getIsOffLineMode()) {
                            mApplication.setIsOffLineMode(true);
                        }
                    }
                }
                break;
                // Quitting the application and any other action are ignored here.
                case "com.pelberix.wificar.player_quit_application":
                default:
                    break;
            }
        }
    };
}
