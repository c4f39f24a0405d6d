/*
 * Marks at most one row, by painting its background in getView. Callers pick the row with
 * setSelected and the look with setMode. Neither setter notifies the adapter, so a change shows
 * only when rows are next drawn.
 */
package com.evmero.nettv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose chosen row is marked with art: in mode 0 the selected art, in mode 1 the
 * focus art. The other rows are transparent.
 */
public class SettingAdapter extends SimpleAdapter {
	/**
	 * -1 marks no row, since positions start at 0.
	 */
	private int mSelected = -1;
	/**
	 * Any value other than 0 shows the focus art.
	 */
	private int mMode = 0;
	private int mSelectedArt;
	private int mFocusArt;

	public SettingAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		// The public constructor uses the generic setting art; subclasses pass their own through
		// the protected one.
		this(context, data, resource, from, to, R.drawable.setting_item_selected, R.drawable.setting_item_focus);
	}

	protected SettingAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, int selectedArt, int focusArt) {
		super(context, data, resource, from, to);
		mSelectedArt = selectedArt;
		mFocusArt = focusArt;
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setSelected(int position) {
		mSelected = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Every unmarked row is reset to transparent. That also clears the art a recycled view may
		// carry from the marked row.
		if (position != mSelected) {
			view.setBackgroundResource(R.color.transparent);
		} else {
			view.setBackgroundResource(mMode == 0 ? mSelectedArt : mFocusArt);
		}
		return view;
	}
}
