/*
 * Edits the parental settings kept in TVDimension's shared preference file: an on/off flag, one
 * block flag per rating, and the password. Every click writes its preference at once with commit.
 * It then repaints from the stored value, so the screen always shows what is stored. The grid rows
 * are the maps from mAssetsUtil.getPGList(), into which updateRating writes the lock art. The grid
 * position doubles as the rating index in the block key.
 */
package com.evmero.nettv;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.Evtatro.util.TVDimension;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Settings > Parental Control: turns the control on or off, blocks or allows each rating, and
 * changes the parental password. All is kept where TVDimension reads it.
 */
public class ParentControlFragment extends Fragment {

	private SharedPreferences mShared;
	private ArrayList<HashMap<String, Object>> mArrayPG;
	private SimpleAdapter mAdapterPG;
	private Button mBtnSwitch;
	private View mLayoutNewPwd;
	private EditText mEditOldPwd;
	private EditText mEditNewPwd;
	private EditText mEditRetypePwd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting_parent_control, container, false);
		mShared = getActivity().getSharedPreferences(TVDimension.SHARE_FILE, Context.MODE_PRIVATE);

		mBtnSwitch = (Button) v.findViewById(R.id.button_pg_switch);
		mBtnSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An absent flag counts as off, so the first click turns control on.
				boolean on = !mShared.getBoolean(TVDimension.SHARE_PG_CONTROL, false);
				mShared.edit().putBoolean(TVDimension.SHARE_PG_CONTROL, on).commit();
				updateSwitch();
			}
		});
		updateSwitch();

		// Every row gets its pg_state before the adapter is built, so the grid shows the stored
		// block state from its first draw.
		mArrayPG = ((MainActivity) getActivity()).mAssetsUtil.getPGList();
		for (int i = 0; i < mArrayPG.size(); i++) {
			updateRating(i);
		}
		mAdapterPG = new SimpleAdapter(getActivity(), mArrayPG, R.layout.pg_item, new String[] { "pg_state",
				"pg_name" }, new int[] { R.id.image_pg, R.id.text_pg_desc });
		GridView grid = (GridView) v.findViewById(R.id.grid_parentcontrol);
		grid.setAdapter(mAdapterPG);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The key is SHARE_PG_BLOCK followed by the position; for position 3 that is
				// SHARE_PG_BLOCK + "3". A rating never set counts as allowed, so the first click
				// blocks it.
				String key = TVDimension.SHARE_PG_BLOCK + position;
				mShared.edit().putBoolean(key, !mShared.getBoolean(key, false)).commit();
				updateRating(position);
				// The row map was changed in place, so the adapter must be told to redraw.
				mAdapterPG.notifyDataSetChanged();
			}
		});

		mLayoutNewPwd = v.findViewById(R.id.layout_pg_new_pwd);
		mEditOldPwd = (EditText) v.findViewById(R.id.edit_old_pwd);
		mEditNewPwd = (EditText) v.findViewById(R.id.edit_new_pwd);
		mEditRetypePwd = (EditText) v.findViewById(R.id.edit_retype_pwd);
		v.findViewById(R.id.btn_pg_change_pwd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only shows the fields; nothing is stored until the OK button calls
				// changePassword.
				mLayoutNewPwd.setVisibility(View.VISIBLE);
			}
		});
		v.findViewById(R.id.btn_pg_change_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changePassword();
			}
		});
		return v;
	}

	private void updateSwitch() {
		mBtnSwitch.setBackgroundResource(mShared.getBoolean(TVDimension.SHARE_PG_CONTROL, false)
				? R.drawable.btn_pg_on : R.drawable.btn_pg_off);
	}

	/**
	 * The index must lie within the PG list. The row's map is changed in place, and callers notify
	 * the adapter themselves.
	 */
	private void updateRating(int index) {
		boolean blocked = mShared.getBoolean(TVDimension.SHARE_PG_BLOCK + index, false);
		mArrayPG.get(index).put("pg_state", blocked ? R.drawable.image_pg_block : R.drawable.image_pg_unblock);
	}

	/** The new password is kept only when the old one is right and the new one is typed twice. */
	private void changePassword() {
		String oldPwd = mEditOldPwd.getText().toString();
		String newPwd = mEditNewPwd.getText().toString();
		// While no password has been stored, the old password is checked against
		// TVDimension.DEFAULT_PG_PWD.
		boolean oldRight = oldPwd.equals(mShared.getString(TVDimension.SHARE_PG_PWD, TVDimension.DEFAULT_PG_PWD));
		// An empty new password never passes, nor one that the retype field does not match.
		boolean newSame = newPwd.length() > 0 && newPwd.equals(mEditRetypePwd.getText().toString());
		// Both fields get or lose the error background on every try, so a corrected entry goes
		// back to the default look.
		mEditOldPwd.setBackgroundResource(oldRight ? R.drawable.edit_pg_bg_default : R.drawable.edit_pg_bg_error);
		mEditRetypePwd.setBackgroundResource(newSame ? R.drawable.edit_pg_bg_default : R.drawable.edit_pg_bg_error);
		// Only on success are the fields cleared and the panel hidden. On failure the typed text
		// stays, to be corrected.
		if (oldRight && newSame) {
			mShared.edit().putString(TVDimension.SHARE_PG_PWD, newPwd).commit();
			mEditOldPwd.setText("");
			mEditNewPwd.setText("");
			mEditRetypePwd.setText("");
			mLayoutNewPwd.setVisibility(View.GONE);
		}
	}
}
