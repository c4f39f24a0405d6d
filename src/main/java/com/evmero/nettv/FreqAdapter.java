/*
 * Passes the frequency focus art as both the selected and the focus art, so the chosen row looks
 * the same in either mode.
 */
package com.evmero.nettv;

import android.content.Context;

import java.util.List;
import java.util.Map;

/** The scan page's start frequencies; the chosen one is marked. */
public class FreqAdapter extends SettingAdapter {
	public FreqAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to, R.drawable.freq_item_focus, R.drawable.freq_item_focus);
	}
}
