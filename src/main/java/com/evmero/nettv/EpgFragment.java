/*
 * Shows the programme list of the channel the DVB client is tuned to, in a panel that slides in
 * from the right. onCreateView builds the panel hidden and binds its list to mArrayEpg.
 * showEpgFragment refills that same list from the event table and reveals the panel, and
 * hideEpgFragment slides it out. Both need onCreateView to have run first, and the host must be
 * MainActivity.
 */
package com.evmero.nettv;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.Evtatro.tvservice.DVBClient;

import java.util.ArrayList;
import java.util.HashMap;

/** The programme guide of the current channel. */
public class EpgFragment extends Fragment {

	private View mLayoutEpg;
	private TextView mTextChannel;
	private ListView mListEpg;
	/**
	 * The SimpleAdapter holds this very list, so it is refilled in place and never replaced.
	 */
	private ArrayList<HashMap<String, Object>> mArrayEpg = new ArrayList<HashMap<String, Object>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.epg, container, false);
		mLayoutEpg = v.findViewById(R.id.layout_epg);
		mTextChannel = (TextView) v.findViewById(R.id.text_ch_name);
		mListEpg = (ListView) v.findViewById(R.id.list_epg);
		mListEpg.setAdapter(new SimpleAdapter(getActivity(), mArrayEpg, R.layout.epg_item, new String[] {
				"epg_time", "epg_name" }, new int[] { R.id.text_epg_time, R.id.text_epg_name }));
		mLayoutEpg.setVisibility(View.GONE);
		return v;
	}

	public void showEpgFragment() {
		MainActivity activity = (MainActivity) getActivity();
		DVBClient client = activity.mDVBClient;
		int index = client.getCurrentChannelIndex();
		Bundle channel = client.get_channel_info(index);
		mTextChannel.setText(client.getChannelName(index));
		// Cleared before the query, so a channel with no events, or a null cursor, shows an empty
		// list instead of the previous channel's.
		mArrayEpg.clear();
		// Events are matched on both service id and transport stream id, and sorted by start, so
		// rows run in time order.
		Cursor cursor = activity.getContentResolver().query(DVBClient.TABLE_EVENT, null,
				"db_srv_id=? and db_ts_id=?", new String[] { String.valueOf(channel.getInt("ServiceId")),
						String.valueOf(channel.getInt("ts_id")) }, "start");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				// The row's time text comes from MainActivity.refresh_event_time, given the
				// event's start and end columns.
				item.put("epg_time", activity.refresh_event_time(cursor.getInt(cursor.getColumnIndex("start")),
						cursor.getInt(cursor.getColumnIndex("end"))));
				item.put("epg_name", cursor.getString(cursor.getColumnIndex("name")));
				mArrayEpg.add(item);
			}
			cursor.close();
		}
		((SimpleAdapter) mListEpg.getAdapter()).notifyDataSetChanged();
		mLayoutEpg.setVisibility(View.VISIBLE);
		mLayoutEpg.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.right_in));
	}

	public void hideEpgFragment() {
		mLayoutEpg.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.right_out));
		mLayoutEpg.setVisibility(View.GONE);
	}
}
