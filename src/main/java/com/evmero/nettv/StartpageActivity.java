/*
 * Records start_mode as true in the shared "config" preferences, then on start opens
 * ScanDeviceActivity and finishes, so this page leaves the back stack.
 */
package com.evmero.nettv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class StartpageActivity extends Activity {
	
	private final String SHARE_FILE = "config";
	
	private final String SHARE_START_MODE = "start_mode";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_page);
		SharedPreferences sp = getSharedPreferences(SHARE_FILE, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sp.edit();
		// commit writes synchronously, before onStart launches the next activity.
		editor.putBoolean(SHARE_START_MODE, true);
		editor.commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent  = new Intent(this, ScanDeviceActivity.class);
		startActivity(intent);
		finish();
	}

}
