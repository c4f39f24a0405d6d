package com.evmero.nettv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Evtatro.tvservice.DVBClient;
import com.Evtatro.tvservice.DVBEvent;
import com.evmero.dvbcodec.ui.VideoGLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.TimeZone;

import nettvbox.NetTVBox;

/** The rules MainActivity's screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class TvRulesTest {
	private NetTVBox mBox;
	private ActivityController<MainActivity> mController;
	private MainActivity mMain;

	@Before
	public void setUp() throws Exception {
		Host.setUpDevice("127.0.0.23");
		mBox = Host.startBox(Host.SAMPLE_BOX);
		Host.context().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("first_run", false)
				.commit();
		Host.context().getContentResolver().delete(DVBClient.TABLE_SERVICE, null, null);
		Intent intent = new Intent(Host.context(), MainActivity.class).putExtra("active_Ip", Host.BOX_ADDRESS);
		mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
		mMain = mController.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		Host.leave(mController.pause());
		mBox.stop();
	}

	private int background(int id) {
		return shadowOf(mMain.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void batteryArtFollowsTheLevel() {
		int[][] levels = { { 100, R.drawable.energy_100 }, { 99, R.drawable.energy_85 },
				{ 84, R.drawable.energy_75 }, { 74, R.drawable.energy_50 }, { 49, R.drawable.energy_25 },
				{ 24, R.drawable.energy_15 }, { 14, R.drawable.energy_05 }, { 4, R.drawable.energy_00 },
				{ 0, R.drawable.energy_00 } };
		for (int[] level : levels) {
			Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level[0] / 2)
					.putExtra("scale", 50);
			mMain.sendStickyBroadcast(battery);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("level " + level[0], level[1], background(R.id.image_energy));
		}
	}

	/** A tap on the picture shows the bar, or hides it. */
	private void tap() {
		View video = mMain.findViewById(R.id.videoGLSurfaceViewID);
		long t = SystemClock.uptimeMillis();
		video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		video.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 400, 300, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wifiSignalArtFollowsTheRssi() {
		WifiManager wifi = (WifiManager) mMain.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		int[][] levels = { { -50, R.drawable.signal_05 }, { -51, R.drawable.signal_04 },
				{ -61, R.drawable.signal_03 }, { -71, R.drawable.signal_02 }, { -81, R.drawable.signal_01 },
				{ -101, R.drawable.signal_00 } };
		for (int[] level : levels) {
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setBSSID("00:1a:2b:3c:4d:5e");
			shadowOf(info).setRssi(level[0]);
			shadowOf(wifi).setConnectionInfo(info);
			tap();
			assertEquals("rssi " + level[0], level[1], background(R.id.image_signal));
			tap();
		}
	}

	@Test
	public void eventTimesReadAsHoursAndMinutes() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			assertEquals("00:00--01:30", mMain.refresh_event_time(1700006400, 1700011800));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void thePictureRatioPicksTheScreenMode() {
		VideoGLSurfaceView video = (VideoGLSurfaceView) mMain.findViewById(R.id.videoGLSurfaceViewID);
		ImageView mode = (ImageView) mMain.findViewById(R.id.button_screenmode);
		int[][] ratios = { { 16, 10, R.drawable.btn_screen_16_10 }, { 8, 5, R.drawable.btn_screen_16_10 },
				{ 16, 9, R.drawable.btn_screen_16_9 }, { 4, 3, R.drawable.btn_screen_4_3 },
				{ 5, 4, R.drawable.btn_screen_full } };
		for (int[] ratio : ratios) {
			video.reportPictureSize(720, 576, ratio[0], ratio[1]);
			assertEquals(ratio[0] + ":" + ratio[1], ratio[2],
					shadowOf(mode.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void onlyAPercentAbove100EndsTheScan() {
		mMain.findViewById(R.id.button_setting).performClick();
		((android.widget.ListView) mMain.findViewById(R.id.list_setting)).performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		mBox.stop();
		mMain.findViewById(R.id.button_scan).performClick();
		mMain.mEventListener.onEvent(mMain.mDVBClient, new DVBEvent(2, "858000;100", 0));
		shadowOf(Looper.getMainLooper()).idle();
		TextView state = (TextView) mMain.findViewById(R.id.text_scan_state);
		assertEquals(mMain.getString(R.string.scan_state_start), state.getText());
		mMain.mEventListener.onEvent(mMain.mDVBClient, new DVBEvent(2, "858000;101", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mMain.getString(R.string.scan_state_finish), state.getText());
		assertEquals(View.INVISIBLE, mMain.findViewById(R.id.text_scan_freq).getVisibility());
	}
}
