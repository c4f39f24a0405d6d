/*
 * Shown when no device is reachable. It picks landscape or portrait and the matching layout from
 * the shared start_mode flag, then shows a status picture and text chosen by the "status" extra (1
 * to 3). On each resume, if a network is active and status is 0, it opens ScanDeviceActivity and
 * finishes. The settings button sets status to 0 before opening Wi-Fi settings, so coming back
 * with a network goes straight on to the scan.
 */
package com.evmero.nettv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class NoDeviceActivity extends Activity {
    private static final String TAG = "NoDeviceActivity";
    private Button mBtnSetting;
    private ImageView mImageStatus;
    private TextView mTextDesc;

    private int status = 0;

    private final String SHARE_FILE = "config";
    private final String SHARE_START_MODE = "start_mode";
    private boolean mIsLandscape = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// MODE_MULTI_PROCESS lets another process's writes to the config file be seen; a missing
		// key means portrait.
		SharedPreferences shared = getSharedPreferences(SHARE_FILE, Activity.MODE_MULTI_PROCESS);
		mIsLandscape = shared.getBoolean(SHARE_START_MODE, false);
		Log.d(TAG, "mIsLandscape=" + mIsLandscape);

		if (mIsLandscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.no_device);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.tool_no_device);
		}

		mBtnSetting = (Button) findViewById(R.id.button_setting);
		mBtnSetting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				status = 0;
				Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
			}
		});
		mTextDesc = (TextView) findViewById(R.id.text_desc);
		mImageStatus = (ImageView) findViewById(R.id.image_status);

		Bundle bundle = getIntent().getExtras();
		// Read after the click listener is set up; the listener's later reset to 0 overrides this
		// value.
		status = bundle.getInt("status");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// For status 0 or any value outside 1 to 3, the image and text from the layout are left as
		// they are.
		if (status == 1) {
			mImageStatus.setImageResource(R.drawable.no_device_status1);
			mTextDesc.setText(R.string.no_device_desc);
		} else if (status == 2) {
			mImageStatus.setImageResource(R.drawable.no_device_status2);
			mTextDesc.setText(R.string.no_device_desc);
		} else if (status == 3) {
			mImageStatus.setImageResource(R.drawable.no_device_status3);
			mTextDesc.setText(R.string.connected_desc);
		}

		ConnectivityManager cmgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cmgr.getActiveNetworkInfo();
		Log.d(TAG, "status=" + status);
		// Any status other than 0 keeps this screen open even when a network is active.
		if (networkInfo != null && status == 0) {
			Intent intent = new Intent(this, ScanDeviceActivity.class);
			startActivity(intent);
			finish();
		}

	}
}
