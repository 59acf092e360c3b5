package com.pelberix.CarDVR168.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.pelberix.CarDVR168.MainApplication;
import com.pelberix.CarDVR168.R;
import com.pelberix.CarDVR168.base.baseinterface.IBaseActivity;
import com.pelberix.CarDVR168.tool.ActivityStack;
import com.pelberix.CarDVR168.tool.WifiHelper;
import com.pelberix.CarDVR168.ui.activity.MainActivity;
import com.pelberix.CarDVR168.ui.dialog.DeviceListDialog;
import com.pelberix.CarDVR168.ui.dialog.InputPasswordDialog;
import com.pelberix.CarDVR168.ui.dialog.NotifyDialog;
import com.pelberix.CarDVR168.ui.service.CommunicationService;
import com.pelberix.CarDVR168.ui.view.WaitDialog;
import com.pelberix.CarDVR168.util.AppUtil;
import com.pelberix.CarDVR168.util.Dbug;
import com.pelberix.CarDVR168.util.IAction;
import com.pelberix.CarDVR168.util.IConstant;
import com.pelberix.CarDVR168.util.PreferencesHelper;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.tools.ParseHelper;
import com.jieli.lib.stream.util.ICommon;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Base for every screen that takes part in the device connection; it also receives AlertView
 * button clicks via onItemClick and the service's USB-mode events via onShow and onCancel.
 */
public class BaseActivity extends FragmentActivity implements IBaseActivity, OnItemClickListener, ICommon, IAction, IConstant, CommunicationService.OnUsbModeListener {

    /**
     * Simple name of the runtime subclass, so log lines name the concrete screen rather than the
     * base class.
     */
    private final String tag = getClass().getSimpleName();
    private boolean isBrowsing = false;
    /**
     * Static, so set by whichever instance last called connectDevice(ssid, password). onResume
     * reconnects with it, and the supplicant failure branch uses it to drop the stored password
     * and prompt again.
     */
    public static String mConnectingSSID;
    /**
     * Holds the password as actually dialled, so an empty input is kept here as "0", the marker
     * for an open network.
     */
    public static String mPassWord;
    /**
     * Gate for the receiver: a connected broadcast starts the socket only while this is true. It
     * is set just before each join and cleared after the socket starts, on authentication failure,
     * on the UI-description broadcast and in every onCreate; being static, a new activity's
     * onCreate also clears a connect still pending in another.
     */
    private static boolean isReadyToConnect = false;
    /**
     * Set in onStop to whether the whole app went to the background; onResume reconnects only when
     * this and the application's need-reconnect flag are both true.
     */
    private static boolean isNeedReconnection = false;
    private static final int DELAY = 2000;
    /**
     * Message code handled by handler once the device description has loaded; requestData removes
     * it again on failure so a queued entry cannot run.
     */
    private static final int MSG_ENTER_WORKSPACE = 256;

    /**
     * isTimeOut is set by timeOutRunable when it fires; isDeal, when a subclass sets it true,
     * stops that runnable from acting. resetTimeOutStatus clears both.
     */
    protected boolean isTimeOut = false;
    protected boolean isDeal = false;
    /**
     * Created in onCreate and used only for timeOutRunable, so checkNetTimeOut and removeTimeOut
     * must not be called before onCreate.
     */
    private Handler mWaiteHandler;
    private WifiHelper mWifiHelper;

    /**
     * State codes passed as the second argument of onWiFiState; the receiver sends ENABLED,
     * DISABLED, CONNECTING and CONNECT_FAILED, and CONNECTED is not sent by this class.
     */
    public static int DEVICE_WIFI_ENABLED = 1;
    public static int DEVICE_WIFI_DISABLED = 2;
    public static int DEVICE_WIFI_CONNECTING = 3;
    public static int DEVICE_WIFI_CONNECTED = 4;
    public static int DEVICE_WIFI_CONNECT_FAILED = 5;
    /**
     * Passed as the first argument of every onWiFiState call and never reassigned in this class,
     * so subclasses always receive false.
     */
    private boolean mIsAutoDisabled_Device_WIFI = false;
    /**
     * The "connecting" dialog built in onCreate. connectDevice shows it, almost every receiver
     * branch dismisses it, and its cancel button disconnects from the device.
     */
    private NotifyDialog mNotifyDialog;
    public static final int ERROR = 10001;
    public static final int COOKIE_INVILD = 10002;//COOKIE 验证失败
    private NotifyDialog mUsbModeDialog;
    /**
     * Connection-error dialog built in onCreate; its confirm button passes command 2 to the
     * service and searches for the device again.
     */
    private NotifyDialog mConnectionErrorNotify;
    private NotifyDialog mPasswordErrorDialog;
    /**
     * One toast per duration is reused, so repeated calls replace the text on screen instead of
     * queueing more toasts.
     */
    private Toast mToastShort;
    private Toast mToastLong;
    public MainApplication mApplication;
    private SystemBarTintManager mSystemBarTintManager;
    /**
     * Last alert created for the device-disabled broadcast; onItemClick releases the app only
     * while this is non-null.
     */
    private AlertView mAlertView;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            StateInfo stateInfo;
            SupplicantState state;
            int supl_error;
            switch (intent.getAction()) {
                // Device switched its Wi-Fi off. The non-cancelable alert routes its button to
                // onItemClick, which releases the app. The offline check means
                // onWiFiState(DISABLED) fires once per switch from online to offline, not on every
                // broadcast.
                case "com.pelberix.wificar.player_device_wifi_disabled":
                    if (mNotifyDialog != null && mNotifyDialog.isShowing()) {
                        mNotifyDialog.dismiss();
                    }
                    mAlertView = new AlertView(getString(R.string.dialog_tip), getString(R.string.device_is_disabled_wifi), null, new String[]{getString(R.string.confirm)}, null, context, AlertView.Style.Alert, BaseActivity.this);
                    mAlertView.setCancelable(false);
                    mAlertView.show();
                    mApplication.setErrorFlag(true);
                    if (!mApplication.getIsOffLineMode()) {
                        mApplication.setIsOffLineMode(true);
                        onWiFiState(mIsAutoDisabled_Device_WIFI, DEVICE_WIFI_DISABLED);
                    }
                    break;

                case "com.pelberix.wificar.player_device_connection_error":
                    if (mNotifyDialog != null && mNotifyDialog.isShowing()) {
                        mNotifyDialog.dismiss();
                    }
                    // Type 1 shows "connect failed" and type 2 shows "timeout"; any other value,
                    // or a missing extra (-1), leaves the dialog's last text and error flag
                    // untouched but still shows the dialog.
                    int errorType = intent.getIntExtra("device_connection_error", -1);
                    Dbug.i(tag, "==errorType==" + errorType);
                    switch (errorType) {
                        case 1:
                            mConnectionErrorNotify.setContent(R.string.connect_failed);
                            mApplication.setErrorFlag(true);
                            break;
                        case 2:
                            mConnectionErrorNotify.setContent(R.string.connection_timeout);
                            mApplication.setErrorFlag(true);
                            break;
                        default:
                            break;
                    }

                    if (!mApplication.getIsOffLineMode()) {
                        mApplication.setIsOffLineMode(true);
                        onWiFiState(mIsAutoDisabled_Device_WIFI, DEVICE_WIFI_DISABLED);
                    }
                    // A dialog already showing is dismissed before the check below, so the show
                    // call below runs once the dialog is no longer added.
                    if (mConnectionErrorNotify != null && mConnectionErrorNotify.isShowing()) {
                        mConnectionErrorNotify.dismiss();
                        getFragmentManager().executePendingTransactions();
                    }
                    if (mConnectionErrorNotify != null
                            && !mConnectionErrorNotify.isAdded() && !mConnectionErrorNotify.isShowing()) {
                        mConnectionErrorNotify.show(getFragmentManager(), "ConnectionErrorNotify");
                    }
                    break;

                // Device refused the connection: the alert's button does nothing, while
                // disconnectDevice marks the app offline and drops the device network one second
                // later.
                case "com.pelberix.wificar.player_reject_connection"://设备拒绝连接
                    if (mNotifyDialog != null && mNotifyDialog.isShowing()) {
                        mNotifyDialog.dismiss();
                    }
                    AlertView rejectAlertView = new AlertView(getString(R.string.dialog_tip), getString(R.string.reject_connection), null, new String[]{getString(R.string.cancel)}, null, BaseActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {

                        }
                    });
                    rejectAlertView.setCancelable(false);
                    rejectAlertView.show();
                    if (!mApplication.getIsOffLineMode()) {
                        mApplication.setIsOffLineMode(true);
                        onWiFiState(mIsAutoDisabled_Device_WIFI, DEVICE_WIFI_DISABLED);
                    }
                    disconnectDevice();
                    break;

                // Full shutdown through exit, without the device close command that release sends.
                case "com.pelberix.wificar.player_quit_application":
                    exit();
                    break;

                // Wrong device type: reports DISABLED without checking the offline flag, and
                // disconnectDevice then sets offline mode itself.
                case "com.pelberix.wificar.player_get_encryption_error"://连接设备不正确
                    if (mNotifyDialog != null && mNotifyDialog.isShowing()) {
                        mNotifyDialog.dismiss();
                    }
                    onWiFiState(mIsAutoDisabled_Device_WIFI, DEVICE_WIFI_DISABLED);
                    disconnectDevice();
                    showToast("连接失败，请检查设备型号！");
                    break;
                case "com.pelberix.wificar.player_sdcard_state":
                    // Expects the extra to be present with at least one parameter; the first
                    // parameter, "0" or "1", is passed to onMountState.
                    stateInfo = (StateInfo) intent.getSerializableExtra("sdcard_state");
                    onMountState(stateInfo.getParam()[0], stateInfo.getParam()[0]);
                    break;
                case "com.pelberix.wificar.player_rear_camera_plug_state":
                    // "1" marks the rear camera present and any other value marks it absent; a
                    // missing or empty payload leaves the application's flag as it was.
                    StateInfo plugStateInfo = (StateInfo) intent.getSerializableExtra("com.pelberix.wificar.player_rear_camera_plug_state");
                    if (plugStateInfo != null && plugStateInfo.getParam().length >= 1) {
                        String plugState = plugStateInfo.getParam()[0];
                        switch (plugState) {
                            case "1":
                                Dbug.i("is_online_realcamera", "后拉摄像头存在，code:" + plugState);
                                mApplication.setRealCamera(true);
                                break;
                            case "0":
                                Dbug.i("is_online_realcamera", "后拉摄像头不存在,code:" + plugState);
                                mApplication.setRealCamera(false);
                                break;
                            default:
                                Dbug.i("is_online_realcamera", "后拉摄像头无法判断，code:" + plugState);
                                mApplication.setRealCamera(false);
                                break;
                        }
                    }
                    break;
                // Wi-Fi state change. A network counts as the device when its unquoted SSID starts
                // with one of the two device prefixes or contains "168". The branches are tested
                // in order, and SUSPENDED is only logged.
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                        // getSSID returns the name in double quotes, so "\"abc168\"" becomes
                        // abc168 before the prefix checks.
                        String prefixSSID = wifiInfo.getSSID().replace("\"", "");
                        Dbug.i(tag, "Current prefixSSID=====" + prefixSSID + ", getNetworkId==" + wifiInfo.getNetworkId());
                        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        Dbug.e(tag, "Is connected: " + info.isConnected() + ", isNeedReconnection=" + isNeedReconnection + ",isReadyToConnect=" + isReadyToConnect + "State:" + info.getState());
                        // Requires a valid network id (not negative) and isReadyToConnect, so a
                        // device network joined without a pending connectDevice does not start the
                        // socket.
                        if (info.isConnected() && !(wifiInfo.getNetworkId() < 0) && (prefixSSID.startsWith("wifi_camera_") || prefixSSID.startsWith("168CarDVR-") || (prefixSSID.contains("168"))) && isReadyToConnect) {
                            if (isNeedReconnection) {
                                isNeedReconnection = false;
                            }
                            Dbug.e(tag, "Connect device wifi success, now init=====");
                            // Saves the phone's own Wi-Fi MAC from WifiInfo under "ter_id" before
                            // the socket starts.
                            String dev_mac_address = wifiInfo.getMacAddress();
                            PreferencesHelper.putStringValue(context, "ter_id", dev_mac_address);//将手机mac地址存储
                            initSocket();
                            // Cleared after initSocket so a repeated connected broadcast for the
                            // same join does not start the socket a second time.
                            isReadyToConnect = false;
                            Dbug.e("connected---", "完成连接");
                        } else if (info.getState().equals(NetworkInfo.State.CONNECTING) && (prefixSSID.startsWith("wifi_camera_") || prefixSSID.startsWith("168CarDVR-") || (prefixSSID.contains("168")))) {
                            Dbug.e("connecting---", "连接中");
                            onWiFiState(mIsAutoDisabled_Device_WIFI, DEVICE_WIFI_CONNECTING);
                        } else if (info.getState().equals(NetworkInfo.State.UNKNOWN) && (prefixSSID.startsWith("wifi_camera_") || prefixSSID.startsWith("168CarDVR-") || (prefixSSID.contains("168")))) {
                            Dbug.e("connected---nuknown", "未知错误");
                            if (mNotifyDialog != null && mNotifyDialog.isShowing()) {
                                mNotifyDialog.dismiss();
                            }
                            disconnectDevice();
                            showToast("未知错误，请重新连接！");
                            onWiFiState(mIsAutoDisabled_Device_WIFI, DEVICE_WIFI_DISABLED);
                        } else if (info.getState().equals(NetworkInfo.State.DISCONNECTED) && (prefixSSID.startsWith("wifi_camera_") || prefixSSID.startsWith("168CarDVR-") || (prefixSSID.contains("168"))) && (wifiInfo.getNetworkId() < 0) && info.getDetailedState().equals(NetworkInfo.DetailedState.DISCONNECTED)) {
                            Dbug.e("disconnected---", "完成失败,密码错误");
                            onWiFiState(mIsAutoDisabled_Device_WIFI, DEVICE_WIFI_CONNECT_FAILED);
                        } else if (info.getState().equals(NetworkInfo.State.SUSPENDED) && (prefixSSID.startsWith("wifi_camera_") || prefixSSID.startsWith("168CarDVR-") || (prefixSSID.contains("168")))) {
                            Dbug.e("SUSPENDED---", "网络存在疑问");
                        }
                    } else {
                        Dbug.e(tag, "SSID is null");
                        if (!mApplication.getIsOffLineMode()) {
                            mApplication.setIsOffLineMode(true);
                            onWiFiState(mIsAutoDisabled_Device_WIFI, DEVICE_WIFI_DISABLED);
                        }
                    }
                    break;

                // General connectivity change: do nothing while Wi-Fi info exists and the current
                // SSID still matches the device; in every other case switch offline once and
                // report DISABLED.
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    WifiManager mwifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                    WifiInfo mwifiInfo = mwifiManager.getConnectionInfo();
                    String mPrefixSSID = "";
                    if (mwifiInfo != null) {
                        mPrefixSSID = mwifiInfo.getSSID().replace("\"", "");
                    }
                    NetworkInfo wifiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if ((wifiNetworkInfo != null && mwifiInfo != null) && (mPrefixSSID.startsWith("wifi_camera_") || mPrefixSSID.startsWith("168CarDVR-") || (mPrefixSSID.contains("168"))) && !TextUtils.isEmpty(mwifiInfo.getSSID())) {
                        break;
                    }
                    if (!mApplication.getIsOffLineMode()) {
                        mApplication.setIsOffLineMode(true);
                        onWiFiState(mIsAutoDisabled_Device_WIFI, DEVICE_WIFI_DISABLED);
                    }
                    break;

                // An authentication error reported as DISCONNECTED while a connect is pending
                // means the password was wrong. The stored password for mConnectingSSID is
                // removed, the link dropped and a password prompt shown, whose input runs
                // connectDevice again.
                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                    state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                    if (SupplicantState.DISCONNECTED.equals(state) && supl_error == WifiManager.ERROR_AUTHENTICATING && isReadyToConnect) {
                        if (mNotifyDialog != null && mNotifyDialog.isShowing()) {
                            mNotifyDialog.dismiss();
                        }
                        isReadyToConnect = false;
                        if (!mApplication.getIsOffLineMode()) {
                            mApplication.setIsOffLineMode(true);
                            BaseActivity.this.onWiFiState(mIsAutoDisabled_Device_WIFI, DEVICE_WIFI_DISABLED);
                        }
                        PreferencesHelper.remove(MainApplication.getApplication(), mConnectingSSID);
                        Toast.makeText(getApplicationContext(), getString(R.string.wifi_password_error), Toast.LENGTH_SHORT).show();
                        BaseActivity.this.disconnectDevice();
                        showEditPassword(mConnectingSSID);
                        isReadyToConnect = false;
                    }
                    break;

                // The device is ready to describe itself: the app goes online, the connect and
                // reconnect flags are cleared, ENABLED is reported, and the description named in
                // the second parameter is loaded by requestData.
                case "com.pelberix.wificar.player_request_ui_description":
                    if (mNotifyDialog != null && mNotifyDialog.isShowing()) {
                        mNotifyDialog.dismiss();
                    }
                    mApplication.setIsOffLineMode(false);
                    mApplication.setIsFirstReadData(true);
                    mApplication.setIsNeedReconnect(false);
                    isReadyToConnect = false;
                    isNeedReconnection = false;
                    onWiFiState(mIsAutoDisabled_Device_WIFI, DEVICE_WIFI_ENABLED);
                    connectSuccess();
                    stateInfo = (StateInfo) intent.getSerializableExtra("request_ui_description");
                    requestData(stateInfo);
                    break;
            }
        }
    };

    /**
     * Built during construction on the UI thread, so its messages and posted runnables run on the
     * main thread; returning false tells Handler the message was not fully consumed.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ENTER_WORKSPACE:
                    if (mConnectionErrorNotify != null && mConnectionErrorNotify.isShowing()) {
                        mConnectionErrorNotify.dismiss();
                    }
                    if (mNotifyDialog != null && mNotifyDialog.isShowing()) {
                        mNotifyDialog.dismiss();
                    }
                    // Only a foreground MainActivity shows video directly; any other screen, or
                    // one in the background, is told through the connection-success broadcast
                    // instead.
                    boolean isInBackground = AppUtil.isAppInBackground(BaseActivity.this);
                    Dbug.d(tag, "Wifi is connected >>> isInBackground==" + isInBackground);
                    if (!isInBackground && BaseActivity.this instanceof MainActivity) {
                        displayVideo();
                    } else {
                        Dbug.d(tag, "Wifi is connected >>> isInBackground==" + isInBackground);
                        Intent intent = new Intent("com.pelberix.wificar.player_device_connection_success");
                        sendBroadcast(intent);
                    }
                    break;
            }
            return false;
        }
    });

    @Nullable
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    /**
     * Redials the SSID and password stored by connectDevice(ssid, password), with the same rule:
     * "0" is an open network (cipher NONE), any other password WPA. It does nothing but log if
     * either value is missing.
     */
    public void connectDevice() {
        // Set before joining so that the receiver's connected branch accepts the resulting
        // broadcast.
        isReadyToConnect = true;
        Dbug.i(tag, "connectDevice---------, isReadyToConnect===" + isReadyToConnect);
        SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(getApplicationContext());
        String currentSSID = sharedPreferences.getString("cur_dev_ssid", null);
        String currentPWD = sharedPreferences.getString("cur_dev_pwd", null);
        // The stored password is empty for an open network (see connectDevice(ssid, password)), so
        // this overload never redials open networks and only logs.
        if (!TextUtils.isEmpty(currentSSID) && !TextUtils.isEmpty(currentPWD)) {
            mWifiHelper.addNetWorkAndConnect(currentSSID, currentPWD, "0".equals(currentPWD) ? WifiHelper.WifiCipherType.NONE : WifiHelper.WifiCipherType.WPA);
            // Dismiss before show, so the fragment dialog is not added twice.
            if (mNotifyDialog != null && mNotifyDialog.isShowing()) {
                mNotifyDialog.dismiss();
            }
            if (mNotifyDialog != null) {
                mNotifyDialog.show(getFragmentManager(), "NotifyDialog");
            }
        } else {
            Dbug.e(tag, "SSID or PWD is null:");
        }
    }

    /**
     * Stores the target, then joins with WifiHelper: an empty password becomes "0" and is dialled
     * as cipher NONE, anything else as WPA. For example ("cam168", "") dials an open network, and
     * ("cam168", "abc12345") dials WPA. With Wi-Fi off it only shows a notice whose button
     * releases the whole app.
     */
    public void connectDevice(String ssid, String password) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            NotifyDialog notifyDialog = new NotifyDialog(R.string.dialog_tip, R.string.wifi_is_disable, R.string.cancel, new NotifyDialog.OnConfirmClickListener() {
                @Override
                public void onClick() {
                    /** 关闭当前所有Activity */
                    release();
                }
            });
            notifyDialog.show(getFragmentManager(), "WiFiDisable");
        } else {
            // Saved before the empty-to-"0" substitution below, so preferences keep the raw input
            // while mPassWord keeps the dialled value.
            PreferencesHelper.putStringValue(getApplicationContext(), "cur_dev_ssid", ssid);
            PreferencesHelper.putStringValue(getApplicationContext(), "cur_dev_pwd", password);
            isReadyToConnect = true;
            if (TextUtils.isEmpty(ssid)) {
                Dbug.e(tag, "SSID is null");
            } else {
                if (TextUtils.isEmpty(password)) {
                    Dbug.w(tag, "PWD is null");
                    password = "0";
                }
                if (mNotifyDialog != null) {
                    mNotifyDialog.show(getFragmentManager(), "NotifyDialog");
                }
                if (mWifiHelper != null) {
                    mConnectingSSID = ssid;
                    mPassWord = password;
                    if ("0".equals(password)) {
                        Dbug.e(tag, "=======connectDevice=====SSID=" + ssid + ", password=" + WifiHelper.WifiCipherType.NONE);
                        mWifiHelper.addNetWorkAndConnect(ssid, password, WifiHelper.WifiCipherType.NONE);
                    } else {
                        Dbug.e(tag, "=======connectDevice=====SSID=" + ssid + ", cipher=" + WifiHelper.WifiCipherType.WPA);
                        mWifiHelper.addNetWorkAndConnect(ssid, password, WifiHelper.WifiCipherType.WPA);
                    }
                }
            }
        }
    }

    /**
     * Marks the app offline with no reconnect, sends the device command through CommandHub, passes
     * command 2 to the service if it was initialised, and one second later removes the current
     * device network and asks WifiHelper to join a network outside the device prefixes.
     */
    public void disconnectDevice() {
        Dbug.d(tag, "disconnectDevice-----------------");
        mApplication.setIsNeedReconnect(false);
        mApplication.setIsOffLineMode(true);
        CommandHub.getInstance().sendCommand("1", "0034", "1");
        if (CommunicationService.getIsInitService()) {
            sendCommandToService(2);
            Dbug.i(CommunicationService.class.getSimpleName(), "-----------SERVICE_CMD_CLOSE_SOCKET----disconnectDevice");
        }
        // Runs on handler 1000 ms later, after this method has returned and the device command has
        // been handed to CommandHub.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	removeCurrentNetwork();
                mWifiHelper.connectOtherWifi("wifi_camera_,168CarDVR-"); // 主动连接其他wifi网络
            }
        }, 1000);
    }
    
    
    /**
     * Same steps as disconnectDevice, but the network is dropped after 10 ms instead of 1000 ms.
     */
    public void disconnectDevice_self() {
        Dbug.d(tag, "disconnectDevice-----------------");
        mApplication.setIsNeedReconnect(false);
        mApplication.setIsOffLineMode(true);
        CommandHub.getInstance().sendCommand("1", "0034", "1");
        if (CommunicationService.getIsInitService()) {
            sendCommandToService(2);
            Dbug.i(CommunicationService.class.getSimpleName(), "-----------SERVICE_CMD_CLOSE_SOCKET----disconnectDevice");
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	removeCurrentNetwork();
                mWifiHelper.connectOtherWifi("wifi_camera_,168CarDVR-"); // 主动连接其他wifi网络
            }
        }, 10);
    }

    /**
     * Asks ParseHelper to load the description named by the second parameter of the state info. On
     * success it requests two device statuses, the second after 4 seconds, enters the workspace
     * and announces a language change. On failure it shows a non-cancelable alert whose button
     * releases the app.
     */
    private void requestData(StateInfo stateInfo) {
        ParseHelper parseHelper = ParseHelper.getInstance();
        parseHelper.requestDescriptionText(getApplicationContext(), stateInfo.getParam()[1], new ParseHelper.ResponseListener() {
            @Override
            public void onResponse(boolean isSuccess) {
                if (isSuccess) {
                    Dbug.d(tag, "----------requestData---------:");
                    if (mConnectionErrorNotify != null && mConnectionErrorNotify.isShowing()) {
                        mConnectionErrorNotify.dismiss();
                    }
                    if (mNotifyDialog != null && mNotifyDialog.isShowing()) {
                        mNotifyDialog.dismiss();
                    }
                    if (mPasswordErrorDialog != null && mPasswordErrorDialog.isShowing()) {
                        mPasswordErrorDialog.isShowing();
                    }
                    // Requested before MSG_ENTER_WORKSPACE is queued, so the request is issued
                    // ahead of the workspace step.
                    CommandHub.getInstance().requestStatus("1", "0027");
                    handler.sendEmptyMessage(MSG_ENTER_WORKSPACE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CommandHub.getInstance().requestStatus("1", "0063");
                        }
                    }, 4000);

                    sendBroadcast(new Intent("com.pelberix.wificar.player_device_language_changed"));
                } else {
                    if (mNotifyDialog != null && mNotifyDialog.isShowing()) {
                        mNotifyDialog.dismiss();
                    }
                    // Cancels a workspace entry that may still be queued from an earlier success,
                    // so the failed load cannot open it.
                    handler.removeMessages(MSG_ENTER_WORKSPACE);
                    if (mAlertView != null && mAlertView.isShowing()) {
                        mAlertView.dismiss();
                    }
                    AlertView failureAlertView = new AlertView(getString(R.string.dialog_tip), getString(R.string.request_failure), null, new String[]{getString(R.string.cancel)}, null, BaseActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            release();
                        }
                    });
                    failureAlertView.setCancelable(false);
                    failureAlertView.show();
                }
            }
        });
    }

    /**
     * Flag for subclasses only; nothing in this class reads it.
     */
    public void setIsBrowsing(boolean isBrowsing) {
        this.isBrowsing = isBrowsing;
    }
    public boolean getIsBrowsing() {
        return isBrowsing;
    }

    private void setLanguage(Locale locale) {
        if (locale != null) {
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getApplicationContext().getResources().updateConfiguration(config, null);
        }
    }

    public NotifyDialog getNotifyDialog() {
        return mNotifyDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTranslucen();//设置沉浸式状态栏
        isReadyToConnect = false;
        Dbug.i(tag, ":=========onCreate==============isReadyToConnect=" + isReadyToConnect + ", this=" + this);
        mApplication = (MainApplication) getApplication();
        mWifiHelper = WifiHelper.getInstance(getApplicationContext());
        ActivityStack.getInstance().pushActivity(this);
        mWaiteHandler = new Handler();
        if(mNotifyDialog==null){
            mNotifyDialog = new NotifyDialog(true, R.string.connecting, R.string.cancel, new NotifyDialog.OnConfirmClickListener() {//初始化等待连接提示
            @Override
            public void onClick() {
                disconnectDevice();
                mNotifyDialog.dismiss();
            }
        });
        }
        if (mUsbModeDialog == null) {//确定取消框
            mUsbModeDialog = new NotifyDialog(R.string.dialog_tip, R.string.device_in_usb_mode, R.string.cancel, new NotifyDialog.OnConfirmClickListener() {
                @Override
                public void onClick() {
                    Dbug.d(tag, "mUsbModeDialog : mUsbModeDialog exit");
                    exit();
                }
            });
        }
        if (mConnectionErrorNotify == null) {
            Dbug.w(tag, "ACTION_DEVICE_CONNECTION_ERROR:new NotifyDialog");
            mConnectionErrorNotify = new NotifyDialog(R.string.dialog_tip, R.string.connect_failed, R.string.confirm, new NotifyDialog.OnConfirmClickListener() {
                @Override
                public void onClick() {
                    if (mConnectionErrorNotify != null && mConnectionErrorNotify.isShowing()) {
                        mConnectionErrorNotify.dismiss();
                    }
                    sendCommandToService(2);
                    searchDevice();
                }
            });
        }
    }
    /**
     * Wi-Fi-off notice for searchWiFi and searchWiFiBySetting; its click handler dismisses it and
     * drops the reference.
     */
    NotifyDialog mSearchWiFiDialog;
    /**
     * Starts a device search only when Wi-Fi is on; otherwise the notice's button just closes it,
     * unlike connectDevice, whose notice releases the app.
     */
    public void searchWiFi() {
        if (!mWifiHelper.isWifiOpen()) {
            mSearchWiFiDialog = new NotifyDialog(R.string.dialog_tip, R.string.wifi_is_disable, R.string.cancel, new NotifyDialog.OnConfirmClickListener() {
                @Override
                public void onClick() {
                    mSearchWiFiDialog.dismiss();
                    mSearchWiFiDialog = null;
                }
            });
            mSearchWiFiDialog.show(getFragmentManager(), "WiFiDisable");
        } else {
            searchDevice();
        }
    }

    /**
     * Same check as searchWiFi, but continues with searchDeviceBySetting, which prompts for
     * passwords rather than using the built-in default.
     */
    public void searchWiFiBySetting() {
        if (!mWifiHelper.isWifiOpen()) {
            mSearchWiFiDialog = new NotifyDialog(R.string.dialog_tip, R.string.wifi_is_disable, R.string.cancel, new NotifyDialog.OnConfirmClickListener() {
                @Override
                public void onClick() {
                    mSearchWiFiDialog.dismiss();
                    mSearchWiFiDialog = null;
                }
            });
            mSearchWiFiDialog.show(getFragmentManager(), "WiFiDisable");
        } else {
            searchDeviceBySetting();
        }
    }

    @Override
    protected void onStart() {//此处注册广播
        // Registered here and unregistered in onStop, so each register on the application context
        // has exactly one matching unregister.
        super.onStart();
        Dbug.i(tag, "=============onStart==isNeedReconnection=:" + isNeedReconnection + ", this=" + this);
        registerReceiver();
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.pelberix.wificar.player_device_wifi_disabled");
        intentFilter.addAction("com.pelberix.wificar.player_sdcard_state");
        intentFilter.addAction("com.pelberix.wificar.player_device_connection_error");
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("com.pelberix.wificar.player_reject_connection");
        intentFilter.addAction("com.pelberix.wificar.player_request_ui_description");
        intentFilter.addAction("com.pelberix.wificar.player_quit_application");
        intentFilter.addAction("com.pelberix.wificar.player_get_encryption_error");
        intentFilter.addAction("com.pelberix.wificar.player_rear_camera_plug_state");
        // RECEIVER_NOT_EXPORTED exists from API 33; it keeps other apps from delivering the custom
        // actions, while system Wi-Fi broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplicationContext().registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(mReceiver,intentFilter);
        }
    }

    /**
     * Command 1 to CommunicationService, sent once the phone has joined the device network.
     */
    private void initSocket() {
        Dbug.e(tag, "=============Connect device wifi success, now SERVICE_CMD_INIT_SOCKET");
        sendCommandToService(1);
    }

    /**
     * 判断当前Wi-Fi连接列表中是否存在可自动连接设备
     */
    public boolean isExistAvailableDevice() {
        // True as soon as one matching scan result is usable, meaning it is open (capabilities
        // without "WPA") or has a password stored under its SSID key. For example, a WPA network
        // with nothing stored plus an open network gives true, and a null or empty list gives
        // false.
        boolean result = false;
        boolean flag = false;
        List<ScanResult> list = mWifiHelper.getSpecifiedSSIDList("wifi_camera_,168CarDVR-");
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                ScanResult scanResult = list.get(i);
                String selectedSSID = scanResult.SSID;
                String selectedSSIDPwd = PreferencesHelper.getSharedPreferences(MainApplication.getApplication()).getString(selectedSSID, null);
                if (TextUtils.isEmpty(selectedSSIDPwd) && scanResult.capabilities.contains("WPA")) {//密码为空且加密方式为“WPA”时跳过
                    continue;
                } else {
                    flag = true;
                }
            }
            result = flag;
        }
        return result;
    }

    public void startScanWifi() {
        // Only starts a scan; the results are read later through getSpecifiedSSIDList.
        mWifiHelper.startScan();
    }

    /**
     * Chooses how to connect from the number of matching networks: more than one opens a pick
     * list, exactly one connects directly, and none shows a toast.
     */
    private void searchDevice() {
        final List<ScanResult> list = mWifiHelper.getSpecifiedSSIDList("wifi_camera_,168CarDVR-");
        if (list != null && list.size() > 1) {
            // A picked entry that is already connected only starts the socket; otherwise it
            // connects with the entry's password, or with the built-in default password when that
            // is empty.
            DeviceListDialog deviceListDialog = new DeviceListDialog();
            deviceListDialog.show(getFragmentManager(), "DeviceListDialog");
            deviceListDialog.setOnItemClickListener(new DeviceListDialog.OnItemClickListener() {
                @Override
                public void onItemClick(boolean isConnected, String ssid, String password) {
                    Dbug.d(tag, "~~~~~~~~~~~searchDevice()~~~~list.size() =>" + list.size() + ", isConnected=" + isConnected);
                    if (isConnected) {
                        initSocket();
                    } else {
                        if (!TextUtils.isEmpty(password)) {
                            connectDevice(ssid, password);
                        } else {
                            connectDevice(ssid,"12345678");
                        }
                    }
                }
            });
        } else if (list != null && list.size() == 1) {
            ScanResult scanResult = list.get(0);
            String selectedSSID = scanResult.SSID;
            ConnectivityManager cm = (ConnectivityManager) MainApplication.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            String ssid = wifiManager.getConnectionInfo().getSSID();
            String currentConnectedSSID = null;
            if (!TextUtils.isEmpty(ssid)) {
                currentConnectedSSID = ssid.replace("\"", "");
            }
            Dbug.i(tag, currentConnectedSSID + "==============" + selectedSSID + ", wifi.isConnected()=" + wifi.isConnected());
            // Already joined to this SSID and connected, so no new join is needed and the socket
            // starts at once.
            if (!TextUtils.isEmpty(currentConnectedSSID) && currentConnectedSSID.equals(selectedSSID) && wifi.isConnected()) {
                Dbug.d(tag, "Wi-Fi is already connected:" + selectedSSID);
                initSocket();
            } else {
                // Open network: "0" is the marker connectDevice dials as cipher NONE.
                if (!scanResult.capabilities.contains("WPA")) {
                    connectDevice(selectedSSID, "0");
                } else {
                    String selectedSSIDPwd = PreferencesHelper.getSharedPreferences(MainApplication.getApplication()).getString(selectedSSID, null);
                    if (!TextUtils.isEmpty(selectedSSIDPwd)) {
                        connectDevice(selectedSSID, selectedSSIDPwd);
                        Dbug.w(tag, "currentSSID and currentPWD not empty.");
                    } else if (selectedSSIDPwd == null) {
                        connectDevice(selectedSSID, "12345678");
                    } else {
                        InputPasswordDialog inputPasswordDialog = InputPasswordDialog.newInstance(selectedSSID);
                        inputPasswordDialog.show(getFragmentManager(), "inputPasswordDialog");
                        inputPasswordDialog.setOnInputCompletionListener(new InputPasswordDialog.OnInputCompletionListener() {
                            @Override
                            public void onCompletion(String ssid, String password) {
                                Dbug.w(tag, "onCompletion. ssid=" + ssid);
                                connectDevice(ssid, password);
                            }
                        });
                    }
                }
            }
        } else {
            Dbug.e(tag, "No wifi_camera_,168CarDVR-");
            /** 无wifi_camera_,168CarDVR-开头的无线网时 */
            showToastInfo("对不起，不存在168行车记录仪WiFi！");
        }
    }
    
    
    /**
     * Variant of searchDevice that never falls back to the default password: a list entry without
     * a password, or a single WPA network without a non-empty stored password, opens the manual
     * input dialog.
     */
    private void searchDeviceBySetting() {
        final List<ScanResult> list = mWifiHelper.getSpecifiedSSIDList("wifi_camera_,168CarDVR-");
        if (list != null && list.size() > 1) {
            DeviceListDialog deviceListDialog = new DeviceListDialog();
            deviceListDialog.show(getFragmentManager(), "DeviceListDialog");
            deviceListDialog.setOnItemClickListener(new DeviceListDialog.OnItemClickListener() {
                @Override
                public void onItemClick(boolean isConnected, String ssid, String password) {
                    Dbug.d(tag, "~~~~~~~~~~~searchDevice()~~~~list.size() =>" + list.size() + ", isConnected=" + isConnected);
                    if (isConnected) {
                        initSocket();
                    } else {
                        if (!TextUtils.isEmpty(password)) {
                            connectDevice(ssid, password);
                        } else {
                            // Final so that the completion callback can dismiss the same dialog
                            // instance before connecting.
                            final InputPasswordDialog inputPasswordDialog = InputPasswordDialog.newInstance(ssid);
                            inputPasswordDialog.show(getFragmentManager(), "inputPasswordDialog");
                            inputPasswordDialog.setOnInputCompletionListener(new InputPasswordDialog.OnInputCompletionListener() {
                                @Override
                                public void onCompletion(String ssid, String password) {
                                    inputPasswordDialog.dismiss();
                                    Dbug.w(tag, "onCompletion. ssid=" + ssid);
                                    connectDevice(ssid, password);
                                }
                            });
                        }
                    }
                }
            });
        } else if (list != null && list.size() == 1) {
            ScanResult scanResult = list.get(0);
            String selectedSSID = scanResult.SSID;
            ConnectivityManager cm = (ConnectivityManager) MainApplication.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            String ssid = wifiManager.getConnectionInfo().getSSID();
            String currentConnectedSSID = null;
            if (!TextUtils.isEmpty(ssid)) {
                currentConnectedSSID = ssid.replace("\"", "");
            }
            Dbug.i(tag, currentConnectedSSID + "==============" + selectedSSID + ", wifi.isConnected()=" + wifi.isConnected());
            if (!TextUtils.isEmpty(currentConnectedSSID) && currentConnectedSSID.equals(selectedSSID) && wifi.isConnected()) {
                Dbug.d(tag, "Wi-Fi is already connected:" + selectedSSID);
                initSocket();
            } else {
                if (!scanResult.capabilities.contains("WPA")) {
                    connectDevice(selectedSSID, "0");
                } else {
                    String selectedSSIDPwd = PreferencesHelper.getSharedPreferences(MainApplication.getApplication()).getString(selectedSSID, null);
                    if (!TextUtils.isEmpty(selectedSSIDPwd)) {
                        connectDevice(selectedSSID, selectedSSIDPwd);
                        Dbug.w(tag, "currentSSID and currentPWD not empty.");
                    } else {
                        InputPasswordDialog inputPasswordDialog = InputPasswordDialog.newInstance(selectedSSID);
                        inputPasswordDialog.show(getFragmentManager(), "inputPasswordDialog");
                        inputPasswordDialog.setOnInputCompletionListener(new InputPasswordDialog.OnInputCompletionListener() {
                            @Override
                            public void onCompletion(String ssid, String password) {
                                Dbug.w(tag, "onCompletion. ssid=" + ssid);
                                connectDevice(ssid, password);
                            }
                        });
                    }
                }
            }
        } else {
            Dbug.e(tag, "No wifi_camera_,168CarDVR-");
            /** 无wifi_camera_,168CarDVR-开头的无线网时 */
            showToastInfo("对不起，不存在168行车记录仪WiFi！");
        }
    }
    
    /**
     * 显示手动输入设备密码Dialog
     */
    private void showEditPassword(String selectedSSID) {
        // Opened after an authentication failure; the entered password goes through
        // connectDevice(ssid, password), which stores it and dials again.
        InputPasswordDialog inputPasswordDialog = InputPasswordDialog.newInstance(selectedSSID);
        inputPasswordDialog.show(getFragmentManager(), "inputPasswordDialog");
        inputPasswordDialog.setOnInputCompletionListener(new InputPasswordDialog.OnInputCompletionListener() {
            @Override
            public void onCompletion(String ssid, String password) {
                Dbug.w(tag, "onCompletion. ssid=" + ssid);
                connectDevice(ssid, password);
            }
        });
    }
    
    
    private void showToastInfo(String info) {
        // Builds a new long toast on every call instead of reusing mToastLong.
        Toast.makeText(getApplicationContext(), info, Toast.LENGTH_LONG).show();
    }
    
    
    /**
     * Marks the app offline, stops the communication service and closes all activities tracked by
     * ActivityStack, without the device close command that release() sends.
     */
    private void exit() {
        if (mNotifyDialog != null && mNotifyDialog.isShowing()) {
            mNotifyDialog.dismiss();
        }
        Dbug.d(tag, "onItemClick:System.exit(0)");
        mApplication.setIsOffLineMode(true);
        stopService(new Intent(this, CommunicationService.class));
        // Closes every activity in the stack, this one included, after the service has stopped.
        ActivityStack.getInstance().clearAllActivity();
    }

    /**
     * Reuses the first short toast, so a second call before it fades changes the text on screen.
     */
    public void showToast(String info) {
        if (mToastShort != null) {
            mToastShort.setText(info);
        } else {
            mToastShort = Toast.makeText(this, info, Toast.LENGTH_SHORT);
        }
        mToastShort.show();
    }

    public void showToast(int info) {
        showToast(getResources().getString(info));
    }

    public void showToastLong(String msg) {
        if (mToastLong != null) {
            mToastLong.setText(msg);
        } else {
            mToastLong = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        }
        mToastLong.show();
    }

    public void showToastLong(int msg) {
        showToastLong(getResources().getString(msg));
    }

    /**
     * 切换或添加Fragment
     *
     * @param containerViewId 容器View的id
     * @param fragment        所要切换的fragment
     */
    public void changeFragment(int containerViewId, Fragment fragment) {
        // Uses the support fragment manager, whereas the dialogs use getFragmentManager.
        // commitAllowingStateLoss does not throw after onSaveInstanceState, but that commit can be
        // lost if the activity is restored.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(containerViewId, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Hook run by handler when a foreground MainActivity enters the workspace; the base does
     * nothing.
     */
    public void displayVideo() {
        return;
    }

    /**
     * Reached from the device-disabled alert, the only alert that uses this activity as its
     * listener. It dismisses the alert, releases the app and clears the error flag.
     */
    @Override
    public void onItemClick(Object o, int position) {
        Dbug.w(tag, "onItem click: " + position);
        if (mAlertView != null) {
            mAlertView.dismiss();
            release();
            mApplication.setErrorFlag(false);
        } else {
            Dbug.d(tag, "onItem click: " + position);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers this screen as the USB-mode listener each time it comes to the front, so
        // onShow and onCancel reach the visible activity.
        CommunicationService.getInstance().setOnUsbModeListener(this);
        Dbug.i(tag, "=============onResume==isNeedReconnection=:" + isNeedReconnection + ", this=" + this);
        // Both flags must be true: the app went to the background while it was online (see
        // onStop).
        if (isNeedReconnection && mApplication.getIsNeedReconnect()) {
            connectDevice(mConnectingSSID, mPassWord);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Dbug.i("baseactivity---", "BaseActivity-onStop");
        // Measured after super.onStop, so it is true only when no activity of the app remains in
        // the foreground.
        isNeedReconnection = AppUtil.isAppInBackground(BaseActivity.this);
        Dbug.i(tag, "=============onStop==isNeedReconnection=:" + isNeedReconnection + ", this=" + this);
        if (isNeedReconnection) {
            if(mApplication.getIsOffLineMode()){
                // disconnectDevice clears the need-reconnect flag itself, so the value set on the
                // next line must come after the call; it records whether the app was online before
                // going to the background.
                disconnectDevice();
                mApplication.setIsNeedReconnect(false);
            }else{
                disconnectDevice();
                mApplication.setIsNeedReconnect(true);
            }
        } else {
            isNeedReconnection = false;
        }
        // Pairs with registerReceiver in onStart; an unbalanced call would make the application
        // context throw.
        getApplicationContext().unregisterReceiver(mReceiver);
    }
   
   
    /**
     * 主动断开当前网络
     */
    protected void removeCurrentNetwork() {
		  // Drops the current network when its SSID contains either part of the comma-separated
		  // prefix list or "168". For the list shown, the split at the last comma gives
		  // "wifi_camera_" and "168CarDVR-". The test is contains, not startsWith, so it matches
		  // more than the receiver's checks.
		  Dbug.i(tag, "==========removeCurrentNetwork");
		  WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		  WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		  if (wifiInfo != null	&& wifiInfo.getSSID() != null) {
			  int index = "wifi_camera_,168CarDVR-".lastIndexOf(",");//取逗号的索引
			  String ssidBeforeComma = "wifi_camera_,168CarDVR-".substring(0, index);// 提取逗号前段
			  String ssidAfterComma = "wifi_camera_,168CarDVR-".substring(index + 1, "wifi_camera_,168CarDVR-".length());// 提取逗号后段
			  // 若当前网络是wifi_camera_或者168CarDVR-开头,则删除网络
			  if (wifiInfo.getSSID().contains(ssidBeforeComma) || wifiInfo.getSSID().contains(ssidAfterComma)|| wifiInfo.getSSID().contains("168")) {
				  Dbug.w(tag, "wifiInfo.getNetworkId:" + wifiInfo.getNetworkId());
				  mWifiHelper.removeNetWork(wifiInfo.getNetworkId());
				  }
		  } else {
			  Dbug.e(tag, "-=-=-=wifiInfo is null or  wifiInfo.getSSID() is null");
		  }
	}

    /**
     * Each call starts CommunicationService with a "service_command" extra; startService delivers
     * every command to the service, whether or not it is already running.
     */
    public void sendCommandToService(int command) {
        Intent intent = new Intent(this, CommunicationService.class);
        Dbug.i(CommunicationService.class.getSimpleName(), "-------------sendCommandToService----id:" + command);
        intent.putExtra("service_command", command);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the alert does not outlive the activity it was shown in.
        if (mAlertView != null) {
            mAlertView.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Deletes depth-first, so a directory's children go before the directory itself. The boolean
     * results of delete are ignored, and a path that does not exist matches neither branch, so
     * nothing is done.
     */
    public static void delete(File file) {
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                file.delete();
            } else {
                for (int i = 0; i < files.length; i++) {
                    delete(files[i]);
                }
                file.delete();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * Full exit with the device close command. The connecting dialog goes at once; one second
     * later the device network is dropped and the app rejoins another network, clears
     * "device_version_msg", stops the service, closes all activities, goes offline and deletes the
     * thumbnail cache.
     */
    public void release() {
        Dbug.w(tag, "APP release...isNeedReconnection=" + isNeedReconnection);
        if (mNotifyDialog != null && mNotifyDialog.isShowing()) {
            mNotifyDialog.dismiss();
        }
        CommandHub.getInstance().sendCommand("1", "0034", "1");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                removeCurrentNetwork();
                mWifiHelper.connectOtherWifi("wifi_camera_,168CarDVR-");
                PreferencesHelper.remove(MainApplication.getApplication(), "device_version_msg");
                stopService(new Intent(MainApplication.getApplication(), CommunicationService.class));
                ActivityStack.getInstance().clearAllActivity();
                mApplication.setIsOffLineMode(true);
                /** 删除本地缩略图缓存 */
                if (mApplication.getDeviceUUID() == null) {
                    Dbug.e(tag, "Device UUID is null");
                } else {
                    // Cache path is external storage / app name / device UUID / thumb/, so the
                    // deletion is skipped when the UUID is null.
                    String thumPath = Environment.getExternalStorageDirectory().getPath() + "/" + mApplication.getAppName() + "/" + mApplication.getDeviceUUID() + "/thumb/";
                    File thumbFile = new File(thumPath);
                    if (thumbFile.exists()) {
                        AppUtil.deleteFile(thumbFile);
                    }
                    Dbug.e(tag, "Exit app");
                }
            }
        }, 1000);
    }

   

   
    
    /**
     * Hook for subclasses; receives the unchanged auto-disable flag and one of the DEVICE_WIFI_*
     * codes.
     */
    public void onWiFiState(boolean isAutoDisable, int state) {
        return;
    }

    @Override
    public void onDownloadSoft(boolean is_sucess, String path_name, String file_name) {

    }

    /**
     * Hook run by onMountState with the new card state; the base does nothing.
     */
    public void onSdcardStatue(boolean isOnline){
        return;
    }

    /**
     * "0" stores the card as absent and "1" as present, each also running onSdcardStatue; any
     * other value only logs the second argument.
     */
    public void onMountState(String isOnline, String onlineState) {
        Dbug.e(tag, "mountState:" + isOnline);
        switch (isOnline) {
            case "0":
                mApplication.setSdcardState(false);
                onSdcardStatue(false);
                Dbug.e("----sdcard---","sdcard offline");
                break;
            case "1":
                Dbug.e("----sdcard---","sdcard online");
                mApplication.setSdcardState(true);
                onSdcardStatue(true);
                break;
            default:
                Dbug.e("----sdcard---",onlineState);
                break;
        }
    }

    /**
     * USB mode has ended on the device, so the blocking USB dialog is closed.
     */
    @Override
    public void onCancel() {
        if (mUsbModeDialog != null && mUsbModeDialog.isShowing()) {
            mUsbModeDialog.dismiss();
        }
    }

    /**
     * Dismiss before show, so repeated USB-mode events do not add the dialog twice; its button
     * exits the app.
     */
    @Override
    public void onShow() {
        if (mUsbModeDialog != null && mUsbModeDialog.isShowing()) {
            mUsbModeDialog.dismiss();
        }
        if (mUsbModeDialog != null) {
            mUsbModeDialog.show(getFragmentManager(), "mUsbModeDialog");
        }
    }

    @Override
    public void refresh(Object... param) {
        // Expects at least one parameter holding an Integer; the cast unboxes it before the
        // switch.
        int key = (int) param[0];
        switch (key) {
        }
    }
    /**
     * On API 19 and up, makes the status bar translucent and tints it with the default title
     * colour through SystemBarTintManager, created once per activity.
     */
    protected void setTranslucen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//19- API>19
            /** 设置状态栏透明 */
            setTranslucentStatus(true);
            /** SystemBar-恢复工具 */
            if (mSystemBarTintManager == null) {
                mSystemBarTintManager = new SystemBarTintManager(this);
            }
            /** 开启状态栏着色 */
            mSystemBarTintManager.setStatusBarTintEnabled(true);
            /** 设置状态栏着色颜色 */
            mSystemBarTintManager.setStatusBarTintResource(R.color.default_title_color);
        }
    }

    /**
     * Like setTranslucen(), but tinting is switched off so the root layout fills the status bar;
     * the given resource is still set on the tint manager.
     */
    protected void setTranslucen(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//19- API>19
            /** 设置状态栏透明 */
            setTranslucentStatus(true);
            /** SystemBar-恢复工具 */
            if (mSystemBarTintManager == null) {
                mSystemBarTintManager = new SystemBarTintManager(this);
            }
            /** 关闭状态栏着色,由根布局颜色填充状态栏 */
            mSystemBarTintManager.setStatusBarTintEnabled(false);
            /** 设置状态栏着色颜色 */
            mSystemBarTintManager.setStatusBarTintResource(color);
        }
    }

    /**
     * Sets or clears only FLAG_TRANSLUCENT_STATUS, keeping every other window flag, then applies
     * the attributes again.
     */
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * 检测网络连接超时
     */
    protected void checkNetTimeOut() {
        // 先去除之前的检测
        if (timeOutRunable != null) {
            mWaiteHandler.removeCallbacks(timeOutRunable);
        }
        // Any earlier pending check is removed first, so at most one timeout is queued and it
        // fires 30,000 ms after the latest call.
        mWaiteHandler.postDelayed(timeOutRunable, 30000); // 设置30秒超时检测
    }
    /**
     * At most one wait dialog is referenced; each show replaces it with a new instance.
     */
    private WaitDialog mProgressDialog;
    /**
     * 方法说明:显示等待框    
     * 
     **/
    protected void showProcessDialog() {
        // hideProgressDialog also cancels the pending timeout, so call checkNetTimeOut after
        // showing the dialog, not before. The dialog closes on the back key but not on outside
        // taps, and is not shown while finishing; exceptions are swallowed.
        try {
            hideProgressDialog();
            mProgressDialog = null;
            if (mProgressDialog == null) {
                // 声明一个等待进度条
                mProgressDialog = new WaitDialog(this);
            }
            // 是否能返回操作
            mProgressDialog.setCancelable(true);
            // 屏蔽touch事件
            mProgressDialog.setCanceledOnTouchOutside(false);
            if (!this.isFinishing()) {
                mProgressDialog.show();
            }
        } catch (Exception e) {
        }

    }

    /**
     * 提示消息
     * @param mgs
     */
    protected void showProcessDialog(String mgs) {
        // Same as showProcessDialog(), with the message set on the new dialog before it is shown.
        try {
            hideProgressDialog();
            mProgressDialog = null;
            if (mProgressDialog == null) {
                // 声明一个等待进度条
                mProgressDialog = new WaitDialog(this);
                mProgressDialog.setMgs(mgs);
            }
            // 是否能返回操作
            mProgressDialog.setCancelable(true);
            // 屏蔽touch事件
            mProgressDialog.setCanceledOnTouchOutside(false);
            if (!this.isFinishing()) {
                mProgressDialog.show();
            }
        } catch (Exception e) {
        }

    }

    /**
     * 方法说明:隐藏等待框
     * 
     **/
    protected void hideProgressDialog() {
        // 先去除之前的检测
        this.removeTimeOut();
        // The timeout is removed before the dismiss, so hiding the dialog always cancels the
        // 30-second check, even while finishing.
        try {
            if (!this.isFinishing()) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 清除超时异常
     */
    protected void removeTimeOut() {
        // Removes only callbacks for this runnable, leaving anything else on mWaiteHandler queued.
        if (timeOutRunable != null) {
            mWaiteHandler.removeCallbacks(timeOutRunable);
        }
    }

    /*
     * 超时runable
     */
    Runnable timeOutRunable = new Runnable() {
        @Override
        public void run() {
            // Fires once per checkNetTimeOut: unless a subclass set isDeal, it records the
            // timeout, hides the wait dialog and shows the long timeout toast.
            if (!isDeal) {
                // 超时提示
                isTimeOut = true;
                hideProgressDialog();
                showTimeOutError();
            }
        }
    };

    /**
     * Clears both flags so that the next timeout check can fire again.
     */
    protected void resetTimeOutStatus() {
        isTimeOut = false;// 网络超时
        isDeal = false;
    }

    /**
     * 连接成功提示框
     */
    protected void connectSuccess() {
        // Custom-layout toast anchored at the top of the screen, offset 250 pixels down, shown for
        // the short duration.
        View toastRoot = getLayoutInflater().inflate(R.layout.dialog_connect_sucess, null);
        Toast mToast=new Toast(getApplicationContext());
        mToast.setGravity(Gravity.TOP, 0, 250);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setView(toastRoot);
        mToast.show();
    }

    /**
     * 连接失败提示框
     */
    protected void connectError() {
        // Same placement and duration as connectSuccess, using the connect-cancelled layout.
        View toastRoot = getLayoutInflater().inflate(R.layout.dialog_connect_cancle, null);
        Toast mToast=new Toast(getApplicationContext());
        mToast.setGravity(Gravity.TOP, 0, 250);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setView(toastRoot);
        mToast.show();
    }

    /**
     * 网络连接超时提示框
     */
    protected void showTimeOutError() {
        // Shown by timeOutRunable after the wait dialog has been hidden.
        showLongThoast("网络延迟或无法连接网络！");
    }

    /**
     * 长时间提示框
     * @param msg
     */
    protected void showLongThoast(String msg) {
        // Builds a new long toast on every call; unlike showToastLong, it does not reuse
        // mToastLong.
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
