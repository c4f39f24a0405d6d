/*
 * Inflates the About page and fills in the app's name and the versionName the package manager
 * gives for this package.
 */
package com.evmero.nettv;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Settings > About: the app's name and version. */
public class AboutFragment extends Fragment {
	private static final String TAG = "AboutFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting_about, container, false);
		((TextView) v.findViewById(R.id.text_about)).setText(R.string.app_name);
		// If the lookup fails, the version field keeps whatever the layout puts there.
		try {
			String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),
					0).versionName;
			((TextView) v.findViewById(R.id.text_about_version)).setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "version " + e);
		}
		return v;
	}
}
