/*
 * Shows and edits the recorder's settings. On an online start it sends thirteen status requests.
 * Each reply broadcast is caught by mReceiver, which stores the reply's first parameter in a
 * static string and posts a code to mHandler. mHandler draws the value on the main thread and sets
 * that setting's BACK_ flag; once all thirteen flags are set, message 9999 closes the loading
 * dialog four seconds later. Taps on switches and pickers send a command at once and redraw
 * without waiting for a reply. A factory reset or a name/password change ends with offline mode, a
 * progress dialog and, 15 seconds later, a disconnect and WiFi search, and isUpdataSelect makes
 * the next connection reload every setting.
 */
package com.pelberix.CarDVR168.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelberix.CarDVR168.MainApplication;
import com.pelberix.CarDVR168.R;
import com.pelberix.CarDVR168.base.BaseActivity;
import com.pelberix.CarDVR168.ui.dialog.ExpouseDialog;
import com.pelberix.CarDVR168.ui.dialog.ModifyDeviceDialog;
import com.pelberix.CarDVR168.ui.dialog.ModifyDeviceNameDialog;
import com.pelberix.CarDVR168.ui.dialog.ModifyDevicePasswordDialog;
import com.pelberix.CarDVR168.ui.dialog.TwoDialog;
import com.pelberix.CarDVR168.ui.service.CommunicationService;
import com.pelberix.CarDVR168.util.Dbug;
import com.pelberix.CarDVR168.util.PreferencesHelper;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.ICommon;

/**
 * Device settings screen. It asks the recorder for each setting's current value, shows the
 * replies, and sends a command when the user changes a setting. Replies arrive as broadcasts and
 * are drawn on the main thread through mHandler.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener, ICommon {
    /**
     * mRlWaring is shown while the app is in offline mode and hidden once online. onCreate, upData
     * and onWiFiState all set its visibility, so it follows the most recent of those calls.
     */
    private RelativeLayout mBack, mRlWaring;
    private TextView mTv7202, mTvVga2, mTvName, mTvPwd, mTvChange;
    private Button mBtnName, mBtnPwd;
    private LinearLayout mLl720, mLlVga;
    private RelativeLayout mRlLoopTime, mRlExposure, mRlFormat, mRlDefault, mRlNormall, mRlwhite, mRlScreensave, mRlHz, mRlLanguage, mRlClose;
    private ImageView mImSound, mImShock, mImBeep, mImPlay;
    private TextView mTvLoopTime, mTvNormall, mTvWhite, mTvScreensave, mTvExposure, mTvHz, mTvClose, mTvLanguage;
    /**
     * Read once per load by message 9999. When it is set, 9999 reads device status 0027 and, if
     * that is "1", sends command 0015 "1" before clearing it. It is set by onCreate, sendMessage,
     * the reset broadcast and both change listeners.
     */
    private boolean isFirst = false;

    /**
     * Set when the screen opens offline, and after a factory reset or a successful name/password
     * change is sent. When WiFi comes back (state 1), it makes upDataSetting show the loading
     * dialog and request every setting again.
     */
    private boolean isUpdataSelect = false;// 默认恢复设置成功
    /**
     * Filled by the combined change dialog through mOnChangeListener, and reset to false by
     * onChangeNamePwd before that dialog opens. Message 1 compares each one with its SUCESS_
     * partner.
     */
    private boolean CHANGE_PWD = false, CHANGE_SSID = false;//判断是否改变名字密码，false为没有改，true改了
    /**
     * Set by the success broadcasts and cleared by the failure broadcasts, by onChangeNamePwd and
     * by message 1 once both pairs match.
     */
    private boolean SUCESS_CHANGE_SSID = false, SUCESS_CHANGE_PWD = false;//改变名字密码状态，false改变失败，true改变成功
    /**
     * These four booleans mirror the on/off switches. A tap flips one and sends the new value as
     * "0" or "1", and a status reply overwrites it, so the next tap always sends the opposite of
     * what is on screen.
     */
    private boolean isSound = true;// 视频录音
    private boolean isShock = true;// 视频震动
    private boolean isBeep = true;// 提示音
    private boolean isPlay = true;// 是否开启倒车停车录像
    /**
     * 1 means the VGA option is selected and 0 the 720 option, the same "1"/"0" values that
     * message 1113 compares. A tap on the option already held sends nothing.
     */
    private int resolution = 1;// 分辨率
    private boolean isOnLine = false;
    /**
     * One flag per requested setting, set after that setting's reply has been drawn. Message 1115
     * waits until all thirteen are true. Nothing in this class sets them back to false, so after
     * the first full load every later reply alone passes the 1115 check.
     */
    private boolean BACK_RECODE = false, BACK_SHOCK = false, BACK_RESOLUTION = false,
            BACK_LOOP = false, BACK_CLOSE = false, BACK_PLAY = false,
            BACK_BEEP = false, BACK_SCREEN = false, BACK_HZ = false, BACK_EXPOSURE = false
            , BACK_Language = false, BACK_HAVER = false, BACK_WHITE = false;

    /**
     * Raw first parameter of the latest reply for each setting. They are static, so the values are
     * held by the class, not by one activity instance. The pickers parse them with Integer.valueOf
     * to preselect the current choice.
     */
    private static String mRecode;
    private static String mVideoSize;
    private static String mLoop;
    private static String mHaver;
    private static String mPlay;
    private static String mBeep;
    private static String mShock;
    private static String mClose;
    private static String mScreen;
    private static String mHz;
    private static String mExposure;
    private static String mLanguage;
    private static String mWhite;

    /**
     * pd covers the 15-second wait in changeWiFi, pdFormat the card format, and pdLoading the
     * settings load. Each show call replaces the reference, so only the newest dialog of each kind
     * can be dismissed through it.
     */
    private ProgressDialog pd, pdFormat, pdLoading;
    private ExpouseDialog exWindow;
    /**
     * Set by initSetting when device status 0027 is "1" as the screen opens. closeVideo compares
     * it with the status at destroy time.
     */
    private boolean VIDEO_OPEN = false;
    private TwoDialog twoDialog;
    private ModifyDeviceDialog modifyDialog;
    private ModifyDeviceNameDialog modifyWifiDialog;
    private ModifyDevicePasswordDialog modifyDevicePasswordDialog;
    /**
     * Filled by upData from the stored cur_dev_ssid and cur_dev_pwd preferences.
     */
    private String mOldName, mOldPassword;

    /**
     * Runs on the main thread, because it is registered without a handler. Each status branch
     * copies getParam()[0] into its static field and posts one handler code, so all drawing and
     * flag bookkeeping happen in mHandler. An empty parameter array would throw at the index.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Of the special-data replies, only command number 0014 gets an answer: command 0015
            // with value "1".
            if (action.equals("com.pelberix.wificar.player_special_data")) {
                StateInfo info = (StateInfo) intent.getSerializableExtra("special_state");
                String cmdType = info.getCmdNumber();

                if (cmdType.equals("0014")) {
                    CommandHub.getInstance().sendCommand("1", "0015", "1");
                }
            } else if (action.equals("com.pelberix.wificar.player_get_video_size_status")) {
                StateInfo info = (StateInfo) intent.getSerializableExtra("get_video_size_status");
                mVideoSize = info.getParam()[0];
                // Integer.valueOf turns the string into the int used by the resolution taps. For
                // example, "0" sets resolution to 0, so a later tap on the 720 option sends
                // nothing. A non-numeric value throws NumberFormatException here.
                resolution = Integer.valueOf(mVideoSize);
                // Code 1113 redraws the two resolution options and marks this setting as arrived.
                mHandler.sendEmptyMessage(1113);
            } else if (action.equals("com.pelberix.wificar.player_get_recording_voice_status")) {
                StateInfo info = (StateInfo) intent.getSerializableExtra("get_recording_voice_status");
                mRecode = info.getParam()[0];
                mHandler.sendEmptyMessage(1116);
            } else if (action.equals("com.pelberix.wificar.player_get_sos_shake_status")) {
                StateInfo info = (StateInfo) intent.getSerializableExtra("get_sos_shake_status");
                mShock = info.getParam()[0];
                mHandler.sendEmptyMessage(1117);
            } else if (action.equals("com.pelberix.wificar.player_get_looprecord_status")) {
                StateInfo info = (StateInfo) intent.getSerializableExtra("get_looprecord_status");
                mLoop = info.getParam()[0];
                mHandler.sendEmptyMessage(2002);
            } else if (action.equals("com.pelberix.wificar.player_get_detectdv_status")) {
                StateInfo info = (StateInfo) intent.getSerializableExtra("get_detectdv_status");
                mPlay = info.getParam()[0];
                mHandler.sendEmptyMessage(3010);
            } else if (action.equals("com.pelberix.wificar.player_get_deepvoice_status")) {
                StateInfo info = (StateInfo) intent.getSerializableExtra("get_deepvoice_status");
                mBeep = info.getParam()[0];
                mHandler.sendEmptyMessage(3100);
            } else if (action.equals("com.pelberix.wificar.player_get_autoclose_status")) {
                StateInfo info = (StateInfo) intent.getSerializableExtra("get_autoclose_status");
                mClose = info.getParam()[0];
                mHandler.sendEmptyMessage(3001);
            } else if (action.equals("com.pelberix.wificar.player_get_screensave_status")) {
                StateInfo info = (StateInfo) intent.getSerializableExtra("get_screensave_status");
                mScreen = info.getParam()[0];
                mHandler.sendEmptyMessage(3002);
            } else if (action.equals("com.pelberix.wificar.player_get_sunny_status")) {
                StateInfo info = (StateInfo) intent.getSerializableExtra("get_sunny_status");
                mHz = info.getParam()[0];
                mHandler.sendEmptyMessage(3008);
            } else if (action.equals("com.pelberix.wificar.player_get_addsunny_status")) {
                StateInfo info = (StateInfo) intent.getSerializableExtra("get_addsunny_status");
                mExposure = info.getParam()[0];
                mHandler.sendEmptyMessage(3000);
            } else if (action.equals("com.pelberix.wificar.player_get_langunesetting_status")) {
                StateInfo info = (StateInfo) intent.getSerializableExtra("get_langunesetting_status");
                mLanguage = info.getParam()[0];
                mHandler.sendEmptyMessage(3006);
            } else if (action.equals("com.pelberix.wificar.player_get_heary_status")) {
                StateInfo info = (StateInfo) intent.getSerializableExtra("get_heary_status");
                mHaver = info.getParam()[0];
                mHandler.sendEmptyMessage(2009);
            } else if (action.equals("com.pelberix.wificar.player_get_whitebalance_status")) {
                StateInfo info = (StateInfo) intent.getSerializableExtra("get_whitebalance_status");
                mWhite = info.getParam()[0];
                mHandler.sendEmptyMessage(18);
            } else if (action.equals("com.pelberix.wificar.player_format_sdcard")) {
                // pdFormat is null if no format was started from this instance, so it is checked
                // before dismissing.
                if (pdFormat != null) {
                    pdFormat.dismiss();
                }
                showToastLong(getString(R.string.format_success));

                // Only sets the flag on MainActivity. What it triggers lies outside this class.
                MainActivity.CLEAN_ALL = true;
            } else if (action.equals("com.pelberix.wificar.player_reset_device")) {
                // isFirst is raised again so the next load's message 9999 repeats the 0027 check.
                isFirst = true;
                showToastLong(getString(R.string.reset_success));

                CommandHub.getInstance().sendCommand("1", "0035", "1");

                // changeWiFi schedules the disconnect 15 seconds later. Offline mode is set at
                // once, so during that wait every setting tap only shows the please-connect toast.
                changeWiFi();
                mApplication.setIsOffLineMode(true);// 切换到断开连接状态
            } else if (action.equals("com.pelberix.wificar.player_change_pwd_success")) {
                // Message 1 decides whether every change asked for has now succeeded. For example,
                // if both name and password were to change, this broadcast alone leaves
                // SUCESS_CHANGE_SSID false against CHANGE_SSID true, so message 1 does nothing
                // until the SSID success also arrives.
                SUCESS_CHANGE_PWD = true;
                mHandler.sendEmptyMessage(1);
            } else if (action.equals("com.pelberix.wificar.player_change_ssid_success")) {
                SUCESS_CHANGE_SSID = true;
                mHandler.sendEmptyMessage(1);
            } else if (action.equals("com.pelberix.wificar.player_change_pwd_failed")) {
                // Clearing the flag keeps message 1 from passing while a password change was asked
                // for. Nothing else is undone here; the toast is the only feedback.
                SUCESS_CHANGE_PWD = false;
                showToastLong(getString(R.string.pwd_change_err));
            } else if (action.equals("com.pelberix.wificar.player_change_ssid_failed")) {
                SUCESS_CHANGE_SSID = false;
                showToastLong(getString(R.string.name_change_err));
            }
        }
    };

    /**
     * Order matters: init binds the views before any reply can be drawn, and the receiver is
     * registered before the requests go out, so no reply is missed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_infolayout);
        // Set before the first load so message 9999 runs the record-state check once this load has
        // finished.
        isFirst = true;
        init();

        IntentFilter filter = new IntentFilter("com.pelberix.wificar.player_special_data");
        filter.addAction("com.pelberix.wificar.player_device_connection_success");
        filter.addAction("com.pelberix.wificar.player_get_recording_voice_status");
        filter.addAction("com.pelberix.wificar.player_get_sos_shake_status");
        filter.addAction("com.pelberix.wificar.player_get_video_size_status");
        filter.addAction("com.pelberix.wificar.player_get_looprecord_status");
        filter.addAction("com.pelberix.wificar.player_get_detectdv_status");
        filter.addAction("com.pelberix.wificar.player_get_deepvoice_status");
        filter.addAction("com.pelberix.wificar.player_get_autoclose_status");
        filter.addAction("com.pelberix.wificar.player_get_screensave_status");
        filter.addAction("com.pelberix.wificar.player_get_sunny_status");
        filter.addAction("com.pelberix.wificar.player_get_addsunny_status");
        filter.addAction("com.pelberix.wificar.player_get_langunesetting_status");
        filter.addAction("com.pelberix.wificar.player_get_heary_status");
        filter.addAction("com.pelberix.wificar.player_format_sdcard");
        filter.addAction("com.pelberix.wificar.player_reset_device");
        filter.addAction("com.pelberix.wificar.player_get_whitebalance_status");
        filter.addAction("com.pelberix.wificar.player_change_pwd_success");
        filter.addAction("com.pelberix.wificar.player_change_ssid_success");
        filter.addAction("com.pelberix.wificar.player_change_pwd_failed");
        filter.addAction("com.pelberix.wificar.player_change_ssid_failed");
        // Unregistered in onDestroy. The connection-success action in the filter has no branch in
        // onReceive, so it is received and ignored.
        registerReceiver(mReceiver, filter);

        if (!mApplication.getIsOffLineMode()) {// 在线状态就发送数据
            // Sent before the settings requests, on channel "1" with value "50".
            CommandHub.getInstance().requestStatus("1", "50");

            mRlWaring.setVisibility(View.GONE);

            // Shown before the requests go out. Only message 9999 closes it, four seconds after
            // the last of the thirteen replies.
            pdLoading = ProgressDialog.show(SettingActivity.this, getString(R.string.dialog_tip), getString(R.string.loading_wait));

            initSetting();
        } else {
            mRlWaring.setVisibility(View.VISIBLE);
            // Nothing was loaded, so the first connection (onWiFiState state 1) loads every setting.
            isUpdataSelect = true;
        }

    }

    /**
     * Sends the thirteen status requests, then records whether status 0027 read "1" as the screen
     * opened, so closeVideo can later tell whether that state changed while the screen was open.
     */
    private void initSetting() {
        sendMessage();

        String recordState = CommunicationService.getInstance().getDeviceStatus("0027");
        if ("1".equals(recordState)) {
            VIDEO_OPEN = true;
        }
    }

    /**
     * Binds every view and makes this activity the click listener for each tappable control. The
     * name and password text views are display-only and are written by upData and onWiFiState.
     */
    private void init() {
        mRlWaring = (RelativeLayout) findViewById(R.id.setting_rl_warring);
        mBack = (RelativeLayout) findViewById(R.id.left_imageview);
        mTvName = (TextView) findViewById(R.id.setting_tv_name);
        mTvPwd = (TextView) findViewById(R.id.setting_tv_pwd);
        mBtnName = (Button) findViewById(R.id.setting_btn_name);
        mBtnPwd = (Button) findViewById(R.id.setting_btn_pwd);
        mTv7202 = (TextView) findViewById(R.id.setting_tv_7202);
        mTvVga2 = (TextView) findViewById(R.id.setting_tv_vga2);
        mLl720 = (LinearLayout) findViewById(R.id.setting_ll_720);
        mLlVga = (LinearLayout) findViewById(R.id.setting_ll_vga);
        mLl720.setOnClickListener(this);
        mLlVga.setOnClickListener(this);
        mTvChange = (TextView) findViewById(R.id.setting_tv_change);
        mTvChange.setOnClickListener(this);
        mImBeep = (ImageView) findViewById(R.id.setting_im_beep);
        mImBeep.setOnClickListener(this);
        mImPlay = (ImageView) findViewById(R.id.setting_im_play_detect);
        mImPlay.setOnClickListener(this);
        mRlLoopTime = (RelativeLayout) findViewById(R.id.setting_rl_loop_time);
        mTvLoopTime = (TextView) findViewById(R.id.setting_tv_loop_recording_time);
        mRlLoopTime.setOnClickListener(this);
        mRlClose = (RelativeLayout) findViewById(R.id.setting_rl_close);
        mTvClose = (TextView) findViewById(R.id.setting_tv_close);
        mRlClose.setOnClickListener(this);
        mRlScreensave = (RelativeLayout) findViewById(R.id.setting_rl_screensave);
        mTvScreensave = (TextView) findViewById(R.id.setting_tv_screensave);
        mRlScreensave.setOnClickListener(this);
        mRlwhite = (RelativeLayout) findViewById(R.id.setting_rl_white);
        mTvWhite = (TextView) findViewById(R.id.setting_tv_white);
        mRlwhite.setOnClickListener(this);
        mRlNormall = (RelativeLayout) findViewById(R.id.setting_rl_normall);
        mTvNormall = (TextView) findViewById(R.id.setting_tv_normall);
        mRlNormall.setOnClickListener(this);
        mRlHz = (RelativeLayout) findViewById(R.id.setting_rl_hz);
        mTvHz = (TextView) findViewById(R.id.setting_tv_hz);
        mRlHz.setOnClickListener(this);
        mRlExposure = (RelativeLayout) findViewById(R.id.setting_rl_exposure);
        mTvExposure = (TextView) findViewById(R.id.setting_tv_exposure);
        mRlExposure.setOnClickListener(this);
        mRlLanguage = (RelativeLayout) findViewById(R.id.setting_rl_language);
        mTvLanguage = (TextView) findViewById(R.id.setting_tv_language);
        mRlLanguage.setOnClickListener(this);
        mRlFormat = (RelativeLayout) findViewById(R.id.setting_rl_format);
        mRlDefault = (RelativeLayout) findViewById(R.id.setting_rl_default);
        mRlFormat.setOnClickListener(this);
        mRlDefault.setOnClickListener(this);
        mImSound = (ImageView) findViewById(R.id.setting_im_sound);
        mImShock = (ImageView) findViewById(R.id.setting_im_shock);
        mImSound.setOnClickListener(this);
        mImShock.setOnClickListener(this);
        mBtnName.setOnClickListener(this);
        mBtnPwd.setOnClickListener(this);
        mBack.setOnClickListener(this);
    }

    /**
     * Shows pd and posts message 1111 after 15000 ms. Message 1111 dismisses pd and then calls
     * disconnectDevice and searchWiFiBySetting. Each call posts its own 1111, so two calls lead to
     * two disconnects.
     */
    public void changeWiFi() {
        pd = ProgressDialog.show(this, getString(R.string.dialog_tip), getString(R.string.close_wait));
        mHandler.sendEmptyMessageDelayed(1111, 15000);
    }

    /**
     * Refreshes the stored name and password every time the screen returns to the foreground, for
     * example after the change dialogs close.
     */
    @Override
    protected void onResume() {
        super.onResume();
        upData();
    }

    /**
     * Clears all four change flags first, so results from an earlier change cannot satisfy message
     * 1. Then it opens the combined dialog, whose listener records which values will change.
     */
    private void onChangeNamePwd() {
        SUCESS_CHANGE_PWD = false;
        SUCESS_CHANGE_SSID = false;
        CHANGE_SSID = false;
        CHANGE_PWD = false;
        modifyDialog = ModifyDeviceDialog.newInstance();
        modifyDialog.setOnEndListener(mOnChangeListener);
        modifyDialog.show(getFragmentManager(), "ModifyDeviceDialog");
    }

    /**
     * Every branch except Back first checks offline mode; when offline it shows the please-connect
     * toast and sends nothing. Online, switches and resolution send their command and redraw at
     * once, while the list rows open a picker or a confirmation dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_imageview:
                finish();
                break;
            case R.id.setting_btn_name:
                if (!mApplication.getIsOffLineMode()) {
                    modifyWifiDialog = ModifyDeviceNameDialog.newInstance();
                    modifyWifiDialog.setOnEndListener(mOnEndListener);
                    modifyWifiDialog.show(getFragmentManager(), "ModifyDeviceNameDialog");
                } else {
                    showToast(getString(R.string.please_connect));
                }
                break;
            case R.id.setting_btn_pwd:
                if (!mApplication.getIsOffLineMode()) {
                    modifyDevicePasswordDialog = ModifyDevicePasswordDialog.newInstance();
                    modifyDevicePasswordDialog.setOnEndListener(mOnEndPwdListener);
                    modifyDevicePasswordDialog.show(getFragmentManager(), "ModifyDevicePasswordDialog");
                } else {
                    showToast(getString(R.string.please_connect));
                }
                break;
            case R.id.setting_tv_change:
                if (!mApplication.getIsOffLineMode()) {
                    onChangeNamePwd();
                } else {
                    showToast(getString(R.string.please_connect));
                }
                break;
            case R.id.setting_ll_vga:
                if (!mApplication.getIsOffLineMode()) {
                    // The screen is redrawn immediately, without waiting for a reply, in the same
                    // way as message 1113 for "1".
                    if (resolution != 1) {
                        resolution = 1;
                        CommandHub.getInstance().sendCommand("1", "2000", "1");
                        mTvVga2.setTextColor(getResources().getColor(R.color.text_white));
                        mLlVga.setBackgroundResource(R.mipmap.btn_select_sense);
                        mTv7202.setTextColor(getResources().getColor(R.color.setting_normal2));
                        mLl720.setBackgroundResource(R.mipmap.btn_no_select_sense);
                    }
                } else {
                    showToast(getString(R.string.please_connect));
                }
                break;
            case R.id.setting_ll_720:
                if (!mApplication.getIsOffLineMode()) {
                    // Mirror of the VGA branch: 720 is value 0 and command 2000 "0".
                    if (resolution != 0) {
                        resolution = 0;
                        CommandHub.getInstance().sendCommand("1", "2000", "0");
                        mTv7202.setTextColor(getResources().getColor(R.color.text_white));
                        mLl720.setBackgroundResource(R.mipmap.btn_select_sense);
                        mTvVga2.setTextColor(getResources().getColor(R.color.setting_normal2));
                        mLlVga.setBackgroundResource(R.mipmap.btn_no_select_sense);
                    }
                } else {
                    showToast(getString(R.string.please_connect));
                }
                break;
            case R.id.setting_rl_loop_time:
                if (!mApplication.getIsOffLineMode()) {
                    // Every picker gets its own listener, mRlExposure as anchor, a kind number (1
                    // to 8) and the current value parsed from the stored reply, so it opens on the
                    // value now shown.
                    exWindow = new ExpouseDialog(this, looptimeOnClick, mRlExposure, 1, Integer.valueOf(mLoop));
                } else {
                    showToast(getString(R.string.please_connect));
                }
                break;
            case R.id.setting_rl_close:
                if (!mApplication.getIsOffLineMode()) {
                    exWindow = new ExpouseDialog(this, closeOnClick, mRlExposure, 2, Integer.valueOf(mClose));
                } else {
                    showToast(getString(R.string.please_connect));
                }
                break;
            case R.id.setting_im_beep:
                if (!mApplication.getIsOffLineMode()) {
                    // Flips the local flag, swaps the icon and sends command 3100 with the new
                    // state. Off sends "0" and on sends "1".
                    if (isBeep) {
                        isBeep = false;
                        mImBeep.setImageResource(R.mipmap.switch_off);
                        CommandHub.getInstance().sendCommand("1", "3100", "0");
                    } else {
                        isBeep = true;
                        mImBeep.setImageResource(R.mipmap.switch_on);
                        CommandHub.getInstance().sendCommand("1", "3100", "1");
                    }
                } else {
                    showToast(getString(R.string.please_connect));
                }
                break;
            case R.id.setting_im_sound:
                if (!mApplication.getIsOffLineMode()) {
                    // Same toggle pattern with command 3101. Here the flag is updated after the
                    // command is sent.
                    if (isSound) {
                        mImSound.setImageResource(R.mipmap.switch_off);
                        CommandHub.getInstance().sendCommand("1", "3101", "0");
                        isSound = false;
                    } else {
                        mImSound.setImageResource(R.mipmap.switch_on);
                        CommandHub.getInstance().sendCommand("1", "3101", "1");
                        isSound = true;
                    }
                } else {
                    showToast(getString(R.string.please_connect));
                }
                break;
            case R.id.setting_rl_screensave:
                if (!mApplication.getIsOffLineMode()) {
                    exWindow = new ExpouseDialog(this, screensaveOnClick, mRlExposure, 3, Integer.valueOf(mScreen));
                } else {
                    showToast(getString(R.string.please_connect));
                }
                break;
            case R.id.setting_rl_white:
                if (!mApplication.getIsOffLineMode()) {
                    exWindow = new ExpouseDialog(this, whiteOnClick, mRlExposure, 4, Integer.valueOf(mWhite));
                } else {
                    showToast(getString(R.string.please_connect));
                }
                break;
            case R.id.setting_rl_exposure:
                if (!mApplication.getIsOffLineMode()) {
                    exWindow = new ExpouseDialog(this, expouseOnClick, mRlExposure, 7, Integer.valueOf(mExposure));
                } else {
                    showToast(getString(R.string.please_connect));
                }
                break;
            case R.id.setting_im_play_detect:
                if (!mApplication.getIsOffLineMode()) {
                    // Toggle pattern with command 3010, the code the detectdv reply is posted
                    // under.
                    if (isPlay) {
                        isPlay = false;
                        mImPlay.setImageResource(R.mipmap.switch_off);
                        CommandHub.getInstance().sendCommand("1", "3010", "0");
                    } else {
                        isPlay = true;
                        mImPlay.setImageResource(R.mipmap.switch_on);
                        CommandHub.getInstance().sendCommand("1", "3010", "1");
                    }
                } else {
                    showToast(getString(R.string.please_connect));
                }
                break;
            case R.id.setting_rl_normall:
                if (!mApplication.getIsOffLineMode()) {
                    exWindow = new ExpouseDialog(this, normallOnClick, mRlExposure, 5, Integer.valueOf(mHaver));
                } else {
                    showToast(getString(R.string.please_connect));
                }
                break;
            case R.id.setting_im_shock:
                if (!mApplication.getIsOffLineMode()) {
                    // Toggle pattern with command 2008. On always sends "1", although message 1117
                    // also shows the switch as on for replies "2" and "3".
                    if (isShock) {
                        isShock = false;
                        CommandHub.getInstance().sendCommand("1", "2008", "0");
                        mImShock.setImageResource(R.mipmap.switch_off);
                    } else {
                        isShock = true;
                        CommandHub.getInstance().sendCommand("1", "2008", "1");
                        mImShock.setImageResource(R.mipmap.switch_on);
                    }
                } else {
                    showToast(getString(R.string.please_connect));
                }
                break;
            case R.id.setting_rl_language:
                if (!mApplication.getIsOffLineMode()) {
                    exWindow = new ExpouseDialog(this, languageOnClick, mRlExposure, 8, Integer.valueOf(mLanguage));
                } else {
                    showToast(getString(R.string.please_connect));
                }
                break;
            case R.id.setting_rl_hz:
                if (!mApplication.getIsOffLineMode()) {
                    exWindow = new ExpouseDialog(this, hzOnClick, mRlExposure, 6, Integer.valueOf(mHz));
                } else {
                    showToast(getString(R.string.please_connect));
                }
                break;
            case R.id.setting_rl_default:
                if (!mApplication.getIsOffLineMode()) {
                    // These four status requests go out on channels "1" and "2" as soon as the row
                    // is tapped, before the user has answered the confirmation dialog that
                    // showDefault opens.
                    CommandHub.getInstance().requestStatus("1", "0600");
                    CommandHub.getInstance().requestStatus("2", "0600");
                    CommandHub.getInstance().requestStatus("1", "0075");
                    CommandHub.getInstance().requestStatus("2", "0075");
                    showToastLong("已发送命令：0600和0075");
                    Dbug.i("SettingActivity","-------已发送命令：0600和0075");
                    showDefault();
                } else {
                    showToast(getString(R.string.please_connect));
                }
                break;
            case R.id.setting_rl_format:
                if (!mApplication.getIsOffLineMode()) {
                    // Opens a confirmation first; command 0010 is sent only from formatListener.
                    showFormat();
                } else {
                    showToast(getString(R.string.please_connect));
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Stops receiving replies first. Only if the app is still online does it ask closeVideo to
     * check the record state, so after a reset or name change, which set offline mode, nothing is
     * sent here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        if (!mApplication.getIsOffLineMode())
            closeVideo();
    }

    /**
     * Sends 0014 "1" only when status 0027 was "1" as the screen opened and is something else now.
     * For example, "1" at open and "0" at close sends it, while "1" both times, or "0" at open,
     * sends nothing.
     */
    private void closeVideo() {
        if (VIDEO_OPEN) {
            if (!CommunicationService.getInstance().getDeviceStatus("0027").equals("1"))
                CommandHub.getInstance().sendCommand("1", "0014", "1");
        }
    }

    /**
     * State 1 refreshes name and password and reloads every setting if isUpdataSelect is set, then
     * hides the offline banner. State 2 shows the banner and replaces name and password with the
     * err_mod text. Any other state only reaches the base class.
     */
    @Override
    public void onWiFiState(boolean isAutoDisable, int state) {
        super.onWiFiState(isAutoDisable, state);
        switch (state) {
            case 1:
                upData();
                upDataSetting(isUpdataSelect);
                isOnLine = true;
                mRlWaring.setVisibility(View.GONE);
                break;
            case 2:
                connectError();
                isOnLine = false;
                mRlWaring.setVisibility(View.VISIBLE);
                mTvName.setText(getString(R.string.err_mod));
                mTvPwd.setText(getString(R.string.err_mod));
                break;
        }
    }

    private View.OnClickListener looptimeOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The picker is dismissed before the switch, so a tap on an id this listener does not
            // handle just closes it.
            exWindow.dismiss();
            switch (view.getId()) {
                // Option ids map to values 1, 2 and 3 in order, the same values message 2002 turns
                // back into min_1, min_2 and min_3.
                case R.id.dialog_expouse__2:
                    CommandHub.getInstance().sendCommand("1", "2002", "1");
                    mTvLoopTime.setText(getString(R.string.min_1));
                    break;
                case R.id.dialog_expouse__1:
                    CommandHub.getInstance().sendCommand("1", "2002", "2");
                    mTvLoopTime.setText(getString(R.string.min_2));
                    break;
                case R.id.dialog_expouse_0:
                    CommandHub.getInstance().sendCommand("1", "2002", "3");
                    mTvLoopTime.setText(getString(R.string.min_3));
                    break;
            }
        }
    };
    private View.OnClickListener closeOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            exWindow.dismiss();
            switch (view.getId()) {
                // The four ids map to 0 to 3, showing the same setting_s0 to setting_s3 strings
                // that message 3001 uses for those values.
                case R.id.dialog_expouse__3:
                    CommandHub.getInstance().sendCommand("1", "3001", "0");
                    mTvClose.setText(getString(R.string.setting_s0));
                    break;
                case R.id.dialog_expouse__2:
                    CommandHub.getInstance().sendCommand("1", "3001", "1");
                    mTvClose.setText(getString(R.string.setting_s1));
                    break;
                case R.id.dialog_expouse__1:
                    CommandHub.getInstance().sendCommand("1", "3001", "2");
                    mTvClose.setText(getString(R.string.setting_s2));
                    break;
                case R.id.dialog_expouse_0:
                    CommandHub.getInstance().sendCommand("1", "3001", "3");
                    mTvClose.setText(getString(R.string.setting_s3));
                    break;
            }
        }
    };
    private View.OnClickListener screensaveOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            exWindow.dismiss();
            switch (view.getId()) {
                // Value 1 shows setting_s3, 2 shows min_1 and 3 shows min_2. Message 3002 uses the
                // same mapping, so a tap and a later reply show the same text.
                case R.id.dialog_expouse__3:
                    CommandHub.getInstance().sendCommand("1", "3002", "0");
                    mTvScreensave.setText(getString(R.string.setting_s0));
                    break;
                case R.id.dialog_expouse__2:
                    CommandHub.getInstance().sendCommand("1", "3002", "1");
                    mTvScreensave.setText(getString(R.string.setting_s3));
                    break;
                case R.id.dialog_expouse__1:
                    CommandHub.getInstance().sendCommand("1", "3002", "2");
                    mTvScreensave.setText(getString(R.string.min_1));
                    break;
                case R.id.dialog_expouse_0:
                    CommandHub.getInstance().sendCommand("1", "3002", "3");
                    mTvScreensave.setText(getString(R.string.min_2));
                    break;
            }
        }
    };
    private View.OnClickListener whiteOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            exWindow.dismiss();
            switch (view.getId()) {
                // Five ids, __3 through _1, map to values 0 to 4 and to white_1 to white_5, as in
                // message 18.
                case R.id.dialog_expouse__3:// 自动
                    CommandHub.getInstance().sendCommand("1", "1003", "0");
                    mTvWhite.setText(getString(R.string.white_1));
                    break;
                case R.id.dialog_expouse__2:// 阳光
                    CommandHub.getInstance().sendCommand("1", "1003", "1");
                    mTvWhite.setText(getString(R.string.white_2));
                    break;
                case R.id.dialog_expouse__1:// 日光灯
                    CommandHub.getInstance().sendCommand("1", "1003", "2");
                    mTvWhite.setText(getString(R.string.white_3));
                    break;
                case R.id.dialog_expouse_0:// 白炽灯
                    CommandHub.getInstance().sendCommand("1", "1003", "3");
                    mTvWhite.setText(getString(R.string.white_4));
                    break;
                case R.id.dialog_expouse_1:// 阴天
                    CommandHub.getInstance().sendCommand("1", "1003", "4");
                    mTvWhite.setText(getString(R.string.white_5));
                    break;
            }
        }
    };
    private View.OnClickListener normallOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            exWindow.dismiss();
            switch (view.getId()) {
                // Ids __3 through _0 map to values 0 to 3, shown as in message 2009.
                case R.id.dialog_expouse__3:// 关闭
                    CommandHub.getInstance().sendCommand("1", "2009", "0");
                    mTvNormall.setText(getString(R.string.setting_s0));
                    break;
                case R.id.dialog_expouse__2:// 自动
                    CommandHub.getInstance().sendCommand("1", "2009", "1");
                    mTvNormall.setText(getString(R.string.normall_1));
                    break;
                case R.id.dialog_expouse__1:// 高
                    CommandHub.getInstance().sendCommand("1", "2009", "2");
                    mTvNormall.setText(getString(R.string.normall_2));
                    break;
                case R.id.dialog_expouse_0:// 中
                    CommandHub.getInstance().sendCommand("1", "2009", "3");
                    mTvNormall.setText(getString(R.string.normall_3));
                    break;
            }
        }
    };
    private View.OnClickListener hzOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            exWindow.dismiss();
            switch (view.getId()) {
                // Only two options: 0 is shown as 50Hz and 1 as 60Hz.
                case R.id.dialog_expouse__3:
                    CommandHub.getInstance().sendCommand("1", "3008", "0");
                    mTvHz.setText("50Hz");
                    break;
                case R.id.dialog_expouse__2:
                    CommandHub.getInstance().sendCommand("1", "3008", "1");
                    mTvHz.setText("60Hz");
                    break;

            }
        }
    };
    private View.OnClickListener expouseOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            exWindow.dismiss();
            switch (view.getId()) {
                // The shown value is the sent value minus 3. For example, id dialog_expouse_0
                // sends "3" and shows "0", and dialog_expouse_3 sends "6" and shows "3". Message
                // 3000 applies the same offset to replies.
                case R.id.dialog_expouse__3:
                    CommandHub.getInstance().sendCommand("1", "3000", "0");
                    mTvExposure.setText("-3");
                    break;
                case R.id.dialog_expouse__2:
                    CommandHub.getInstance().sendCommand("1", "3000", "1");
                    mTvExposure.setText("-2");
                    break;
                case R.id.dialog_expouse__1:
                    CommandHub.getInstance().sendCommand("1", "3000", "2");
                    mTvExposure.setText("-1");
                    break;
                case R.id.dialog_expouse_0:
                    CommandHub.getInstance().sendCommand("1", "3000", "3");
                    mTvExposure.setText("0");
                    break;
                case R.id.dialog_expouse_1:
                    CommandHub.getInstance().sendCommand("1", "3000", "4");
                    mTvExposure.setText("1");
                    break;
                case R.id.dialog_expouse_2:
                    CommandHub.getInstance().sendCommand("1", "3000", "5");
                    mTvExposure.setText("2");
                    break;
                case R.id.dialog_expouse_3:
                    CommandHub.getInstance().sendCommand("1", "3000", "6");
                    mTvExposure.setText("3");
                    break;
            }
        }
    };
    private View.OnClickListener languageOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            exWindow.dismiss();
            switch (view.getId()) {
                // Ids __3 through _1 map to values 0 to 4, the same order message 3006 uses.
                case R.id.dialog_expouse__3:// 中文简
                    CommandHub.getInstance().sendCommand("1", "3006", "0");
                    mTvLanguage.setText(getString(R.string.language_cha));
                    break;
                case R.id.dialog_expouse__2:// 中文繁
                    CommandHub.getInstance().sendCommand("1", "3006", "1");
                    mTvLanguage.setText(getString(R.string.language_chi));
                    break;
                case R.id.dialog_expouse__1:// 英语
                    CommandHub.getInstance().sendCommand("1", "3006", "2");
                    mTvLanguage.setText(getString(R.string.language_eng));
                    break;
                case R.id.dialog_expouse_0:// 德语
                    CommandHub.getInstance().sendCommand("1", "3006", "3");
                    mTvLanguage.setText(getString(R.string.language_deu));
                    break;
                case R.id.dialog_expouse_1:// 日语
                    CommandHub.getInstance().sendCommand("1", "3006", "4");
                    mTvLanguage.setText(getString(R.string.language_jap));
                    break;
            }
        }
    };

    /**
     * 修改设备名称
     */
    final ModifyDeviceNameDialog.OnEndListener mOnEndListener = new ModifyDeviceNameDialog.OnEndListener() {
        @Override
        public void OnEnd(boolean is_reset) {
            // Only a true is_reset starts the 15-second disconnect and offline mode; false leaves
            // the connection alone.
            if (is_reset) {
                changeWiFi();
                mApplication.setIsOffLineMode(true);// 切换到断开连接状态
            }
        }
    };
    /**
     * 修改密码
     */
    final ModifyDevicePasswordDialog.OnEndPwdListener mOnEndPwdListener = new ModifyDevicePasswordDialog.OnEndPwdListener() {
        @Override
        public void OnEnd(boolean is_reset) {
            // Same handling as the name listener: a true result starts changeWiFi and offline
            // mode.
            if (is_reset) {
                changeWiFi();
                mApplication.setIsOffLineMode(true);// 切换到断开连接状态
            }
        }
    };
    /**
     * 修改名称与密码
     */
    final ModifyDeviceDialog.OnChangeListener mOnChangeListener = new ModifyDeviceDialog.OnChangeListener() {
        @Override
        public void ChangePwd(boolean is_pwd) {
            // Raising isFirst makes the next load repeat the record-state check in message 9999.
            isFirst = true;
            CHANGE_PWD = is_pwd;
        }

        @Override
        public void ChangeSsid(boolean is_ssid) {
            isFirst = true;
            CHANGE_SSID = is_ssid;
        }
    };

    /**
     * Sends all thirteen status requests on channel "1", one per BACK_ flag, and raises isFirst so
     * the 9999 that ends this load runs its check. The replies come back through mReceiver in any
     * order.
     */
    private void sendMessage() {
        isFirst = true;

        CommandHub.getInstance().requestStatus("1", "2000");
        CommandHub.getInstance().requestStatus("1", "2008");
        CommandHub.getInstance().requestStatus("1", "3101");

        CommandHub.getInstance().requestStatus("1", "2002");
        CommandHub.getInstance().requestStatus("1", "2009");
        CommandHub.getInstance().requestStatus("1", "3010");
        CommandHub.getInstance().requestStatus("1", "3100");
        CommandHub.getInstance().requestStatus("1", "3001");
        CommandHub.getInstance().requestStatus("1", "3002");
        CommandHub.getInstance().requestStatus("1", "3008");
        CommandHub.getInstance().requestStatus("1", "3000");
        CommandHub.getInstance().requestStatus("1", "3006");

        CommandHub.getInstance().requestStatus("1", "1003");
    }

    /**
     * Only acts when an offline start, a reset or a change left the flag set. The flag is cleared
     * first so the reload happens once.
     */
    private void upDataSetting(boolean isSelect) {
        // The flag is cleared before the dialog and requests, so a repeated state-1 callback does
        // not start a second load.
        if (isSelect) {
            isUpdataSelect = false;
            pdLoading = ProgressDialog.show(SettingActivity.this, getString(R.string.dialog_tip), getString(R.string.loading_wait));
            sendMessage();
        }
    }

    /**
     * Reads the stored name and password on each call. Online, a null name leaves the previous
     * text in place, and an empty or missing password shows no_pwd. Offline, both fields show
     * err_mod whatever is stored.
     */
    private void upData() {
        SharedPreferences preferences = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
        mOldName = preferences.getString("cur_dev_ssid", null);
        mOldPassword = preferences.getString("cur_dev_pwd", null);
        if (!mApplication.getIsOffLineMode()) {
            if (mOldName != null)
                mTvName.setText(mOldName);
            if (!TextUtils.isEmpty(mOldPassword))
                mTvPwd.setText(mOldPassword);
            else
                mTvPwd.setText(getString(R.string.no_pwd));
            mRlWaring.setVisibility(View.GONE);
        } else {
            mTvName.setText(getString(R.string.err_mod));
            mTvPwd.setText(getString(R.string.err_mod));
        }
    }

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * every message runs there. That is why mReceiver and the delayed posts can touch views
     * through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Passes only when every change asked for has succeeded. For example, with
                    // CHANGE_PWD true and CHANGE_SSID false, one password success makes both pairs
                    // match. Sends 0035 "1", sets the reload flag and starts the disconnect.
                    if (CHANGE_PWD == SUCESS_CHANGE_PWD && CHANGE_SSID == SUCESS_CHANGE_SSID) {// 改完密码和账号
                        // Cleared first, so a later duplicate success broadcast cannot pass the
                        // check a second time.
                        SUCESS_CHANGE_PWD = SUCESS_CHANGE_SSID = false;
                        isUpdataSelect = true;// 用来判断是不是恢复设置成功
                        CommandHub.getInstance().sendCommand("1", "0035", "1");
                        changeWiFi();
                        mApplication.setIsOffLineMode(true);// 切换到断开连接状态
                        showToastLong(getString(R.string.sucess_mod));
                    }
                    break;
                case 1111:
                    if (pd != null) {
                        pd.dismiss();
                    }
                    // Runs 15 seconds after changeWiFi. It dismisses pd, then calls
                    // disconnectDevice and searchWiFiBySetting.
                    disconnectDevice();
                    searchWiFiBySetting();
                    break;
                case 1112:
                    mTvName.setText(getString(R.string.err_mod));
                    mTvPwd.setText(getString(R.string.err_mod));
                    break;
                case 1113:
                    // "1" selects VGA and "0" selects 720. Any other value leaves both options as
                    // drawn, but the setting still counts as arrived.
                    if ("1".equals(mVideoSize)) {
                        mTvVga2.setTextColor(getResources().getColor(R.color.text_white));
                        mLlVga.setBackgroundResource(R.mipmap.btn_select_sense);
                        mTv7202.setTextColor(getResources().getColor(R.color.setting_normal2));
                        mLl720.setBackgroundResource(R.mipmap.btn_no_select_sense);
                    } else if ("0".equals(mVideoSize)) {
                        mTv7202.setTextColor(getResources().getColor(R.color.text_white));
                        mLl720.setBackgroundResource(R.mipmap.btn_select_sense);
                        mTvVga2.setTextColor(getResources().getColor(R.color.setting_normal2));
                        mLlVga.setBackgroundResource(R.mipmap.btn_no_select_sense);
                    }
                    BACK_RESOLUTION = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
                case 1114:
                    pdLoading = ProgressDialog.show(SettingActivity.this, getString(R.string.dialog_tip), getString(R.string.loading_wait));
                    break;
                case 1115:
                    // All thirteen must be true. Each reply re-posts 1115, so the last one to
                    // arrive is the one that passes.
                    if (BACK_WHITE && BACK_HAVER && BACK_Language && BACK_EXPOSURE && BACK_HZ
                            && BACK_RECODE && BACK_RESOLUTION && BACK_SHOCK && BACK_LOOP
                            && BACK_PLAY && BACK_BEEP && BACK_CLOSE && BACK_SCREEN) {
                        // Removing any pending 9999 before re-posting pushes the close back. For
                        // example, replies at 0 s and 1 s after all flags are set close the dialog
                        // at 5 s, not 4 s.
                        mHandler.removeMessages(9999);
                        mHandler.sendEmptyMessageDelayed(9999, 4000);
                    }
                    break;
                case 1116:
                    if ("0".equals(mRecode)) {
                        mImSound.setImageResource(R.mipmap.switch_off);
                        isSound = false;
                    } else if ("1".equals(mRecode)) {
                        isSound = true;
                        mImSound.setImageResource(R.mipmap.switch_on);
                    }
                    BACK_RECODE = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
                case 1117:
                    if ("0".equals(mShock)) {
                        mImShock.setImageResource(R.mipmap.switch_off);
                        isShock = false;
                    } else if ("1".equals(mShock) || "2".equals(mShock) || "3".equals(mShock)) {
                        isShock = true;
                        mImShock.setImageResource(R.mipmap.switch_on);
                    }
                    BACK_SHOCK = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
                case 2002:
                    // Values outside 1 to 3 leave the text unchanged but still set BACK_LOOP. A
                    // non-numeric reply throws NumberFormatException.
                    int loopTime = Integer.valueOf(mLoop);
                    switch (loopTime) {
                        case 1:
                            mTvLoopTime.setText(getString(R.string.min_1));
                            break;
                        case 2:
                            mTvLoopTime.setText(getString(R.string.min_2));
                            break;
                        case 3:
                            mTvLoopTime.setText(getString(R.string.min_3));
                            break;
                    }
                    BACK_LOOP = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
                case 9999:
                    // Runs the 0027 check once per raised isFirst, then clears it, so a later 9999
                    // in the same load only closes the dialog.
                    if (isFirst) {
                        isFirst = false;
                        String recordState = CommunicationService.getInstance().getDeviceStatus("0027");
                        if ("1".equals(recordState)) {
                            CommandHub.getInstance().sendCommand("1", "0015", "1");
                        }
                    }
                    // Closes whichever loading dialog pdLoading last referred to. pdLoading is
                    // null if no load started in this instance.
                    if (pdLoading != null) {
                        pdLoading.dismiss();
                    }
                    break;
                case 18:
                    // Reply values 0 to 4 pick white_1 to white_5. The default branch leaves the
                    // text as it was.
                    int white = Integer.valueOf(mWhite);
                    switch (white) {
                        case 0:
                            mTvWhite.setText(getString(R.string.white_1));
                            break;
                        case 1:
                            mTvWhite.setText(getString(R.string.white_2));
                            break;
                        case 2:
                            mTvWhite.setText(getString(R.string.white_3));
                            break;
                        case 3:
                            mTvWhite.setText(getString(R.string.white_4));
                            break;
                        case 4:
                            mTvWhite.setText(getString(R.string.white_5));
                            break;
                        default:
                            break;
                    }
                    BACK_WHITE = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
                case 2009:
                    int gravity = Integer.valueOf(mHaver);
                    switch (gravity) {
                        case 0:
                            mTvNormall.setText(getString(R.string.setting_s0));
                            break;
                        case 1:
                            mTvNormall.setText(getString(R.string.normall_1));
                            break;
                        case 2:
                            mTvNormall.setText(getString(R.string.normall_2));
                            break;
                        case 3:
                            mTvNormall.setText(getString(R.string.normall_3));
                            break;
                    }
                    BACK_HAVER = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
                case 3000:
                    // Reply value v is shown as v minus 3. For example, 0 shows "-3" and 6 shows
                    // "3", matching expouseOnClick.
                    int exposure = Integer.valueOf(mExposure);
                    switch (exposure) {
                        case 0:
                            mTvExposure.setText("-3");
                            break;
                        case 1:
                            mTvExposure.setText("-2");
                            break;
                        case 2:
                            mTvExposure.setText("-1");
                            break;
                        case 3:
                            mTvExposure.setText("0");
                            break;
                        case 4:
                            mTvExposure.setText("1");
                            break;
                        case 5:
                            mTvExposure.setText("2");
                            break;
                        case 6:
                            mTvExposure.setText("3");
                            break;
                    }
                    BACK_EXPOSURE = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
                case 3001:
                    int autoClose = Integer.valueOf(mClose);
                    switch (autoClose) {
                        case 0:
                            mTvClose.setText(getString(R.string.setting_s0));
                            break;
                        case 1:
                            mTvClose.setText(getString(R.string.setting_s1));
                            break;
                        case 2:
                            mTvClose.setText(getString(R.string.setting_s2));
                            break;
                        case 3:
                            mTvClose.setText(getString(R.string.setting_s3));
                            break;
                    }
                    BACK_CLOSE = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
                case 3002:
                    int screensave = Integer.valueOf(mScreen);
                    switch (screensave) {
                        case 0:
                            mTvScreensave.setText(getString(R.string.setting_s0));
                            break;
                        case 1:
                            // The same irregular mapping as screensaveOnClick: 1 shows setting_s3,
                            // then 2 and 3 show min_1 and min_2.
                            mTvScreensave.setText(getString(R.string.setting_s3));
                            break;
                        case 2:
                            mTvScreensave.setText(getString(R.string.min_1));
                            break;
                        case 3:
                            mTvScreensave.setText(getString(R.string.min_2));
                            break;
                    }
                    BACK_SCREEN = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
                case 3006:
                    int language = Integer.valueOf(mLanguage);
                    switch (language) {
                        case 0:
                            mTvLanguage.setText(getString(R.string.language_cha));
                            break;
                        case 1:
                            mTvLanguage.setText(getString(R.string.language_chi));
                            break;
                        case 2:
                            mTvLanguage.setText(getString(R.string.language_eng));
                            break;
                        case 3:
                            mTvLanguage.setText(getString(R.string.language_deu));
                            break;
                        case 4:
                            mTvLanguage.setText(getString(R.string.language_jap));
                            break;
                    }
                    BACK_Language = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
                case 3008:
                    int hz = Integer.valueOf(mHz);
                    switch (hz) {
                        case 0:
                            mTvHz.setText("50Hz");
                            break;
                        case 1:
                            mTvHz.setText("60Hz");
                            break;
                    }
                    BACK_HZ = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
                case 3010:
                    if ("0".equals(mPlay)) {
                        mImPlay.setImageResource(R.mipmap.switch_off);
                        isPlay = false;
                    } else if ("1".equals(mPlay)) {
                        isPlay = true;
                        mImPlay.setImageResource(R.mipmap.switch_on);
                    }
                    BACK_PLAY = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
                case 3100:
                    if ("0".equals(mBeep)) {
                        mImBeep.setImageResource(R.mipmap.switch_off);
                        isBeep = false;
                    } else if ("1".equals(mBeep)) {
                        isBeep = true;
                        mImBeep.setImageResource(R.mipmap.switch_on);
                    }
                    BACK_BEEP = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
            }
        }
    };

    /**
     * Shows the reset confirmation. defaultListener does the work only after the OK button.
     */
    private void showDefault() {
        twoDialog = new TwoDialog(this, getString(R.string.dialog_tip), getString(R.string.is_contiune), defaultListener);
        twoDialog.show();
    }

    private View.OnClickListener defaultListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_btn2_rl_canale:
                    twoDialog.dismiss();
                    break;
                // On OK, the stored name and password for the device are dropped, command 0004 "1"
                // is sent, and isUpdataSelect is set. The reset-device broadcast then starts the
                // disconnect, and the next connection reloads every setting.
                case R.id.dialog_btn2_rl_ok:
                    twoDialog.dismiss();
                    //恢复出厂设置后，清除当前连接的设备的WiFi密码和热点ssid
                    SharedPreferences preferences = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
                    SharedPreferences.Editor editor = preferences.edit();
                    // Read before the removals, because it is the key of a second entry cleared
                    // below.
                    String currentSSID = preferences.getString("cur_dev_ssid", null);
                    editor.remove("cur_dev_pwd");
                    editor.remove("cur_dev_ssid");
                    editor.remove(currentSSID);
                    editor.putString(currentSSID, null);
                    editor.apply();

                    CommandHub.getInstance().sendCommand("1", "0004", "1");
                    isUpdataSelect = true;
                    break;
            }
        }
    };

    /**
     * Shows the format confirmation; formatListener acts only after OK.
     */
    private void showFormat() {
        twoDialog = new TwoDialog(this, getString(R.string.dialog_tip), getString(R.string.is_format), formatListener);
        twoDialog.show();
    }

    private View.OnClickListener formatListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_btn2_rl_canale:
                    twoDialog.dismiss();
                    break;
                case R.id.dialog_btn2_rl_ok:
                    // pdFormat stays open until the format_sdcard broadcast dismisses it in
                    // mReceiver.
                    CommandHub.getInstance().sendCommand("1", "0010", "1");

                    pdFormat = ProgressDialog.show(SettingActivity.this, getString(R.string.dialog_tip), getString(R.string.formating));
                    twoDialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Builds a two-button dialog from dialog_btn2 by hand. isSetting picks between the reset and
     * the format text and action. The reset action here sends 0004 "1" and sets isUpdataSelect,
     * but clears no stored credentials, unlike defaultListener.
     */
    private void showThreeDialog(final boolean isSetting) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.dialog_btn2, null);
        TextView tvText = (TextView) view.findViewById(R.id.dialog_btn2_tv_info);
        RelativeLayout rlOk = (RelativeLayout) view.findViewById(R.id.dialog_btn2_rl_ok);
        RelativeLayout rlCancle = (RelativeLayout) view.findViewById(R.id.dialog_btn2_rl_canale);
        builder.setView(view);
        final AlertDialog installDialog = builder.create();
        // Neither an outside tap nor the back key closes it, so only the OK or cancel button does.
        installDialog.setCanceledOnTouchOutside(false);
        installDialog.setCancelable(false);
        installDialog.getWindow().setGravity(Gravity.CENTER);
        if (isSetting) {
            tvText.setText("确定后设备的所有参数将恢复默认设置,并且行车记录仪将要重启，是否继续？");
        } else {
            tvText.setText("格式化后将清除内存卡中所有内容,是否确认格式化?");
        }
        rlOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isSetting) {
                    installDialog.dismiss();
                    CommandHub.getInstance().sendCommand("1", "0004", "1");
                    isUpdataSelect = true;
                } else {
                    installDialog.dismiss();
                    CommandHub.getInstance().sendCommand("1", "0010", "1");
                    pdFormat = ProgressDialog.show(SettingActivity.this, getString(R.string.dialog_tip), "正在格式化，请稍后……");
                }
            }
        });
        rlCancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                installDialog.dismiss();
            }
        });

        // Sets the same view again with zero spacing on all four sides before showing.
        installDialog.setView(view, 0, 0, 0, 0);
        installDialog.show();
    }
}
