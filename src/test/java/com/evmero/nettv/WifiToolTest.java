/*
 * Runs the Wi-Fi list screen and RalinkClient against a NetTVBox started fresh for each test. The
 * login that RalinkClient sends is kept in the "config" preferences, which setUp fills and some
 * tests rewrite. The listener only records: each list or connect callback appends one entry, so a
 * test can tell a refused call, which adds nothing, from one that answered. The UI test waits on
 * the adapter with Host.idleUntil between clicks. The client tests assert straight after each
 * call, so those calls must have finished their exchange with the box by the time they return.
 */
package com.evmero.nettv.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evmero.nettv.Host;
import com.evmero.nettv.R;
import com.evmero.nettv.TvFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nettvbox.NetTVBox;

/** The Wi-Fi tool and RalinkClient against the box stand-in's web pages. */
@RunWith(RobolectricTestRunner.class)
public class WifiToolTest {
	/**
	 * Replaced in the hidden-network test, so tearDown stops whichever box is current.
	 */
	private NetTVBox mBox;
	private SharedPreferences mConfig;
	/**
	 * One entry per onGetWifiList call, so the size counts calls and the index picks the answer of
	 * a given call.
	 */
	private List<ArrayList<WiFi>> mLists = new CopyOnWriteArrayList<ArrayList<WiFi>>();
	private List<Boolean> mConnects = new CopyOnWriteArrayList<Boolean>();
	private RalinkClient.RalinkClientListener mListener = new RalinkClient.RalinkClientListener() {
		@Override
		public void onGetWifiList(ArrayList<WiFi> wifilist) {
			mLists.add(wifilist);
		}

		@Override
		public void onConnect(boolean isSuccess) {
			mConnects.add(isSuccess);
		}

		// Net status is not recorded, so getNetStatus in the wrong-password test can only show up
		// by not adding to the other lists.
		@Override
		public void onNetStatus(String net_status) {
		}
	};

	@Before
	public void setUp() throws Exception {
		mBox = Host.startBox(Host.SAMPLE_BOX);
		mConfig = Host.context().getSharedPreferences("config", Context.MODE_PRIVATE);
		// commit writes synchronously, so the credentials are stored before any client or activity
		// in the test reads them.
		mConfig.edit().putString("user_name", "admin").putString("user_pwd", "admin").commit();
	}

	@After
	public void tearDown() {
		mBox.stop();
	}

	/**
	 * populateItems makes the shadow ListView build its child rows; without it getChildAt has
	 * nothing to return. Rows are fetched again after a click because the list may rebuild them.
	 */
	private View row(ListView list, int position) {
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Compares icons by the resource id the background drawable was created from, not by pixels.
	 */
	private int art(View view, int id) {
		return shadowOf(view.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void listsTheNetworksAndJoinsOne() {
		ActivityController<WifiListActivity> controller = Robolectric.buildActivity(WifiListActivity.class).setup();
		WifiListActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.list_wifi);
		// The networks arrive asynchronously, so the test waits up to 5 s for all three rows.
		assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 3, 5000));
		View home = row(list, 0);
		assertEquals("HomeNet", text(home, R.id.text_ssid));
		assertEquals(activity.getString(R.string.wifi_list_security), text(home, R.id.text_security));
		assertEquals(R.drawable.wifi_signal_80, art(home, R.id.image_signal));
		View coffee = row(list, 2);
		assertEquals(activity.getString(R.string.wifi_list_open), text(coffee, R.id.text_security));
		assertEquals(R.drawable.wifi_signal_40, art(coffee, R.id.image_signal));
		// Nothing has been joined yet, so the connected-network header stays hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.connect_wifi).getVisibility());

		list.performItemClick(home, 0, 0);
		home = row(list, 0);
		// Tapping a secured network opens the row's bottom part with the password field.
		assertEquals(View.VISIBLE, home.findViewById(R.id.layout_wifi_item_bottom).getVisibility());
		EditText password = (EditText) home.findViewById(R.id.edit_pwd);
		password.setText("letmein42");
		home.findViewById(R.id.image_display).performClick();
		// 0x91 is TYPE_CLASS_TEXT (0x01) with TYPE_TEXT_VARIATION_VISIBLE_PASSWORD (0x90). The
		// second tap goes back to 0x81, TYPE_TEXT_VARIATION_PASSWORD (0x80).
		assertEquals(0x91, password.getInputType());
		home.findViewById(R.id.image_display).performClick();
		assertEquals(0x81, password.getInputType());
		// The typed password must not appear in any log line captured by ShadowLog.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("letmein42"));
		}

		activity.findViewById(R.id.btn_connect).performClick();
		// While the join runs, the adapter is expected to drop to zero rows within 2 s.
		assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 0, 2000));
		activity.findViewById(R.id.btn_refresh).performClick();
		assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.connect_wifi).getVisibility() == View.VISIBLE,
				5000));
		assertEquals("HomeNet", text(activity.findViewById(R.id.connect_wifi), R.id.text_ssid));
		assertEquals(activity.getString(R.string.wifi_list_connect),
				text(activity.findViewById(R.id.connect_wifi), R.id.text_security));
		// The joined network's row is hidden; the same view used again for another row shows.
		View joined = list.getAdapter().getView(0, null, list);
		assertEquals(View.GONE, joined.findViewById(R.id.layout_wifi_item_top).getVisibility());
		View reused = list.getAdapter().getView(1, joined, list);
		assertEquals(View.VISIBLE, reused.findViewById(R.id.layout_wifi_item_top).getVisibility());

		// Read by reflection before destroy so the test can check afterwards that the activity
		// ends its worker thread within 2 s.
		HandlerThread worker = ReflectionHelpers.getField(activity, "mWorkerThread");
		controller.pause().stop().destroy();
		assertTrue(Host.idleUntil(() -> !worker.isAlive(), 2000));
	}

	@Test
	public void adminPagesKeepWhatTheyAreTold() {
		RalinkClient client = new RalinkClient(Host.context(), mListener);
		client.changeSSID("Lounge");
		assertEquals("Lounge", mBox.getSsid());
		client.setOpMode(3);
		client.getFirmwareVersion();
		// The '&' must be form-encoded by the client. Otherwise the box's form parser splits the
		// body at '&' and stores a shorter password.
		client.changeUserPwd("root", "s3&cret");
		assertEquals("root", mConfig.getString("user_name", null));
		assertEquals("s3&cret", mConfig.getString("user_pwd", null));
		// A new client reads the updated credentials from config, which the box now requires after
		// setSysAdm changed its admin login.
		new RalinkClient(Host.context(), mListener).getSsidList();
		assertEquals(1, mLists.size());
		assertEquals("CoffeeShop", mLists.get(0).get(2).getSsid());
	}

	@Test
	public void aWrongPasswordIsRefusedAndTheClientGoesOn() {
		// With this password the box's Basic auth check fails, and every page answers 401.
		mConfig.edit().putString("user_pwd", "wrong").commit();
		RalinkClient client = new RalinkClient(Host.context(), mListener);
		client.getSsidList();
		client.getNetStatus();
		assertTrue(mLists.isEmpty());
		client.changeUserPwd("root", "s3cret");
		// A refused change leaves the stored credentials untouched.
		assertEquals("wrong", mConfig.getString("user_pwd", null));
		mConfig.edit().putString("user_pwd", "admin").commit();
		new RalinkClient(Host.context(), mListener).getSsidList();
		// A client built after the refusals still gets a list.
		assertFalse(mLists.isEmpty());
	}

	@Test
	public void aHiddenNetworkAndFormCharactersReachTheBoxAsTheyAre() throws Exception {
		mBox.stop();
		// The last argument turns the CoffeeShop entry into an SSID-less open network on channel
		// 3, followed by CoffeeShop itself.
		mBox = Host.startBox(TvFixture.sampleWith("hunter2", "a&b+c%d=e", "wifi = CoffeeShop",
				"wifi = | 02:aa:bb:cc:dd:ee | 3 | NONE | 20 | | 10.0.0.9\nwifi = CoffeeShop"));
		RalinkClient client = new RalinkClient(Host.context(), mListener);
		client.getSsidList();
		ArrayList<WiFi> networks = mLists.get(0);
		assertEquals(4, networks.size());
		// A hidden network stays its own row with an empty SSID rather than being dropped or
		// merged.
		assertEquals("", networks.get(2).getSsid());
		assertEquals("CoffeeShop", networks.get(3).getSsid());

		// '+', '%', '&' and '=' must all be encoded. The box URL-decodes each form value, so a
		// bare '+' would become a space and a bare '%' would start an escape.
		client.connectSSID(1, "a&b+c%d=e");
		assertEquals(List.of(true), mConnects);
		mBox.stop();
		client.connectSSID(1, "a&b+c%d=e");
		// With the box stopped, connectSSID reports false through the listener instead of
		// throwing.
		assertEquals(List.of(true, false), mConnects);
	}
}
