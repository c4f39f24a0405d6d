/*
 * Runs the same sequence against each provider authority. It empties both tables, then inserts,
 * queries, updates and deletes. Last it uses the raw rd_db and wr_db routes, which take SQL in the
 * selection argument. Each run starts by deleting every row, so its counts do not depend on what
 * the other provider left in the shared tables.
 */
package com.Evtatro.tvservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Both content providers, under their own authorities, over the one database file. */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

	/**
	 * The cursor is closed before returning; a null cursor would fail the test here.
	 */
	private int count(ContentResolver resolver, Uri table, String where) {
		Cursor cursor = resolver.query(table, null, where, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	private void check(String authority) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri srv = Uri.parse("content://" + authority + "/srv_table");
		Uri evt = Uri.parse("content://" + authority + "/evt_table");
		resolver.delete(srv, null, null);
		resolver.delete(evt, null, null);

		ContentValues channel = new ContentValues();
		channel.put("name", "BBC One");
		channel.put("db_srv_id", 4164);
		// The id from the returned URI is used to build an item URI for that row.
		Uri first = ContentUris.withAppendedId(srv, ContentUris.parseId(resolver.insert(srv, channel)));
		// The same values with another service id make a second channel row.
		channel.put("db_srv_id", 4287);
		resolver.insert(srv, channel);
		// Set back to 4164 for the update further down.
		channel.put("db_srv_id", 4164);
		ContentValues programme = new ContentValues();
		programme.put("db_srv_id", 4164);
		programme.put("start", 100);
		programme.put("end", 200);
		programme.put("name", "News");
		resolver.insert(evt, programme);
		assertEquals(1, count(resolver, srv, "db_srv_id=4164"));
		// An item route keeps to its row.
		assertEquals(1, count(resolver, first, null));
		// The id after the first row's is the 4287 channel, so deleting by that item URI removes
		// exactly one row.
		assertEquals(1, resolver.delete(ContentUris.withAppendedId(srv, ContentUris.parseId(first) + 1), null, null));
		assertEquals(1, count(resolver, srv, null));
		// The programme runs from 100 to 200, so time 150 falls within it.
		assertEquals(1, count(resolver, evt, "start<=150 and end>=150"));

		channel.put("name", "BBC One HD");
		// Only the 4164 row matches, so one row is reported updated.
		assertEquals(1, resolver.update(srv, channel, "db_srv_id=?", new String[] { "4164" }));
		// On rd_db the selection is run as a raw query and its cursor is returned.
		Cursor raw = resolver.query(Uri.parse("content://" + authority + "/rd_db"), null,
				"select name from srv_table", null, null);
		raw.moveToFirst();
		assertEquals("BBC One HD", raw.getString(0));
		raw.close();

		// On wr_db the selection is run as a statement, and no cursor comes back.
		assertNull(resolver.query(Uri.parse("content://" + authority + "/wr_db"), null,
				"delete from evt_table", null, null));
		assertEquals(0, count(resolver, evt, null));
		assertEquals(1, resolver.delete(srv, "db_srv_id=?", new String[] { "4164" }));
		assertEquals(0, count(resolver, srv, null));

		try {
			// net_table is a route of neither provider, so the query throws
			// IllegalArgumentException.
			resolver.query(Uri.parse("content://" + authority + "/net_table"), null, null, null, null);
			fail("an unknown table is refused");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void bothProvidersReadAndWriteTheTables() {
		check("com.Evtatro.tvservice.DVBDataProvider");
		check("com.Evtatro.tvservice.DVBDataProviderV2");
	}
}
