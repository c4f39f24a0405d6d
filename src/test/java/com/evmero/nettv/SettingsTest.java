/*
 * Exercises MainActivity's settings pages through the TvFixture helpers. A matching USB tuner adds
 * a Parental Control page. The tests cover the rating grid and password change kept in the
 * "config" preferences, the rating password dialog on an ATSC box, a firmware upgrade from
 * external storage, and the first-run guide. Preferences the activity must see at start are
 * written before open().
 */
package com.evmero.nettv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The settings pages: parental control and the rating lock, upgrade, about, exit, first run. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends TvFixture {

	/** Attaches the USB tuner that receives ATSC. */
	private void attachAtscTuner() {
		// Shadow.newInstanceOf builds the device without running a constructor, so its name and
		// product id are filled in by reflection. The true passed to addOrUpdateUsbDevice grants
		// permission for it.
		UsbDevice tuner = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(tuner, "mName", "/dev/bus/usb/001/002");
		ReflectionHelpers.setField(tuner, "mProductId", 0xA681);
		shadowOf((UsbManager) Host.context().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(tuner,
				true);
	}

	/**
	 * Reads the label of every row of the settings list. list() populates the rows first, so
	 * getChildAt returns a view for each position below getCount().
	 */
	private String[] settingNames() {
		ListView list = list(R.id.list_setting);
		String[] names = new String[list.getCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.text_setting)).getText().toString();
		}
		return names;
	}

	private SharedPreferences config() {
		return Host.context().getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	@Test
	public void theSettingsListOpensEachPage() {
		open();
		click(R.id.button_setting);
		// Without the tuner there are four pages, so About sits at position 2 and Exit at 3.
		assertArrayEquals(new String[] { "Scan", "Upgrade", "About", "Exit" }, settingNames());
		View about = list(R.id.list_setting).getChildAt(2);
		assertEquals(R.drawable.setting_about, art((ImageView) about.findViewById(R.id.image_setting)));
		pick(R.id.list_setting, 2);
		assertEquals("NetTV", text(R.id.text_about));
		assertEquals("1.0", text(R.id.text_about_version));
		assertEquals(R.drawable.setting_item_selected, background(list(R.id.list_setting).getChildAt(2)));
		pick(R.id.list_setting, 1);
		assertNotNull(mMain.findViewById(R.id.button_upgrade));
		pick(R.id.list_setting, 3);
		assertEquals(View.GONE, visibility(R.id.layout_setting));
		assertEquals(View.VISIBLE, visibility(R.id.control_bar));
	}

	@Test
	public void withTheAtscTunerTheListHasParentalControl() {
		attachAtscTuner();
		open();
		click(R.id.button_setting);
		// The tuner inserts Parental Control at position 1 and shifts the rest down one, which is
		// why About is picked at 3 below.
		assertArrayEquals(new String[] { "Scan", "Parental Control", "Upgrade", "About", "Exit" }, settingNames());
		pick(R.id.list_setting, 1);
		assertNotNull(mMain.findViewById(R.id.grid_parentcontrol));
		pick(R.id.list_setting, 3);
		assertEquals("NetTV", text(R.id.text_about));
	}

	@Test
	public void parentalControlKeepsTheRatingsAndChangesThePassword() {
		attachAtscTuner();
		open();
		openSetting(1);
		GridView grid = (GridView) mMain.findViewById(R.id.grid_parentcontrol);
		shadowOf(grid).populateItems();
		assertEquals(12, grid.getCount());
		assertEquals("TV-14", ((TextView) grid.getChildAt(10).findViewById(R.id.text_pg_desc)).getText());
		// Clicking a cell stores pg_block_ followed by its position, so cell 10 becomes
		// pg_block_10.
		grid.performItemClick(null, 10, 10);
		assertTrue(config().getBoolean("pg_block_10", false));
		// Populated again so the cell view shows the new block state.
		shadowOf(grid).populateItems();
		assertEquals(R.drawable.image_pg_block, art((ImageView) grid.getChildAt(10).findViewById(R.id.image_pg)));
		click(R.id.button_pg_switch);
		assertTrue(config().getBoolean("pg_control", false));

		click(R.id.btn_pg_change_pwd);
		assertEquals(View.VISIBLE, visibility(R.id.layout_pg_new_pwd));
		// Each row holds the old, new and retyped password. The rows try a wrong old password,
		// then a retype that differs, then a valid change from the default 0000.
		String[][] tries = { { "1111", "1234", "1234" }, { "0000", "1234", "1235" }, { "0000", "1234", "1234" } };
		for (String[] typed : tries) {
			((EditText) mMain.findViewById(R.id.edit_old_pwd)).setText(typed[0]);
			((EditText) mMain.findViewById(R.id.edit_new_pwd)).setText(typed[1]);
			((EditText) mMain.findViewById(R.id.edit_retype_pwd)).setText(typed[2]);
			// Checked before each click, so before the third click this still reads 0000, proving
			// the first two tries were refused. An absent key also reads as 0000 here.
			assertEquals("0000", config().getString("pg_pwd", "0000"));
			click(R.id.btn_pg_change_ok);
		}
		assertEquals("1234", config().getString("pg_pwd", null));
		assertEquals(View.GONE, visibility(R.id.layout_pg_new_pwd));
	}

	private RatingDialog ratingDialog() {
		return (RatingDialog) mMain.getFragmentManager().findFragmentByTag("rating dialog");
	}

	private void typeRatingPassword(String password) {
		View dialog = ratingDialog().getView();
		((EditText) dialog.findViewById(R.id.edit_pwd)).setText(password);
		dialog.findViewById(R.id.btn_rating_ok).performClick();
		idle();
	}

	@Test
	public void aBlockedProgrammeOnAnAtscBoxAsksForThePassword() throws Exception {
		// The first rating has too few fields and is skipped; TV-14 (1 0 4) is blocked.
		restartBox("delivery = DVB-T", "delivery = ATSC", "programme = -25 | 30 | BBC News |",
				"programme = -25 | 30 | BBC News | 1 0,1 0 4", "programme = -40 | 60 | Gardeners' World |",
				"programme = -40 | 60 | Gardeners' World | 1 0 4");
		// Both flags are stored before open() so the check applies to the first programme played.
		config().edit().putBoolean("pg_control", true).putBoolean("pg_block_10", true).commit();
		storeChannels();
		open();
		assertTrue(Host.idleUntil(() -> ratingDialog() != null, 3000));
		// The loading image stays hidden while the password is pending, and shows again once the
		// right password closes the dialog.
		assertEquals(View.INVISIBLE, visibility(R.id.image_loading));
		typeRatingPassword("1111");
		assertTrue(ratingDialog().isVisible());
		typeRatingPassword("0000");
		assertNull(ratingDialog());
		assertEquals(View.VISIBLE, visibility(R.id.image_loading));
		// The next channel's blocked programme asks again.
		swipe(200, 600);
		assertEquals("BBC Two", text(R.id.text_channelname));
		assertTrue(Host.idleUntil(() -> ratingDialog() != null, 3000));
	}

	@Test
	public void aDvbtBoxIsNotChecked() throws Exception {
		restartBox("programme = -25 | 30 | BBC News |", "programme = -25 | 30 | BBC News | 1 0 4");
		config().edit().putBoolean("pg_control", true).putBoolean("pg_block_10", true).commit();
		storeChannels();
		open();
		// Without the delivery edit, the same blocked rating must raise no dialog, so the wait is
		// expected to run out and return false.
		assertFalse(Host.idleUntil(() -> ratingDialog() != null, 2500));
	}

	@Test
	public void upgradeSendsTheFirmwareFileToTheBox() throws Exception {
		File firmware = new File("/storage/external_storage/sda1/root_uImage");
		// mkdirs() returns true only when it created the folders, and only then are they removed
		// in the finally block.
		boolean made = firmware.getParentFile().mkdirs();
		byte[] image = new byte[50000];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i * 31);
		}
		Files.write(firmware.toPath(), image);
		try {
			open();
			openSetting(1);
			click(R.id.button_upgrade);
			assertEquals(View.VISIBLE, visibility(R.id.progress_upgrade));
			// The button is disabled and the progress bar shown while the transfer runs; the bar
			// turning invisible marks its end.
			assertFalse(mMain.findViewById(R.id.button_upgrade).isEnabled());
			assertTrue(Host.idleUntil(() -> visibility(R.id.progress_upgrade) == View.INVISIBLE, 5000));
			assertArrayEquals(image, mBox.getFirmware());
		} finally {
			firmware.delete();
			if (made) {
				new File("/storage/external_storage/sda1").delete();
				new File("/storage/external_storage").delete();
			}
		}
	}

	@Test
	public void theGuideShowsOnceAndLeadsToTheScan() {
		storeChannels();
		// setUp stores first_run as false, so removing it is what makes the guide appear.
		config().edit().remove("first_run").commit();
		open();
		assertEquals(View.VISIBLE, visibility(R.id.layout_guide));
		assertEquals("", text(R.id.text_channelname));
		click(R.id.button_guide);
		assertEquals(View.GONE, visibility(R.id.layout_guide));
		assertNotNull(mMain.findViewById(R.id.button_scan));
		Host.leave(mController.pause());
		open();
		// The second open finds first_run stored, skips the guide and plays the first stored
		// channel.
		assertEquals(View.GONE, visibility(R.id.layout_guide));
		assertEquals("BBC One", text(R.id.text_channelname));
	}
}
