/*
 * A background Android service keeps one command connection to the camera through CommandHub and
 * turns each reply it hears into app state and broadcasts. onStartCommand opens the client and
 * asks for status 0037 (command 1) or closes it (command 2), and CommandHub then calls
 * onConnected, onError and onReceive on this listener. onReceive records the first parameter of
 * each reply in the static mDeviceStatus map, which getDeviceStatus reads back. It then dispatches
 * on the command number to broadcast an intent, store the Wi-Fi name and password in preferences,
 * or send follow-up commands. A 0029 reply of "0" starts a 0598/0599 handshake under a
 * seven-second timeout, and its success starts a worker thread that fetches the device version
 * text and requests 0037 again. isInit marks whether the first 0037 reply has been handled, and it
 * is cleared on close, release, a rejected connection and disabled Wi-Fi so the next connection
 * repeats that setup.
 */
package com.pelberix.CarDVR168.ui.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelberix.CarDVR168.MainApplication;
import com.pelberix.CarDVR168.util.Dbug;
import com.pelberix.CarDVR168.util.IAction;
import com.pelberix.CarDVR168.util.IConstant;
import com.pelberix.CarDVR168.util.PreferencesHelper;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.tools.ParseHelper;
import com.jieli.lib.stream.util.ICommon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CommunicationService extends Service implements ICommon, IAction, CommandHub.OnDeviceListener, IConstant {

    private final String tag = this.getClass().getSimpleName();
    /**
     * Maps a command number to the first parameter of its latest reply. It is static, so every
     * CommunicationService object, including one built by getInstance, reads the same map. Replies
     * 0014 and 0015 also write their value under 0027, and closeSocket, release and a 0004 reply
     * empty it.
     */
    private static final HashMap<String, String> mDeviceStatus = new HashMap<>();
    private static CommunicationService instance = null;
    private CommandHub mCommandHub;
    private boolean isStopPowerRunning = true;
    /**
     * True after a 0001 reply carried "10". It lets onReceive call onCancel only once, on the
     * first 0001 reply with any other value after that.
     */
    private static boolean isUsbMode = false;
    /**
     * True once the first 0037 reply of a connection has been handled. While it is true, service
     * command 1 reuses the existing client instead of creating one, and later 0037 replies only
     * log.
     */
    private static boolean isInit = false;
    /**
     * True from onCreate until onDestroy, while the system-started instance is alive; getInstance
     * checks it before clearing isInit.
     */
    private static boolean isInitService = false;
    /**
     * Bound to the looper of the thread that constructs the service. It carries only the
     * seven-second encryption timeout, which release cancels by removing every callback.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set when the encryption timeout has fired, and while a version fetch is in flight; a 0599
     * reply is acted on only while it is false.
     */
    private boolean isRequest = false;
    /**
     * Set when a 0599 reply completes the handshake. The timeout checks it to decide whether to
     * report an encryption error, and it stops a second 0599 reply from starting another version
     * fetch.
     */
    private boolean isEncryption = false;

    /**
     * Formats a date as year, month, day, hour, minute and second separated by single spaces, in
     * the default locale; the result is the parameter of the 0040 command sent after the first
     * 0037 reply.
     */
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy MM dd HH mm ss", Locale.getDefault());

    /**
     * Callbacks for entering (onShow) and leaving (onCancel) the 0001 state "10" that isUsbMode
     * tracks.
     */
    public interface OnUsbModeListener {
        void onShow();

        void onCancel();
    }

    /**
     * Static, so one listener serves all instances; a listener set through the getInstance object
     * is the one the running service calls from onReceive.
     */
    private static OnUsbModeListener mOnUsbModeListener;

    /**
     * Lazily builds the static instance on first call and clears isInit unless the system-started
     * service is running, whose connection isInit describes. mDeviceStatus is static,
     * so status reads through this object see values the running service stored.
     */
    public static CommunicationService getInstance() {
        if (instance == null) {
            instance = new CommunicationService();
            if (!isInitService) {
                isInit = false;
            }
        }
        return instance;
    }

    /**
     * Reports whether the system-created service is between onCreate and onDestroy.
     */
    public static boolean getIsInitService() {
        return isInitService;
    }

    /**
     * Replaces any earlier listener, and the log line prints the previous one. Passing null stops
     * the show and cancel callbacks, but isUsbMode is still tracked.
     */
    public void setOnUsbModeListener(OnUsbModeListener listener) {
        Dbug.e(tag, "mOnUsbModeListener:" + mOnUsbModeListener);
        mOnUsbModeListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is driven only through startService
        // intents carrying service_command.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Marking the service alive and clearing isInit makes the first 0037 reply after start
        // count as a fresh connection.
        isInitService = true;
        isInit = false;
        // Takes the CommandHub used for every command sent and every reply received below.
        mCommandHub = CommandHub.getInstance();
        Dbug.i(CommunicationService.class.getSimpleName(), "----------onCreate---------");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Dbug.i(CommunicationService.class.getSimpleName(), "----------onStartCommand---------");
        // A START_STICKY restart can deliver a null intent; it is skipped, so a restart alone does
        // not reconnect.
        if (intent != null) {
            // The value is -1 when the extra is absent, which matches no case and does nothing. 1
            // connects (unless already initialised) and requests status 0037; 2 closes the
            // connection.
            int cmd = intent.getIntExtra("service_command", -1);
            Dbug.d(tag, "onStartCommand==========cmd=" + cmd);
            switch (cmd) {
                case 1:
                    // The client is created and this listener registered only before the first
                    // 0037 reply, so a repeated command 1 opens no second client. The 0037 request
                    // is still sent each time, and once isInit is true its reply only logs.
                    if (!isInit) {
                        mCommandHub.createClient();
                        mCommandHub.setOnDeviceListener(this);
                    }
                    mCommandHub.requestStatus("1", "0037");
                    break;
                case 2:
                    closeSocket();
                    break;

            }
        }

        return Service.START_STICKY;
    }

    /**
     * Unlike release, this sends no 0034 command and leaves a pending encryption timeout in place.
     * It empties the status map and resets isInit so the next command 1 creates a new client.
     */
    private void closeSocket() {
        mDeviceStatus.clear();
        mCommandHub.closeClient();
        isInit = false;
    }

    /**
     * Returns the first parameter of the last reply for that command number, or null if none has
     * arrived since the map was last cleared, e.g. after closeSocket or a 0004 reply.
     */
    public String getDeviceStatus(String cmdNumber) {
        Dbug.w(tag, "get cmdNumber:" + cmdNumber);
        return mDeviceStatus.get(cmdNumber);
    }

    @Override
    public void onDestroy() {
        Dbug.w(tag, "onDestroy=============");
        // release closes the client and cancels the timeout before the service is marked dead.
        release();
        isInitService = false;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Dbug.w(tag, "onTaskRemoved=============");
        // stopSelf leads to onDestroy, which calls release a second time.
        release();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    private void release() {
        // Sends command 0034 with "1" while the client is still open, since closeClient follows.
        mCommandHub.sendCommand("1", "0034", "1");
        mCommandHub.closeClient();
        // Removing every pending callback drops a scheduled encryption timeout, so it cannot
        // broadcast after shutdown.
        mHandler.removeCallbacksAndMessages(null);
        isStopPowerRunning = false;
        mDeviceStatus.clear();
        isInit = false;
    }

    @Override
    public void onConnected() {
        Intent intent = new Intent("com.pelberix.wificar.player_init_ctp_socket_success");
        sendBroadcast(intent);
    }


    @Override
    public void onError(int errorType) {
        Intent intent = new Intent("com.pelberix.wificar.player_device_connection_error");
        intent.putExtra("device_connection_error", errorType);
        sendBroadcast(intent);
    }

    @Override
    public void onReceive(final StateInfo stateInfo) {
        // Every reply must carry at least one parameter, since [0] is read and stored before
        // dispatch; the value is stored even for commands that are then handled specially.
        Dbug.i(tag, "put cmdNumber:" + stateInfo.getCmdNumber() + ", id=" + stateInfo.getParam()[0]);
        mDeviceStatus.put(stateInfo.getCmdNumber(), stateInfo.getParam()[0]);
        // This first switch only touches shared state. The second switch below also runs for every
        // reply, so 0001, 0014 and 0015 are broadcast as special data there too.
        switch (stateInfo.getCmdNumber()) {
            // Both 0014 and 0015 overwrite the 0027 entry, so getDeviceStatus("0027") reflects
            // whichever of 0014, 0015 or 0027 came last.
            case "0014":
                mDeviceStatus.put("0027", stateInfo.getParam()[0]);
                break;
            case "0015":
                mDeviceStatus.put("0027", stateInfo.getParam()[0]);
                break;
            case "0001": //usb 模式信息
                Dbug.d(tag, "mOnUsbModeListener:" + mOnUsbModeListener);
                // Example: replies 0001 = "10", "10", "3" call onShow twice and onCancel once; a
                // "3" with no earlier "10" calls nothing.
                if ("10".equals(stateInfo.getParam()[0])) {
                    if (mOnUsbModeListener != null) {
                        mOnUsbModeListener.onShow();
                    }
                    isUsbMode = true;
                } else if (isUsbMode) {
                    isUsbMode = false;
                    if (mOnUsbModeListener != null) {
                        mOnUsbModeListener.onCancel();
                    }
                }
                break;

        }
        switch (stateInfo.getCmdNumber()) {
            case "0011":
                Intent sdcard_info = new Intent("com.pelberix.wificar.player_sdcard_state");
                sdcard_info.putExtra("sdcard_state", stateInfo);
                sendBroadcast(sdcard_info);
                break;
            case "0010":
                sendBroadcast(new Intent("com.pelberix.wificar.player_format_sdcard"));
                break;
            case "0005":
                // A non-empty SSID answers either an SSID change or a plain query; an empty one
                // means the change failed.
                String ssid = stateInfo.getParam()[0];
                Dbug.i(tag, "CMD_AP_SSID============ssid:" + ssid);
                if (!TextUtils.isEmpty(ssid)) {
                    // The application flag set before a change decides the branch. It is cleared
                    // here so the next 0005 reply is read as a query.
                    if (MainApplication.getApplication().isModifySSID()) {
                        MainApplication.getApplication().setModifySSID(false);
                        sendBroadcast(new Intent("com.pelberix.wificar.player_change_ssid_success"));
                        //save sharedPreferences
                        SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
                        String currentPWD = sharedPreferences.getString("cur_dev_pwd", null);
                        if (!TextUtils.isEmpty(currentPWD)) {
                            MainApplication.getApplication().setLastModifySSID(ssid);
                            PreferencesHelper.putStringValue(MainApplication.getApplication(), ssid, currentPWD);
                        }

                    } else {
                        // On a plain query the SSID becomes cur_dev_ssid, its own key is set to
                        // null, and 0006 asks for the password, whose reply fills that key in.
                        PreferencesHelper.putStringValue(MainApplication.getApplication(), "cur_dev_ssid", ssid);
                        PreferencesHelper.putStringValue(MainApplication.getApplication(), ssid, null);
                        mCommandHub.sendCommand("1", "0006", " ");
                    }
                } else {
                    //change ssid failed
                    sendBroadcast(new Intent("com.pelberix.wificar.player_change_ssid_failed"));
                }
                break;

            case "0006":
                // An empty password reply means a change failed. A non-empty one either confirms a
                // change or answers the 0006 query sent after 0005.
                String pwd = stateInfo.getParam()[0];
                if (!TextUtils.isEmpty(pwd)) {
                    if (MainApplication.getApplication().isModifyPWD()) {
                        MainApplication.getApplication().setModifyPWD(false);
                        sendBroadcast(new Intent("com.pelberix.wificar.player_change_pwd_success"));
                    } else {
                        SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
                        String currSSID = sharedPreferences.getString("cur_dev_ssid", null);
                        if (!TextUtils.isEmpty(currSSID)) {
                            // A password of "0" is stored as an empty string under both keys; any
                            // other value is stored as is. Nothing is saved until a 0005 query has
                            // stored cur_dev_ssid.
                            if ("0".equals(pwd)) {
                                PreferencesHelper.putStringValue(MainApplication.getApplication(), "cur_dev_pwd", "");
                                PreferencesHelper.putStringValue(MainApplication.getApplication(), currSSID, "");
                            } else {
                                PreferencesHelper.putStringValue(MainApplication.getApplication(), currSSID, pwd);
                                PreferencesHelper.putStringValue(MainApplication.getApplication(), "cur_dev_pwd", pwd);
                            }
                        }

                    }
                } else {
                    //change pwd failed
                    sendBroadcast(new Intent("com.pelberix.wificar.player_change_pwd_failed"));
                }
                break;
            // A reset empties the whole status map but leaves isInit set, so the connection is not
            // initialised again.
            case "0004":
                mDeviceStatus.clear();
                sendBroadcast(new Intent("com.pelberix.wificar.player_reset_device"));
                break;
            // A param [0] of "0" means param [1] holds a video list file name to fetch; other
            // states are ignored. The broadcast is sent only if ParseHelper reports success.
            case "0041":
            case "0064":
                String state = stateInfo.getParam()[0];
                if ("0".equals(state)) {
                    final String videoListFileName = stateInfo.getParam()[1];

                    ParseHelper.getInstance().requestVideoInfoText(getApplicationContext(), videoListFileName, new ParseHelper.ResponseListener() {
                        @Override
                        public void onResponse(boolean isSuccess) {
                            if (isSuccess) {
                                Intent videoFileName = new Intent("com.pelberix.wificar.player_responding_video_desc_request");
                                sendBroadcast(videoFileName);
                            } else {
                                Dbug.e(tag, "Request " + videoListFileName + " fail!");
                            }
                        }
                    });
                }
                break;
            case "0042":
                sendBroadcast(new Intent("com.pelberix.wificar.player_request_thumbnail"));
                break;
            case "0034":
                Intent closeDevWifi = new Intent("com.pelberix.wificar.player_close_dev_wifi");
                closeDevWifi.putExtra("close_dev_wifi", stateInfo);
                sendBroadcast(closeDevWifi);
                break;

            case "0037":
                // Only the first 0037 reply of a connection broadcasts the UI description and
                // syncs the clock. Later ones, such as the one requested after the version fetch,
                // only log.
                if (isInit) {
                    Dbug.i(tag, "CMD_DEVICE_LANGUAGE:change language");
                } else {
                    isInit = true;
                    Intent requestIntent = new Intent("com.pelberix.wificar.player_request_ui_description");
                    requestIntent.putExtra("request_ui_description", stateInfo);
                    sendBroadcast(requestIntent);
                    // Example: at 09:05:03 the parameter ends in "09 05 03", with all six fields
                    // joined by spaces as in sDateFormat.
                    String dateParam = formatDateSplitSpace(new Date());
                    mCommandHub.sendCommand("1", "0040", dateParam);
                }
                break;
            case "0033"://固件
                Intent intent = new Intent("com.pelberix.wificar.player_allow_firmware_upgrade");
                intent.putExtra("sdcard_state", stateInfo);
                sendBroadcast(intent);
                break;
            case "0046":
                sendBroadcast(new Intent("com.pelberix.wificar.player_playback_state_stop"));
                break;
            case "0052":
                Intent captureFileName = new Intent("com.pelberix.wificar.player_get_capture_file_name");
                captureFileName.putExtra("get_capture_file_name", stateInfo);
                sendBroadcast(captureFileName);
                break;
            case "2000":
                Intent videoSizeIntent = new Intent("com.pelberix.wificar.player_get_video_size_status");
                videoSizeIntent.putExtra("get_video_size_status", stateInfo);
                sendBroadcast(videoSizeIntent);
                break;
            case "0027":
                Intent recordingStatusIntent = new Intent("com.pelberix.wificar.player_get_recording_status");
                recordingStatusIntent.putExtra("get_recording_status", stateInfo);
                sendBroadcast(recordingStatusIntent);
                mDeviceStatus.put("0027", stateInfo.getParam()[0]);
                break;
            case "0054":
                Intent special = new Intent("com.pelberix.wificar.player_special_data");
                special.putExtra("special_state", stateInfo);
                sendBroadcast(special);
                break;
            case "0050":
                Intent special1 = new Intent("com.pelberix.wificar.player_special_data");
                special1.putExtra("special_state", stateInfo);
                sendBroadcast(special1);
                break;
            case "0063":
                Intent plugStateIntent = new Intent("com.pelberix.wificar.player_rear_camera_plug_state");
                plugStateIntent.putExtra("com.pelberix.wificar.player_rear_camera_plug_state", stateInfo);
                sendBroadcast(plugStateIntent);
                break;
            case "0074":
                Intent reversingIntent = new Intent("com.pelberix.wificar.player_action_reversing_state");
                reversingIntent.putExtra("com.pelberix.wificar.player_key_reversing_state", stateInfo);
                sendBroadcast(reversingIntent);
                break;
            // 0001, 0014 and 0015 reach this group after their handling in the first switch. Every
            // command here shares the special_data action and the special_state extra with 0050
            // and 0054.
            case "0001":
            case "0007":
            case "0008":
            case "0009":
            case "0012":
            case "0013":
            case "0014":
            case "0015":
            case "1005":
            case "0018":
            case "0019":
            case "0024":
            case "1000":
            case "1004":
            case "0025":
            case "0028":
            case "0031":
            case "0032":
            case "0040":
            case "0043":
            case "0066":
            case "0069":
            case "0061":
            case "0062":
            case "0051":
                Intent special2 = new Intent("com.pelberix.wificar.player_special_data");
                special2.putExtra("special_state", stateInfo);
                sendBroadcast(special2);
                break;
            case "0029":
                // A value of -1 or -2 rejects the connection and clears isInit so the next command
                // 1 rebuilds the client. "0" starts the handshake, and any other value does
                // nothing.
                if ("-1".equals(stateInfo.getParam()[0]) || "-2".equals(stateInfo.getParam()[0])) {
                    Intent requestConnection = new Intent("com.pelberix.wificar.player_reject_connection");
                    requestConnection.putExtra("reject_connection", stateInfo.getParam()[0]);
                    sendBroadcast(requestConnection);
                    isInit = false;
                } else {
                    // Resetting both flags starts a fresh handshake: the device's 0598 reply
                    // triggers 0599, and the 0599 reply sets isEncryption.
                    if ("0".equals(stateInfo.getParam()[0])) {
                        isEncryption = false;
                        isRequest = false;
                        Dbug.i(tag, "check the encryption");
                        mCommandHub.sendCommand("0002", "0598", "0000");
                        // If 0599 has not arrived 7000 ms later, isRequest is set so a late 0599
                        // is ignored, and the error is broadcast; release cancels this runnable.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isEncryption) {
                                    isRequest = true;
                                    Intent encryption_error = new Intent("com.pelberix.wificar.player_get_encryption_error");
                                    sendBroadcast(encryption_error);
                                }
                            }
                        }, 7000);
                    }
                }
                break;
            // Disabled Wi-Fi clears isInit so the next connection repeats the 0037 setup.
            case "0030":
                Intent wifiDisabledIntent = new Intent("com.pelberix.wificar.player_device_wifi_disabled");
                sendBroadcast(wifiDisabledIntent);
                isInit = false;
                break;
            case "0026":
                // This reply is read from the second parameter, not the first. The UUID is also
                // the device id that the trip-data sync reads.
                MainApplication.getApplication().setDeviceUUID(stateInfo.getParam()[1]);
                PreferencesHelper.putStringValue(getApplicationContext(), "device_id", stateInfo.getParam()[1]);
                break;
            // Answers the device's 0598 with the 0599 command and its fixed arguments, the next
            // handshake step.
            case "0598":    //加密
                mCommandHub.sendCommand("0002", "0599", "0008", "CHAINWAY");
                break;
            case "0599": //加密完成
                // Starts the version fetch only if the timeout has not fired and no handshake has
                // completed yet, so duplicate 0599 replies start one fetch; the fetch runs on a
                // new thread.
                if (!isRequest && !isEncryption) {
                    isEncryption = true;
                    new Thread(getDeviceVersionInfo).start();
                }
                break;
            case "0600":
                // Shows the device's text, param [0], as a long toast.
                Toast.makeText(getApplicationContext(), stateInfo.getParam()[0], Toast.LENGTH_LONG).show();
                break;
            case "0550":
                Intent set_version_info = new Intent("com.pelberix.wificar.player_get_version_info");
                set_version_info.putExtra("get_version_info", stateInfo);
                sendBroadcast(set_version_info);
                break;
            case "0551":
                Intent set_device_info = new Intent("com.pelberix.wificar.player_get_device_info");
                set_device_info.putExtra("get_device_info", stateInfo);
                sendBroadcast(set_device_info);
                break;
            case "0552":
                Intent set_sos_info = new Intent("com.pelberix.wificar.player_get_set_sos_storege_info");
                set_sos_info.putExtra("get_set_sos_storege_info", stateInfo);
                sendBroadcast(set_sos_info);
                break;
            case "0553":
                Intent sos_info = new Intent("com.pelberix.wificar.player_get_sos_storege_info");
                sos_info.putExtra("get_sos_storege_info", stateInfo);
                sendBroadcast(sos_info);
                break;
            case "0554":
                Intent sos_release_info = new Intent("com.pelberix.wificar.player_get_relsese_sos_storege_info");
                sos_release_info.putExtra("get_release_sos_storege_info", stateInfo);
                sendBroadcast(sos_release_info);
                break;
            case "3101":
                Intent recording_voice_info = new Intent("com.pelberix.wificar.player_get_recording_voice_status");
                recording_voice_info.putExtra("get_recording_voice_status", stateInfo);
                sendBroadcast(recording_voice_info);
                break;
            case "2008":
                Intent shake_info = new Intent("com.pelberix.wificar.player_get_sos_shake_status");
                shake_info.putExtra("get_sos_shake_status", stateInfo);
                sendBroadcast(shake_info);
                break;
            case "2009":
                Intent gravity_info = new Intent("com.pelberix.wificar.player_get_heary_status");
                gravity_info.putExtra("get_heary_status", stateInfo);
                sendBroadcast(gravity_info);
                break;
            case "2002":
                Intent looprecord_info = new Intent("com.pelberix.wificar.player_get_looprecord_status");
                looprecord_info.putExtra("get_looprecord_status", stateInfo);
                sendBroadcast(looprecord_info);
                break;
            case "3010":
                Intent detect_dv_info = new Intent("com.pelberix.wificar.player_get_detectdv_status");
                detect_dv_info.putExtra("get_detectdv_status", stateInfo);
                sendBroadcast(detect_dv_info);
                break;
            case "3100":
                Intent deep_voice_info = new Intent("com.pelberix.wificar.player_get_deepvoice_status");
                deep_voice_info.putExtra("get_deepvoice_status", stateInfo);
                sendBroadcast(deep_voice_info);
                break;
            case "3001":
                Intent auto_close_info = new Intent("com.pelberix.wificar.player_get_autoclose_status");
                auto_close_info.putExtra("get_autoclose_status", stateInfo);
                sendBroadcast(auto_close_info);
                break;
            case "3002":
                Intent screen_save_info = new Intent("com.pelberix.wificar.player_get_screensave_status");
                screen_save_info.putExtra("get_screensave_status", stateInfo);
                sendBroadcast(screen_save_info);
                break;
            case "3008":
                Intent sunny_info = new Intent("com.pelberix.wificar.player_get_sunny_status");
                sunny_info.putExtra("get_sunny_status", stateInfo);
                sendBroadcast(sunny_info);
                break;
            case "3000":
                Intent add_sunny_info = new Intent("com.pelberix.wificar.player_get_addsunny_status");
                add_sunny_info.putExtra("get_addsunny_status", stateInfo);
                sendBroadcast(add_sunny_info);
                break;
            case "3006":
                Intent langune_info = new Intent("com.pelberix.wificar.player_get_langunesetting_status");
                langune_info.putExtra("get_langunesetting_status", stateInfo);
                sendBroadcast(langune_info);
                break;
            case "1003":
                Intent white_balance_info = new Intent("com.pelberix.wificar.player_get_whitebalance_status");
                white_balance_info.putExtra("get_whitebalance_status", stateInfo);
                sendBroadcast(white_balance_info);
                break;
            // Commands not listed above are broadcast as generic_data, and their first parameter
            // is handed to ParseHelper.updateState.
            default:
                Intent genericData = new Intent("com.pelberix.wificar.player_generic_data");
                genericData.putExtra("generic_state", stateInfo);
                sendBroadcast(genericData);
                ParseHelper.getInstance().updateState(stateInfo.getCmdNumber(), stateInfo.getParam()[0]);
                break;
        }
    }

    /**
     * Used only for the 0040 clock parameter.
     */
    private String formatDateSplitSpace(Date date) {
        return sDateFormat.format(date);
    }

    // Fetches the device version text, retrying up to three times, then requests the device language
    private Runnable getDeviceVersionInfo = new Runnable() {
        @Override
        public void run() {
            // isRequest stays true while the fetch runs, so a 0599 reply arriving meanwhile starts
            // no second fetch; the first callback resets it.
            isRequest = true;
            ParseHelper.getInstance().requestDeviceVersionText(getApplicationContext(), "vermatch.txt",
                    new ParseHelper.ResponseListener() {
                        @Override
                        public void onResponse(boolean isSuccess) {
                            isRequest = false;
                            if (isSuccess) {
                                // Only a non-empty message overwrites device_version_msg;
                                // otherwise the previous value is kept.
                                String tmp = ParseHelper.getInstance().getDeviceVersionMsg();
                                if (!TextUtils.isEmpty(tmp)) {
                                    PreferencesHelper.putStringValue(getApplicationContext(), "device_version_msg", tmp);
                                }
                                mCommandHub.requestStatus("1", "0037");
                            } else {
                                // Up to three attempts in total: each failure issues the same
                                // request again. After the third failure the 0037 request is still
                                // sent, so the status flow continues with or without a version
                                // message.
                                ParseHelper.getInstance().requestDeviceVersionText(getApplicationContext(), "vermatch.txt",
                                        new ParseHelper.ResponseListener() {
                                            @Override
                                            public void onResponse(boolean isSuccess) {
                                                if (isSuccess) {
                                                    String tmp = ParseHelper.getInstance().getDeviceVersionMsg();
                                                    if (!TextUtils.isEmpty(tmp)) {
                                                        PreferencesHelper.putStringValue(getApplicationContext(), "device_version_msg", tmp);
                                                    }
                                                    mCommandHub.requestStatus("1", "0037");
                                                } else {
                                                    ParseHelper.getInstance().requestDeviceVersionText(getApplicationContext(), "vermatch.txt",
                                                            new ParseHelper.ResponseListener() {
                                                                @Override
                                                                public void onResponse(boolean isSuccess) {
                                                                    if (isSuccess) {
                                                                        String tmp = ParseHelper.getInstance().getDeviceVersionMsg();
                                                                        if (!TextUtils.isEmpty(tmp)) {
                                                                            PreferencesHelper.putStringValue(getApplicationContext(), "device_version_msg", tmp);
                                                                        }
                                                                        mCommandHub.requestStatus("1", "0037");
                                                                    } else {
                                                                        mCommandHub.requestStatus("1", "0037");
                                                                    }
                                                                }
                                                            });
                                                }
                                            }
                                        });
                            }
                        }
                    });
        }
    };

}
