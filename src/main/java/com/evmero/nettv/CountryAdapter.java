/*
 * Passes the country focus art as both the selected and the focus art, so the chosen country looks
 * the same in mode 0 and mode 1.
 */
package com.evmero.nettv;

import android.content.Context;

import java.util.List;
import java.util.Map;

/** The scan page's country list; the chosen country is marked. */
public class CountryAdapter extends SettingAdapter {
	public CountryAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to, R.drawable.country_item_focus, R.drawable.country_item_focus);
	}
}
