/*
 * Plays the recorder's saved videos one at a time, using an index into a filtered list of local
 * files, with seek, play/pause, previous/next and delete controls. onCreate picks a portrait or
 * landscape layout, then builds the file list, resolves the playback URI, binds views and
 * listeners, and hands the URI to the VideoView. A main-thread Handler drives a 500 ms progress
 * tick, hides the landscape controls, and polls a background AVI-to-MP4 encode. Sharing needs the
 * converted MP4, so a missing MP4 either shows encode progress or asks the user to queue an
 * encode. The playback position survives a home-key press and activity recreation.
 */
package com.pelberix.CarDVR168.ui.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelberix.CarDVR168.MainApplication;
import com.pelberix.CarDVR168.R;
import com.pelberix.CarDVR168.base.BaseActivity;
import com.pelberix.CarDVR168.data.beans.FileInfo;
import com.pelberix.CarDVR168.ui.dialog.ProgressWindow;
import com.pelberix.CarDVR168.ui.dialog.TwoDialog;
import com.pelberix.CarDVR168.ui.service.EncodeAVIToMP4Service;
import com.pelberix.CarDVR168.util.AppUtil;
import com.pelberix.CarDVR168.util.FileSizeUtil;
import com.pelberix.CarDVR168.util.IConstant;
import com.pelberix.CarDVR168.util.PreferenceUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXFileObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class VideoPlayerActivity extends BaseActivity implements View.OnClickListener, IConstant {
    private static final int SCREEN_FULL = 0;
    private static final int SCREEN_DEFAULT = 1;
    /**
     * Message codes for mHandler's what field; only the codes that handleMessage switches on have
     * any effect there.
     */
    private static final int PROGRESS_CHANGED = 0;
    // 暂停
    private static final int PAUSE = 3;
    private static final int BUFFERING_TAG = 7;
    private static final int HIDE_VIDEOCONTROL = 16;
    private static final int TIME = 6868;
    private static final int SET_PAUSE_BUTTON = 9;
    private static final int IS_PAUSE_BUTTON = 10;
    private static final int SEEK_BACKWARD = 11;
    private static final int SEEK_FORWARD = 12;
    private static final int REPLAY = 13;
    /**
     * Passed unchanged as the scene field of every WX share request built by shareWX.
     */
    public static int WXSceneSession = 0;
    /**
     * Static, so the flag and the saved position outlive this instance. The receiver sets both
     * when Home is pressed, and onStart consumes and resets them.
     */
    private static boolean isPressHome = false;
    private static int videoPlayingPosition = 0;
    /**
     * Registered in initView for two actions: the system-dialogs close broadcast, used to catch
     * the Home key, and the encode-finished action that ends the encoding ProgressDialog.
     */
    private final BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        final String SYSTEM_DIALOG_REASON_LOCK = "lock";
        final String SYSTEM_DIALOG_REASON_ASSIST = "assist";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // Only the "homekey" reason counts; recent-apps, lock and assist reasons are
                // ignored, so the position is recorded only for Home.
                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                    isPressHome = true;
                    videoPlayingPosition = mVideoView.getCurrentPosition();
                }
            } else if (action.equals("action_encording_success")) {
                // pd is null unless the user has confirmed an encode through shareListener, so the
                // check avoids dismissing a dialog that was never shown.
                if (pd != null) {
                    pd.dismiss();
                }
                showToast(getString(R.string.video_bmwc));
            }
        }
    };
    /**
     * Poll code for the encode progress window; showProgressWindow sends it first, and
     * handleMessage re-sends it while encoding continues.
     */
    private static final int PROGRESS_SUCESS = 1000;
    private static final int FFMPEG_CODE_SUCCESS = 1500;
    private static final int CHANGED_RXBYTES = 15;
    private static final int EXIT_TEXT = 5;
    // 退出程序
    private static final int EXIT = 8;
    private static final int HIDE_CONTROLER = 1;
    // 缓冲
    private static final int BUFFER = 6;
    private static final int FFMPEG_CODE_FAILED = 1501;
    private String tag = getClass().getSimpleName();
    /**
     * Filtered list from initData. Every index stored in position points into this list, so any
     * change to the filtering changes which file each index selects.
     */
    private List<FileInfo> allDataInfoList = null;
    private String mVideoPath;
    /**
     * True while the UI shows the playing state; startPlay sets it before the player has prepared,
     * and the play button, completion listener and IS_PAUSE_BUTTON toggle it.
     */
    private boolean isPlay = true;
    private SeekBar mSeekBar;
    private TextView mTvTime1;
    private TextView mTvTime2;
    private ImageView mImPlay;
    /**
     * Index of the current file in allDataInfoList, parsed from the launch intent and changed by
     * next/prev or by restored state.
     */
    private int position = 0;
    private VideoView mVideoView = null;
    private RelativeLayout mRlTitle, mRlControl, mRlShare, mRlPho, mRlDel, mRlVideoView;

    private TwoDialog twoDialog;
    private Uri uri;
    private RelativeLayout mRlBack;
    private ImageView mImNext;
    private ImageView mImPrev;
    // 分享视频
    private LinearLayout mLlShare;
    private LinearLayout mLlShareWx;
    private LinearLayout mLlShareOther;
    private LinearLayout mLlShareWa;

    private LinearLayout mLlShareFb;
    private LinearLayout mLlShareTw;

    private Button mBtnCancle;
    private String defaultPath;
    private IWXAPI api;
    private ProgressWindow progressWindow;
    private RelativeLayout mRlFullScreen;
    private CallbackManager callBackManager;
    private ProgressDialog pd;
    private String mSharePath;
    /**
     * Passed to ProgressWindow as its click listener; the body is empty, so clicks routed here do
     * nothing.
     */
    private View.OnClickListener playListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };
    /**
     * Listener for the encode-confirmation dialog. OK queues the current source file for
     * conversion and shows a blocking ProgressDialog, which the receiver dismisses on the
     * encode-finished broadcast.
     */
    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_btn2_rl_ok:
                    twoDialog.dismiss();
                    // The source path is queued before the service starts, so the service finds
                    // work waiting when it runs.
                    EncodeAVIToMP4Service.addEncodeAVI(allDataInfoList.get(position).getPath());
                    startService(new Intent(MainApplication.getApplication(), EncodeAVIToMP4Service.class));
                    pd = ProgressDialog.show(VideoPlayerActivity.this, getString(R.string.dialog_tip), getString(R.string.video_zzbm));
                    break;
                case R.id.dialog_btn2_rl_canale:
                    twoDialog.dismiss();
                    break;
            }

        }

    };
    /**
     * Listener for the delete-confirmation dialog; cancel only closes the dialog.
     */
    private View.OnClickListener deleFileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_btn2_rl_ok:
                    twoDialog.dismiss();
                    // 删除后先停止
                    mVideoView.stopPlayback();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Deletes the companion thumbnail by replacing the extension after the
                            // last dot, e.g. "/v/clip.AVI" becomes "/v/clip.JPG", then the source
                            // file, then its converted MP4.
                            deleteFilePho(allDataInfoList.get(position).getPath().substring(0, allDataInfoList.get
                                    (position).getPath().lastIndexOf(".")) + ".JPG");
                            deleteFile();
                            deleteFilePho(getMP4Path());
                        }
                    }).start();
                    // finish runs immediately without waiting for the deletion thread; the thread
                    // reads position when it runs, not when it was started.
                    finish();
                    break;
                case R.id.dialog_btn2_rl_canale:
                    twoDialog.dismiss();
                    break;
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation decides the layout. In landscape the window goes fullscreen and the controls
        // hide after 3000 ms unless the user taps first.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 如果是横屏，先设置为全屏播放
            // 设置全屏播放
            super.setTranslucen(R.color.transparent);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mHandler.sendEmptyMessageDelayed(HIDE_VIDEOCONTROL, 3000);
            setContentView(R.layout.activity_video_land);
        } else {
            setContentView(R.layout.activity_video);
        }
        // The order matters: initPath indexes the list built by initData, initVideoView attaches
        // listeners to views found in initView, and startPlay needs both the URI and the
        // VideoView.
        initData();//获取相关数据
        initPath();//处理播放路径
        initView();//初始化view相关信息
        initVideoView();//初始化视屏相关信息
        startPlay();//开始播放
    }


    private void initData() {
        // The Facebook callback manager is created here, but nothing in this activity registers
        // facebookCallback with it.
        callBackManager = CallbackManager.Factory.create();
        // Source videos are read only from this fixed folder on external storage.
        defaultPath = Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/video";
        if (allDataInfoList != null) {
            allDataInfoList.clear();
        }
        allDataInfoList = AppUtil.getLocalFileInfo(defaultPath);
        Iterator<FileInfo> fileIterator = allDataInfoList.iterator();
        while (fileIterator.hasNext()) {
            // Keeps only entries whose title is exactly 22 characters and whose last four
            // characters (18 to 21) are not ".JPG"; the comparison is case-sensitive, so ".jpg"
            // titles stay.
            FileInfo fileInfo = fileIterator.next();
            // 只保留文件名长度为22且不是图片的视频文件
            if (fileInfo.getTitle().length() != 22 || fileInfo.getTitle().substring(18, 22).equals(".JPG")) {
                fileIterator.remove();       //使用迭代器的remove()方法删除元素
            }
        }
        mVideoPath = getIntent().getStringExtra("video_file");
        // The "video_file" extra must be a decimal index into the filtered list; a non-numeric
        // value makes parseInt throw, and an out-of-range value fails on first use.
        position = Integer.parseInt(mVideoPath);
    }


    private void initPath() {
        // A converted MP4 of the same name is preferred when FileSizeUtil reports it present;
        // otherwise the original recorded file is played.
        if (FileSizeUtil.fileIs(getMP4Path())) {
            uri = Uri.parse(getMP4Path());
        } else {
            uri = Uri.parse(allDataInfoList.get(position).getPath());
        }
    }

    /**
     * Maps the current title to its converted copy, e.g. title "clip.AVI" gives
     * "<external>/chainway/168cardev/mp4/clip.mp4"; the title must contain a dot, or lastIndexOf
     * returns -1 and substring throws.
     */
    private String getMP4Path() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/chainway/168cardev/mp4/"
                + allDataInfoList.get(position).getTitle().substring(0, allDataInfoList.get(position).getTitle()
                .lastIndexOf(".")) + ".mp4";
    }

    @Override
    public void onBackPressed() {
        // In landscape, Back only requests portrait instead of leaving; in portrait it finishes.
        // Any other orientation value does nothing.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            finish();
        }
    }

    // 初始化View
    private void initView() {
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        homeFilter.addAction("action_encording_success");
        // This registration is undone in onDestroy; each onCreate pairs with one unregister.
        registerReceiver(mHomeKeyEventReceiver, homeFilter);
        // The WX API object is created and registered with the given app id before any share
        // request can be sent.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        api.registerApp("YOUR_WX_APP_ID");
        mVideoView = (VideoView) findViewById(R.id.video_view);
        mRlVideoView = (RelativeLayout) findViewById(R.id.video_activity_video_view);
        mRlVideoView.setOnClickListener(this);
        // Share, delete, screenshot and fullscreen views exist only in the portrait layout; in
        // landscape these fields stay null.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mLlShare = (LinearLayout) findViewById(R.id.video_activity_ll_share);
            mLlShareWx = (LinearLayout) findViewById(R.id.video_activity_ll_share_wx);
            mLlShareOther = (LinearLayout) findViewById(R.id.video_activity_ll_share_other);
            mLlShareFb = (LinearLayout) findViewById(R.id.video_activity_ll_share_facebook);
            mLlShareTw = (LinearLayout) findViewById(R.id.video_activity_ll_share_twitter);
            mLlShareWa = (LinearLayout) findViewById(R.id.video_activity_ll_share_whatsapp);


            mBtnCancle = (Button) findViewById(R.id.video_activity_btn_cancle);
            mLlShareWx.setOnClickListener(this);
            mLlShareWa.setOnClickListener(this);
            mLlShareOther.setOnClickListener(this);
            mLlShareFb.setOnClickListener(this);
            mLlShareTw.setOnClickListener(this);
            mBtnCancle.setOnClickListener(this);
            mRlDel = (RelativeLayout) findViewById(R.id.video_activity_rl_del);
            mRlDel.setOnClickListener(this);

            mRlShare = (RelativeLayout) findViewById(R.id.video_activity_rl_share);
            mRlPho = (RelativeLayout) findViewById(R.id.video_activity_rl_pho);
            mRlShare.setOnClickListener(this);
            mRlPho.setOnClickListener(this);
            mRlFullScreen = (RelativeLayout) findViewById(R.id.video_display_fullscreen);
            mRlFullScreen.setOnClickListener(this);
            // 俄语时隐藏分享
            Locale locale = getResources().getConfiguration().locale;
            // Matches on the suffix of the language code, so share is hidden for "ru" and shown
            // for every other language.
            if (locale.getLanguage().endsWith("ru")) {
                mRlShare.setVisibility(View.GONE);
            }else{
                mRlShare.setVisibility(View.VISIBLE);
            }

        }
        mRlBack = (RelativeLayout) findViewById(R.id.video_activity_rl_back);
        mRlBack.setOnClickListener(this);
        mImNext = (ImageView) findViewById(R.id.video_activity_im_next);
        mImPrev = (ImageView) findViewById(R.id.video_activity_im_prev);
        mImNext.setOnClickListener(this);
        mImPrev.setOnClickListener(this);
        mSeekBar = (SeekBar) findViewById(R.id.video_activity_seekbar);
        mTvTime1 = (TextView) findViewById(R.id.video_activity_tv_time1);
        mTvTime2 = (TextView) findViewById(R.id.video_activity_tv_time2);
        mImPlay = (ImageView) findViewById(R.id.video_activity_im_play);
        mImPlay.setOnClickListener(this);
        mRlTitle = (RelativeLayout) findViewById(R.id.video_activity_rl_title);
        mRlControl = (RelativeLayout) findViewById(R.id.video_activity_rl_control);
    }

    // view的初始化
    private void initVideoView() {

        // Returning false leaves the error unhandled, so MediaPlayer goes on to call the
        // completion listener below.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });
        // [进度条]
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                // Only drags by the user seek. The handler's own setProgress calls arrive with
                // fromUser false, so the 500 ms tick never feeds back into a seek.
                if (fromUser) {
                    mVideoView.seekTo(progress);
                }
            }
        });
        // VideoView准备完毕
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                int duration = mVideoView.getDuration();
                // The seek bar max is the duration in milliseconds, so progress values are
                // playback positions in milliseconds and pass straight to seekTo.
                mSeekBar.setMax(duration);
                mVideoView.start();
                mTvTime2.setText(calculatTime(duration));
                // handleMessage has no case for SET_PAUSE_BUTTON, so it has no effect. The progress
                // tick is removed before it is sent again so that only one 500 ms loop runs.
                mHandler.sendEmptyMessage(SET_PAUSE_BUTTON);
                mHandler.removeMessages(PROGRESS_CHANGED);
                mHandler.sendEmptyMessage(PROGRESS_CHANGED);
            }
        });
        // 视频播放完毕
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // On completion the bar shows the full duration and the tick stops. The player
                // rewinds to 0 and shows the play icon, and the controls stay visible because the
                // pending hide is cancelled.
                mSeekBar.setProgress(mVideoView.getDuration());
                mTvTime1.setText(calculatTime(mVideoView.getDuration()));
                mHandler.removeMessages(PROGRESS_CHANGED);
                isPlay = false;
                mVideoView.seekTo(0);
                mImPlay.setImageResource(R.mipmap.icon_video_play);
                mRlTitle.setVisibility(View.VISIBLE);
                mRlControl.setVisibility(View.VISIBLE);
                mHandler.removeMessages(HIDE_VIDEOCONTROL);
            }
        });
        mVideoView.setDrawingCacheEnabled(true);
    }

    /**
     * 如果地址不为空的状态则开始播放
     */
    private void startPlay() {
        // Sets the URI only; playback actually begins in onPrepared. The play icon flips to the
        // playing state right away.
        if (uri != null && mVideoView != null) {
            mVideoView.setVideoURI(uri);
            isPlay = true;
            mImPlay.setImageResource(R.mipmap.icon_video_stop);
        }

    }

    public void deleteFile() {
        // Removes the current source path. If it is a directory, its direct children are deleted
        // first (not recursively); the results of delete are not checked.
        File dirFile = new File(allDataInfoList.get(position).getPath());
        if (dirFile.exists()) {
            if (dirFile.isDirectory()) { // 判断是否是文件夹
                String[] children = dirFile.list();
                // 删除目录中的文件
                for (int i = 0; i < children.length; i++) {
                    new File(dirFile, children[i]).delete();
                }
            }
            dirFile.delete();
        }
    }

    public void deleteFilePho(String path) {
        // Same deletion logic as deleteFile but for any given path; nothing happens when the path
        // does not exist.
        File dirFile = new File(path);
        if (dirFile.exists()) {
            if (dirFile.isDirectory()) { // 判断是否是文件夹
                String[] children = dirFile.list();
                // 删除目录中的文件
                for (int i = 0; i < children.length; i++) {
                    new File(dirFile, children[i]).delete();
                }
            }
            dirFile.delete();
        }
    }

    /**
     * 播放下一个视频
     */
    private void playNextVideo() {
        // A next item exists only when at least two entries remain from position, e.g. size 5:
        // position 3 moves to 4, position 4 shows the last-one toast.
        if ((allDataInfoList.size() - position) > 1) {
            position = position + 1;
            initPath();
            startPlay();
        } else {
            showToastLong(getString(R.string.video_last_one));
        }
    }

    /**
     * 播放上一个视频
     */
    private void playPrevVideo() {
        // Index 0 is the lower bound; otherwise step back, re-resolve the MP4 or source URI and
        // restart.
        if (position == 0) {
            showToastLong(getString(R.string.video_first_one));
        } else {
            position = position - 1;
            initPath();
            startPlay();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_activity_rl_back:
                // Mirrors onBackPressed: in landscape the title-bar back button returns to
                // portrait, and in portrait it closes the activity.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    finish();
                }
                break;
            case R.id.video_activity_rl_share:
                // Opening the share panel first calls disconnectDevice and sets the offline-mode
                // and need-reconnect flags on the application object, unless offline mode is
                // already set.
                if (!mApplication.getIsOffLineMode()) {
                    disconnectDevice();
                    mApplication.setIsOffLineMode(true);
                    mApplication.setIsNeedReconnect(true);
                }
                mLlShare.setVisibility(View.VISIBLE);
                break;
            case R.id.video_activity_video_view:
                // Landscape tap toggles the overlays. If either bar is visible, any pending hide
                // is cancelled and a hide is sent now; otherwise both are shown and a hide is
                // scheduled 3000 ms later.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (mRlTitle.getVisibility() == View.VISIBLE || mRlControl.getVisibility() == View.VISIBLE) {
                        mHandler.removeMessages(HIDE_VIDEOCONTROL);
                        mHandler.sendEmptyMessage(HIDE_VIDEOCONTROL);
                    } else {
                        mRlTitle.setVisibility(View.VISIBLE);
                        mRlControl.setVisibility(View.VISIBLE);
                        mHandler.sendEmptyMessageDelayed(HIDE_VIDEOCONTROL, 3000);
                    }
                }
                break;
            case R.id.video_activity_im_play:
                // Pausing also stops the progress tick. Resuming removes any queued tick before
                // sending a new one, so only one 500 ms loop ever runs.
                if (isPlay) {
                    mVideoView.pause();
                    mHandler.removeMessages(PROGRESS_CHANGED);
                    isPlay = false;
                    mImPlay.setImageResource(R.mipmap.icon_video_play);
                } else {
                    mVideoView.start();
                    mHandler.removeMessages(PROGRESS_CHANGED);
                    mHandler.sendEmptyMessage(PROGRESS_CHANGED);
                    isPlay = true;
                    mImPlay.setImageResource(R.mipmap.icon_video_stop);
                }
                break;

            case R.id.video_activity_im_next:
                // 下一个
                playNextVideo();
                break;
            case R.id.video_activity_im_prev:
                playPrevVideo();
                break;
            case R.id.video_activity_rl_del:
                // 删除
                showDele();
                break;
            case R.id.video_display_fullscreen:
                videoFullScreen();
                break;
            case R.id.video_activity_ll_share_wx:
                // 分享
                int size = (int) FileSizeUtil.getFileOrFilesSize(getMP4Path(), 2);
                // A size of 0 means the MP4 is absent. The user then sees encode progress if the
                // service is encoding, or the dialog offering to convert.
                if (size == 0) {
                    if (EncodeAVIToMP4Service.getIsEncoding()) {
                        // Progress is the elapsed time since the stored "time_updata_sucess" value
                        // divided by 600 ms, e.g. 30,000 ms elapsed gives 50.
                        int progress = (int) ((System.currentTimeMillis() - PreferenceUtils.getLong(getApplication(),
                                "time_updata_sucess", 0L)) / 600L);
                        showProgressWindow(progress);
                    } else {

                        showShare();
                    }
                } else if (size >= 10240) {
                    // FileSizeUtil reports the size in the unit selected by argument 2; at 10240
                    // or more in that unit the file is refused with a toast instead of being sent.
                    showToastLong(getString(R.string.video_wjgd));
                } else {
                    // Only the converted MP4 is ever shared to WX, never the original recording.
                    shareWX(WXSceneSession, getMP4Path());
                }
                break;

            case R.id.video_activity_ll_share_facebook:
                shareVideo("com.facebook.katana");
                break;
            case R.id.video_activity_ll_share_twitter:
                shareVideo("com.twitter.android");
                break;
            case R.id.video_activity_ll_share_whatsapp:
                shareVideo("com.whatsapp");
                break;
            case R.id.video_activity_ll_share_other:
                //分享
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getMP4Path())));
                shareIntent.setType("video/*");//此处可发送多种文件
                startActivity(Intent.createChooser(shareIntent, ""));
                break;
            case R.id.video_activity_btn_cancle:
                mLlShare.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void shareVideo(String packageName) {

        Intent shareIntent = new Intent();
        // setPackage limits the send intent to the given app. The intent has no action set, and it
        // still goes through a chooser.
        shareIntent.setPackage(packageName);
        String path = getMP4Path();
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        shareIntent.setType("video/*");//此处可发送多种文件
        startActivity(Intent.createChooser(shareIntent, ""));
    }

    private void showProgressWindow(int progress) {
        // Anchors the window on the video view and disables outside touches, then starts the
        // PROGRESS_SUCESS poll 1000 ms later.
        progressWindow = new ProgressWindow(VideoPlayerActivity.this, playListener);
        progressWindow.setOutsideTouchable(false);
        progressWindow.showPopupWindow(mVideoView);
        progressWindow.setProgress(progress);
        mHandler.sendEmptyMessageDelayed(PROGRESS_SUCESS, 1000);
    }

    public void saveMyBitmap(Bitmap mBitmap, String bitName) {
        // Writes the bitmap as JPEG at quality 100 to "<external>/<appName>/photo/<bitName>.JPG".
        // A null bitmap or a stream that cannot be opened returns without writing.
        if (mBitmap == null)
            return;
        // 根据文件路径，创建文件对象
        File f = new File(Environment.getExternalStorageDirectory().getPath() + "/" + mApplication.getAppName()
                + "/photo/" + bitName + ".JPG");
        FileOutputStream fOut = null;
        // 执行try,catch
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // mBitmap是位图对象，以压缩后的jpg图像格式，将对象中的位图信息写入到文件里面，也就是保存图片啦
        // 可以调用Bitmap.compress方法。
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        // Flush and close sit in separate try blocks, so a failed flush still lets the stream
        // close.
        try {
            // 将FileOutputStream缓存的数据Flush到文件
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // 将FileOutputStream输出流关闭
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 分享视频文件到微信
    private void shareWX(int Scene, String videoPath) {
        // Wraps the file path in a WX file object titled with the app name and sends it to the
        // given scene; the request id comes from buildTransaction.
        WXFileObject file = new WXFileObject();
        WXMediaMessage msg = new WXMediaMessage();
        file.setFilePath(videoPath);
        msg.mediaObject = file;
        msg.title = getString(R.string.app_name);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("file");
        req.message = msg;
        req.scene = Scene;
        api.sendReq(req);
    }

    private String buildTransaction(String type) {
        // Request ids are the type plus the current millisecond time, e.g. "file" followed by the
        // millis, so two shares in the same millisecond get equal ids.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    // 显示对话框提示是否转码后分享视频
    private void showShare() {
        // Asks whether to convert before sharing; shareListener handles the answer and shares the
        // twoDialog field with showDele.
        twoDialog = new TwoDialog(VideoPlayerActivity.this, getString(R.string.dialog_tip), getString(R.string
                .video_should_zm), shareListener);
        twoDialog.show();
    }

    private void showDele() {
        // Each call replaces the twoDialog field, which the listeners dismiss, so the latest
        // dialog is the one they close.
        twoDialog = new TwoDialog(VideoPlayerActivity.this, getString(R.string.dialog_tip), getString(R.string
                .video_del), deleFileListener);
        twoDialog.show();
    }

    private void videoFullScreen() {
        // Requests landscape only from portrait; in landscape the button is absent because the
        // view is not looked up.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    // 延时处理
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, so views can be touched here. Each case below handles one
            // code sent by this activity.
            switch (msg.what) {
                case HIDE_VIDEOCONTROL:
                    // 横屏时隐藏上下任务栏
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // Hides only when both bars are visible and the screen is landscape, so a
                        // delayed hide that arrives after rotating to portrait changes nothing.
                        if (mRlTitle.getVisibility() == View.VISIBLE && mRlControl.getVisibility() == View
                                .VISIBLE) {
                            mRlTitle.setVisibility(View.INVISIBLE);
                            mRlControl.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                case PROGRESS_CHANGED:
                    if (mVideoView != null) {
                        mSeekBar.setProgress(mVideoView.getCurrentPosition());
                        mTvTime1.setText(calculatTime(mVideoView.getCurrentPosition()));
                        // Re-posting itself every 500 ms keeps the bar and elapsed time in step.
                        // The loop ends when PROGRESS_CHANGED messages are removed on pause,
                        // completion or destroy.
                        mHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);
                    } else {
                        return;
                    }
                    break;
                case IS_PAUSE_BUTTON:
                    // Toggles both the player and isPlay in one step; the icon set here is the
                    // opposite pairing from the one onClick uses.
                    if (isPlay) {
                        mVideoView.start();
                        mImPlay.setImageResource(R.mipmap.icon_video_play);
                    } else {
                        mVideoView.pause();
                        mImPlay.setImageResource(R.mipmap.icon_video_stop);
                    }
                    isPlay = !isPlay;
                    break;
                case PAUSE:
                    if (mVideoView != null) {
                        mVideoView.pause();
                    }
                    break;
                case PROGRESS_SUCESS:
                    // While encoding continues, progress is recomputed from the stored start time
                    // every 500 ms, and only as long as the window stays open. Once encoding
                    // stops, the window is set to 100 and closed, and the done toast shows.
                    if (EncodeAVIToMP4Service.getIsEncoding()) {
                        if (progressWindow.isShowing()) {
                            progressWindow.setProgress((int) ((System.currentTimeMillis() - PreferenceUtils.getLong
                                    (getApplication(), "time_updata_sucess", 0L)) / 600L));
                            mHandler.removeMessages(PROGRESS_SUCESS);
                            mHandler.sendEmptyMessageDelayed(PROGRESS_SUCESS, 500);
                        }
                    } else {
                        if (progressWindow.isShowing()) {
                            progressWindow.setProgress(100.0F);
                            progressWindow.dismiss();
                        }
                        showToastLong(getString(R.string.video_bmwc));
                    }
                    break;

                case FFMPEG_CODE_SUCCESS:
                    showToast(getString(R.string.video_sucess));
                    break;
                case FFMPEG_CODE_FAILED:
                    showToast(getString(R.string.video_err));
                    break;
            }

            // The base Handler's handleMessage is still called for every code after the switch.
            super.handleMessage(msg);
        }
    };

    /**
     * All three Facebook result callbacks have empty bodies, so outcomes are not acted on.
     */
    private FacebookCallback facebookCallback = new FacebookCallback() {
        @Override
        public void onSuccess(Object o) {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException e) {

        }
    };



    @Override
    protected void onStart() {
        super.onStart();
        // Restores the position the receiver recorded when Home was pressed, then clears the
        // static flag so a later plain restart does not seek again.
        if (isPressHome) {
            mVideoView.seekTo(videoPlayingPosition);
            mSeekBar.setProgress(videoPlayingPosition);
            isPressHome = false;
            videoPlayingPosition = 0;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After recreation, for example on rotation, the saved index and position are reapplied.
        // getInt falls back to 0 when a key is absent, so a missing value means the first file or
        // the start.
        position = savedInstanceState.getInt("video_position");
        initPath();
        startPlay();
        mVideoView.seekTo(savedInstanceState.getInt("videoPlayingPosition"));
        mSeekBar.setProgress(savedInstanceState.getInt("videoPlayingPosition"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the playback position in milliseconds and the list index under the keys that
        // onRestoreInstanceState reads.
        outState.putInt("videoPlayingPosition", mVideoView.getCurrentPosition());
        outState.putInt("video_position", position);
    }

    @Override
    protected void onDestroy() {
        // Stops playback and both repeating handler loops before the receiver is unregistered, so
        // no tick touches views after teardown.
        mVideoView.stopPlayback();
        mHandler.removeMessages(PROGRESS_CHANGED);
        mHandler.removeMessages(PROGRESS_SUCESS);
        unregisterReceiver(mHomeKeyEventReceiver);
        super.onDestroy();
    }

    private String calculatTime(int milliSecondTime) {
        // Splits milliseconds into fields with integer division, e.g. 3,725,000 gives hour 1,
        // minute (125,000 / 60000) 2 and second (5,000 / 1000) 5, formatted as "01:02:05".
        int hour = milliSecondTime / 3600 / 1000;
        int minute = (milliSecondTime - (hour * 60 * 60 * 1000)) / 60000;
        int seconds = (milliSecondTime - (hour * 60 * 60 * 1000) - (minute * 60 * 1000)) / 1000;
        if (seconds >= 60) {
            seconds = seconds % 60;
            minute = minute + seconds / 60;
        }
        if (minute >= 60) {
            minute = minute % 60;
            hour = hour + minute / 60;
        }
        String sh = "";
        String sm = "";
        String ss = "";

        // Each field below 10 gets a leading zero; larger values are printed as they are, so hours
        // can exceed two digits.
        if (hour < 10) {
            sh = "0" + String.valueOf(hour);
        } else {
            sh = String.valueOf(hour);
        }
        if (minute < 10) {
            sm = "0" + String.valueOf(minute);
        } else {
            sm = String.valueOf(minute);
        }
        if (seconds < 10) {
            ss = "0" + String.valueOf(seconds);
        } else {
            ss = String.valueOf(seconds);
        }
        return sh + ":" + sm + ":" + ss;
    }
}
