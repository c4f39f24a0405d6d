/*
 * Checks single rules of an opened MainActivity by feeding it inputs directly: battery broadcasts,
 * Wi-Fi connection info, event times, reported picture ratios and injected scan events. Each is
 * compared with the art, text or state it should produce.
 */
package com.evmero.nettv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Evtatro.tvservice.DVBEvent;
import com.evmero.dvbcodec.ui.VideoGLSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.TimeZone;

/** The rules MainActivity's screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class TvRulesTest extends TvFixture {

	@Before
	public void openTv() {
		open();
	}

	@Test
	public void batteryArtFollowsTheLevel() {
		int[][] levels = { { 100, R.drawable.energy_100 }, { 99, R.drawable.energy_85 },
				{ 84, R.drawable.energy_75 }, { 74, R.drawable.energy_50 }, { 49, R.drawable.energy_25 },
				{ 24, R.drawable.energy_15 }, { 14, R.drawable.energy_05 }, { 4, R.drawable.energy_00 },
				{ 0, R.drawable.energy_00 } };
		for (int[] level : levels) {
			// The level is halved on a scale of 50, so even values arrive as the same percentage
			// while odd ones lose one: 99 is sent as 49 of 50, which is 98%.
			Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level[0] / 2)
					.putExtra("scale", 50);
			mMain.sendStickyBroadcast(battery);
			idle();
			assertEquals("level " + level[0], level[1], background(mMain.findViewById(R.id.image_energy)));
		}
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
			// swipe(400, 400) sends only down and up, a tap. The art is checked after one tap, and
			// a second tap before the next level keeps the tap count per pass the same.
			swipe(400, 400);
			assertEquals("rssi " + level[0], level[1], background(mMain.findViewById(R.id.image_signal)));
			swipe(400, 400);
		}
	}

	@Test
	public void eventTimesReadAsHoursAndMinutes() {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is set to UTC so the result does not depend on the machine, and the old
		// zone is restored afterwards.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			// 1700006400 is a whole multiple of 86400, so it is midnight in UTC, and the end is
			// 5400 s later, which is 90 minutes, read as 01:30.
			assertEquals("00:00--01:30", mMain.refresh_event_time(1700006400, 1700011800));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void thePictureRatioPicksTheScreenMode() {
		VideoGLSurfaceView video = (VideoGLSurfaceView) mMain.findViewById(R.id.videoGLSurfaceViewID);
		ImageView mode = (ImageView) mMain.findViewById(R.id.button_screenmode);
		// 8:5 reduces to 16:10 and picks the same art, and 5:4, matching none of the named ratios,
		// falls back to full.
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
		openSetting(0);
		// The box is stopped so only the injected events reach the listener.
		mBox.stop();
		mMain.findViewById(R.id.button_scan).performClick();
		// A second field of exactly 100 leaves the state at start; 101 finishes the scan and hides
		// the frequency text.
		mMain.mEventListener.onEvent(mMain.mDVBClient, new DVBEvent(2, "858000;100", 0));
		idle();
		TextView state = (TextView) mMain.findViewById(R.id.text_scan_state);
		assertEquals(mMain.getString(R.string.scan_state_start), state.getText());
		mMain.mEventListener.onEvent(mMain.mDVBClient, new DVBEvent(2, "858000;101", 0));
		idle();
		assertEquals(mMain.getString(R.string.scan_state_finish), state.getText());
		assertEquals(View.INVISIBLE, mMain.findViewById(R.id.text_scan_freq).getVisibility());
	}
}
