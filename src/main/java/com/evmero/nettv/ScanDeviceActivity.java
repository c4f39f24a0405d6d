/*
 * Shows a loading animation while ScanServer searches for a server, then moves on to the next
 * screen or to NoDeviceActivity. The start_mode preference picks landscape or portrait, which
 * decides both the layout and the destination: MainActivity with the server address, or
 * WifiListActivity. A new ScanServer is created and started on every resume and stopped on pause,
 * and pausing also finishes the activity. The listener stores the server address, user name and
 * password in the config preferences, each reply requesting the next, and hands on through a
 * delayed handler message only when the server shares the Wi-Fi address's first three octets.
 */
package com.evmero.nettv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.evmero.nettv.tools.WifiListActivity;

public class ScanDeviceActivity extends Activity{

    private static final String TAG = "ScanDeviceActivity";
    private final int MSG_FIND_SERVER_OK = 0x100;
    
    private final String SHARE_FILE = "config";
    private final String SHARE_START_MODE = "start_mode";
	private final String SHARE_IPADDR = "Host";
	private final String SHARE_USER_NAME = "user_name";
	private final String SHARE_USER_PWD = "user_pwd";
    private ScanServer mScanServer;
    private ImageView mImageLoading;
	/**
	 * onFindServer overwrites this before it posts the message that reads it.
	 */
	private String m_strServerIp = "10.10.10.254";
    private boolean mIsLandscape = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Read with MODE_MULTI_PROCESS while the listener writes the same file with MODE_PRIVATE;
        // the key defaults to false, so portrait is used until start_mode is set.
        SharedPreferences settings = getSharedPreferences(SHARE_FILE, MODE_MULTI_PROCESS);
        mIsLandscape = settings.getBoolean(SHARE_START_MODE, false);
        Log.d(TAG, "mIsLandscape="+mIsLandscape);
        if(mIsLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.scan_device);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.tool_scan_device);
        }
        mImageLoading = (ImageView) findViewById(R.id.image_loading);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        ConnectivityManager conn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo net = conn.getActiveNetworkInfo();
        // With no active network the scan is skipped: NoDeviceActivity gets status 1, while the
        // failed-scan paths below send status 2.
        if(null==net) {
            Intent intent = new Intent(this, NoDeviceActivity.class);
            intent.putExtra("status", 1);
            startActivity(intent);
            finish();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Animation loadingAnim = AnimationUtils.loadAnimation(this, R.anim.loading);
        loadingAnim.setInterpolator(new LinearInterpolator());
        mImageLoading.startAnimation(loadingAnim);
        Log.d(TAG, "onResume");
        // A new ScanServer on each resume, paired with the stop in onPause.
        mScanServer = new ScanServer(this, mServerListener);
        mScanServer.startServerScan();
    }
    
    @Override
    protected void onPause() {
        mScanServer.stopServerScan();
        // Finishing on pause means leaving this screen, even briefly, ends the search rather than
        // resuming it later.
        finish();
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    /**
     * Created on the main thread, so handleMessage runs there, 500 ms after onFindServer posts:
     * time for the name and password replies, which the receive loop reads 100 ms apart.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FIND_SERVER_OK:
                    mScanServer.stopServerScan();
                    // A later reply from the server may have posted this again; hand on once.
                    removeMessages(MSG_FIND_SERVER_OK);
                    // Landscape passes the found server address as active_Ip; the portrait path
                    // adds no extras.
                    if(mIsLandscape) {
                        Intent intent = new Intent(ScanDeviceActivity.this, MainActivity.class);
                        intent.putExtra("active_Ip", m_strServerIp);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(ScanDeviceActivity.this, WifiListActivity.class);
                        startActivity(intent);
                    }
                    finish();
                    break;
            }
        }
    };

    private ScanServer.ServerConnectListener mServerListener = new ScanServer.ServerConnectListener() {
        @Override
		public void onReplyPwd(String strPwd){
			Log.d(TAG, "onReplyPwd");
            // commit writes synchronously; its boolean result is not checked.
            SharedPreferences settings = getSharedPreferences(SHARE_FILE, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
            editor.putString(SHARE_USER_PWD, strPwd);
			editor.commit();
		}

        @Override
		public void onReplyName(String strName){
			Log.d(TAG, "onReplyName="+strName);
            SharedPreferences settings = getSharedPreferences(SHARE_FILE, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
            editor.putString(SHARE_USER_NAME, strName);
			editor.commit();
			// Requests the password only after the name arrives, continuing the chain started in
			// onFindServer.
			mScanServer.getUserPwd();
		}

        @Override
        public void onFindServer(String ipAddr) {
            Log.d(TAG, "onFindServer="+ipAddr);
            SharedPreferences settings = getSharedPreferences(SHARE_FILE, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
            editor.putString(SHARE_IPADDR, ipAddr);
			editor.commit();
			// Asked before the subnet test, so the name request goes out even when the branch
			// below leads to NoDeviceActivity.
			mScanServer.getUserName();
            m_strServerIp = ipAddr;
            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            String wifiIpAddr = "";
            if(ipAddress != 0)
                wifiIpAddr = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "."
                    + ((ipAddress >> 16) & 0xFF) + "." + (ipAddress >> 24 & 0xFF);
            // Proceed only when the server is in the same subnet as the Wi-Fi address
            if(wifiIpAddr.length() > 0 && (wifiIpAddr.substring(0,wifiIpAddr.lastIndexOf(".")))
                    .equals(ipAddr.substring(0, ipAddr.lastIndexOf(".")))) {
                mHandler.sendEmptyMessageDelayed(MSG_FIND_SERVER_OK, 500);
            } else {
                Intent intent = new Intent(ScanDeviceActivity.this, NoDeviceActivity.class);
                intent.putExtra("status", 2);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void onConnectionTimeOut() {
            Log.d(TAG, ">>>ServerConnectListener>>>onConnectionTimeOut>>>>>>");
            mScanServer.stopServerScan();
            Intent intent = new Intent(ScanDeviceActivity.this, NoDeviceActivity.class);
            intent.putExtra("status", 2);
            startActivity(intent);
            finish();
        }
    };
}
