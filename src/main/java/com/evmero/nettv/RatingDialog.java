/*
 * Compares the typed text with the stored parental password, falling back to
 * TVDimension.DEFAULT_PG_PWD when none is stored, and calls the host activity back on a match. The
 * host activity must implement RatingDialogListener, or the cast on a match fails.
 */
package com.evmero.nettv;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.Evtatro.util.TVDimension;

/** Asks for the parental password of a blocked programme; only the right one unlocks it. */
public class RatingDialog extends DialogFragment {

	/**
	 * Implemented by the activity that shows the dialog, and called once for each right entry.
	 */
	public interface RatingDialogListener {
		void onRatingPwdInput();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.rating_dialog, container, false);
		final EditText editPwd = (EditText) v.findViewById(R.id.edit_pwd);
		v.findViewById(R.id.btn_rating_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String pwd = getActivity().getSharedPreferences(TVDimension.SHARE_FILE, Context.MODE_PRIVATE)
						.getString(TVDimension.SHARE_PG_PWD, TVDimension.DEFAULT_PG_PWD);
				// The dialog does not dismiss itself here; it stays open unless the callback
				// closes it.
				if (pwd.equals(editPwd.getText().toString())) {
					((RatingDialogListener) getActivity()).onRatingPwdInput();
				} else {
					// A wrong entry is wiped and given the error background, and the dialog waits
					// for another try.
					editPwd.setText("");
					editPwd.setBackgroundResource(R.drawable.edit_pg_bg_error);
				}
			}
		});
		// Back and touches outside cannot dismiss the dialog, so the password is the only way
		// through.
		setCancelable(false);
		return v;
	}
}
