/*
 * Binds recordings rows with SimpleAdapter and wires each row's delete image to broadcast
 * ACTION_MEDIA_DELETE with that row's media_name. The receiver does the deleting.
 */
package com.evmero.nettv;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The recordings list. Each row's delete control asks MainActivity, by broadcast, to have the
 * recording deleted.
 */
public class MediaAdapter extends SimpleAdapter {
	private Context mContext;
	private List<? extends Map<String, ?>> mData;

	public MediaAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		mContext = context;
		mData = data;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// A new listener is set on every bind, so a recycled row's control always refers to the
		// position it now shows.
		view.findViewById(R.id.image_media_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.ACTION_MEDIA_DELETE);
				// The name is read at click time from the list the adapter shows. Every row must
				// carry a media_name value.
				intent.putExtra("media_name", mData.get(position).get("media_name").toString());
				mContext.sendBroadcast(intent);
			}
		});
		return view;
	}
}
