/*
 * Runs a network TV receiver screen. In onResume it connects DVBClient; onConnected opens the
 * device and either shows the first-run guide or plays the current channel. A pipe is handed from
 * VideoGLSurfaceView to the client, and the picture is sized to the right aspect ratio. Client
 * events, battery broadcasts and timers all become messages on mUpdateUIHandler, which updates the
 * views. The field mPageID records which overlay is open: control bar, channel list, EPG, media,
 * audio tracks, or one of the settings pages. Every hide method checks mPageID before acting, so
 * the order of show and hide calls matters. Touches, gestures and keys switch overlays, change
 * channel or volume, and start recordings. On ATSC a timer checks programme ratings and may block
 * playback behind a password dialog.
 */
package com.evmero.nettv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Evtatro.tvservice.DVBClient;
import com.Evtatro.tvservice.DVBEvent;
import com.Evtatro.util.AssetsUtil;
import com.Evtatro.util.TVDimension;
import com.Evtatro.util.UsbDRV;
import com.evmero.dvbcodec.ui.VideoGLSurfaceView;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * The activity is also the listener for RatingDialog (a correct password restarts playback) and
 * for ChannelFragment (a picked channel is played, or the EPG page is opened).
 */
public class MainActivity extends Activity implements RatingDialog.RatingDialogListener,
		ChannelFragment.ChannelListListener {
	static {
		// Loads the native library once, when the class is initialised, before any instance is
		// created.
		System.loadLibrary("DVBCodec");
	}

	private static String TAG = "MainActivity";
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	/**
	 * Custom broadcast action registered in onResume; the receiver passes its media_name extra to
	 * the MediaFragment dialog.
	 */
	public static final String ACTION_MEDIA_DELETE = "com.evmero.padtv.media.delete";
	private Context mContext;
	private GestureDetector mGestureDetector;
	// layout
	private RelativeLayout mLayoutControlbar;
	private RelativeLayout mLayoutVolume;
	private LinearLayout mLayoutLeftbar;
	private LinearLayout mLayoutRightbar;
	private RelativeLayout mLayoutSettingContent;
	private RelativeLayout mLayoutSettingList;
	private LinearLayout mLayoutSetting;
	private LinearLayout mLayoutRecord;
	private LinearLayout mLayoutAudio;
	private RelativeLayout mLayoutGuide;
	private LinearLayout mLayoutNoDevice;
	private LinearLayout mLayoutNoSignal;
	private ImageView mImageLoading;
	private AnimationDrawable mAnimationLoading;
	private ImageView mImageSignal;
	private ImageView mImageEnergy;
	private ImageView mImageChannelLogo;
	private ImageView mImageFav;
	private ImageView mImageFM;
	private ImageView mImageRecord;
	private ImageView mImageVolume;
	private ImageView mImageAudioDiv1;
	private ImageView mImageAudioDiv2;
	private ImageView mImageAudioDiv3;
	private TextView mTextChannelName;
	private TextView mTextFirstEPG;
	private TextView mTextSecondEPG;
	private TextView mTextTime;
	private TextView mTextRecord;
	private TextView mTextVolume;
	private AboutFragment mAboutFragment;
	private ScanFragment mScanFregment;
	private ParentControlFragment mPGFregment;
	private UpgradeFragment mUpgradeFregment;
	private ImageView mBtnSetting;
	private ImageView mBtnAudio;
	private ImageView mBtnMedia;
	private Button mBtnRecord;
	private ImageView mBtnEPG;
	private ImageView mBtnChannelList;
	private ImageView mBtnScreenMode;
	private Button mBtnAudioTrack0;
	private Button mBtnAudioTrack1;
	private Button mBtnAudioTrack2;
	private Button mBtnAudioTrack3;
	private Button mBtnSearchDevice;
	private Button mBtnGuide;
	private ListView mListSetting;
	private SettingAdapter mAdapterSetting;
	private ArrayList<HashMap<String, Object>> mArraySetting;
	/**
	 * Recording state. While recording, mRecordTime holds the start time in wall-clock
	 * milliseconds; it is 0 otherwise. The once-a-second MSG_UPDATE_RECORD tick shows the time
	 * elapsed since that start.
	 */
	private boolean mIsRecord = false;
	private long mRecordTime = 0;
	/**
	 * Read only by the row loop in checkProgramBlock, which stops after the first row while this
	 * is true.
	 */
	private boolean isDayChanged = false;
	/**
	 * Starts true, so the first muteVolume call flips it to false and unmutes the music stream.
	 */
	private boolean isMute = true;
	VideoGLSurfaceView mVideoGLSurfaceView;
	SharedPreferences m_Last;
	// page
	private final int PAGE_SETTING = 1;
	private final int PAGE_SCAN = 2;
	private final int PAGE_SCAN_START = 5;
	private final int PAGE_CHANNEL_LIST = 6;
	private final int PAGE_EPG = 7;
	private final int PAGE_BAR = 8;
	private final int PAGE_FAV_LIST = 9;
	private final int PAGE_MEDIA_LIST = 10;
	private final int PAGE_UPGRADE = 11;
	private final int PAGE_AUDIO_LIST = 12;
	private final int PAGE_ABOUT = 13;
	private final int PAGE_PARENT_CONTROL = 15;
	private final int PAGE_NULL = 0xff;
	// message
	private final int MSG_UPDATE_ENERGY = 1;
	private final int MSG_HIDE_BAR = 2;
	private final int MSG_UPDATE_SCAN = 6;
	private final int MSG_NEW_CHANNEL = 7;
	private final int MSG_SCAN_FINISHED = 8;
	private final int MSG_SIGNAL_QUALITY = 10;
	private final int MSG_UPDATE_RECORD = 11;
	private final int MSG_NO_SIGNAL = 12;
	private final int MSG_HIDE_VOLUME = 14;
	// Screen mode
	private final int SCREEN_MODE_4_3 = 1;
	private final int SCREEN_MODE_16_9 = 2;
	private final int SCREEN_MODE_16_10 = 3;
	private final int SCREEN_MODE_FULL_SCREEN = 4;
	private int mScreenMode = SCREEN_MODE_4_3;
	// sharepreference
	private final String SHARE_FILE = "config";
	private final String SHARE_FIRST_RUN = "first_run";
	/**
	 * Records the overlay that is open. Hide methods act only when it matches, and showBar and
	 * hideBar reset it.
	 */
	private int mPageID = PAGE_NULL;
	/**
	 * Milliseconds before the control bar and the volume indicator hide themselves.
	 */
	private int TIMEOUT = 3000;
	/**
	 * Fling limits in pixels, and minimum speed, used by onFling to tell a horizontal channel
	 * swipe from other motion.
	 */
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MAX_OFF_PATH = 100;
	private static final int SWIPE_THRESHOLD_VELOCITY = 10;
	// dvb-client
	public DVBClient mDVBClient = null;
	/**
	 * Set true only after open_device succeeds in onConnected. Until then MSG_NO_SIGNAL messages
	 * are logged and dropped.
	 */
	private boolean mIsConnected = false;
	private boolean mIsShake = false;
	// delivery
	private final int DVB_DVBS = 0;
	private final int DVB_ATSC = 1;
	private final int DVB_DVBT = 2;
	private final int DVB_DVBC = 3;
	private final int DVB_CLEAR_QAM = 4;
	/**
	 * True while the current channel has a Video_pid of 0. The no-signal handling uses it to bring
	 * the radio icon back once the signal locks.
	 */
	private boolean mIsRaido = false;
	/**
	 * Folder under external storage where recordings are written; only this one level is created.
	 */
	private final String PATH_MEDIA = "PADTV_HD_media";
	/**
	 * Extras from the launching intent; may be null. onConnected takes the server address from its
	 * active_Ip entry when present.
	 */
	Bundle mbundle = null;
	public AssetsUtil mAssetsUtil;
	/**
	 * While false, onResume attaches the event listener and connects the client.
	 */
	private boolean mIsShowPermission = false;
	private RatingDialog ratingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Log capture runs before super.onCreate. The old file is removed, the logcat buffer is
		// cleared, and a second logcat process then keeps writing to the file. If either exec
		// fails, a toast is shown and startup continues.
		String filePath = Environment.getExternalStorageDirectory()
				+ "/logcat.txt";
		try {
			File logFile = new File(filePath);
			// 如果文件存在，删除它，目的是用于保存最新的日志
			if (logFile.exists()) {
				logFile.delete();
			}
			// 运行命令，将日志保存到我们的新建日志文件中
			// 清理
			Runtime.getRuntime().exec(new String[] { "logcat", "-c" });
			// 写
			Runtime.getRuntime().exec(new String[] { "logcat", "-f", filePath });
		} catch (IOException e) {
			Toast.makeText(MainActivity.this, "!!Cannot write log",
					Toast.LENGTH_SHORT).show();
		}

		super.onCreate(savedInstanceState);
		mContext = this;
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Loading
		mImageLoading = (ImageView) findViewById(R.id.image_loading);

		mVideoGLSurfaceView = (VideoGLSurfaceView) findViewById(R.id.videoGLSurfaceViewID);
		// Surface touches go through mTouchListener, which passes them to mGestureDetector. Size
		// events arrive in mOnEventListener and pick the aspect mode.
		mVideoGLSurfaceView.setOnTouchListener(mTouchListener);
		mVideoGLSurfaceView.setOnClickListener(mClickListener);
		mVideoGLSurfaceView.setEventListener(mOnEventListener);
		mVideoGLSurfaceView.setLongClickable(true);
		mLayoutControlbar = (RelativeLayout) findViewById(R.id.control_bar);
		mLayoutLeftbar = (LinearLayout) findViewById(R.id.left_bar);
		mLayoutRightbar = (LinearLayout) findViewById(R.id.right_bar);
		mLayoutNoDevice = (LinearLayout) findViewById(R.id.layout_no_device);
		mLayoutNoSignal = (LinearLayout) findViewById(R.id.layout_no_signal);
		mImageFM = (ImageView) findViewById(R.id.image_radio);
		mTextChannelName = (TextView) findViewById(R.id.text_channelname);
		mTextFirstEPG = (TextView) findViewById(R.id.text_firstepg);
		mTextSecondEPG = (TextView) findViewById(R.id.text_secondepg);
		mTextTime = (TextView) findViewById(R.id.text_time);
		mImageChannelLogo = (ImageView) findViewById(R.id.image_channelImage);
		mImageFav = (ImageView) findViewById(R.id.image_favorite);
		mImageEnergy = (ImageView) findViewById(R.id.image_energy);
		mImageSignal = (ImageView) findViewById(R.id.image_signal);
		mBtnRecord = (Button) findViewById(R.id.button_record);
		mBtnRecord.setOnClickListener(mClickListener);
		mBtnEPG = (ImageView) findViewById(R.id.button_epg);
		mBtnEPG.setOnClickListener(mClickListener);
		mBtnChannelList = (ImageView) findViewById(R.id.button_channellist);
		mBtnChannelList.setOnClickListener(mClickListener);
		mBtnScreenMode = (ImageView) findViewById(R.id.button_screenmode);
		mBtnScreenMode.setOnClickListener(mClickListener);
		// The button starts at 4:3; the first onSize replaces this with the channel's saved mode
		// or the picture's ratio.
		mScreenMode = SCREEN_MODE_4_3;
		mBtnScreenMode.setImageResource(R.drawable.btn_screen_4_3);
		mBtnSearchDevice = (Button) findViewById(R.id.button_searching_device);
		mBtnSearchDevice.setOnClickListener(mClickListener);
		mBtnAudio = (ImageView) findViewById(R.id.button_audio);
		mBtnAudio.setOnClickListener(mClickListener);
		mBtnMedia = (ImageView) findViewById(R.id.button_media);
		mBtnMedia.setOnClickListener(mClickListener);
		mBtnSetting = (ImageView) findViewById(R.id.button_setting);
		mBtnSetting.setOnClickListener(mClickListener);
		mLayoutRecord = (LinearLayout) findViewById(R.id.layout_record);
		mImageRecord = (ImageView) findViewById(R.id.image_record);
		mTextRecord = (TextView) findViewById(R.id.text_record);
		mLayoutVolume = (RelativeLayout) findViewById(R.id.layout_volume);
		mImageVolume = (ImageView) findViewById(R.id.image_volume);
		mTextVolume = (TextView) findViewById(R.id.text_volume);

		mbundle = getIntent().getExtras();
		mGestureDetector = new GestureDetector(this, mGestureListener);

		// The client is only created here. Connecting happens in onResume, so every resume
		// reconnects after onPause has disconnected.
		mDVBClient = new DVBClient(this);
		String state = Environment.getExternalStorageState();
		// AssetsUtil is created only when external storage is mounted.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Assets go under the app's internal files directory, even though the check above
			// tests external storage. Country, setting (for DVB-T) and parental lists are prepared
			// for later pages.
			String strPath = getFilesDir().getAbsolutePath();
			Log.d(TAG, "path=" + strPath);
			mAssetsUtil = new AssetsUtil(this, strPath);
			mAssetsUtil.initAssetsResource();
			mAssetsUtil.initCountryList();
			mAssetsUtil.initSettingList(DVB_DVBT);
			mAssetsUtil.initPGList();
		}
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
		// at once and the battery icon is filled without waiting for a change.
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(ACTION_MEDIA_DELETE);
		registerReceiver(mBroadcastReceiver, intentFilter);
		Log.d(TAG, "onResume : >>>>>>>>>>" + mIsShowPermission);
		// The connection result arrives in mEventListener.onConnected, which opens the device and
		// starts playback.
		if (!mIsShowPermission) {
			mDVBClient.setEventListener(mEventListener);
			mDVBClient.connect();
		}

	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		unregisterReceiver(mBroadcastReceiver);
		hideAllViews();
		stopPlay();
		mDVBClient.close_device();
		mDVBClient.disconnect();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	/**
	 * event to receiver battery change, screen on/off
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Converts level and scale to a percentage. For example level 45 at scale 50 gives
			// 45*100/50 = 90, sent as "90%" in obj and 90 in arg1. A missing extra defaults level
			// to 0 and scale to 100.
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				int levelBT = intent.getIntExtra("level", 0);
				int scaleBT = intent.getIntExtra("scale", 100);
				int per = levelBT * 100 / scaleBT;
				String strPercent = per + "%";
				Message msg = mUpdateUIHandler.obtainMessage(MSG_UPDATE_ENERGY);
				msg.obj = strPercent;
				msg.arg1 = per;
				mUpdateUIHandler.sendMessage(msg);
			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				Log.d(TAG, "screen off");
			} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				Log.d(TAG, "screen on");
			} else if (ACTION_MEDIA_DELETE.equals(intent.getAction())) {
				Log.d(TAG, "ACTION_MEDIA_DELETE name="
						+ intent.getStringExtra("media_name"));
				Bundle bundle = new Bundle();
				bundle.putInt("type", 0);
				bundle.putString("media_name",
						intent.getStringExtra("media_name"));
				// The media fragment is a static fragment in the layout, found by id, and is asked
				// to show its dialog with type 0 for the named file.
				MediaFragment mediaFragment = (MediaFragment) getFragmentManager()
						.findFragmentById(R.id.fragment_media);
				mediaFragment.showDialog(bundle);
			}
		}
	};

	/**
	 * Handler to update UI by main thread
	 */
	Handler mUpdateUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Created on the activity's thread, so every case here runs there and may touch views.
			// DVBClient events reach the views only through these messages.
			Log.d(TAG, ">>>>>>>>>>>>>Message" + msg.arg1);
			switch (msg.what) {
			case MSG_UPDATE_ENERGY:
				updateEnergyImage(msg.arg1);
				break;
			case MSG_HIDE_BAR:
				hideBar();
				break;
			case MSG_UPDATE_SCAN:
				// arg1 is the scan percentage and obj is the formatted frequency text.
				// mScanFregment must already have been created by initScanView.
				mScanFregment.UpdateScanProgress(msg.arg1, msg.obj.toString());
				break;
			case MSG_NEW_CHANNEL:
				mScanFregment.UpdateScanChannelNum(mDVBClient.getChannelSize());
				break;
			case MSG_SCAN_FINISHED:
				mScanFregment.ScanFinished();
				// When the scan ends and found at least one channel, searching stops and the first
				// channel, index 0, starts playing.
				if (mDVBClient.getChannelSize() > 0) {
					mDVBClient.stopSeachChannel();
					startPlay(0);
				}
				break;
			case MSG_SIGNAL_QUALITY:
				// Signal strength is refreshed only while the control bar is showing; showBar
				// requests it each time it runs.
				if (mPageID == PAGE_BAR)
					updateSignalImage();
				break;
			case MSG_UPDATE_RECORD:
				// Elapsed milliseconds are formatted as mm:ss in UTC so no zone offset is added.
				// For example 75,000 ms shows 01:15. Hours are not shown, so 3,660,000 ms also
				// shows 01:00. The message posts itself again every second until the record button
				// removes it.
				long systemTime = System.currentTimeMillis();
				long currentTime = systemTime - mRecordTime;
				if (currentTime >= 0) {
					Date date = new Date(currentTime);
					SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
					formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
					String strTime = formatter.format(date);
					Log.d(TAG, "Record time is " + strTime);
					mTextRecord.setText(strTime);
				}
				mUpdateUIHandler.sendEmptyMessageDelayed(MSG_UPDATE_RECORD,
						1000);
				break;
			case MSG_NO_SIGNAL:
				Log.d(TAG, "MSG_NO_SIGNAL " + msg.arg1);
				if (!mIsConnected) {
					Log.d(TAG, "MSG_NO_SIGNAL IsConnected:" + mIsConnected);
					break;
				}
				// A locked signal hides the no-signal screen, restoring the radio icon for
				// audio-only channels. No signal shows it. A lost box, idle or playing, switches to
				// the no-device screen. Each branch checks visibility first, so repeated events do
				// nothing.
				switch (msg.arg1) {
				case DVBClient.SIGNAL_LOCKED:
					if (mLayoutNoSignal.getVisibility() == View.VISIBLE) {
						mLayoutNoSignal.setVisibility(View.GONE);
						if (mIsRaido)
							mImageFM.setVisibility(View.VISIBLE);
					}
					break;
				case DVBClient.SIGNAL_LOST_IDLE:
					if (mLayoutNoDevice.getVisibility() == View.GONE) {
						hideLoadingView();
						hideAllViews();
						mLayoutNoDevice.setVisibility(View.VISIBLE);
					}
					break;
				case DVBClient.SIGNAL_LOST_PLAYING:
					if (mLayoutNoDevice.getVisibility() == View.GONE) {
						stopPlay();
						hideAllViews();
						mLayoutNoDevice.setVisibility(View.VISIBLE);
					}
					break;
				case DVBClient.SIGNAL_NONE:
					if (mLayoutNoSignal.getVisibility() == View.GONE) {
						mLayoutNoSignal.setVisibility(View.VISIBLE);
						mImageFM.setVisibility(View.GONE);
						hideLoadingView();
					}
					break;
				}
				break;
			case MSG_HIDE_VOLUME:
				hideVolume();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Slides each bar in only when it is invisible, so repeated calls do not replay the animation.
	 * It then sets the HH:mm clock in the device zone, refreshes the two EPG lines, restarts the
	 * auto-hide timer and asks for a signal update.
	 */
	private void showBar() {
		mPageID = PAGE_BAR;
		if (mLayoutControlbar.getVisibility() == View.INVISIBLE) {
			mLayoutControlbar.setVisibility(View.VISIBLE);
			mLayoutControlbar.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.bottom_in));
		}
		if (mLayoutLeftbar.getVisibility() == View.INVISIBLE) {
			mLayoutLeftbar.setVisibility(View.VISIBLE);
			mLayoutLeftbar.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.left_in));
		}
		if (mLayoutRightbar.getVisibility() == View.INVISIBLE) {
			mLayoutRightbar.setVisibility(View.VISIBLE);
			mLayoutRightbar.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.right_in));
		}
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		String strTime = formatter.format(date);
		mTextTime.setText(strTime);
		showEPG();
		// Removing before sending leaves at most one pending hide, so the bar hides TIMEOUT ms
		// after the latest call.
		mUpdateUIHandler.removeMessages(MSG_HIDE_BAR);
		mUpdateUIHandler.sendEmptyMessageDelayed(MSG_HIDE_BAR, TIMEOUT);
		mUpdateUIHandler.sendEmptyMessage(MSG_SIGNAL_QUALITY);
	}

	/**
	 * hideAudioList must run before mPageID is reset, because it acts only while the page is
	 * PAGE_AUDIO_LIST. Each slide-out animation starts before the bar is made invisible.
	 */
	private void hideBar() {
		hideAudioList();
		mPageID = PAGE_NULL;
		mUpdateUIHandler.removeMessages(MSG_HIDE_BAR);
		if (mLayoutControlbar.getVisibility() == View.VISIBLE) {
			mLayoutControlbar.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.bottom_out));
			mLayoutControlbar.setVisibility(View.INVISIBLE);
		}
		if (mLayoutLeftbar.getVisibility() == View.VISIBLE) {
			mLayoutLeftbar.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.left_out));
			mLayoutLeftbar.setVisibility(View.INVISIBLE);

		}
		if (mLayoutRightbar.getVisibility() == View.VISIBLE) {
			mLayoutRightbar.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.right_out));
			mLayoutRightbar.setVisibility(View.INVISIBLE);
		}
		if (mLayoutAudio != null) {
			mLayoutAudio.setVisibility(View.GONE);
		}
	}

	/**
	 * Chooses an icon and a percentage. With max 15, max/2 is 7: value 15 gives level 3, 7 to 14
	 * give level 2, 1 to 6 give level 1, and 0 gives level 0. The label for 7 is 7*100/15 = 46%.
	 * The indicator hides after TIMEOUT.
	 */
	private void showVolume(int value, int max) {
		if (mLayoutVolume.getVisibility() == View.GONE) {
			mLayoutVolume.setVisibility(View.VISIBLE);
		}
		if (value == max) {
			mImageVolume.setBackgroundResource(R.drawable.image_volume_3);
		} else if (value >= max / 2) {
			mImageVolume.setBackgroundResource(R.drawable.image_volume_2);
		} else if (value > 0) {
			mImageVolume.setBackgroundResource(R.drawable.image_volume_1);
		} else if (value == 0) {
			mImageVolume.setBackgroundResource(R.drawable.image_volume_0);
		}
		mTextVolume.setText(value * 100 / max + "%");
		mUpdateUIHandler.removeMessages(MSG_HIDE_VOLUME);
		mUpdateUIHandler.sendEmptyMessageDelayed(MSG_HIDE_VOLUME, TIMEOUT);
	}

	private void hideVolume() {
		mUpdateUIHandler.removeMessages(MSG_HIDE_VOLUME);
		if (mLayoutVolume.getVisibility() == View.VISIBLE) {
			mLayoutVolume.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up the settings views the first time it runs; the scan, parental, upgrade and about
	 * pages reuse mLayoutSettingContent from here, so this must be called before them. The list
	 * gets a layout weight of 2 and its items come from mAssetsUtil.
	 */
	private void initSettingView() {
		mPageID = PAGE_SETTING;
		mLayoutSetting = (LinearLayout) findViewById(R.id.layout_setting);
		mLayoutSettingContent = (RelativeLayout) findViewById(R.id.layout_setting_content);
		mLayoutSettingList = (RelativeLayout) findViewById(R.id.layout_setting_list);
		mListSetting = (ListView) findViewById(R.id.list_setting);
		mLayoutSetting.setOnTouchListener(mTouchListener);
		mLayoutSettingContent.setOnTouchListener(mTouchListener);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f);
		mLayoutSettingList.setLayoutParams(params);

		mLayoutSetting.setVisibility(View.VISIBLE);
		mLayoutSettingList.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.right_in));

		mListSetting.setOnItemClickListener(mSettingClickListener);

		mArraySetting = mAssetsUtil.getSettingList();
		mAdapterSetting = new SettingAdapter(
				this,
				mArraySetting,
				R.layout.setting_item,
				new String[] { "setting_icon", "setting_name" },
				new int[] { R.id.image_setting, R.id.text_setting });

		mListSetting.setAdapter(mAdapterSetting);
		mAdapterSetting.setMode(0);
		mAdapterSetting.notifyDataSetChanged();
	}

	/**
	 * Acts only on the top-level settings page. Each sub-page hides the shared container and the
	 * settings layout through its own hide method.
	 */
	private void hideSettingView() {
		if (mPageID == PAGE_SETTING) {
			mLayoutSettingContent.removeAllViews();
			mLayoutSettingContent.setVisibility(View.INVISIBLE);
			mLayoutSetting.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears the shared container and adds a new ScanFragment tagged "Scan" on each call. The
	 * transaction commit runs later, so the fragment object exists before its views do.
	 */
	private void initScanView() {
		mPageID = PAGE_SCAN;
		mLayoutSettingContent.setVisibility(View.VISIBLE);

		mLayoutSettingContent.removeAllViews();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		mScanFregment = new ScanFragment();
		transaction.add(R.id.layout_setting_content, mScanFregment, "Scan");
		transaction.commit();
	}

	/**
	 * Removes the fragment first, then empties and hides the container and the settings layout.
	 */
	private void hideScanView() {
		if (mPageID == PAGE_SCAN) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.remove(mScanFregment);
			transaction.commit();
			mLayoutSettingContent.removeAllViews();
			mLayoutSettingContent.setVisibility(View.INVISIBLE);
			mLayoutSetting.setVisibility(View.GONE);
		}
	}

	/**
	 * The page id passed in becomes mPageID; hideChannelList accepts either the channel or the
	 * favourite list.
	 */
	private void initChannelList(int pageID) {
		mPageID = pageID;
		ChannelFragment chFragment = (ChannelFragment) getFragmentManager()
				.findFragmentById(R.id.fragment_channel);
		chFragment.showChannelFragment();
	}

	private void hideChannelList() {
		if (mPageID == PAGE_CHANNEL_LIST || mPageID == PAGE_FAV_LIST) {
			ChannelFragment chFragment = (ChannelFragment) getFragmentManager()
					.findFragmentById(R.id.fragment_channel);
			chFragment.hideChannelFragment();
		}
	}

	/**
	 * Track names come from the current channel's aud_langArray. If it is null, nothing opens and
	 * mPageID is unchanged. For n names, the first n buttons get the names and n-1 dividers are
	 * shown, so three tracks show buttons 0 to 2 and dividers 1 and 2. A length outside 1 to 4
	 * matches no case and sets no button.
	 */
	private void initAudioList() {
		String[] audioArray = mDVBClient.get_channel_info(
				mDVBClient.getCurrentChannelIndex()).getStringArray(
				"aud_langArray");
		if (audioArray != null) {

			mPageID = PAGE_AUDIO_LIST;

			mLayoutAudio = (LinearLayout) findViewById(R.id.layout_audio);
			mLayoutAudio.setOnTouchListener(mTouchListener);
			mBtnAudioTrack0 = (Button) findViewById(R.id.button_audio_track0);
			mBtnAudioTrack0.setOnClickListener(mClickListener);
			mBtnAudioTrack1 = (Button) findViewById(R.id.button_audio_track1);
			mBtnAudioTrack1.setOnClickListener(mClickListener);
			mBtnAudioTrack2 = (Button) findViewById(R.id.button_audio_track2);
			mBtnAudioTrack2.setOnClickListener(mClickListener);
			mBtnAudioTrack3 = (Button) findViewById(R.id.button_audio_track3);
			mBtnAudioTrack3.setOnClickListener(mClickListener);
			mImageAudioDiv1 = (ImageView) findViewById(R.id.image_audio_div1);
			mImageAudioDiv2 = (ImageView) findViewById(R.id.image_audio_div2);
			mImageAudioDiv3 = (ImageView) findViewById(R.id.image_audio_div3);

			switch (audioArray.length) {
			case 1:
				mBtnAudioTrack0.setText(audioArray[0]);
				mBtnAudioTrack0.setVisibility(View.VISIBLE);
				break;
			case 2:
				mBtnAudioTrack0.setText(audioArray[0]);
				mBtnAudioTrack1.setText(audioArray[1]);
				mBtnAudioTrack0.setVisibility(View.VISIBLE);
				mBtnAudioTrack1.setVisibility(View.VISIBLE);
				mImageAudioDiv1.setVisibility(View.VISIBLE);
				break;
			case 3:
				mBtnAudioTrack0.setText(audioArray[0]);
				mBtnAudioTrack1.setText(audioArray[1]);
				mBtnAudioTrack2.setText(audioArray[2]);
				mBtnAudioTrack0.setVisibility(View.VISIBLE);
				mBtnAudioTrack1.setVisibility(View.VISIBLE);
				mBtnAudioTrack2.setVisibility(View.VISIBLE);
				mImageAudioDiv1.setVisibility(View.VISIBLE);
				mImageAudioDiv2.setVisibility(View.VISIBLE);
				break;
			case 4:
				mBtnAudioTrack0.setText(audioArray[0]);
				mBtnAudioTrack1.setText(audioArray[1]);
				mBtnAudioTrack2.setText(audioArray[2]);
				mBtnAudioTrack3.setText(audioArray[3]);
				mBtnAudioTrack0.setVisibility(View.VISIBLE);
				mBtnAudioTrack1.setVisibility(View.VISIBLE);
				mBtnAudioTrack2.setVisibility(View.VISIBLE);
				mBtnAudioTrack3.setVisibility(View.VISIBLE);
				mImageAudioDiv1.setVisibility(View.VISIBLE);
				mImageAudioDiv2.setVisibility(View.VISIBLE);
				mImageAudioDiv3.setVisibility(View.VISIBLE);
				break;
			}

			mLayoutAudio.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets every button and divider to GONE, so the next opening shows only that channel's track
	 * count. The buttons exist because the page id is PAGE_AUDIO_LIST only after initAudioList has
	 * looked them up.
	 */
	private void hideAudioList() {
		if (mPageID == PAGE_AUDIO_LIST) {
			mBtnAudioTrack0.setVisibility(View.GONE);
			mBtnAudioTrack1.setVisibility(View.GONE);
			mBtnAudioTrack2.setVisibility(View.GONE);
			mBtnAudioTrack3.setVisibility(View.GONE);
			mImageAudioDiv1.setVisibility(View.GONE);
			mImageAudioDiv2.setVisibility(View.GONE);
			mImageAudioDiv3.setVisibility(View.GONE);
			mLayoutAudio.setVisibility(View.GONE);
		}
	}

	private void initEPGList() {
		mPageID = PAGE_EPG;
		EpgFragment epgFragment = (EpgFragment) getFragmentManager()
				.findFragmentById(R.id.fragment_epg);
		epgFragment.showEpgFragment();
	}

	private void hideEPGList() {
		if (mPageID == PAGE_EPG) {
			EpgFragment epgFragment = (EpgFragment) getFragmentManager()
					.findFragmentById(R.id.fragment_epg);
			epgFragment.hideEpgFragment();
		}
	}

	private void initMediaList() {
		mPageID = PAGE_MEDIA_LIST;
		MediaFragment mediaFragment = (MediaFragment) getFragmentManager()
				.findFragmentById(R.id.fragment_media);
		mediaFragment.showMediaFragment();
	}

	private void hideMediaList() {
		if (mPageID == PAGE_MEDIA_LIST) {
			MediaFragment mediaFragment = (MediaFragment) getFragmentManager()
					.findFragmentById(R.id.fragment_media);
			mediaFragment.hideMediaFragment();
		}
	}

	/**
	 * Same pattern as the scan page: clear the shared container and add a new fragment with its
	 * own tag. hideUpgradeView removes it later.
	 */
	private void initUpgradeView() {
		mPageID = PAGE_UPGRADE;
		mLayoutSettingContent.setVisibility(View.VISIBLE);
		mLayoutSettingContent.removeAllViews();
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		mUpgradeFregment = new UpgradeFragment();
		transaction.add(R.id.layout_setting_content, mUpgradeFregment,
				"Upgrade");
		transaction.commit();
	}

	private void hideUpgradeView() {
		if (mPageID == PAGE_UPGRADE) {
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.remove(mUpgradeFregment);
			transaction.commit();
			mLayoutSettingContent.removeAllViews();
			mLayoutSettingContent.setVisibility(View.INVISIBLE);
			mLayoutSetting.setVisibility(View.GONE);
		}
	}

	private void initAboutView() {
		mPageID = PAGE_ABOUT;
		mLayoutSettingContent.setVisibility(View.VISIBLE);
		mLayoutSettingContent.removeAllViews();
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		mAboutFragment = new AboutFragment();
		transaction.add(R.id.layout_setting_content, mAboutFragment, "About");
		transaction.commit();
	}

	private void hideAboutView() {
		if (mPageID == PAGE_ABOUT) {
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.remove(mAboutFragment);
			transaction.commit();
			mLayoutSettingContent.removeAllViews();
			mLayoutSettingContent.setVisibility(View.INVISIBLE);
			mLayoutSetting.setVisibility(View.GONE);
		}
	}

	/**
	 * Adds a new parental-control fragment to the shared container; hidePGView removes it when
	 * this page is current.
	 */
	private void initPGView() {
		mPageID = PAGE_PARENT_CONTROL;
		mLayoutSettingContent.setVisibility(View.VISIBLE);
		mLayoutSettingContent.removeAllViews();
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		mPGFregment = new ParentControlFragment();
		transaction
				.add(R.id.layout_setting_content, mPGFregment, "ParentControl");
		transaction.commit();
	}

	private void hidePGView() {
		if (mPageID == PAGE_PARENT_CONTROL) {
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.remove(mPGFregment);
			transaction.commit();
			mLayoutSettingContent.removeAllViews();
			mLayoutSettingContent.setVisibility(View.INVISIBLE);
			mLayoutSetting.setVisibility(View.GONE);
		}
	}

	/**
	 * The flag is written as false and committed before the guide is shown, so the guide appears
	 * only once. Returns true when it is shown; onConnected then skips playback, which the guide
	 * button leads to through settings and scan.
	 */
	private boolean initGuideView() {
		Log.d(TAG, "initGuideView");
		SharedPreferences sp = getSharedPreferences(SHARE_FILE, MODE_PRIVATE);
		// 取出数据
		Boolean isFirst = sp.getBoolean(SHARE_FIRST_RUN, true);
		if (isFirst) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(SHARE_FIRST_RUN, false);
			editor.commit();

			mLayoutGuide = (RelativeLayout) findViewById(R.id.layout_guide);
			mBtnGuide = (Button) findViewById(R.id.button_guide);
			mBtnGuide.setOnClickListener(mClickListener);
			mLayoutGuide.setVisibility(View.VISIBLE);
			Log.d(TAG, "initGuideView Out");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The guide layout is looked up only on a first run, so it may be null here.
	 */
	private void hideGuideView() {
		Log.d(TAG, "hideGuideView mPageID=" + mPageID);
		if (mLayoutGuide != null)
			mLayoutGuide.setVisibility(View.GONE);
	}

	/**
	 * Maps the percentage to a battery icon. For example 80 falls to the 75 image, and 4 falls to
	 * the 00 image. A value of 0 or below sets no image, so the previous icon stays.
	 */
	private void updateEnergyImage(int per) {
		if (per == 100) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_100);
		} else if (per >= 85) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_85);
		} else if (per >= 75) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_75);
		} else if (per >= 50) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_50);
		} else if (per >= 25) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_25);
		} else if (per >= 15) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_15);
		} else if (per >= 5) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_05);
		} else if (per > 0) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_00);
		}
	}

	/**
	 * Strength comes from the Wi-Fi RSSI in dBm. The default of 1, used when Wi-Fi is off or not
	 * associated, fails every range and shows signal_00. For example -55 shows signal_04 and -95
	 * shows signal_01.
	 */
	private void updateSignalImage() {
		int level = 1;
		WifiManager wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiManager.isWifiEnabled() && wifiInfo.getBSSID() != null) {
			level = wifiInfo.getRssi();
		}

		Log.d(TAG, "MSG_SIGNAL_QUALITY=" + level);
		if (level <= 0 && level >= -50) {
			mImageSignal.setBackgroundResource(R.drawable.signal_05);
		} else if (level < -50 && level >= -60) {
			mImageSignal.setBackgroundResource(R.drawable.signal_04);
		} else if (level < -60 && level >= -70) {
			mImageSignal.setBackgroundResource(R.drawable.signal_03);
		} else if (level < -70 && level >= -80) {
			mImageSignal.setBackgroundResource(R.drawable.signal_02);
		} else if (level < -80 && level >= -100) {
			mImageSignal.setBackgroundResource(R.drawable.signal_01);
		} else {
			mImageSignal.setBackgroundResource(R.drawable.signal_00);
		}
	}

	/**
	 * Steps through the channels with wrap-around. With 10 channels, index 0 and direction -1
	 * gives 9, and index 9 and direction +1 gives 0. With no channels it does nothing.
	 */
	private void changeChannel(int direction) {
		int size = mDVBClient.getChannelSize();
		if (size != 0) {
			int index = mDVBClient.getCurrentChannelIndex();
			index += direction;
			if (index < 0) {
				index = size - 1;
			} else if (index >= size) {
				index = 0;
			}
			stopPlay();
			startPlay(index);
		}
	}

	/**
	 * isX records whether the latest scroll step was mostly horizontal; onFling reads it to decide
	 * whether a fling may change channel.
	 */
	private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
		private boolean isDirection = false;
		private boolean isX = false;

		@Override
		public boolean onDown(MotionEvent e) {
			// A tap toggles the control bar; on any other page it closes the lists and settings
			// and shows the bar. Returning true lets the detector go on to report scrolls and
			// flings.
			switch (mPageID) {
			case PAGE_BAR:
				hideBar();
				break;
			case PAGE_NULL:
				showBar();
				break;
			default:
				hideChannelList();
				hideEPGList();
				hideAudioList();
				hideMediaList();
				hideSettingView();
				showBar();
				break;
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			isDirection = false;
			// A fling changes channel only when the scroll was horizontal, vertical drift is under
			// 100 px and horizontal speed is over 10. For example a swipe from x 500 to x 350
			// travels 150 px to the left and goes to the previous channel.
			if (isX && e1 != null && e2 != null) {
				Log.d(TAG, "Y =" + Math.abs(e1.getY() - e2.getY()));
				if (Math.abs(e1.getY() - e2.getY()) < SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
						// 从右向左滑动
						Log.d(TAG, "onFling left");
						changeChannel(-1);
					} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
						Log.d(TAG, "onFling right");
						changeChannel(1);
					}
				}
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Log.d(TAG, "onLongPress");
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// When distanceY is 0 and distanceX is not, the float division gives Infinity, which
			// counts as horizontal. When both are 0 the result is NaN, so isX keeps its value.
			if (!isDirection) {
				if ((Math.abs(distanceX) / Math.abs(distanceY)) >= 1) {
					isX = true;
				} else if (Math.abs(distanceY) > 5) {
					isX = false;
				}
			}

			// Vertical scrolls go to adjustVolume. distanceY is the previous position minus the
			// new one, so moving the finger up gives a positive rate and raises the volume.
			if (!isX) {
				adjustVolume((int) distanceY);
			}
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			Log.d(TAG, "onShowPress");
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.d(TAG, "onShowPress");
			return false;
		}
	};

	private VideoGLSurfaceView.OnSizeEventListener mOnEventListener = new VideoGLSurfaceView.OnSizeEventListener() {
		@Override
		public void onSize(int w, int h, int nPicNum, int nPicDen) {
			Log.d(TAG, ">>>>>>>>>>>>>>>> onSize:" + w + "," + h + ",num"
					+ nPicNum + ",nPicDen" + nPicDen);
			hideLoadingView();
			int mode = 0;
			int chIndex = mDVBClient.getCurrentChannelIndex();
			mode = mDVBClient.SetChannelScreenMode(chIndex, 0, mode);
			if (mode == 0) {
				if ((nPicNum * 10) == (nPicDen * 16)) {
					mScreenMode = SCREEN_MODE_16_10;
					mBtnScreenMode
							.setImageResource(R.drawable.btn_screen_16_10);
					Resize_Video(16, 10);
				} else if ((nPicNum * 9) == (nPicDen * 16)) {
					mScreenMode = SCREEN_MODE_16_9;
					mBtnScreenMode
							.setImageResource(R.drawable.btn_screen_16_9);
					Resize_Video(16, 9);
				} else if ((nPicNum * 3) == (nPicDen * 4)) {
					mScreenMode = SCREEN_MODE_4_3;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_4_3);
					Resize_Video(4, 3);
				} else {
					mScreenMode = SCREEN_MODE_FULL_SCREEN;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_full);
					Resize_Video(0, 0);
				}
			} else {
				// A non-zero saved mode is the SCREEN_MODE_* that the click handler saved. Full
				// screen or any other value gives full screen.
				if (mode == SCREEN_MODE_16_10) {
					mScreenMode = SCREEN_MODE_16_10;
					mBtnScreenMode
							.setImageResource(R.drawable.btn_screen_16_10);
					Resize_Video(16, 10);
				} else if (mode == SCREEN_MODE_16_9) {
					mScreenMode = SCREEN_MODE_16_9;
					mBtnScreenMode
							.setImageResource(R.drawable.btn_screen_16_9);
					Resize_Video(16, 9);
				} else if (mode == SCREEN_MODE_4_3) {
					mScreenMode = SCREEN_MODE_4_3;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_4_3);
					Resize_Video(4, 3);
				} else {
					mScreenMode = SCREEN_MODE_FULL_SCREEN;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_full);
					Resize_Video(0, 0);
				}
			}
		}
	};

	/**
	 * The device and server scan callbacks only log the address found; replies and timeouts do
	 * nothing.
	 */
	private ScanDevice.DeviceConnectListener mDeviceListener = new ScanDevice.DeviceConnectListener() {
		@Override
		public void onFindDevice(String ipAddr) {
			Log.d(TAG, "onFindDevice=" + ipAddr);
		}

		@Override
		public void onConnectionTimeOut() {
		}
	};

	private ScanServer.ServerConnectListener mServerListener = new ScanServer.ServerConnectListener() {
		@Override
		public void onReplyPwd(String password) {
		}

		@Override
		public void onReplyName(String name) {
		}

		@Override
		public void onFindServer(String ipAddr) {
			Log.d(TAG, "onFindServer=" + ipAddr);
		}

		@Override
		public void onConnectionTimeOut() {
		}
	};

	/**
	 * Moves the music stream by exactly one step, clamped to 0..max, and only when the magnitude
	 * of rate is even and not 0. This thins out the many small scroll deltas: 4 raises by one, 3
	 * and 0 do nothing, -2 lowers by one. Flags are 0, so the system volume UI is not shown;
	 * showVolume draws the in-app indicator instead.
	 */
	private void adjustVolume(int rate) {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int max = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (rate != 0 && Math.abs(rate) % 2 == 0) {
			if (rate > 0) {
				volume += 1;
			} else {
				volume -= 1;
			}
			if (volume < 0) {
				volume = 0;
			} else if (volume > max) {
				volume = max;
			}
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
					0);
			showVolume(volume, max);
		}
	}

	/**
	 * Flips isMute and applies it to the music stream, so successive calls alternate between
	 * unmuted and muted.
	 */
	private void muteVolume() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (isMute) {
			isMute = false;
		} else {
			isMute = true;
		}
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, isMute);
	}

	/**
	 * The dialog cannot be cancelled by tapping outside it. Yes finishes the activity; No closes
	 * only the dialog.
	 */
	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.dialog_text)).setCancelable(false)
				.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						MainActivity.this.finish();
					}
				}).setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Runs only when channels exist. The service id and transport id of the current channel, with
	 * the client's UTC time in seconds, select the rows for the current and next EPG lines.
	 */
	private void showEPG() {
		if (mDVBClient.getChannelSize() > 0) {
			int index = mDVBClient.getCurrentChannelIndex();
			Bundle bundle = mDVBClient.get_channel_info(index);
			int db_id = bundle.getInt("ServiceId");
			int i_ts_id = bundle.getInt("ts_id");
			int curTime = mDVBClient.epg_get_utc_time();
			get_epg_now(db_id, i_ts_id, curTime);
			get_epg_next(db_id, i_ts_id, curTime);
		}
	}

	private void get_epg_now(int db_id, int i_ts_id, int curTime) {
		String cur_event_info = "";

		// The current event is one whose start is at or before curTime and whose end is at or
		// after it. Only the first row is read. A null cursor, no rows or a null name leave the
		// line empty; otherwise it reads "HH:mm--HH:mm name".
		Cursor cursor = getContentResolver().query(DVBClient.TABLE_EVENT, null,
				"db_srv_id=" + db_id + " and db_ts_id=" + i_ts_id
						+ " and start<=" + curTime + " and end>=" + curTime,
				null, "start limit 1");
		if (cursor == null) {
			mTextFirstEPG.setText(cur_event_info);
			return;
		} else {
			if (cursor.getCount() == 0) {
				Log.d(TAG, "######cur is cur.getCount() == 0 ");
			} else if (cursor.moveToFirst() == true) {
				int numColumn = cursor.getColumnIndex("start");
				int evt_start = cursor.getInt(numColumn);

				numColumn = cursor.getColumnIndex("end");
				int evt_end = cursor.getInt(numColumn);

				numColumn = cursor.getColumnIndex("name");
				String evt_name = cursor.getString(numColumn);

				if (evt_name != null)
					cur_event_info = refresh_event_time(evt_start, evt_end) + " " + evt_name;
			}

			cursor.close();
			cursor = null;

			mTextFirstEPG.setText(cur_event_info);
			return;
		}
	}

	private void get_epg_next(int db_id, int i_ts_id, int curTime) {
		String next_event_info = "";

		// Events starting after curTime, in ascending start order, so the first row is the next
		// programme.
		Cursor cursor = getContentResolver()
				.query(DVBClient.TABLE_EVENT, null,
						"db_srv_id=" + db_id + " and db_ts_id=" + i_ts_id
								+ " and start >" + curTime, null,
						"start ASC");
		if (cursor == null) {
			mTextSecondEPG.setText(next_event_info);
			return;
		} else {
			if (cursor.getCount() == 0) {
				Log.d(TAG, "######cur is cur.getCount() == 0 ");
			} else if (cursor.moveToFirst() == true) {
				int numColumn = cursor.getColumnIndex("start");
				int evt_start = cursor.getInt(numColumn);

				numColumn = cursor.getColumnIndex("end");
				int evt_end = cursor.getInt(numColumn);

				numColumn = cursor.getColumnIndex("name");
				String evt_name = cursor.getString(numColumn);

				if (evt_name != null) {
					next_event_info = refresh_event_time(evt_start, evt_end)
							+ " " + evt_name;
				}
			}

			cursor.close();
			cursor = null;

			mTextSecondEPG.setText(next_event_info);
			return;
		}
	}

	/**
	 * Seconds become milliseconds, and the cast to long comes first so large values do not
	 * overflow int. For example 1,700,000,000 * 1000 does not fit in an int.
	 */
	private Date formate_event_time(int time) {
		return new Date((long) time * 1000);
	}

	/**
	 * Both times are formatted in the device's default zone. For example start 0 and end 5400 show
	 * "00:00--01:30" when that zone is UTC.
	 */
	String refresh_event_time(int start, int end) {
		Date event_start = formate_event_time(start);
		Date event_end = formate_event_time(end);

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String S_start = sdf.format(event_start);
		String S_end = sdf.format(event_end);

		return S_start + "--" + S_end;
	}

	private void showLoadingView() {
		Log.d(TAG, "showLoadingView......");
		mImageLoading.setVisibility(View.VISIBLE);
		Animation loadingAnim = AnimationUtils.loadAnimation(this,
				R.anim.loading);
		loadingAnim.setInterpolator(new LinearInterpolator());
		mImageLoading.startAnimation(loadingAnim);
	}

	private void hideLoadingView() {
		// The animation is cleared before the view is made invisible, so the spinner stops as it
		// disappears.
		mImageLoading.clearAnimation();
		mImageLoading.setVisibility(View.INVISIBLE);
	}

	/**
	 * Order matters: probe the channel, get the write end of the decoder pipe from
	 * VideoGLSurfaceView, give it to the client, then start streaming into it. The rest refreshes
	 * the bar and EPG, and the first rating check is scheduled 1000 ms later.
	 */
	private void startPlay(int index) {
		showLoadingView();
		mVideoGLSurfaceView.setVisibility(View.INVISIBLE);
		mDVBClient.setProbe(index);
		int fdPipeWrite = VideoGLSurfaceView.ChangeChannel(1,
				mVideoGLSurfaceView);
		mDVBClient.createPipe(fdPipeWrite);
		mDVBClient.startPlay(index);

		mTextChannelName.setText(mDVBClient.getChannelName(index));
		// A logo resource is used when the channel name matches the built-in list; otherwise the
		// generic channel image is shown.
		int resource = getChannelLogo(mDVBClient.getChannelName(index));
		if (resource == -1) {
			mImageChannelLogo
					.setBackgroundResource(R.drawable.image_channel);
		} else {
			mImageChannelLogo.setBackgroundResource(resource);
		}

		int fav = mDVBClient
				.getChannelfavor(mDVBClient.getCurrentChannelIndex());
		if (fav == 0) {
			mImageFav.setVisibility(View.INVISIBLE);
		} else {
			mImageFav.setVisibility(View.VISIBLE);
		}

		// A Video_pid of 0 marks an audio-only channel and shows the radio icon. For a video
		// channel the no-signal layout is hidden. The surface is set invisible and then visible
		// again in both cases.
		if (mDVBClient.get_channel_info(index).getInt("Video_pid") == 0) {
			mIsRaido = true;
			mImageFM.setVisibility(View.VISIBLE);
			mVideoGLSurfaceView.setVisibility(View.INVISIBLE);
			mVideoGLSurfaceView.setVisibility(View.VISIBLE);
		} else {
			mIsRaido = false;
			mImageFM.setVisibility(View.GONE);
			mLayoutNoSignal.setVisibility(View.GONE);
			mVideoGLSurfaceView.setVisibility(View.VISIBLE);
		}

		showEPG();

		checkBlockHandler.postDelayed(programBlockCheck, 1000);
	}

	/**
	 * Stops the client, then closes the decoder side with ChangeChannel(0), and cancels pending
	 * rating checks so a stopped channel is not re-checked.
	 */
	public void stopPlay() {
		hideLoadingView();
		mDVBClient.stopPlay();
		VideoGLSurfaceView.ChangeChannel(0, mVideoGLSurfaceView);
		checkBlockHandler.removeCallbacks(programBlockCheck);
		mVideoGLSurfaceView.setVisibility(View.INVISIBLE);
		mVideoGLSurfaceView.setVisibility(View.VISIBLE);
	}

	/**
	 * Calls every hide method; each one acts only when mPageID matches, except the volume
	 * indicator and the no-signal layout, which are hidden unconditionally. mPageID is not reset
	 * here, so the callers follow with showBar.
	 */
	private void hideAllViews() {
		hideVolume();
		hideChannelList();
		hideEPGList();
		hideAudioList();
		hideMediaList();
		hideScanView();
		hideUpgradeView();
		hideAboutView();
		hidePGView();
		hideSettingView();
		mLayoutNoSignal.setVisibility(View.INVISIBLE);
	}

	/**
	 * Back shows the exit dialog when nothing is open and hides the bar when only it is open.
	 * During an active scan, Back stops the search and stays on the page; otherwise it closes
	 * everything and shows the bar. The volume keys pass ±2, which adjustVolume turns into exactly
	 * one step. Other keys return false for default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mPageID == PAGE_NULL) {
				showExitDialog();
			} else if (mPageID == PAGE_BAR) {
				hideBar();
			} else if (mPageID == PAGE_SCAN && mScanFregment.isStartScan()) {
				mDVBClient.stopSeachChannel();
				mScanFregment.hideStartFreq();
			} else {
				hideAllViews();
				showBar();
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			adjustVolume(-2);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			adjustVolume(2);
		} else {
			consumed = false;
		}
		return consumed;
	}

	/**
	 * Turns client events into handler messages and touches no views itself.
	 */
	DVBClient.OnEventListener mEventListener = new DVBClient.OnEventListener() {
		@Override
		public void onEvent(DVBClient dvbClient, DVBEvent event) {
			Log.d(TAG, ">>>>>>onEvent>>>>>>>>>>>>>>>>>> " + event.type);
			switch (event.type) {
			case DVBClient.EVENT_SCAN: {
				String[] strArray;
				// Scan messages have the form "frequency;percent". A percent above 100 signals
				// the end of the scan.
				strArray = event.msg.split(";");
				String strfreq = strArray[0];
				// A message without a semicolon throws ArrayIndexOutOfBoundsException, and a
				// non-numeric percent throws NumberFormatException.
				int percent = Integer.valueOf(strArray[1]);
				if (percent < DVBClient.SCAN_END_PERCENT) {
					Message msg = mUpdateUIHandler
							.obtainMessage(MSG_UPDATE_SCAN);
					msg.arg1 = percent;
					msg.obj = String.format(getString(R.string.start_scan_freq),
							strfreq);
					mUpdateUIHandler.sendMessage(msg);
				} else {
					mUpdateUIHandler.sendEmptyMessage(MSG_SCAN_FINISHED);
				}
			}
				break;
			case DVBClient.EVENT_CHANNEL: {
				// The handler reads only the client's channel count for this message; arg1 and obj
				// are not used there.
				Message msg = mUpdateUIHandler.obtainMessage(MSG_NEW_CHANNEL);
				msg.arg1 = event.value;
				msg.obj = event.msg;
				mUpdateUIHandler.sendMessage(msg);
			}
				break;
			case DVBClient.EVENT_SIGNAL: {
				// The event value becomes arg1 and selects the locked, no-signal or lost-device
				// branch in the handler.
				Message msg = mUpdateUIHandler.obtainMessage(MSG_NO_SIGNAL);
				msg.arg1 = event.value;
				Log.d(TAG, ">>>>>>MSG_FOUND_SIGNAL onEvent>>>>>>>>>> "
						+ event.value);
				mUpdateUIHandler.sendMessage(msg);
			}
				break;
			default:
				break;
			}

		}

		@Override
		public void onConnected(DVBClient dvbClient) {
			Log.d(TAG, "onConnected is OK ");
			String serverIp = "10.10.10.254";
			if (mbundle != null) {
				serverIp = mbundle.getString("active_Ip");
			}
			if (mDVBClient.open_device(serverIp) == DVBClient.OPEN_FAILED) {
				hideBar();
				return;
			}

			Log.d(TAG, "open_device is OK ");
			mIsConnected = true;
			mLayoutNoDevice.setVisibility(View.GONE);
			if (!initGuideView()) {
				if (mDVBClient.getChannelSize() <= 0) {
					hideLoadingView();
					mLayoutNoSignal.setVisibility(View.VISIBLE);
					return;
				}
				int index = mDVBClient.getCurrentChannelIndex();
				startPlay(index);
				showBar();
			}
			Log.d(TAG, "onConnected Out ");
		}
	};

	/**
	 * Views are matched by id. Audio, guide and search buttons are null-checked because some are
	 * looked up only when their panel first opens.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == mBtnSetting.getId()) {
				hideBar();
				initSettingView();
			} else if (v.getId() == mBtnChannelList.getId()) {
				hideBar();
				initChannelList(PAGE_CHANNEL_LIST);
			} else if (v.getId() == mBtnEPG.getId()) {
				hideBar();
				initEPGList();
			} else if (v.getId() == mBtnScreenMode.getId()) {
				// Advances one step through the cycle, saves the new mode for this channel with
				// flag 1 so onSize can restore it, resizes, and then restarts the bar's auto-hide
				// timer.
				int chIndex = mDVBClient.getCurrentChannelIndex();
				switch (mScreenMode) {
				case SCREEN_MODE_4_3:
					mScreenMode = SCREEN_MODE_16_9;
					mBtnScreenMode
							.setImageResource(R.drawable.btn_screen_16_9);
					mDVBClient.SetChannelScreenMode(chIndex, 1, SCREEN_MODE_16_9);
					Resize_Video(16, 9);
					break;
				case SCREEN_MODE_16_9:
					mScreenMode = SCREEN_MODE_16_10;
					mBtnScreenMode
							.setImageResource(R.drawable.btn_screen_16_10);
					mDVBClient.SetChannelScreenMode(chIndex, 1, SCREEN_MODE_16_10);
					Resize_Video(16, 10);
					break;
				case SCREEN_MODE_16_10:
					mScreenMode = SCREEN_MODE_FULL_SCREEN;
					mBtnScreenMode
							.setImageResource(R.drawable.btn_screen_full);
					mDVBClient.SetChannelScreenMode(chIndex, 1, SCREEN_MODE_FULL_SCREEN);
					Resize_Video(0, 0);
					break;
				case SCREEN_MODE_FULL_SCREEN:
					mScreenMode = SCREEN_MODE_4_3;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_4_3);
					mDVBClient.SetChannelScreenMode(chIndex, 1, SCREEN_MODE_4_3);
					Resize_Video(4, 3);
					break;
				}
				showBar();

			} else if (v.getId() == mBtnRecord.getId()) {
				// Stopping clears the timer and the label, cancels the tick and ends the client's
				// recording. Starting records the start time and begins a one-second tick; the
				// first label appears after one second.
				if (mIsRecord) {
					mIsRecord = false;
					mRecordTime = 0;
					mBtnRecord.setBackgroundResource(R.drawable.btn_record_default);
					mTextRecord.setText("");
					mLayoutRecord.setVisibility(View.INVISIBLE);
					mUpdateUIHandler.removeMessages(MSG_UPDATE_RECORD);
					mDVBClient.stopRecord();
				} else {
					mIsRecord = true;
					mRecordTime = System.currentTimeMillis();
					mBtnRecord
							.setBackgroundResource(R.drawable.btn_record_active);
					mLayoutRecord.setVisibility(View.VISIBLE);
					mUpdateUIHandler.removeMessages(MSG_UPDATE_RECORD);
					mUpdateUIHandler.sendEmptyMessageDelayed(MSG_UPDATE_RECORD,
							1000);
					// create media folder
					String path = Environment.getExternalStorageDirectory()
							+ File.separator + PATH_MEDIA;
					// Only one directory level is created. The file name is the channel name (a
					// separator in it read as '_'), a dash, the start time as yyyy-MM-dd-HHmmss, and
					// ".ts".
					File file = new File(path);
					if (!file.exists()) {
						file.mkdir();
					}
					Date date = new Date(mRecordTime);
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd-HHmmss");
					String strTime = formatter.format(date);
					mDVBClient
							.startRecord(Environment
									.getExternalStorageDirectory()
									+ File.separator
									+ PATH_MEDIA
									+ File.separator
									+ mDVBClient
											.getChannelName(mDVBClient
													.getCurrentChannelIndex())
											.replace(File.separatorChar, '_')
									+ "-" + strTime + ".ts");
				}
			} else if (v.getId() == mBtnMedia.getId()) {
				hideBar();
				initMediaList();
			} else if (v.getId() == mBtnAudio.getId()) {
				initAudioList();
			} else if (mBtnAudioTrack0 != null
					&& v.getId() == mBtnAudioTrack0.getId()) {
				// Each track button stops playback, selects track index 0 to 3 and restarts the
				// same channel so the new track takes effect. hideAudioList runs before showBar
				// because showBar changes mPageID.
				stopPlay();
				mDVBClient.set_channel_audiolist(0);
				startPlay(mDVBClient.getCurrentChannelIndex());
				hideAudioList();
				showBar();
			} else if (mBtnAudioTrack1 != null
					&& v.getId() == mBtnAudioTrack1.getId()) {
				stopPlay();
				mDVBClient.set_channel_audiolist(1);
				startPlay(mDVBClient.getCurrentChannelIndex());
				hideAudioList();
				showBar();
			} else if (mBtnAudioTrack2 != null
					&& v.getId() == mBtnAudioTrack2.getId()) {
				stopPlay();
				mDVBClient.set_channel_audiolist(2);
				startPlay(mDVBClient.getCurrentChannelIndex());
				hideAudioList();
				showBar();
			} else if (mBtnAudioTrack3 != null
					&& v.getId() == mBtnAudioTrack3.getId()) {
				stopPlay();
				mDVBClient.set_channel_audiolist(3);
				startPlay(mDVBClient.getCurrentChannelIndex());
				hideAudioList();
				showBar();
			} else if (mBtnGuide != null && v.getId() == mBtnGuide.getId()) {
				// initSettingView must come before initScanView, because the scan page goes into
				// the container that initSettingView looks up.
				hideGuideView();
				initSettingView();
				initScanView();
			} else if (mBtnSearchDevice != null
					&& v.getId() == mBtnSearchDevice.getId()) {
				// Switches to the device-scan screen and finishes this one, so this activity is
				// closed rather than left behind.
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, ScanDeviceActivity.class);
				startActivity(intent);
				finish();
			}
		}
	};

	private AdapterView.OnItemClickListener mSettingClickListener = new AdapterView.OnItemClickListener() {

		private final int ITEM_SCAN = 0;
		private final int ITEM_PARENT_CONTROL = 1;
		private final int ITEM_UPGRADE = 2;
		private final int ITEM_ABOUT = 3;
		private final int ITEM_EXIT = 4;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Clicks are ignored while a scan is running.
			if (PAGE_SCAN == mPageID && mScanFregment.isStartScan()) {
				return;
			}

			UsbDRV usbdrv = new UsbDRV(mContext);
			String[] settingNameList;
			// A device with the ATSC USB tuner uses the ATSC list of names. For that reason the
			// clicked item is matched by name rather than by position.
			if (usbdrv.UsbDrv_GetProductId() == AssetsUtil.ATSC_PRODUCT_ID) {
				settingNameList = mContext.getResources().getStringArray(R.array.setting_name_array_atsc);
			} else {
				settingNameList = mContext.getResources().getStringArray(R.array.setting_name_array);
			}

			// Name lookup means the ATSC and non-ATSC arrays may order their items differently.
			// The exit item closes the settings and returns to the bar; it does not finish the
			// activity. The clicked row is then highlighted.
			String strItem = settingNameList[position];
			if (strItem.equals(mContext.getResources().getString(R.string.setting_item_scan))) {
				initScanView();
			} else if (strItem.equals(mContext.getResources().getString(R.string.setting_item_parentControl))) {
				initPGView();
			} else if (strItem.equals(mContext.getResources().getString(R.string.setting_item_upgrade))) {
				initUpgradeView();
			} else if (strItem.equals(mContext.getResources().getString(R.string.setting_item_about))) {
				initAboutView();
			} else if (strItem.equals(mContext.getResources().getString(R.string.setting_item_exit))) {
				hideAllViews();
				showBar();
			}
			mAdapterSetting.setSelected(position);
			mAdapterSetting.notifyDataSetChanged();
		}
	};

	View.OnTouchListener mTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean touch = true;
			Log.d(TAG, "id=" + v.getId() + "," + mVideoGLSurfaceView.getId());
			if (mLayoutNoDevice.getVisibility() == View.VISIBLE)
				return true;
			if (mPageID == PAGE_CHANNEL_LIST) {
				hideChannelList();
				showBar();
			} else if (mPageID == PAGE_EPG) {
				hideEPGList();
				showBar();
			} else if (mLayoutAudio != null
					&& mLayoutAudio.getId() == v.getId()) {
				hideAudioList();
				showBar();
			} else if (mPageID == PAGE_MEDIA_LIST) {
				hideMediaList();
				showBar();
			} else if (mLayoutSettingContent != null
					&& mLayoutSettingContent.getId() == v.getId()) {
				// while scanning, the touch is consumed without action
				if (mPageID != PAGE_SCAN) {
					if (null != mScanFregment) {
						mScanFregment.hideCountryList();
						mScanFregment.hideFreqList();
					}
				}
			} else if (mLayoutSetting != null
					&& mLayoutSetting.getId() == v.getId()) {
				if (mPageID == PAGE_SETTING) {
					hideSettingView();
					showBar();
				}
			} else if (mVideoGLSurfaceView.getId() == v.getId()) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mUpdateUIHandler.sendEmptyMessageDelayed(MSG_HIDE_BAR,
							TIMEOUT);
				} else {
					mUpdateUIHandler.removeMessages(MSG_HIDE_BAR);
				}
				touch = mGestureDetector.onTouchEvent(event);
			} else {
				touch = false;
			}
			return touch;
		}
	};

	/**
	 * Names are lowercased and spaces removed before matching; for example "Channel One" becomes
	 * "channelone". The matching index in channel_name_array gives the resource in
	 * channel_id_array. The loop continues after a match, so the last match is used. -1 means no
	 * match.
	 */
	private int getChannelLogo(String channelName) {
		int resource = -1;
		String[] channelNameArray = getResources().getStringArray(R.array.channel_name_array);
		String name = channelName.toLowerCase().replaceAll(" ", "");
		Log.d(TAG, "channelName.toLowerCase().trim()=" + name);
		for (int i = 0; i < channelNameArray.length; i++) {
			if (name.equals(channelNameArray[i])) {
				Log.d(TAG, name + "," + channelNameArray[i]);
				TypedArray channelIdArray = getResources().obtainTypedArray(R.array.channel_id_array);
				resource = channelIdArray.getResourceId(i, -1);
				channelIdArray.recycle();
			}
		}
		return resource;
	}

	/**
	 * Runs programBlockCheck on the activity's thread; startPlay posts it and stopPlay removes it.
	 */
	private Handler checkBlockHandler = new Handler();
    //---拿到当前播放节目的id，判断是否需要弹出密码框-----
	private void showRatingDialog() {
		ratingDialog = new RatingDialog();
		ratingDialog.show(getFragmentManager(), "rating dialog");
	}

	@Override
	public void onRatingPwdInput() {
		ratingDialog.dismiss();
		// Unlocked, so the next programme checked is compared with an unblocked state.
		programBlocked = false;
		startPlay(mDVBClient.getCurrentChannelIndex());
		checkBlockHandler.removeCallbacks(programBlockCheck);
	}

	/**
	 * Last result of checkProgramBlock. The runnable acts only when the result changes, so a
	 * programme that stays blocked or unblocked is not restarted every time.
	 */
	private boolean programBlocked = false;
	private Runnable programBlockCheck = new Runnable() {

		@Override
		public void run() {
			// Going from unblocked to blocked stops playback and asks for the password; going from
			// blocked to unblocked restarts the channel. The check then reposts itself every 2000
			// ms whatever the result.
			boolean isBlock = checkProgramBlock();
			Log.d(TAG, "isBlock=" + isBlock);
			if (programBlocked != isBlock) {
				programBlocked = isBlock;
				if (programBlocked) {
					stopPlay();
					showRatingDialog();
				} else {
					startPlay(mDVBClient.getCurrentChannelIndex());
				}
			}
			checkBlockHandler.postDelayed(this, 2000);
		}
	};

	/**
	 * Applies only when getdvbInfo reports ATSC; other systems are never blocked. The current EPG
	 * event is found as in get_epg_now, and its rrt_ratings column is read.
	 */
	private boolean checkProgramBlock() {
		int ret = mDVBClient.getdvbInfo();
		Log.d(TAG, "checkProgramBlock=" + ret);
		if (ret == DVB_ATSC) {
			Log.d(TAG, "checkProgramBlock DVB_ATSC");
			int index = mDVBClient.getCurrentChannelIndex();
			Bundle bundle = mDVBClient.get_channel_info(index);
			int db_id = bundle.getInt("ServiceId");
			int i_ts_id = bundle.getInt("ts_id");
			int curTime = mDVBClient.epg_get_utc_time();
			Cursor cursor = getContentResolver().query(DVBClient.TABLE_EVENT,
					null,
					"db_srv_id=" + db_id + " and db_ts_id=" + i_ts_id + " and start<=" + curTime + " and end>=" + curTime, null,
					"start limit 1");
			String ratings=null;
            if(cursor == null){
			  return false;
		    }else {
			  if(cursor.getCount() == 0){
				Log.d(TAG,"EPG getCount() == 0 ");
				cursor.close();
				return false;
			  }else{
			     if(cursor.moveToFirst()){
			       // Walks every row and keeps the last rating read, unless isDayChanged stops it
			       // after the first row.
			       do{
			    	 int numColumn = cursor.getColumnIndex("rrt_ratings");
		             ratings = cursor.getString(numColumn);
			         if(isDayChanged)break;
			       }while(cursor.moveToNext());
			     }
			   }
			     cursor.close();
			     cursor = null;
			     Log.d(TAG,"ratings=" + ratings);
			     // Ratings are comma-separated entries of three space-separated integers. For
			     // example "1 2 3,4 5" gives VChipRating(1,2,3) and a null for "4 5". If
			     // TVDimension.isBlocked returns true for any entry, the programme is blocked. A
			     // non-numeric part throws NumberFormatException.
			     String[] ratingArray = ratings != null ? ratings.split(",") : null;
			     if(ratingArray!=null && ratingArray.length> 0){
			         TVDimension.VChipRating[] vChipRatings = new TVDimension.VChipRating[ratingArray.length];
			         TVDimension dm = new TVDimension();
			         for(int i=0;i<ratingArray.length;i++){
			            String[] tmp = ratingArray[i].split(" ");
			            if(tmp.length>=3){
			               vChipRatings[i] = dm.new VChipRating(Integer.parseInt(tmp[0]),Integer.parseInt(tmp[1]),Integer.parseInt(tmp[2]));
			            }else{
			        	   vChipRatings[i] = null;
			            }
			         }
			         if(vChipRatings!=null){
		                for(int i =0;i<vChipRatings.length;i++){
		            	   if(TVDimension.isBlocked(this,vChipRatings[i])){
		            		  return true;
		            	   }
		                }
			         }
			     }
			    //rrt_rating =Dimension String VChipRatingInt,VChipRatingInt, VChipRatingInt
		      }
		}

		return false;
	}

	/**
	 * den is the width part and num the height part, as in Resize_Video(16, 9). The video is
	 * fitted inside the container and centred. On 1280 by 800 at 16:9, 1280*9 = 11520 is not more
	 * than 800*16 = 12800, so w is 1280 and h is 720. At 4:3, h is 800 and w is 1066. Zeros fill
	 * the container; before layout its size reads as 0.
	 */
	private void Resize_Video(int den, int num) {
		// layout
		RelativeLayout main_view = (RelativeLayout) findViewById(R.id.id_Fulscreen);
		int screen_w = main_view.getWidth();
		int screen_h = main_view.getHeight();
		int w, h;

		if (den == 0 || num == 0) {
			w = screen_w;
			h = screen_h;
		} else {
			if (screen_w * num > screen_h * den) {
				h = screen_h;
				w = screen_h * den / num;
			} else {
				w = screen_w;
				h = screen_w * num / den;
			}
		}
		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) mVideoGLSurfaceView
				.getLayoutParams();
		lp1.height = h;
		lp1.width = w;
		lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
		mVideoGLSurfaceView.setLayoutParams(lp1);
	}

	@Override
	public void onChannelSelected(int index) {
		stopPlay();
		startPlay(index);
	}

	@Override
	public void onShowEPG() {
		initEPGList();
	}

}
