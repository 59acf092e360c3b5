package com.pelberix.CarDVR168.ui.activity;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.pelberix.CarDVR168.R;
import com.pelberix.CarDVR168.base.BaseActivity;
import com.pelberix.CarDVR168.data.beans.FileInfo;
import com.pelberix.CarDVR168.ui.service.BackgroundGetDeviceDataService;
import com.pelberix.CarDVR168.util.AppUtil;

/**
 * The launcher: starts the trip-data sync service and offers connecting to the dash-cam, its
 * settings and the recordings player. The device handshake ends in displayVideo().
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /** Set after the SD card is formatted: what this screen knew of the card is gone. */
    public static boolean CLEAN_ALL = false;
    private TextView mTvState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mTvState = (TextView) findViewById(R.id.main_tv_state);
        findViewById(R.id.main_btn_connect).setOnClickListener(this);
        findViewById(R.id.main_btn_setting).setOnClickListener(this);
        findViewById(R.id.main_btn_video).setOnClickListener(this);
        startService(new Intent(this, BackgroundGetDeviceDataService.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_btn_connect:
                searchWiFi();
                break;
            case R.id.main_btn_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.main_btn_video:
                String folder = Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/video";
                for (FileInfo info : AppUtil.getLocalFileInfo(folder)) {
                    // The player lists only 22-character names that are not thumbnails.
                    if (info.getTitle().length() == 22 && !info.getTitle().endsWith(".JPG")) {
                        startActivity(new Intent(this, VideoPlayerActivity.class).putExtra("video_file", "0"));
                        return;
                    }
                }
                showToast(R.string.main_no_video);
                break;
        }
    }

    /** The handshake reached the device: show which one, the network the phone is on. */
    @Override
    public void displayVideo() {
        String ssid = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo().getSSID();
        mTvState.setText(getString(R.string.main_connected, ssid.replace("\"", "")));
    }

    @Override
    public void onWiFiState(boolean isAutoDisable, int state) {
        if (state == DEVICE_WIFI_DISABLED) {
            mTvState.setText(R.string.main_offline);
        }
    }
}
