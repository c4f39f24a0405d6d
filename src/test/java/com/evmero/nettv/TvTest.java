package com.evmero.nettv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Evtatro.tvservice.DVBClient;
import com.Evtatro.tvservice.DVBEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import nettvbox.NetTVBox;

/** Watching TV: MainActivity as ScanDeviceActivity starts it, against the box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TvTest {
	private NetTVBox mBox;
	private ActivityController<MainActivity> mController;
	private MainActivity mMain;

	@Before
	public void setUp() throws Exception {
		Host.setUpDevice("127.0.0.23");
		mBox = Host.startBox(Host.SAMPLE_BOX);
		Host.context().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("first_run", false)
				.commit();
		// The providers keep their database open for the whole process, which outlives one test.
		Host.context().getContentResolver().delete(DVBClient.TABLE_SERVICE, null, null);
		Host.context().getContentResolver().delete(DVBClient.TABLE_EVENT, null, null);
	}

	@After
	public void tearDown() {
		if (mController != null) {
			Host.leave(mController.pause());
		}
		mBox.stop();
	}

	/** Scans the whole UHF band as the scan page does, before the TV app opens. */
	static void storeChannels() {
		boolean[] ended = { false };
		DVBClient client = new DVBClient(Host.context());
		client.setEventListener(new DVBClient.OnEventListener() {
			@Override
			public void onEvent(DVBClient dvbClient, DVBEvent event) {
				ended[0] |= event.type == 2 && Integer.parseInt(event.msg.split(";")[1]) > 100;
			}

			@Override
			public void onConnected(DVBClient dvbClient) {
			}
		});
		assertEquals(0, client.open_device(Host.BOX_ADDRESS));
		client.scan_transponder(474000, 858000, 0, 0);
		assertTrue(Host.idleUntil(() -> ended[0], 10000));
		client.close_device();
	}

	private MainActivity open() {
		Intent intent = new Intent(Host.context(), MainActivity.class).putExtra("active_Ip", Host.BOX_ADDRESS);
		mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
		mMain = mController.get();
		shadowOf(Looper.getMainLooper()).idle();
		return mMain;
	}

	private String text(int id) {
		return ((TextView) mMain.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return mMain.findViewById(id).getVisibility();
	}

	private void click(int id) {
		mMain.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pick(int listId, int position) {
		ListView list = (ListView) mMain.findViewById(listId);
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int art(ImageView image) {
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	/** A fling on the picture from fromX to toX. */
	private void fling(float fromX, float toX) {
		View video = mMain.findViewById(R.id.videoGLSurfaceViewID);
		long t = SystemClock.uptimeMillis();
		video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		for (int i = 1; i <= 4; i++) {
			float x = fromX + (toX - fromX) * i / 4;
			video.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, 300, 0));
		}
		video.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	private ListView list(int id) {
		ListView list = (ListView) mMain.findViewById(id);
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void opensTheBoxAndPlaysTheCurrentChannel() {
		storeChannels();
		open();
		assertEquals("BBC One", text(R.id.text_channelname));
		assertEquals(View.VISIBLE, visibility(R.id.control_bar));
		assertEquals(View.VISIBLE, visibility(R.id.image_favorite));
		assertEquals(R.drawable.channellogos_bbcone,
				shadowOf(mMain.findViewById(R.id.image_channelImage).getBackground()).getCreatedFromResId());
		assertTrue(text(R.id.text_time).matches("\\d\\d:\\d\\d"));
		assertTrue(text(R.id.text_firstepg).matches("\\d\\d:\\d\\d--\\d\\d:\\d\\d BBC News"));
		assertTrue(text(R.id.text_secondepg).endsWith(" EastEnders"));
		assertEquals(View.GONE, visibility(R.id.layout_no_device));
	}

	@Test
	public void withNoChannelsOrNoBoxNothingPlays() {
		open();
		assertEquals(View.VISIBLE, visibility(R.id.layout_no_signal));
		Host.leave(mController.pause());
		mBox.stop();
		open();
		assertEquals(View.INVISIBLE, visibility(R.id.control_bar));
		assertEquals(View.VISIBLE, visibility(R.id.layout_no_device));
	}

	private void openScanPage() {
		click(R.id.button_setting);
		pick(R.id.list_setting, 0);
	}

	@Test
	public void scanFindsTheChannelsAndPlaysTheFirst() {
		open();
		openScanPage();
		click(R.id.layout_country);
		pick(R.id.list_country, 2);
		assertEquals("United Kingdom", text(R.id.text_country_name));
		click(R.id.button_freq);
		pick(R.id.list_freq, 0);
		assertEquals("474000", text(R.id.button_freq));
		click(R.id.button_scan);
		assertEquals(mMain.getString(R.string.scan_stop), text(R.id.button_scan));
		assertTrue(Host.idleUntil(() -> text(R.id.text_scan_freq).contains("kHz"), 3000));
		assertTrue(Host.idleUntil(() -> text(R.id.text_scan_state).equals(mMain.getString(
				R.string.scan_state_finish)), 10000));
		assertEquals(String.format(mMain.getString(R.string.scan_channel), 6), text(R.id.text_scan_number));
		assertEquals("BBC One", text(R.id.text_channelname));
		assertEquals(6, mMain.mDVBClient.getChannelSize());
		Cursor events = mMain.getContentResolver().query(DVBClient.TABLE_EVENT, null, null, null, null);
		assertEquals(18, events.getCount());
		events.close();

		mMain.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		openScanPage();
		assertEquals("United Kingdom", text(R.id.text_country_name));
		assertEquals("474000", text(R.id.button_freq));
	}

	@Test
	public void stopAndBackEndAScan() throws Exception {
		mBox.stop();
		Path slow = Files.createTempFile("box", ".txt");
		Files.write(slow, new String(Files.readAllBytes(Paths.get(Host.SAMPLE_BOX)), "UTF-8")
				.replace("tune_ms = 40", "tune_ms = 300").getBytes("UTF-8"));
		mBox = Host.startBox(slow.toString());
		open();
		openScanPage();
		click(R.id.button_scan);
		click(R.id.button_scan);
		assertEquals(mMain.getString(R.string.scan_start), text(R.id.button_scan));
		click(R.id.button_scan);
		assertTrue(mMain.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertEquals(mMain.getString(R.string.scan_start), text(R.id.button_scan));
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, mMain.mDVBClient.getChannelSize());
	}

	@Test
	public void flingsStepThroughTheChannelsAndTheListPlaysOne() {
		storeChannels();
		open();
		fling(200, 600);
		assertEquals("BBC Two", text(R.id.text_channelname));
		fling(600, 200);
		fling(600, 200);
		assertEquals("Film4", text(R.id.text_channelname));
		fling(200, 600);
		assertEquals("BBC One", text(R.id.text_channelname));

		click(R.id.button_channellist);
		assertEquals(View.VISIBLE, visibility(R.id.fragment_channel));
		assertEquals(6, list(R.id.list_channel).getCount());
		pick(R.id.list_channel, 3);
		assertEquals("ITV1", text(R.id.text_channelname));
		click(R.id.button_ex_epg);
		assertEquals(View.GONE, visibility(R.id.fragment_channel));
		assertEquals(View.VISIBLE, visibility(R.id.fragment_epg));
	}

	@Test
	public void theGuideListsTheChannelsProgrammes() {
		storeChannels();
		open();
		click(R.id.button_epg);
		assertEquals("BBC One", text(R.id.text_ch_name));
		ListView guide = list(R.id.list_epg);
		assertEquals(4, guide.getCount());
		View first = guide.getChildAt(0);
		assertTrue(((TextView) first.findViewById(R.id.text_epg_time)).getText().toString()
				.matches("\\d\\d:\\d\\d--\\d\\d:\\d\\d"));
		assertEquals("BBC News", ((TextView) first.findViewById(R.id.text_epg_name)).getText());
	}
}
