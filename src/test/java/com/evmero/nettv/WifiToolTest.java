package com.evmero.nettv.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evmero.nettv.Host;
import com.evmero.nettv.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nettvbox.NetTVBox;

/** The Wi-Fi tool and RalinkClient against the box stand-in's web pages. */
@RunWith(RobolectricTestRunner.class)
public class WifiToolTest {
	private NetTVBox mBox;
	private SharedPreferences mConfig;
	private List<ArrayList<WiFi>> mLists = new CopyOnWriteArrayList<ArrayList<WiFi>>();
	private RalinkClient.RalinkClientListener mListener = new RalinkClient.RalinkClientListener() {
		@Override
		public void onGetWifiList(ArrayList<WiFi> wifilist) {
			mLists.add(wifilist);
		}

		@Override
		public void onConnect(boolean isSuccess) {
		}

		@Override
		public void onNetStatus(String net_status) {
		}
	};

	@Before
	public void setUp() throws Exception {
		mBox = Host.startBox(Host.SAMPLE_BOX);
		mConfig = Host.context().getSharedPreferences("config", Context.MODE_PRIVATE);
		mConfig.edit().putString("user_name", "admin").putString("user_pwd", "admin").commit();
	}

	@After
	public void tearDown() {
		mBox.stop();
	}

	private View row(ListView list, int position) {
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private int art(View view, int id) {
		return shadowOf(view.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void listsTheNetworksAndJoinsOne() {
		WifiListActivity activity = Robolectric.buildActivity(WifiListActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list_wifi);
		assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 3, 5000));
		View home = row(list, 0);
		assertEquals("HomeNet", text(home, R.id.text_ssid));
		assertEquals(activity.getString(R.string.wifi_list_security), text(home, R.id.text_security));
		assertEquals(R.drawable.wifi_signal_80, art(home, R.id.image_signal));
		View coffee = row(list, 2);
		assertEquals(activity.getString(R.string.wifi_list_open), text(coffee, R.id.text_security));
		assertEquals(R.drawable.wifi_signal_40, art(coffee, R.id.image_signal));
		assertEquals(View.GONE, activity.findViewById(R.id.connect_wifi).getVisibility());

		list.performItemClick(home, 0, 0);
		home = row(list, 0);
		assertEquals(View.VISIBLE, home.findViewById(R.id.layout_wifi_item_bottom).getVisibility());
		EditText password = (EditText) home.findViewById(R.id.edit_pwd);
		password.setText("letmein42");
		home.findViewById(R.id.image_display).performClick();
		assertEquals(0x91, password.getInputType());
		home.findViewById(R.id.image_display).performClick();
		assertEquals(0x81, password.getInputType());

		activity.findViewById(R.id.btn_connect).performClick();
		assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 0, 2000));
		activity.findViewById(R.id.btn_refresh).performClick();
		assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.connect_wifi).getVisibility() == View.VISIBLE,
				5000));
		assertEquals("HomeNet", text(activity.findViewById(R.id.connect_wifi), R.id.text_ssid));
		assertEquals(activity.getString(R.string.wifi_list_connect),
				text(activity.findViewById(R.id.connect_wifi), R.id.text_security));
	}

	@Test
	public void adminPagesKeepWhatTheyAreTold() {
		RalinkClient client = new RalinkClient(Host.context(), mListener);
		client.changeSSID("Lounge");
		assertEquals("Lounge", mBox.getSsid());
		client.setOpMode(3);
		client.getFirmwareVersion();
		client.changeUserPwd("root", "s3cret");
		assertEquals("root", mConfig.getString("user_name", null));
		assertEquals("s3cret", mConfig.getString("user_pwd", null));
		new RalinkClient(Host.context(), mListener).getSsidList();
		assertEquals(1, mLists.size());
		assertEquals("CoffeeShop", mLists.get(0).get(2).getSsid());
	}

	@Test
	public void aWrongPasswordIsRefusedAndTheClientGoesOn() {
		mConfig.edit().putString("user_pwd", "wrong").commit();
		RalinkClient client = new RalinkClient(Host.context(), mListener);
		client.getSsidList();
		client.getNetStatus();
		assertTrue(mLists.isEmpty());
		mConfig.edit().putString("user_pwd", "admin").commit();
		new RalinkClient(Host.context(), mListener).getSsidList();
		assertFalse(mLists.isEmpty());
	}
}
