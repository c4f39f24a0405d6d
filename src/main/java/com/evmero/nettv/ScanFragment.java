/*
 * Drives the channel-scan settings screen: the user picks a country and a starting frequency, then
 * starts or stops a scan on MainActivity's mDVBClient. mPageID records which panel is open
 * (country list, frequency list, running scan, or none), and the click listeners open and close
 * panels through the init and hide methods so only one is active at a time. The chosen country and
 * frequency positions are stored in the "config" shared preferences and restored in onCreateView.
 * getFreqList derives the frequency table from the country index held by mDVBClient, so
 * setCountryIndex must run before it. The activity reports scan progress back through
 * UpdateScanProgress, UpdateScanChannelNum and ScanFinished.
 */
package com.evmero.nettv;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ScanFragment extends Fragment {

    private static String TAG = "ScanFragment";

    private final int PAGE_SCAN_COUNTRIES = 0x03;

    private final int PAGE_SCAN_FREQS = 0x04;

    private final int PAGE_SCAN_START = 0x05;

    private final int PAGE_NULL = 0xFF;

    private final String SHARE_FILE = "config";

    private final String SHARE_COUNTRY = "share_country";

    private final String SHARE_FREQ = "share_freq";

    private View mView;

    private LinearLayout mLayoutCountry;

    private Button mBtnFreq;

    private Button mBtnScan;

    private ProgressBar mProgressBar;

    private TextView mTextChNum;

    private TextView mTextScanState;

    private TextView mTextScanFreq;

    private ListView mListCountry;

    private ArrayList<HashMap<String, Object>> mArrayCountry;

    private CountryAdapter mAdapterCountry;

    private ListView mListFreq;

    private ArrayList<HashMap<String, Object>> mArrayFreq;

    private FreqAdapter mAdapterFreq;

    private TextView mTextCountry;

    private ImageView mImageCountry;

    private ArrayList<HashMap<String, Object>> mFreqList;

    /**
     * Current panel state. Every init method sets it, and every hide method acts only when it
     * matches, so hiding a panel that is not open does nothing.
     */
    private int mPageID = PAGE_NULL;

    /**
     * Key of the frequency table currently cached in mFreqList, starting at -1 before any lookup.
     */
    private int mFreqIndex = -1;

    /**
     * Applies a country pick. It closes the list, shows that country's flag and name, pushes the
     * position to mDVBClient, then shows the first entry of that country's frequency table.
     */
    private AdapterView.OnItemClickListener mCountryClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            hideCountryList();
            // update the country infomation
            mImageCountry.setBackgroundResource((Integer) mArrayCountry.get(position).get("country_flag"));
            mTextCountry.setText(mArrayCountry.get(position).get("country_name").toString());
            // update the country index in midware client
            ((MainActivity) getActivity()).mDVBClient.setCountryIndex(position);
            // update the freq setting to default item
            mBtnFreq.setText(getFreqList().get(0).get("freq_item").toString());
            // save the country and freq index to share file
            SharedPreferences sp = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
            // The saved frequency position is reset to 0 because the old one indexed the previous
            // country's table. commit writes synchronously, so a scan started next reads the new
            // values.
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(SHARE_FREQ, 0);
            editor.putInt(SHARE_COUNTRY, position);
            editor.commit();
        }
    };

    /**
     * Applies a frequency pick. The list position is stored as is, and the scan button later uses
     * it as the start entry of the same table.
     */
    private AdapterView.OnItemClickListener mFreqClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            hideFreqList();
            mBtnFreq.setText(mArrayFreq.get(position).get("freq_item").toString());
            // save the freq index from list to share file
            SharedPreferences sp = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(SHARE_FREQ, position);
            editor.commit();
        }
    };

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Tapping the country header closes any open frequency list first, so the two lists
            // never show together.
            if (mLayoutCountry != null && v.getId() == mLayoutCountry.getId()) {
                if (mPageID == PAGE_SCAN_FREQS)
                    hideFreqList();
                initCountryList(mView);
            } else if (mBtnFreq != null && v.getId() == mBtnFreq.getId()) {
                if (mPageID == PAGE_SCAN_COUNTRIES) {
                    hideCountryList();
                }
                initFreqList(mView);
            } else if (mBtnScan != null && v.getId() == mBtnScan.getId()) {
                // Starting or stopping a scan first closes whichever list is open. Each hide call
                // does nothing unless its panel is the one in mPageID.
                if (mPageID == PAGE_SCAN_COUNTRIES || mPageID == PAGE_SCAN_FREQS) {
                    hideCountryList();
                    hideFreqList();
                }
                // The scan button toggles: any state other than a running scan starts one, and a
                // running scan is stopped.
                if (mPageID != PAGE_SCAN_START) {
                    initStartFreq(mView);
                    // scan device should stop play service before device scanning
                    ((MainActivity) getActivity()).stopPlay();
                    SharedPreferences sp = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
                    // get freq index for share data
                    int nFreqIndex = sp.getInt(SHARE_FREQ, 0);
                    ArrayList<HashMap<String, Object>> freqList = getFreqList();
                    // The scan runs from the saved entry to the last entry of the table. Example:
                    // with a table of 4 entries and saved index 1, freqStart comes from entry 1
                    // and freqEnd from entry 3. "freq_item" must hold an Integer for these casts.
                    int freqStart = (Integer) freqList.get(nFreqIndex).get("freq_item");
                    int freqEnd = (Integer) freqList.get(freqList.size() - 1).get("freq_item");
                    // device scanning
                    ((MainActivity) getActivity()).mDVBClient.scan_transponder(freqStart, freqEnd, 0, 0);
                } else {
                    hideStartFreq();
                    // stop device scanning
                    ((MainActivity) getActivity()).mDVBClient.stopSeachChannel();
                    mPageID = PAGE_NULL;
                }
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.setting_scan, null);
        mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // init layout for default
        mLayoutCountry = (LinearLayout) mView.findViewById(R.id.layout_country);
        mLayoutCountry.setOnClickListener(mClickListener);
        mImageCountry = (ImageView) mView.findViewById(R.id.image_flag);
        mTextCountry = (TextView) mView.findViewById(R.id.text_country_name);
        mBtnFreq = (Button) mView.findViewById(R.id.button_freq);
        mBtnFreq.setOnClickListener(mClickListener);
        mBtnScan = (Button) mView.findViewById(R.id.button_scan);
        mBtnScan.setOnClickListener(mClickListener);
        mBtnScan.setText(R.string.scan_start);
        // update contry and frequency according the scan config before
        SharedPreferences sp = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
        // The saved country is pushed to mDVBClient before getFreqList is called below, because
        // getFreqList reads the country back from the client. Missing keys default to position 0.
        int countryIndex = sp.getInt(SHARE_COUNTRY, 0);
        ((MainActivity) getActivity()).mDVBClient.setCountryIndex(countryIndex);
        int freqIndex = sp.getInt(SHARE_FREQ, 0);
        HashMap<String, Object> countryMap = ((MainActivity) getActivity()).mAssetsUtil
                .getCountryList().get(countryIndex);
        mImageCountry.setBackgroundResource((Integer) countryMap.get("country_flag"));
        mTextCountry.setText(countryMap.get("country_name").toString());
        // The saved frequency position indexes the restored country's table. The country listener
        // keeps the two in step by resetting it to 0 on every country change.
        HashMap<String, Object> freqItem = getFreqList().get(freqIndex);
        mBtnFreq.setText(freqItem.get("freq_item").toString());

        return mView;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // Leaving the screen during a scan stops the scan, so it does not keep running without its
        // progress views.
        if (mPageID == PAGE_SCAN_START) {
            hideStartFreq();
            // stop device scanning
            ((MainActivity) getActivity()).mDVBClient.stopSeachChannel();
        }
        super.onDestroyView();
    }

    /**
     * Opens the country list; the adapter is rebuilt on each call and marks the saved country as
     * selected. It also pushes the saved country to mDVBClient again, so the client matches the
     * stored choice while the list is open.
     */
    private void initCountryList(View view) {
        mPageID = PAGE_SCAN_COUNTRIES;
        mListCountry = (ListView) view.findViewById(R.id.list_country);
        mLayoutCountry.setVisibility(View.INVISIBLE);
        mListCountry.setVisibility(View.VISIBLE);
        mListCountry.setOnItemClickListener(mCountryClickListener);
        mArrayCountry = ((MainActivity) getActivity()).mAssetsUtil.getCountryList();
        mAdapterCountry = new CountryAdapter(getActivity(), mArrayCountry, R.layout.country_item, new String[] {
                "country_flag", "country_name" }, new int[] { R.id.image_country, R.id.text_country });
        mListCountry.setAdapter(mAdapterCountry);
        SharedPreferences sp = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
        int countryIndex = sp.getInt(SHARE_COUNTRY, 0);
        ((MainActivity) getActivity()).mDVBClient.setCountryIndex(countryIndex);
        mAdapterCountry.setSelected(countryIndex);
        mAdapterCountry.notifyDataSetChanged();
    }

    /**
     * Closes the country list and shows the header again. It has effect only while the country
     * list is the open panel.
     */
    public void hideCountryList() {
        if (mPageID == PAGE_SCAN_COUNTRIES) {
            mPageID = PAGE_NULL;
            mListCountry.setVisibility(View.GONE);
            mLayoutCountry.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the current country's frequency list in place of the frequency button and marks the
     * saved frequency position as selected.
     */
    private void initFreqList(View view) {
        mPageID = PAGE_SCAN_FREQS;
        mListFreq = (ListView) view.findViewById(R.id.list_freq);
        mListFreq.setVisibility(View.VISIBLE);
        mBtnFreq.setVisibility(View.INVISIBLE);
        mListFreq.setOnItemClickListener(mFreqClickListener);
        mArrayFreq = getFreqList();
        mAdapterFreq = new FreqAdapter(getActivity(), mArrayFreq, R.layout.freq_item, new String[] { "freq_item" },
                new int[] { R.id.text_freq });
        mListFreq.setAdapter(mAdapterFreq);
        SharedPreferences sp = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
        int freqIndex = sp.getInt(SHARE_FREQ, 0);
        mAdapterFreq.setSelected(freqIndex);
        mAdapterFreq.notifyDataSetChanged();
    }

    /**
     * Has effect only while the frequency list is the open panel.
     */
    public void hideFreqList() {
        if (mPageID == PAGE_SCAN_FREQS) {
            mPageID = PAGE_NULL;
            mListFreq.setVisibility(View.GONE);
            mBtnFreq.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches to the running-scan panel. It resets the channel count, the state and frequency
     * texts and the progress (0 of 100), and hides any list. It also locks the country and
     * frequency controls so they cannot change during the scan.
     */
    private void initStartFreq(View view) {
        mPageID = PAGE_SCAN_START;
        mBtnScan.setText(R.string.scan_stop);
        mTextChNum = (TextView) view.findViewById(R.id.text_scan_number);
        mTextChNum.setText("");
        mTextScanState = (TextView) view.findViewById(R.id.text_scan_state);
        mTextScanState.setText(R.string.scan_state_start);
        mTextScanFreq = (TextView) view.findViewById(R.id.text_scan_freq);
        mTextScanFreq.setText("");
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_scan);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        mTextChNum.setVisibility(View.VISIBLE);
        mTextScanState.setVisibility(View.VISIBLE);
        mTextScanFreq.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        // The list views are only looked up once a list has been opened, so each is null until its
        // list has been shown.
        if (mListCountry != null) {
            mListCountry.setVisibility(View.GONE);
            mLayoutCountry.setVisibility(View.VISIBLE);
        }
        if (mListFreq != null) {
            mListFreq.setVisibility(View.GONE);
            mBtnFreq.setVisibility(View.VISIBLE);
        }
        mLayoutCountry.setClickable(false);
        mBtnFreq.setClickable(false);
    }

    /**
     * Leaves the scan panel: hides the progress views, relabels the button for starting and
     * unlocks the controls. It does nothing unless mPageID says a scan is running.
     */
    public void hideStartFreq() {
        if (mPageID == PAGE_SCAN_START) {
            mPageID = PAGE_NULL;
            mTextChNum.setVisibility(View.INVISIBLE);
            mTextScanState.setVisibility(View.INVISIBLE);
            mTextScanFreq.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
            mBtnScan.setText(R.string.scan_start);
            mLayoutCountry.setClickable(true);
            mBtnFreq.setClickable(true);
        }
    }

    /**
     * True from a scan start until the scan is stopped, finishes, or the view is destroyed during
     * the scan.
     */
    public boolean isStartScan() {
        return (mPageID == PAGE_SCAN_START);
    }

    public void UpdateScanProgress(int per, String msg) {
        // Values above 100 are ignored completely, message included; for example, per 101 leaves
        // both bar and text unchanged. Nothing happens before the first scan start, while
        // mProgressBar is still null.
        if (mProgressBar != null && per <= 100) {
            mProgressBar.setProgress(per);
            if (mTextScanFreq != null)
                mTextScanFreq.setText(msg);
        }
    }

    /**
     * Fills num into the scan_channel string resource with String.format. mTextChNum is only
     * assigned at the first scan start.
     */
    public void UpdateScanChannelNum(int num) {
        String text = String.format(getResources().getString(R.string.scan_channel), num);
        mTextChNum.setText(text);
    }

    /**
     * Marks the scan complete, but hides only the frequency text; the channel count, finished
     * state and progress bar stay visible until the next start resets them. mPageID goes straight
     * to PAGE_NULL, so a later hideStartFreq does nothing.
     */
    public void ScanFinished() {
        mTextScanFreq.setVisibility(View.INVISIBLE);
        mTextScanState.setText(R.string.scan_state_finish);
        mBtnScan.setText(R.string.scan_start);
        mLayoutCountry.setClickable(true);
        mBtnFreq.setClickable(true);
        // stop device scanning
        ((MainActivity) getActivity()).mDVBClient.stopSeachChannel();
        mPageID = PAGE_NULL;
    }

    /**
     * Returns the frequency table for the country mDVBClient currently holds. The country's
     * "country_index" is matched against each entry's "freq_index" in mAssetsUtil's frequency
     * list, and the matching "freq_list" is cached. Example: if the current country has
     * country_index 5, the entry with freq_index 5 supplies the table, and later calls with index
     * 5 return the cache without searching.
     */
    private ArrayList<HashMap<String, Object>> getFreqList() {
        int countryIndex = ((MainActivity) getActivity()).mDVBClient.getCountryIndex();
        int index = (Integer) ((MainActivity) getActivity()).mAssetsUtil.getCountryList()
                .get(countryIndex).get("country_index");
        Log.d(TAG, "countryIndex=" + countryIndex + ",index=" + index + ",mFreqIndex=" + mFreqIndex);
        // If no entry matches, mFreqIndex and mFreqList keep their previous values, so the
        // previous table is returned, or null before any match.
        if (index != mFreqIndex) {
            for (HashMap<String, Object> freqMap : ((MainActivity) getActivity()).mAssetsUtil.getFreqList()) {
                if (index == (Integer) freqMap.get("freq_index")) {
                    mFreqIndex = index;
                    mFreqList = (ArrayList<HashMap<String, Object>>) (freqMap.get("freq_list"));
                }
            }
        }
        return mFreqList;
    }
}
