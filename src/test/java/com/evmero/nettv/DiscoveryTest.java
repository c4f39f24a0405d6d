package com.evmero.nettv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.evmero.nettv.tools.WifiListActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import nettvbox.NetTVBox;

/** ScanDeviceActivity finds the box stand-in, or hands on to NoDeviceActivity. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
	private NetTVBox mBox;
	private ActivityController<? extends Activity> mScan;

	@After
	public void tearDown() throws Exception {
		if (mBox != null) {
			mBox.stop();
		}
		if (mScan != null) {
			Host.leave(mScan);
		}
		// The scan's socket on UDP 6001 closes on its receive thread, a little after the scan stops.
		for (int i = 0; i < 40; i++) {
			try {
				// Binding and closing at once is only a probe: success means the port is free. At
				// most 40 tries 50 ms apart, about 2 s.
				new DatagramSocket(6001).close();
				return;
			} catch (SocketException e) {
				Thread.sleep(50);
			}
		}
	}

	private void startScan(boolean startMode, String wifiAddress) throws Exception {
		Host.setUpDevice(wifiAddress);
		SharedPreferences config = Host.context().getSharedPreferences("config", Context.MODE_PRIVATE);
		// Written before the activity is built. With start_mode false, a found box leads to
		// WifiListActivity, as the second test shows.
		config.edit().putBoolean("start_mode", startMode).putString("Host", Host.BOX_ADDRESS).commit();
		mScan = Robolectric.buildActivity(ScanDeviceActivity.class).setup();
	}

	private Intent next(long timeoutMs) {
		Intent[] next = new Intent[1];
		// The supplier keeps the intent it reads, since each one is handed out only once. On
		// timeout, assertNotNull fails the test.
		Host.idleUntil(() -> (next[0] = shadowOf(mScan.get()).getNextStartedActivity()) != null, timeoutMs);
		assertNotNull(next[0]);
		return next[0];
	}

	private Intent scan(boolean startMode, String wifiAddress, long timeoutMs) throws Exception {
		startScan(startMode, wifiAddress);
		return next(timeoutMs);
	}

	@Test
	public void findsTheBoxAndOpensTheTvApp() throws Exception {
		// A password longer than a 32-byte reply could hold.
		mBox = Host.startBox(TvFixture.sampleWith("admin = admin", "admin = root", "password = admin",
				"password = pw9-correct-horse-battery-staple"));
		Host.setUpDevice("127.0.0.23");
		// StartpageActivity must start ScanDeviceActivity within a second; the scan's own next
		// intent is awaited below.
		mScan = Host.follow(Robolectric.buildActivity(StartpageActivity.class).setup(), 1000);
		Intent next = next(5000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The address of the box that answered is passed on as active_Ip.
		assertEquals(Host.BOX_ADDRESS, next.getStringExtra("active_Ip"));
		SharedPreferences config = Host.context().getSharedPreferences("config", Context.MODE_PRIVATE);
		assertEquals(Host.BOX_ADDRESS, config.getString("Host", null));
		// With two values given for admin and for password, the second of each is stored: root,
		// and the long password in full.
		assertEquals("root", config.getString("user_name", null));
		assertEquals("pw9-correct-horse-battery-staple", config.getString("user_pwd", null));
	}

	@Test
	public void findsTheBoxAndOpensTheWifiList() throws Exception {
		mBox = Host.startBox(Host.SAMPLE_BOX);
		Intent next = scan(false, "127.0.0.23", 5000);
		assertEquals(WifiListActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void withNoBoxTheScanEndsInNoDevice() throws Exception {
		// With no box answering, the scan must run at least 5 s before giving up.
		long start = System.currentTimeMillis();
		Intent next = scan(true, "127.0.0.23", 10000);
		assertTrue(System.currentTimeMillis() - start >= 5000);
		assertEquals(NoDeviceActivity.class.getName(), next.getComponent().getClassName());
		// Status 2 is a scan that found nothing; the no-network test below expects 1.
		assertEquals(2, next.getIntExtra("status", 0));
	}

	@Test
	public void aBoxOnAnotherSubnetIsNotTaken() throws Exception {
		mBox = Host.startBox(Host.SAMPLE_BOX);
		Intent next = scan(true, "127.0.1.23", 5000);
		assertEquals(NoDeviceActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("status", 0));
	}

	@Test
	public void withNoNetworkNoDeviceShowsAtOnce() throws Exception {
		ConnectivityManager conn = (ConnectivityManager) Host.context().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		shadowOf(conn).setActiveNetworkInfo(null);
		// Only create and start run, and nothing is idled. NoDeviceActivity must already be
		// started by then, with no scan.
		mScan = Robolectric.buildActivity(ScanDeviceActivity.class).create().start();
		Intent next = shadowOf(mScan.get()).getNextStartedActivity();
		assertEquals(NoDeviceActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("status", 0));
	}

	@Test
	public void scanDeviceAnswersPeersAndTimesOut() throws Exception {
		// The callbacks run on the scan's threads, so the list is a concurrent one. The flag is a
		// one-element array that the listener can write.
		List<String> found = new CopyOnWriteArrayList<String>();
		boolean[] timedOut = { false };
		ScanDevice device = new ScanDevice(new ScanDevice.DeviceConnectListener() {
			@Override
			public void onFindDevice(String ip) {
				found.add(ip);
			}

			@Override
			public void onConnectionTimeOut() {
				timedOut[0] = true;
			}
		});
		device.startDeviceScan();
		DatagramSocket peer = new DatagramSocket();
		byte[] scan = "nettv-device-scan".getBytes();
		// A scan request sent to port 6002 on loopback, where this device listens.
		peer.send(new DatagramPacket(scan, scan.length, InetAddress.getByName(Host.BOX_ADDRESS), 6002));
		peer.close();
		// The answer goes to port 6002 of the asking address, where on loopback this device listens.
		assertTrue(Host.idleUntil(() -> found.contains(Host.BOX_ADDRESS), 3000));
		// The answer came before the timeout fired.
		assertFalse(timedOut[0]);
		// With no further requests, the timeout must be reported within 8 s.
		assertTrue(Host.idleUntil(() -> timedOut[0], 8000));
		device.stopDeviceScan();
	}
}
