/*
 * Runs whole viewing scenarios against MainActivity and a running box. They cover playing the
 * first channel; missing storage, channels or box; scanning and stopping a scan; flings and the
 * channel list; the guide; recording and the media list; screen modes; audio tracks; signal and
 * box-loss layers; volume; and exit. Most tests call storeChannels() before open() so the service
 * table is filled. A test needing other data restarts the box with edited sample text first.
 */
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
import com.evmero.dvbcodec.ui.VideoGLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Watching TV: MainActivity as ScanDeviceActivity starts it, against the box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TvTest extends TvFixture {

	@Test
	public void opensTheBoxAndPlaysTheCurrentChannel() {
		storeChannels();
		open();
		assertEquals("BBC One", text(R.id.text_channelname));
		assertEquals(View.VISIBLE, visibility(R.id.control_bar));
		assertEquals(View.VISIBLE, visibility(R.id.image_favorite));
		assertEquals(R.drawable.channellogos_bbcone, background(mMain.findViewById(R.id.image_channelImage)));
		assertTrue(text(R.id.text_time).matches("\\d\\d:\\d\\d"));
		// The first guide line joins the programme's start and end times to its name; the second
		// is checked only by its name.
		assertTrue(text(R.id.text_firstepg).matches("\\d\\d:\\d\\d--\\d\\d:\\d\\d BBC News"));
		assertTrue(text(R.id.text_secondepg).endsWith(" EastEnders"));
		assertEquals(View.GONE, visibility(R.id.layout_no_device));
	}

	@Test
	public void storageThatCantBeUsedLeavesTheTvPlaying() throws Exception {
		storeChannels();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		open();
		assertEquals("BBC One", text(R.id.text_channelname));
		// A media folder that can't be listed shows an empty list.
		File folder = new File(Environment.getExternalStorageDirectory(), "PADTV_HD_media");
		// createNewFile makes a plain file where the media folder would be, and the finally block
		// removes it so other tests can create the folder.
		assertTrue(folder.createNewFile());
		try {
			click(R.id.button_media);
			assertEquals(0, list(R.id.list_media).getCount());
		} finally {
			folder.delete();
		}
	}

	@Test
	public void withNoChannelsOrNoBoxNothingPlays() {
		// No storeChannels() here, so the box answers but there is nothing to play.
		open();
		assertEquals(View.VISIBLE, visibility(R.id.layout_no_signal));
		Host.leave(mController.pause());
		// The box is stopped only after the first activity has been left, so the second open meets
		// no box at all.
		mBox.stop();
		open();
		assertEquals(View.INVISIBLE, visibility(R.id.control_bar));
		assertEquals(View.VISIBLE, visibility(R.id.layout_no_device));
	}

	@Test
	public void scanFindsTheChannelsAndPlaysTheFirst() {
		open();
		openSetting(0);
		click(R.id.layout_country);
		pick(R.id.list_country, 2);
		assertEquals("United Kingdom", text(R.id.text_country_name));
		click(R.id.button_freq);
		pick(R.id.list_freq, 0);
		assertEquals("474000", text(R.id.button_freq));
		click(R.id.button_scan);
		assertEquals(mMain.getString(R.string.scan_stop), text(R.id.button_scan));
		// The frequency text is awaited first, then the finished state with a longer limit, since
		// a full scan takes longer.
		assertTrue(Host.idleUntil(() -> text(R.id.text_scan_freq).contains("kHz"), 3000));
		assertTrue(Host.idleUntil(() -> text(R.id.text_scan_state).equals(mMain.getString(
				R.string.scan_state_finish)), 10000));
		assertEquals(String.format(mMain.getString(R.string.scan_channel), 6), text(R.id.text_scan_number));
		assertTrue(mMain.findViewById(R.id.layout_country).isClickable());
		assertTrue(mMain.findViewById(R.id.button_freq).isClickable());
		assertEquals("BBC One", text(R.id.text_channelname));
		assertEquals(6, mMain.mDVBClient.getChannelSize());
		Cursor events = mMain.getContentResolver().query(DVBClient.TABLE_EVENT, null, null, null, null);
		// The scan also stores 18 programme events for the six channels in the event table.
		assertEquals(18, events.getCount());
		events.close();

		// Back closes the scan page; reopening it shows the country and frequency kept from
		// before.
		mMain.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		openSetting(0);
		assertEquals("United Kingdom", text(R.id.text_country_name));
		assertEquals("474000", text(R.id.button_freq));
	}

	@Test
	public void stopAndBackEndAScan() throws Exception {
		// Slower tuning keeps the scan running long enough to be stopped before it finds any
		// channel.
		restartBox("tune_ms = 40", "tune_ms = 300");
		open();
		openSetting(0);
		click(R.id.button_scan);
		click(R.id.button_scan);
		assertEquals(mMain.getString(R.string.scan_start), text(R.id.button_scan));
		click(R.id.button_scan);
		// Back during a scan is handled, returning true, and it also ends the scan.
		assertTrue(mMain.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertEquals(mMain.getString(R.string.scan_start), text(R.id.button_scan));
		// Real time passes so any result the box was still sending can arrive, and the idle then
		// delivers it; the scan must still have stored no channel.
		Thread.sleep(1500);
		idle();
		assertEquals(0, mMain.mDVBClient.getChannelSize());
	}

	@Test
	public void flingsStepThroughTheChannelsAndTheListPlaysOne() {
		storeChannels();
		open();
		swipe(200, 600);
		assertEquals("BBC Two", text(R.id.text_channelname));
		// Right-to-left swipes step back: from BBC One one step wraps to the last channel, Film4,
		// and a step forward from there wraps to BBC One.
		swipe(600, 200);
		swipe(600, 200);
		assertEquals("Film4", text(R.id.text_channelname));
		swipe(200, 600);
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
		// The sleep lets real stream data reach the file, while idleFor moves the main looper's
		// clock one second so the timer reads 00:01.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("00:01", text(R.id.text_record));
		File folder = new File(Environment.getExternalStorageDirectory(), "PADTV_HD_media");
		File[] files = folder.listFiles();
		assertEquals(1, files.length);
		// The file is named after the channel, followed by a date and a six-digit time, with a .ts
		// ending.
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
		idle();
		// Delete asks for confirmation first; the OK button in that dialog removes both the file
		// and the row.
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
		// A click moves from the detected 16:9 to 16:10, and a picture reported afterwards no
		// longer changes the chosen mode.
		click(R.id.button_screenmode);
		assertEquals(R.drawable.btn_screen_16_10, art(mode));
		video.reportPictureSize(720, 576, 4, 3);
		assertEquals(R.drawable.btn_screen_16_10, art(mode));
		click(R.id.button_screenmode);
		// The cycle goes on from 16:10 to full and then to 4:3.
		assertEquals(R.drawable.btn_screen_full, art(mode));
		click(R.id.button_screenmode);
		assertEquals(R.drawable.btn_screen_4_3, art(mode));
		// The next channel gets its own mode from its picture, while going back restores 4:3 for
		// the first channel even though it reports 16:9.
		swipe(200, 600);
		video.reportPictureSize(720, 576, 16, 9);
		assertEquals(R.drawable.btn_screen_16_9, art(mode));
		swipe(600, 200);
		video.reportPictureSize(720, 576, 16, 9);
		assertEquals(R.drawable.btn_screen_4_3, art(mode));
	}

	@Test
	public void aChosenAudioTrackReplaysTheChannelWithIt() throws Exception {
		// Widening the "302 eng" entry gives ITV1 four audio tracks, while Film4, picked at
		// position 5, keeps two.
		restartBox("302 eng", "302 eng, 303 cym, 304 gla, 305 spa");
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
		// The chosen track index is stored in Film4's service row.
		assertEquals(1, film4.getInt(film4.getColumnIndex("audio_track")));
		film4.close();

		// ITV1's four tracks, left open as the bar hides, then Film4's two.
		click(R.id.button_channellist);
		pick(R.id.list_channel, 3);
		click(R.id.button_audio);
		assertEquals(View.VISIBLE, visibility(R.id.button_audio_track3));
		// 3.5 s of looper time hides the control bar with the audio panel still open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals(View.INVISIBLE, visibility(R.id.control_bar));
		click(R.id.button_channellist);
		pick(R.id.list_channel, 5);
		click(R.id.button_audio);
		// Reopened on Film4, only two track buttons show, so the buttons left visible for ITV1 are
		// hidden again.
		assertEquals(View.VISIBLE, visibility(R.id.button_audio_track1));
		assertEquals(View.GONE, visibility(R.id.button_audio_track2));
		assertEquals(View.GONE, visibility(R.id.button_audio_track3));
	}

	@Test
	public void signalAndBoxEventsShowTheirLayers() throws Exception {
		storeChannels();
		// Channels are stored first, then the box restarts with BBC One under another service
		// number. The stored BBC One therefore gets no signal, while position 2 still plays.
		restartBox("service = 4164 | BBC One", "service = 4165 | BBC One");
		open();
		assertTrue(Host.idleUntil(() -> visibility(R.id.layout_no_signal) == View.VISIBLE, 3000));
		click(R.id.button_channellist);
		pick(R.id.list_channel, 2);
		assertTrue(Host.idleUntil(() -> visibility(R.id.layout_no_signal) == View.GONE, 3000));
		assertEquals(View.VISIBLE, visibility(R.id.image_radio));

		mBox.stop();
		// Losing the box while playing raises the no-device layer, whose button starts
		// ScanDeviceActivity and finishes this activity.
		assertTrue(Host.idleUntil(() -> visibility(R.id.layout_no_device) == View.VISIBLE, 3000));
		click(R.id.button_searching_device);
		assertEquals(ScanDeviceActivity.class.getName(),
				shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
		assertTrue(mMain.isFinishing());
	}

	@Test
	public void aBoxLostWhileIdleShowsNoDevice() {
		open();
		// With no channels stored, losing the box is noticed all the same.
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
		// The percentage uses integer division: with a maximum of 15 it would read 6 * 100 / 15 =
		// 40%.
		assertEquals(6 * 100 / max + "%", text(R.id.text_volume));
		mMain.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		View video = mMain.findViewById(R.id.videoGLSurfaceViewID);
		long t = SystemClock.uptimeMillis();
		video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 400, 0));
		// An upward drag of 40 pixels on the picture also raises the volume one step, from 5 to 6.
		video.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400, 360, 0));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		mMain.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		mMain.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// After two Back presses the latest alert dialog is the exit question, and its positive
		// button finishes the activity.
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mMain.getString(R.string.dialog_text), shadowOf(exit).getMessage());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(mMain.isFinishing());
	}
}
