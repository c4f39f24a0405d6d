/*
 * Lists the Wi-Fi networks that RalinkClient reports and sends a connect request for the selected
 * one with the typed password. Client calls run on a worker HandlerThread through mHandler, while
 * mRefreshHandler and mMainUIHandler are created with the Activity and make the view changes.
 * onCreate starts the worker thread before building mHandler from its looper, and onStart then
 * builds the adapter over mArrayWifi and queues the first list request. The listener refills the
 * shared list, triggers a redraw and asks for the network status, and onNetStatus passes the
 * connected SSID to the adapter.
 */
package com.evmero.nettv.tools;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evmero.nettv.R;

import java.util.ArrayList;
import java.util.HashMap;

public class WifiListActivity extends Activity{
	private static final String TAG = "WifiListActivity";
	/**
	 * Codes are split by handler: 1, 3 and 4 go to mHandler on the worker thread, 5 and 6 to
	 * mRefreshHandler, and 2, 7 and 8 to mMainUIHandler.
	 */
	private static final int MSG_GET_WIFI_LIST = 1;
	private static final int MSG_FRESH_WIFI_LIST = 2;
	private static final int MSG_CONNECT_AP = 3;
	private static final int MSG_REFRESH_STATUS = 4;
	private static final int MSG_REFRESH_START = 5;
	private static final int MSG_REFRESH_STOP = 6;
	private static final int MSG_GET_DHCP_SHOW = 7;
	private static final int MSG_GET_DHCP_HIDE = 8;
	
	private RalinkClient mClient;
	private Handler mHandler;
	
	/**
	 * Created with the Activity but only started in onCreate.
	 */
	private HandlerThread mWorkerThread =new HandlerThread("net-work");
	
	private ImageView mBtnRefresh; 
	private Button mBtnSetting;
	private Button mBtnConnect;
	private ListView mListWifi;
	private WifiAdapter mAdapterWifi;
	/**
	 * The same list object is handed to the adapter, so it is cleared and refilled in place and
	 * the adapter is told to redraw instead of being replaced.
	 */
	private ArrayList<HashMap<String, Object>> mArrayWifi;

	private LinearLayout apConnectLayout;
	private String deviceSSid="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_list);
		mBtnRefresh = (ImageView)findViewById(R.id.btn_refresh);
		mBtnRefresh.setOnClickListener(mClickListener);
		mBtnSetting = (Button)findViewById(R.id.btn_setting);
		mBtnSetting.setOnClickListener(mClickListener);
		mBtnConnect = (Button)findViewById(R.id.btn_connect);
		mBtnConnect.setOnClickListener(mClickListener);
		apConnectLayout = (LinearLayout)findViewById(R.id.connect_wifi);
		// Must come before getLooper below, which returns null for a thread that has not started.
		mWorkerThread.start();
		mClient = new RalinkClient(this,mListener);
		mHandler = new Handler(mWorkerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_GET_WIFI_LIST:
						// The animation is started and cleared through mRefreshHandler because
						// view calls cannot run on this worker thread. The stop message is queued
						// as soon as getSsidList returns.
						mRefreshHandler.sendEmptyMessage(MSG_REFRESH_START);
						mClient.getSsidList();
						mRefreshHandler.sendEmptyMessage(MSG_REFRESH_STOP);
						break;
					case MSG_CONNECT_AP:
						// The sender puts the selected position in arg1 and the password in obj.
						int selected = msg.arg1;
						String pwd = (String)msg.obj;
						mClient.connectSSID(selected, pwd);
						break;
					case MSG_REFRESH_STATUS:
						mClient.getNetStatus();
						break;
					default:
						break;
				}
			};
		};
	}
	
	Handler mRefreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_REFRESH_START:
					refreshAnim(mBtnRefresh);
					break;
				case MSG_REFRESH_STOP:
					mBtnRefresh.clearAnimation();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	private Handler mMainUIHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case MSG_FRESH_WIFI_LIST:
				mAdapterWifi.notifyDataSetChanged();
				break;
			case MSG_GET_DHCP_SHOW:		
				 apConnectLayout.setVisibility(View.VISIBLE);
				break;
			case MSG_GET_DHCP_HIDE:
				 apConnectLayout.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};
	
	private AdapterView.OnItemClickListener mWifiClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        	mAdapterWifi.setSelected(pos);
        	// Invalidating redraws every row, so getView moves the password area to the clicked
        	// row.
        	mAdapterWifi.notifyDataSetInvalidated();
        }
	};
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == mBtnRefresh.getId()) {
                mHandler.sendEmptyMessage(MSG_GET_WIFI_LIST);
            } else if (view.getId() == mBtnSetting.getId()) {
                // The settings button has no action
            } else if (view.getId() == mBtnConnect.getId()) {
               // This is -1 when no row has been clicked, and it is passed on unchanged.
               int selected = mAdapterWifi.getSelected();
               String strPwd = mAdapterWifi.getPassword();
               Message msg = mHandler.obtainMessage(MSG_CONNECT_AP);
               msg.arg1 = selected;
               msg.obj = strPwd;
               mHandler.sendMessage(msg);
               // The list is emptied and redrawn at once, while the connect request is still
               // waiting on the worker thread.
               mMainUIHandler.sendEmptyMessage(MSG_GET_DHCP_HIDE);
               mArrayWifi.clear();
               mMainUIHandler.sendEmptyMessage(MSG_FRESH_WIFI_LIST);
            }
        }
	};
	
	private RalinkClient.RalinkClientListener mListener = new RalinkClient.RalinkClientListener() {
        @Override
        public void onGetWifiList(ArrayList<WiFi> arrayWifi) {
        	Log.d(TAG, "onGetWifiList");
        	// A null result is ignored and leaves the previous entries on screen.
        	if (arrayWifi != null) {
                mArrayWifi.clear();
				
                for (WiFi wifi : arrayWifi) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    Log.d(TAG, "ssid=" + wifi.getSsid()+ ",security="+ wifi.getSecurity() + ",signal=" + wifi.getSignal());
                    map.put(WifiAdapter.ITEM_WIFI_SSID, wifi.getSsid());
                    map.put(WifiAdapter.ITEM_WIFI_SECURITY, wifi.getSecurity());
                    // The adapter parses the text of this value as an integer to pick the signal
                    // icon.
                    map.put(WifiAdapter.ITEM_WIFI_SIGNAL, wifi.getSignal());
                    mArrayWifi.add(map);
                }
                mMainUIHandler.sendEmptyMessage(MSG_GET_DHCP_HIDE);
                mMainUIHandler.sendEmptyMessage(MSG_FRESH_WIFI_LIST);
                // Status is requested after each new list so the connected SSID is matched against
                // the current rows.
                mHandler.sendEmptyMessage(MSG_REFRESH_STATUS);

            }
        }
      
        @Override
        public void onConnect(boolean result) {

        }
        
        @Override
        public void onNetStatus(String ssid) {
        	// These ids are the same ones used in wifi_item rows, and the lookup searches the
        	// whole activity view tree, returning the first view it finds for each id.
        	TextView textSSID = (TextView)findViewById(R.id.text_ssid);
        	TextView textSecurity = (TextView)findViewById(R.id.text_security);
        	ImageView imageLock = (ImageView)findViewById(R.id.image_lock);
        	ImageView imageSignal = (ImageView)findViewById(R.id.image_signal);
        	mAdapterWifi.setConnectSsid(ssid, mMainUIHandler,textSSID,textSecurity,imageLock,imageSignal);
        	mMainUIHandler.sendEmptyMessage(MSG_FRESH_WIFI_LIST);
        	// Shows the connected-network area that a list refresh or connect request hides.
        	mMainUIHandler.sendEmptyMessage(MSG_GET_DHCP_SHOW);
		    Log.d(TAG, "onNetStatus="+ssid);
        }
    };
    /**
     * Plays the loading animation on the refresh button at a constant rate because of the linear
     * interpolator; MSG_REFRESH_STOP clears it.
     */
    private void refreshAnim(View V) {
    	Animation loadingAnim = AnimationUtils.loadAnimation(this,R.anim.loading);
    	loadingAnim.setInterpolator(new LinearInterpolator());
        V.startAnimation(loadingAnim);
    }
 	@Override
    protected void onStart() {
        super.onStart();
        // Each start builds a new list and adapter, so entries from an earlier start are dropped.
        mListWifi = (ListView) findViewById(R.id.list_wifi);
        mListWifi.setOnItemClickListener(mWifiClickListener);
        mArrayWifi = new ArrayList<HashMap<String, Object>>();
        mAdapterWifi = new WifiAdapter(
                this,
                mArrayWifi,
                R.layout.wifi_item,
                new String[] { WifiAdapter.ITEM_WIFI_SSID,
                        WifiAdapter.ITEM_WIFI_SECURITY, WifiAdapter.ITEM_WIFI_SIGNAL },
                new int[] {
                        R.id.text_ssid, R.id.text_security, R.id.image_signal
                       });
        mListWifi.setAdapter(mAdapterWifi);
        // Queued after setAdapter, so the adapter already exists when the results arrive.
        mHandler.sendEmptyMessage(MSG_GET_WIFI_LIST);
    }

	@Override
	protected void onDestroy() {
		// onCreate started the thread; it ends with the screen.
		mWorkerThread.quit();
		super.onDestroy();
	}

}
