/*
 * Decides whether a programme's rating is blocked, from the parental settings stored in the
 * "config" preferences. A VChipRating is mapped through PG_INDEX to a pg_* index, and isBlocked
 * then checks the master switch, the ALL flag and that index's own flag. VChipRating is an inner
 * class, so it is built from a TVDimension instance.
 */
package com.Evtatro.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Parental ratings. A programme's rating is a triple (region, dimension, value) of the ATSC
 * rating table; for region 1 (the US) it names one of the pg_* ratings that the parental control
 * page lists, in the order AssetsUtil.initPGList gives them: ALL, FV, V, S, L, D, Y, Y7, G, PG,
 * 14, MA. Blocking ALL blocks every programme whose rating names one of them.
 */
public class TVDimension {
	public static final String SHARE_FILE = "config";
	public static final String SHARE_PG_CONTROL = "pg_control";
	/** Followed by the rating's index: true when it is blocked. */
	public static final String SHARE_PG_BLOCK = "pg_block_";
	public static final String SHARE_PG_PWD = "pg_pwd";
	public static final String DEFAULT_PG_PWD = "0000";
	private static final int REGION_US = 1;
	private static final int PG_ALL = 0;
	/** The rating index for each dimension's values, -1 where it names none. */
	private static final int[][] PG_INDEX = {
			{ -1, -1, 8, 9, 10, 11 }, // entire audience: none, TV-None, G, PG, 14, MA
			{ -1, 5 }, // dialogue
			{ -1, 4 }, // language
			{ -1, 3 }, // sex
			{ -1, 2 }, // violence
			{ -1, 6, 7 }, // children: none, Y, Y7
			{ -1, 1 }, // fantasy violence
	};

	public class VChipRating {
		private int mRegion;
		private int mDimension;
		private int mValue;

		public VChipRating(int region, int dimension, int value) {
			mRegion = region;
			mDimension = dimension;
			mValue = value;
		}

		/** The index of the pg_* rating this names, or -1. */
		private int getPGIndex() {
			// A region other than 1, or a dimension or value outside the table, names no rating.
			if (mRegion != REGION_US || mDimension < 0 || mDimension >= PG_INDEX.length || mValue < 0
					|| mValue >= PG_INDEX[mDimension].length) {
				return -1;
			}
			// (1, 0, 3) gives 9, PG.
			return PG_INDEX[mDimension][mValue];
		}
	}

	/** True when parental control is on and blocks the rating; null gives false. */
	public static boolean isBlocked(Context context, VChipRating rating) {
		if (rating == null) {
			return false;
		}
		SharedPreferences sp = context.getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
		// With parental control off, nothing is blocked.
		if (!sp.getBoolean(SHARE_PG_CONTROL, false)) {
			return false;
		}
		int index = rating.getPGIndex();
		// A rating that names nothing is never blocked, even with ALL blocked; otherwise ALL or
		// the rating's own key, such as "pg_block_9", blocks it.
		return index >= 0 && (sp.getBoolean(SHARE_PG_BLOCK + PG_ALL, false)
				|| sp.getBoolean(SHARE_PG_BLOCK + index, false));
	}
}
