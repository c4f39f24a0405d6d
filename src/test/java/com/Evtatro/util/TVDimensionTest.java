/*
 * Checks TVDimension.isBlocked against the config preferences. A rating is blocked only when
 * pg_control is on and that rating's pg_block flag is set. A null rating is never blocked.
 */
package com.Evtatro.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TVDimensionTest {

	@Test
	public void onlyABlockedRatingUnderControlIsBlocked() {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		TVDimension dm = new TVDimension();
		TVDimension.VChipRating tv14 = dm.new VChipRating(1, 0, 4);
		// The (1, 0, 4) rating's flag is pg_block_10; with control still off, setting it changes
		// nothing.
		config.edit().putBoolean("pg_block_10", true).commit();
		assertFalse(TVDimension.isBlocked(context, tv14));
		config.edit().putBoolean("pg_control", true).commit();
		assertTrue(TVDimension.isBlocked(context, tv14));
		assertFalse(TVDimension.isBlocked(context, null));
		// (1, 0, 5) stays allowed while its own flag, pg_block_0, is unset, though pg_block_10 is
		// set.
		assertFalse(TVDimension.isBlocked(context, dm.new VChipRating(1, 0, 5)));
		config.edit().putBoolean("pg_block_0", true).commit();
		assertTrue(TVDimension.isBlocked(context, dm.new VChipRating(1, 0, 5)));
	}
}
