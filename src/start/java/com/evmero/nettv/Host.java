package com.evmero.nettv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import nettvbox.NetTVBox;

/**
 * The host's part of a run, done as Android does it on a device: the box stand-in on loopback,
 * mounted storage, a Wi-Fi address on the box's /24, time passing on the main looper, and each
 * started activity brought up.
 */
public final class Host {
	/** The box stand-in listens on loopback. */
	public static final String BOX_ADDRESS = "127.0.0.1";
	public static final String SAMPLE_BOX = "stubs/box/box.txt";
	/**
	 * Each step moves the looper clock on 50 ms and sleeps 50 ms of real time.
	 */
	private static final long STEP_MS = 50;

	private Host() {
	}

	/** Starts the box stand-in and points the app's Host setting at it. */
	public static NetTVBox startBox(String dataFile) throws IOException {
		// Written before the box starts, under key Host in the config file, so the app finds the
		// box on loopback.
		context().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("Host", BOX_ADDRESS)
				.commit();
		return NetTVBox.start(dataFile);
	}

	/** External storage mounted, and Wi-Fi up with wifiAddress. */
	public static void setUpDevice(String wifiAddress) throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// A numeric address is parsed as it stands, without a name lookup.
		shadowOf(info).setInetAddress(InetAddress.getByName(wifiAddress));
		WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** Lets time pass on the main looper until condition holds; false after timeoutMs. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
		// The condition is checked after each step, never before the first, so even a condition
		// already true costs one step. With timeoutMs 1000 there are at most 20 steps.
		for (long waited = 0; waited < timeoutMs; waited += STEP_MS) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				// Real time passes too, so threads outside the looper, such as socket readers, get
				// to work between steps.
				Thread.sleep(STEP_MS);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as if it had timed out.
				return false;
			}
		}
		return false;
	}

	/**
	 * Waits for the activity to start another and brings that one up as Android does: the old
	 * one pauses, the new one starts and resumes, the old one stops, and goes if it is finishing.
	 * Null when none starts.
	 */
	public static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> from,
			long timeoutMs) throws ClassNotFoundException {
		Intent[] next = new Intent[1];
		// The supplier keeps the intent it reads, because getNextStartedActivity hands each intent
		// out only once.
		if (!idleUntil(() -> (next[0] = shadowOf(from.get()).getNextStartedActivity()) != null, timeoutMs)) {
			return null;
		}
		// The class is loaded from the intent's component name, so the intent must be explicit.
		Class<? extends Activity> target = Class.forName(next[0].getComponent().getClassName())
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> to = Robolectric.buildActivity(target, next[0]);
		leave(from);
		// Frames wait for time to pass, as on a device: a running animation would otherwise move
		// the clock on by itself, and the screen's timers with it.
		ShadowChoreographer.setPaused(true);
		// setup runs create, start, postCreate, resume and visible on the new activity.
		to.setup();
		return to;
	}

	/** Takes the activity off the screen, and away if it is finishing. */
	public static void leave(ActivityController<? extends Activity> controller) {
		// Only a resumed activity is paused and stopped; one already off the screen is left alone.
		if (controller.get().isResumed()) {
			controller.pause().stop();
		}
		// Destroyed only once finish() has been called; otherwise it stays stopped, like an
		// activity on the back stack.
		if (controller.get().isFinishing()) {
			controller.destroy();
		}
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}
}
