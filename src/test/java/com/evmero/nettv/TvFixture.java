/*
 * Shared base for the MainActivity tests. Each test starts with a fresh box, first run marked done
 * and empty service and event tables, and ends with the activity paused and the box stopped.
 * Helpers restart the box with edited data, fill the channel tables by a full scan, open
 * MainActivity and act on its views. They idle the main looper after each action so posted work
 * has run before the caller checks.
 */
package com.evmero.nettv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Evtatro.tvservice.DVBClient;
import com.Evtatro.tvservice.DVBEvent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import nettvbox.NetTVBox;

/** MainActivity as ScanDeviceActivity starts it, against the box stand-in, and what a user does. */
public abstract class TvFixture {
	protected NetTVBox mBox;
	protected ActivityController<MainActivity> mController;
	protected MainActivity mMain;

	@Before
	public void setUp() throws Exception {
		Host.setUpDevice("127.0.0.23");
		mBox = Host.startBox(Host.SAMPLE_BOX);
		// Without this the first-run guide would cover the screen;
		// theGuideShowsOnceAndLeadsToTheScan removes the key to see it.
		Host.context().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("first_run", false)
				.commit();
		// The providers keep their database open for the whole process, which outlives one test.
		Host.context().getContentResolver().delete(DVBClient.TABLE_SERVICE, null, null);
		Host.context().getContentResolver().delete(DVBClient.TABLE_EVENT, null, null);
	}

	@After
	public void tearDown() {
		// Tests that never opened the activity leave mController null.
		if (mController != null) {
			Host.leave(mController.pause());
		}
		mBox.stop();
	}

	/** Restarts the box with the sample data, each "from" text in it replaced by the "to" after it. */
	protected void restartBox(String... edits) throws Exception {
		mBox.stop();
		mBox = Host.startBox(sampleWith(edits));
	}

	/** A copy of the sample box data, each "from" text in it replaced by the "to" after it. */
	public static String sampleWith(String... edits) throws Exception {
		String data = new String(Files.readAllBytes(Paths.get(Host.SAMPLE_BOX)), "UTF-8");
		// The edits are read as from/to pairs, so an odd count makes edits[i + 1] throw, and
		// String.replace changes every occurrence. For example, ("tune_ms = 40", "tune_ms = 300")
		// rewrites each such setting.
		for (int i = 0; i < edits.length; i += 2) {
			data = data.replace(edits[i], edits[i + 1]);
		}
		Path file = Files.createTempFile("box", ".txt");
		Files.write(file, data.getBytes("UTF-8"));
		// The temporary copy is removed when the JVM exits, not at the end of the test.
		file.toFile().deleteOnExit();
		return file.toString();
	}

	/** Scans the whole UHF band as the scan page does, before the TV app opens. */
	protected static void storeChannels() {
		// A one-element array, because the anonymous listener cannot assign a captured local but
		// can change an element.
		boolean[] ended = { false };
		DVBClient client = new DVBClient(Host.context());
		client.setEventListener(new DVBClient.OnEventListener() {
			@Override
			public void onEvent(DVBClient dvbClient, DVBEvent event) {
				// Only a type 2 event whose second ';' field is above 100 ends the wait; |= keeps
				// the flag set once it has been seen.
				ended[0] |= event.type == 2 && Integer.parseInt(event.msg.split(";")[1]) > 100;
			}

			@Override
			public void onConnected(DVBClient dvbClient) {
			}
		});
		// open_device must return 0 before the scan is issued.
		assertEquals(0, client.open_device(Host.BOX_ADDRESS));
		client.scan_transponder(474000, 858000, 0, 0);
		// Fails the test if the ending event has not come within the 10000 limit; the device is
		// closed only after that.
		assertTrue(Host.idleUntil(() -> ended[0], 10000));
		client.close_device();
	}

	protected MainActivity open() {
		Intent intent = new Intent(Host.context(), MainActivity.class).putExtra("active_Ip", Host.BOX_ADDRESS);
		mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
		mMain = mController.get();
		// Idling after setup() runs the work the activity posted while starting, so the first
		// screen has settled.
		idle();
		return mMain;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected String text(int id) {
		return ((TextView) mMain.findViewById(id)).getText().toString();
	}

	protected int visibility(int id) {
		return mMain.findViewById(id).getVisibility();
	}

	protected void click(int id) {
		mMain.findViewById(id).performClick();
		idle();
	}

	protected void pick(int listId, int position) {
		((ListView) mMain.findViewById(listId)).performItemClick(null, position, position);
		idle();
	}

	protected ListView list(int id) {
		ListView list = (ListView) mMain.findViewById(id);
		// populateItems makes the ListView create its row views, which getChildAt needs.
		shadowOf(list).populateItems();
		return list;
	}

	protected int art(ImageView image) {
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	protected int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** A touch on the picture from fromX to toX, in four moves. */
	protected void swipe(float fromX, float toX) {
		View video = mMain.findViewById(R.id.videoGLSurfaceViewID);
		long t = SystemClock.uptimeMillis();
		video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		for (int i = 1; i <= 4 && fromX != toX; i++) {
			// From 200 to 600 the moves land at 300, 400, 500 and 600, ten milliseconds apart,
			// with the up at 50 ms. When fromX equals toX no move is sent and the gesture is a
			// tap.
			float x = fromX + (toX - fromX) * i / 4;
			video.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, 300, 0));
		}
		video.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 300, 0));
		idle();
	}

	/** Opens the settings, then the page at position. */
	protected void openSetting(int position) {
		click(R.id.button_setting);
		pick(R.id.list_setting, position);
	}
}
