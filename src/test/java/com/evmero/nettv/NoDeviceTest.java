/*
 * Drives NoDeviceActivity with a stored start_mode and a status extra, then checks the orientation
 * it requests, the status art and description it shows, and the round trip through the Wi-Fi
 * settings. The open helper writes the preference before building the activity, because
 * orientation is checked straight after setup() and the flag chooses landscape or portrait.
 */
package com.evmero.nettv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** NoDeviceActivity shows why no box was found, and sends the user to the Wi-Fi settings. */
@RunWith(RobolectricTestRunner.class)
public class NoDeviceTest {

	private ActivityController<NoDeviceActivity> open(boolean startMode, int status) {
		// commit() writes synchronously, so the flag is stored before the activity is created and
		// reads it.
		Host.context().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putBoolean("start_mode", startMode).commit();
		Intent intent = new Intent(Host.context(), NoDeviceActivity.class).putExtra("status", status);
		return Robolectric.buildActivity(NoDeviceActivity.class, intent).setup();
	}

	private void assertShows(NoDeviceActivity activity, int art, int text) {
		ImageView image = (ImageView) activity.findViewById(R.id.image_status);
		assertEquals(art, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals(activity.getString(text), ((TextView) activity.findViewById(R.id.text_desc)).getText());
	}

	@Test
	public void eachStatusShowsItsArtAndText() {
		NoDeviceActivity tv = open(true, 1).get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, tv.getRequestedOrientation());
		assertShows(tv, R.drawable.no_device_status1, R.string.no_device_desc);
		NoDeviceActivity tool = open(false, 2).get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, tool.getRequestedOrientation());
		assertShows(tool, R.drawable.no_device_status2, R.string.no_device_desc);
		// Status 3 swaps the description to connected_desc, while statuses 1 and 2 share
		// no_device_desc.
		assertShows(open(false, 3).get(), R.drawable.no_device_status3, R.string.connected_desc);
	}

	@Test
	public void theButtonOpensWifiSettingsAndTheReturnScansAgain() {
		ActivityController<NoDeviceActivity> controller = open(true, 2);
		NoDeviceActivity activity = controller.get();
		activity.findViewById(R.id.button_setting).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		// Pausing and resuming acts out coming back from the settings screen. The resume is what
		// starts the next ScanDeviceActivity, after the settings intent has already been taken
		// above.
		controller.pause().resume();
		assertEquals(ScanDeviceActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
