/*
 * Serves as a launcher screen: on creation it stores start_mode=false in the shared "config"
 * preferences, and once started it opens ScanDeviceActivity and finishes itself.
 */
package com.evmero.nettv.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.evmero.nettv.R;
import com.evmero.nettv.ScanDeviceActivity;

public class StartToolActivity extends Activity {
	private static final String TAG = "StartToolActivity";
	
	private final String SHARE_FILE = "config";
	private final String SHARE_START_MODE = "start_mode";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_page);
		Log.d(TAG, "onCreate");
		
		SharedPreferences sp = getSharedPreferences(SHARE_FILE,
				Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(SHARE_START_MODE, false);
		// commit is synchronous, so the flag is stored before onStart launches the next screen.
		editor.commit();
	}
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this,ScanDeviceActivity.class);
		startActivity(intent);
		// finish removes this screen from the back stack, so pressing back from the next screen
		// does not return here.
		finish();
	}
}
