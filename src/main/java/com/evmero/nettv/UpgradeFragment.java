/*
 * Runs RalinkClient.UpdateFirmware on a worker thread named "upgrade". Until the call returns, the
 * progress view shows and the button is disabled. Afterwards it posts back to the main thread to
 * hide the progress and enable the button again. Disabling the button keeps a second upgrade from
 * starting while one runs.
 */
package com.evmero.nettv;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evmero.nettv.tools.RalinkClient;

/**
 * Settings > Upgrade: its button sends the box the firmware file through RalinkClient, off the
 * main thread, with the progress shown while it runs.
 */
public class UpgradeFragment extends Fragment {
	private static final String TAG = "UpgradeFragment";
	/**
	 * Created with the fragment on the main thread, so what it posts runs there and may touch
	 * views.
	 */
	private Handler mHandler = new Handler();
	private View mProgress;
	private View mBtnUpgrade;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting_upgrade, container, false);
		mProgress = v.findViewById(R.id.progress_upgrade);
		mBtnUpgrade = v.findViewById(R.id.button_upgrade);
		mBtnUpgrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				upgrade();
			}
		});
		return v;
	}

	private void upgrade() {
		Log.d(TAG, "upgrade");
		mProgress.setVisibility(View.VISIBLE);
		mBtnUpgrade.setEnabled(false);
		final RalinkClient client = new RalinkClient(getActivity(), null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Blocks the worker thread; the views are restored only after this call returns.
				client.UpdateFirmware();
				// Views may only be changed on the main thread, hence the post instead of changing
				// them here.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgress.setVisibility(View.INVISIBLE);
						mBtnUpgrade.setEnabled(true);
					}
				});
			}
		}, "upgrade").start();
	}
}
