package com.evmero.nettv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Environment;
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
import com.evmero.dvbcodec.ui.VideoGLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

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

	@Test
	public void recordsThePlayedStreamAndTheMediaListPlaysAndDeletesIt() throws Exception {
		storeChannels();
		open();
		click(R.id.button_record);
		assertEquals(View.VISIBLE, visibility(R.id.layout_record));
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("00:01", text(R.id.text_record));
		File folder = new File(Environment.getExternalStorageDirectory(), "PADTV_HD_media");
		File[] files = folder.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("BBC One-\\d{4}-\\d\\d-\\d\\d-\\d{6}\\.ts"));
		assertTrue(Host.idleUntil(() -> files[0].length() >= 188, 3000));
		click(R.id.button_record);
		assertEquals(View.INVISIBLE, visibility(R.id.layout_record));
		assertEquals(0x47, Files.readAllBytes(files[0].toPath())[0]);

		click(R.id.button_media);
		ListView media = list(R.id.list_media);
		assertEquals(1, media.getCount());
		View row = media.getChildAt(0);
		assertEquals(files[0].getName().replace(".ts", ""),
				((TextView) row.findViewById(R.id.text_media_name)).getText());
		assertTrue(((TextView) row.findViewById(R.id.text_media_time)).getText().toString()
				.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		pick(R.id.list_media, 0);
		Intent view = shadowOf(mMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(files[0].getPath(), view.getData().getPath());

		row.findViewById(R.id.image_media_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		assertFalse(files[0].exists());
		assertEquals(0, media.getAdapter().getCount());
	}

	@Test
	public void theScreenModeCyclesAndIsKeptPerChannel() {
		storeChannels();
		open();
		ImageView mode = (ImageView) mMain.findViewById(R.id.button_screenmode);
		VideoGLSurfaceView video = (VideoGLSurfaceView) mMain.findViewById(R.id.videoGLSurfaceViewID);
		video.reportPictureSize(720, 576, 16, 9);
		assertEquals(R.drawable.btn_screen_16_9, art(mode));
		click(R.id.button_screenmode);
		assertEquals(R.drawable.btn_screen_16_10, art(mode));
		video.reportPictureSize(720, 576, 4, 3);
		assertEquals(R.drawable.btn_screen_16_10, art(mode));
		click(R.id.button_screenmode);
		assertEquals(R.drawable.btn_screen_full, art(mode));
		click(R.id.button_screenmode);
		assertEquals(R.drawable.btn_screen_4_3, art(mode));
		fling(200, 600);
		video.reportPictureSize(720, 576, 16, 9);
		assertEquals(R.drawable.btn_screen_16_9, art(mode));
		fling(600, 200);
		video.reportPictureSize(720, 576, 16, 9);
		assertEquals(R.drawable.btn_screen_4_3, art(mode));
	}

	@Test
	public void aChosenAudioTrackReplaysTheChannelWithIt() {
		storeChannels();
		open();
		click(R.id.button_channellist);
		pick(R.id.list_channel, 5);
		click(R.id.button_audio);
		assertEquals("eng", text(R.id.button_audio_track0));
		assertEquals("fra", text(R.id.button_audio_track1));
		assertEquals(View.VISIBLE, visibility(R.id.button_audio_track1));
		assertEquals(View.GONE, visibility(R.id.button_audio_track2));
		click(R.id.button_audio_track1);
		assertEquals(View.GONE, visibility(R.id.layout_audio));
		assertEquals("Film4", text(R.id.text_channelname));
		Cursor film4 = mMain.getContentResolver().query(DVBClient.TABLE_SERVICE, null, "name=?",
				new String[] { "Film4" }, null);
		film4.moveToFirst();
		assertEquals(1, film4.getInt(film4.getColumnIndex("audio_track")));
		film4.close();
	}

	@Test
	public void signalAndBoxEventsShowTheirLayers() throws Exception {
		storeChannels();
		mBox.stop();
		Path moved = Files.createTempFile("box", ".txt");
		Files.write(moved, new String(Files.readAllBytes(Paths.get(Host.SAMPLE_BOX)), "UTF-8")
				.replace("service = 4164 | BBC One", "service = 4165 | BBC One").getBytes("UTF-8"));
		mBox = Host.startBox(moved.toString());
		open();
		assertTrue(Host.idleUntil(() -> visibility(R.id.layout_no_signal) == View.VISIBLE, 3000));
		click(R.id.button_channellist);
		pick(R.id.list_channel, 2);
		assertTrue(Host.idleUntil(() -> visibility(R.id.layout_no_signal) == View.GONE, 3000));
		assertEquals(View.VISIBLE, visibility(R.id.image_radio));

		mBox.stop();
		assertTrue(Host.idleUntil(() -> visibility(R.id.layout_no_device) == View.VISIBLE, 3000));
		click(R.id.button_searching_device);
		assertEquals(ScanDeviceActivity.class.getName(),
				shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
		assertTrue(mMain.isFinishing());
	}

	@Test
	public void aBoxLostWhileIdleShowsNoDevice() {
		open();
		mBox.stop();
		assertTrue(Host.idleUntil(() -> visibility(R.id.layout_no_device) == View.VISIBLE, 3000));
	}

	@Test
	public void volumeMovesOneStepAndBackAsksToExit() {
		open();
		AudioManager audio = (AudioManager) mMain.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		mMain.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(View.VISIBLE, visibility(R.id.layout_volume));
		assertEquals(6 * 100 / max + "%", text(R.id.text_volume));
		mMain.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		View video = mMain.findViewById(R.id.videoGLSurfaceViewID);
		long t = SystemClock.uptimeMillis();
		video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 400, 0));
		video.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400, 360, 0));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		video.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 400, 360, 0));

		mMain.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		mMain.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mMain.getString(R.string.dialog_text), shadowOf(exit).getMessage());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mMain.isFinishing());
	}
}
