/*
 * Creates and upgrades the SQLite file the providers open under the given name. onCreate builds
 * srv_table, evt_table, country_table and freq_table.
 */
package com.Evtatro.tvservice;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The database file behind DVBDataProvider and DVBDataProviderV2. srv_table keeps what DVBClient
 * knows of each channel, evt_table the programmes (start and end in UTC seconds).
 */
public class DVBDatabase extends SQLiteOpenHelper {
	private static final String TAG = "DVBDatabase";
	private static final int VERSION = 1;

	public DVBDatabase(Context context, String name) {
		super(context, name, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "onCreate");
		// fav, screen_mode and audio_track default to 0, so rows inserted by a scan start unset,
		// and loadChannels reads 0 for them.
		db.execSQL("create table srv_table (_id integer primary key autoincrement, db_srv_id integer,"
				+ " db_ts_id integer, db_net_id integer, freq integer, name text, video_pid integer,"
				+ " aud_lang text, fav integer default 0, screen_mode integer default 0,"
				+ " audio_track integer default 0)");
		db.execSQL("create table evt_table (_id integer primary key autoincrement, db_srv_id integer,"
				+ " db_ts_id integer, start integer, end integer, name text, rrt_ratings text)");
		db.execSQL("create table country_table (_id integer primary key autoincrement, name text,"
				+ " freq_index integer)");
		db.execSQL("create table freq_table (_id integer primary key autoincrement, freq_index integer,"
				+ " freq integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade " + oldVersion + "->" + newVersion);
		// Any version change drops all four tables with their rows, then recreates them empty
		// through onCreate.
		db.execSQL("drop table if exists srv_table");
		db.execSQL("drop table if exists evt_table");
		db.execSQL("drop table if exists country_table");
		db.execSQL("drop table if exists freq_table");
		onCreate(db);
	}
}
