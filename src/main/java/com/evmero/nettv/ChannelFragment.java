/*
 * Shows DVBClient's channel names in a list that slides in from the left, and hands taps back to
 * the activity. The list is refilled from the client each time it is shown, so list positions are
 * client indexes. The activity must be a MainActivity and implement ChannelListListener, as the
 * casts below require.
 */
package com.evmero.nettv;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.Evtatro.tvservice.DVBClient;

import java.util.ArrayList;
import java.util.HashMap;

/** The channel list that slides in from the left; a tap plays that channel. */
public class ChannelFragment extends Fragment {

	public interface ChannelListListener {
		void onChannelSelected(int index);

		void onShowEPG();
	}

	private View mLayoutChannel;
	private ListView mListChannel;
	/**
	 * Shared with the adapter and refilled in place, so notifyDataSetChanged shows the new names.
	 */
	private ArrayList<HashMap<String, Object>> mArrayChannel = new ArrayList<HashMap<String, Object>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.channel, container, false);
		mLayoutChannel = v.findViewById(R.id.layout_channel);
		mListChannel = (ListView) v.findViewById(R.id.list_channel);
		mListChannel.setAdapter(new SimpleAdapter(getActivity(), mArrayChannel, R.layout.channel_item,
				new String[] { "channel_name" }, new int[] { R.id.text_channelname }));
		mListChannel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((ChannelListListener) getActivity()).onChannelSelected(position);
			}
		});
		v.findViewById(R.id.button_ex_epg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hidden first, so the EPG doesn't open under the channel list.
				hideChannelFragment();
				((ChannelListListener) getActivity()).onShowEPG();
			}
		});
		// Starts hidden until showChannelFragment.
		mLayoutChannel.setVisibility(View.GONE);
		return v;
	}

	public void showChannelFragment() {
		DVBClient client = ((MainActivity) getActivity()).mDVBClient;
		mArrayChannel.clear();
		// getChannelSize is read on each pass, so this follows the client's list as it stands.
		for (int i = 0; i < client.getChannelSize(); i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("channel_name", client.getChannelName(i));
			mArrayChannel.add(item);
		}
		((SimpleAdapter) mListChannel.getAdapter()).notifyDataSetChanged();
		// Scrolls to the channel playing, or to 0 when the stored index is out of range.
		mListChannel.setSelection(client.getCurrentChannelIndex());
		mLayoutChannel.setVisibility(View.VISIBLE);
		mLayoutChannel.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_in));
	}

	public void hideChannelFragment() {
		mLayoutChannel.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_out));
		// The layout is set gone right after the slide-out starts.
		mLayoutChannel.setVisibility(View.GONE);
	}
}
