/*
 * Launches each entry activity under Robolectric and checks three things: it starts
 * ScanDeviceActivity, it writes its start_mode flag to the "config" preferences, and it finishes
 * itself. Both tests share assertHandsOn and differ only in the launcher and the expected flag.
 */
package com.evmero.nettv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evmero.nettv.tools.StartToolActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each launcher keeps its start_mode and hands on to ScanDeviceActivity. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	private void assertHandsOn(Class<? extends Activity> launcher, boolean startMode) {
		Activity activity = Robolectric.buildActivity(launcher).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ScanDeviceActivity.class.getName(), next.getComponent().getClassName());
		// The default is the opposite of the expected value, so a missing key fails the check
		// instead of passing by chance.
		assertEquals(startMode, activity.getSharedPreferences("config", Context.MODE_PRIVATE)
				.getBoolean("start_mode", !startMode));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tvAppStartsScanInLandscapeMode() {
		assertHandsOn(StartpageActivity.class, true);
	}

	@Test
	public void toolStartsScanInPortraitMode() {
		assertHandsOn(StartToolActivity.class, false);
	}
}
