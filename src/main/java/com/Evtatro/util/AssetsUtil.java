/*
 * Builds the lists the TV screens bind to adapters, each as a list of maps keyed by the names the
 * layouts use. initAssetsResource must run before initCountryList, since the frequency plans are
 * read from the copied file under path, not from the assets. Countries are linked to plans through
 * the code taken from their flag resource's name. The getters hand out the live lists, and each
 * init clears and refills them in place, so adapters that hold them see the new contents.
 */
package com.Evtatro.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Log;

import com.evmero.nettv.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The lists the TV screens show: countries with their frequency plans, the settings and the
 * parental ratings. The frequency plans come from the asset file freq_list.txt, copied to path.
 */
public class AssetsUtil {
	private static final String TAG = "AssetsUtil";
	private static final String FREQ_FILE = "freq_list.txt";
	/**
	 * Matches delivery number 1, ATSC, in DVBClient's numbering.
	 */
	private static final int DVB_ATSC = 1;
	/** The USB tuner that receives ATSC. */
	public static final int ATSC_PRODUCT_ID = 0xA681;
	/**
	 * The order gives each rating its index; TVDimension's tables and the pg_block_ keys depend on
	 * it.
	 */
	private static final int[] PG_NAMES = { R.string.pg_all, R.string.pg_fv, R.string.pg_v, R.string.pg_s,
			R.string.pg_l, R.string.pg_d, R.string.pg_y, R.string.pg_y7, R.string.pg_g, R.string.pg_pg,
			R.string.pg_14, R.string.pg_ma };

	private Context mContext;
	private String mPath;
	private ArrayList<HashMap<String, Object>> mCountryList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> mFreqList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> mSettingList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> mPGList = new ArrayList<HashMap<String, Object>>();

	public AssetsUtil(Context context, String path) {
		mContext = context;
		mPath = path;
	}

	/** Copies each file the app's assets hold to path. */
	public void initAssetsResource() {
		String[] names;
		try {
			// list("") gives the top-level asset names; one that can't be opened as a file is
			// logged and skipped by the catch below.
			names = mContext.getAssets().list("");
		} catch (IOException e) {
			Log.d(TAG, "initAssetsResource " + e);
			return;
		}
		for (String name : names) {
			try {
				InputStream in = mContext.getAssets().open(name);
				// An existing file under path is overwritten.
				OutputStream out = new FileOutputStream(new File(mPath, name));
				byte[] buffer = new byte[4096];
				int length;
				while ((length = in.read(buffer)) > 0) {
					out.write(buffer, 0, length);
				}
				out.close();
				in.close();
			} catch (IOException e) {
				Log.d(TAG, "initAssetsResource skips " + name + ": " + e);
			}
		}
	}

	/**
	 * Countries from country_name_array with their flags from country_id_array; each country's
	 * "country_index" is the frequency plan in freq_list.txt that names its flag's code.
	 */
	public void initCountryList() {
		// Read first, because each country is matched against the plans.
		readFreqFile();
		Resources res = mContext.getResources();
		String[] names = res.getStringArray(R.array.country_name_array);
		TypedArray flags = res.obtainTypedArray(R.array.country_id_array);
		mCountryList.clear();
		for (int i = 0; i < names.length; i++) {
			int flag = flags.getResourceId(i, 0);
			// A flag resource named country_xx gives the code "xx".
			String code = res.getResourceEntryName(flag).replace("country_", "");
			HashMap<String, Object> country = new HashMap<String, Object>();
			country.put("country_flag", flag);
			country.put("country_name", names[i]);
			// When several plans name a code the last one wins; a country no plan names gets no
			// "country_index" key.
			for (HashMap<String, Object> plan : mFreqList) {
				if (((List<?>) plan.get("countries")).contains(code)) {
					country.put("country_index", plan.get("freq_index"));
				}
			}
			mCountryList.add(country);
		}
		flags.recycle();
	}

	/** Lines "index | country codes | frequencies in kHz", all comma-separated. */
	private void readFreqFile() {
		mFreqList.clear();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(
					mPath, FREQ_FILE)), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// "1|xx, yy|57000,63000" gives plan 1 for codes "xx" and "yy" (spaces removed)
				// with frequencies 57000 and 63000.
				String[] fields = line.split("\\|");
				// Lines starting with # and lines with fewer than three fields are skipped.
				if (line.startsWith("#") || fields.length < 3) {
					continue;
				}
				ArrayList<HashMap<String, Object>> freqs = new ArrayList<HashMap<String, Object>>();
				for (String freq : fields[2].split(",")) {
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("freq_item", Integer.valueOf(freq.trim()));
					freqs.add(item);
				}
				HashMap<String, Object> plan = new HashMap<String, Object>();
				plan.put("freq_index", Integer.valueOf(fields[0].trim()));
				plan.put("countries", Arrays.asList(fields[1].replace(" ", "").split(",")));
				plan.put("freq_list", freqs);
				mFreqList.add(plan);
			}
			reader.close();
		} catch (IOException e) {
			Log.d(TAG, "readFreqFile " + e);
		}
	}

	public ArrayList<HashMap<String, Object>> getCountryList() {
		return mCountryList;
	}

	public ArrayList<HashMap<String, Object>> getFreqList() {
		return mFreqList;
	}

	/**
	 * The settings of a box with delivery nDelivery; where the attached USB tuner is the ATSC one,
	 * the ATSC list, as MainActivity's click handler reads it.
	 */
	public void initSettingList(int nDelivery) {
		// The attached USB tuner's product id overrides the box's delivery system.
		if (new UsbDRV(mContext).UsbDrv_GetProductId() == ATSC_PRODUCT_ID) {
			nDelivery = DVB_ATSC;
		}
		Resources res = mContext.getResources();
		boolean atsc = nDelivery == DVB_ATSC;
		// The name and icon arrays of one variant are read together, so their positions match.
		String[] names = res.getStringArray(atsc ? R.array.setting_name_array_atsc : R.array.setting_name_array);
		TypedArray icons = res.obtainTypedArray(atsc ? R.array.setting_id_array_atsc : R.array.setting_id_array);
		mSettingList.clear();
		for (int i = 0; i < names.length; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("setting_icon", icons.getResourceId(i, 0));
			item.put("setting_name", names[i]);
			mSettingList.add(item);
		}
		icons.recycle();
	}

	public ArrayList<HashMap<String, Object>> getSettingList() {
		return mSettingList;
	}

	/** The parental ratings, "pg_name" each, in the order TVDimension numbers them. */
	public void initPGList() {
		mPGList.clear();
		for (int name : PG_NAMES) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("pg_name", mContext.getString(name));
			mPGList.add(item);
		}
	}

	public ArrayList<HashMap<String, Object>> getPGList() {
		return mPGList;
	}
}
