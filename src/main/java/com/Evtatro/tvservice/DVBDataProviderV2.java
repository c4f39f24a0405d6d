/*
 * Exposes the DVB tables in dvb.db through content URIs, backed by one DVBDatabase that all
 * callers share through static state. onCreate first copies the bundled dvb.db asset into the
 * tvapp databases folder when it is absent, then calls openDatabase. openDatabase and
 * closeDatabase keep a reference count: only the first open attaches the file as filedb and loads
 * evt_table, and only the last close copies evt_table back into filedb and detaches it. query,
 * insert, update and delete turn the URI into a table name through URI_MATCHER and getTableName,
 * and narrow item URIs to one _id with rowWhere and rowArgs.
 */
package com.Evtatro.tvservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DVBDataProviderV2 extends ContentProvider {
    private static final String TAG = "DVBDataProviderV2";
    private static final String AUTHORITY = "com.Evtatro.tvservice.DVBDataProviderV2";
    /**
     * Root URI of this authority. insert builds its result on it, and every write notifies
     * observers of this URI rather than of the table URI.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static final String DB_NAME = "dvb.db";
    private static final String DB_VERSION_FIELD = "DATABASEVERSION";
    private static final int DB_VERSION = 6;
    /**
     * Shortcut routes. rd_db matches RAW_SQL, so query runs the selection as a full SQL statement
     * and returns its cursor. wr_db matches EXEC_SQL, so query executes the selection and returns
     * null.
     */
    public static final Uri RD_URL = Uri.parse("content://com.Evtatro.tvservice.DVBDataProviderV2/rd_db");
    public static final Uri WR_URL = Uri.parse("content://com.Evtatro.tvservice.DVBDataProviderV2/wr_db");

    /**
     * closeDatabase clears it after the detach, so a later first open attaches the file again.
     */
    private static boolean isAttached = false; /*For attaching EVT table only once, flag of attaching "dvb.db" to database open*/

    private static final int NET = 1; //NETWORK TABLE
    private static final int NET_ID = 2;
    private static final int TS = 3; //TRANSPONDER TABLE
    private static final int TS_ID = 4;
    private static final int SRV = 5; //SERVICE TABLE
    private static final int SRV_ID = 6;
    private static final int EVT = 7; //EVENT TABLE
    private static final int EVT_ID = 8;
    private static final int COUNTRY = 9; //COUNTRY FULLNAME TABLE
    private static final int COUNTRY_ID = 10;
    private static final int FREQ = 11; //FREQUENCY PARAMETER TABLE
    private static final int FREQ_ID = 12;
    private static final int REC = 13; //REC INFO TABLE
    private static final int REC_ID = 14;
    private static final int GRP_MAP = 15; //GROUPMAP TABLE
    private static final int GRP_MAP_ID = 16;
    private static final int SUBTITLE = 17;
    private static final int SUBTITLE_ID = 18;
    private static final int TELETEXT = 19;
    private static final int TELETEXT_ID = 20;
    private static final int RAW_SQL = 21;
    private static final int DIMENSION = 22;
    private static final int DIMENSION_ID = 23;
    private static final int SAT_PARA = 24;
    private static final int SAT_PARA_ID = 25;

    private static final int EXEC_SQL = 26;
    private static final int IMPORT_DB = 27;
    private static final int EXPORT_DB = 28;

    /**
     * A URI not added below gets NO_MATCH (-1), which getTableName turns into null and the CRUD
     * methods turn into IllegalArgumentException. A # segment accepts only digits, so
     * srv_table/abc does not match.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
    	URI_MATCHER.addURI(AUTHORITY, "srv_table", SRV);
    	URI_MATCHER.addURI(AUTHORITY, "srv_table/#", SRV_ID);
    	URI_MATCHER.addURI(AUTHORITY, "evt_table", EVT);
    	URI_MATCHER.addURI(AUTHORITY, "evt_table/#", EVT_ID);
    	URI_MATCHER.addURI(AUTHORITY, "country_table", COUNTRY);
    	URI_MATCHER.addURI(AUTHORITY, "country_table/#", COUNTRY_ID);
    	URI_MATCHER.addURI(AUTHORITY, "freq_table", FREQ);
    	URI_MATCHER.addURI(AUTHORITY, "freq_table/#", FREQ_ID);
    	
    	URI_MATCHER.addURI(AUTHORITY, "exec_sql", EXEC_SQL);
    	URI_MATCHER.addURI(AUTHORITY, "import_db", IMPORT_DB);
    	URI_MATCHER.addURI(AUTHORITY, "export_db", EXPORT_DB);
    	
    	URI_MATCHER.addURI(AUTHORITY, "rd_db", RAW_SQL);
    	// exec_sql and wr_db share the EXEC_SQL code, so both reach the same execSQL branch in
    	// query.
    	URI_MATCHER.addURI(AUTHORITY, "wr_db", EXEC_SQL);
    }

    /**
     * Number of openDatabase calls not yet balanced by closeDatabase. It is changed only inside
     * the two synchronized methods, which hold the class lock.
     */
    private static int openCount = 0;
    private static String mFileDBPath = null;
    /**
     * Returned by getDatabase. It is null before the first open and after the last close, and
     * while it is null the CRUD methods return null or 0.
     */
    private static DVBDatabase mDB = null;
    private static SharedPreferences mSharedPref = null;

    /**
     * Only the call that finds openCount at 0 builds the database; later calls just raise the
     * count. Example: two calls leave openCount at 2, and mDB is set only by the first.
     */
    public static synchronized void openDatabase(final Context context) {
       
        if(openCount == 0)
        {
            Log.d(TAG, ">>>>>>>>>>>>>>>> openDatabase >>>>>>>>>>>>>>>>>>>>" );
            
            DVBDatabase dbFile = new DVBDatabase(context, DB_NAME);

            mFileDBPath = new String(dbFile.getReadableDatabase().getPath());

            if(!isAttached) {
                isAttached = true;
                Log.d(TAG, "attach database.........." + mFileDBPath);
                // Attaches the same file under the alias filedb, so evt_table can be copied
                // between the main database and filedb with plain SQL.
                dbFile.getWritableDatabase().execSQL("attach database '" + mFileDBPath + "' as filedb");
            
                Log.d(TAG, "load data from file to memory..........");
                loadDBFromFile();
            }

			dbFile.close();

            mDB = new DVBDatabase(context, DB_NAME);
        }
        openCount++;
    }

    /**
     * Only the call that finds openCount at 1 writes back and closes. Example: after two opens,
     * the first close only lowers the count to 1. The second copies evt_table, detaches, closes
     * mDB and leaves the count at 0.
     */
    public static synchronized void closeDatabase() {
        if(openCount == 1) 
        {
            // The cursor is opened only to log how many rows evt_table has, and it is closed right
            // away.
            Cursor cur = mDB.getReadableDatabase().rawQuery("select * from evt_table",null);
            if (cur != null) {
                Log.d(TAG, "###### closeDatabase cur is cur.getCount() " + cur.getCount());
                cur.close();
            }
            else
                Log.d(TAG, "######  cur is null == 0 ");


            Log.d("########", "##### closeDatabase#####");
            // write the event table back to the attached file database
            mDB.getWritableDatabase().execSQL("drop table if exists filedb.evt_table");
            // Rebuilding filedb.evt_table from the main evt_table copies its current rows. The
            // drop before it stops the create from failing when the table already exists.
            mDB.getWritableDatabase().execSQL("create table filedb.evt_table as select * from evt_table");
            // The detach must come after the copy, because filedb can no longer be reached once
            // detached.
            mDB.getWritableDatabase().execSQL("detach database filedb");
            
            isAttached = false;
            
            mDB.close();
            mDB= null;
        }

        openCount--;
        // Extra calls cannot push the count below 0. Such a call finds openCount at 0 rather than
        // 1, so it does nothing else.
        if(openCount < 0) {
            openCount = 0;
        }
    }

    public static DVBDatabase getDatabase() {
        return mDB;
    }

    public static String getFileDBPath() {
        return mFileDBPath;
    }

    /**
     * Copies the dvb.db asset into the tvapp databases folder only when that file is not there
     * yet, and creates the folder first if needed. Any exception ends the copy and is caught here,
     * so onCreate still goes on to openDatabase.
     */
    private void importDB(final Context context) {
        try {
            File  file = new File("/data/data/com.Evtatro.tvapp/databases");
            if(!file.exists()) { // if the path does not exist
                file.mkdir();
            } 
            file = new  File("/data/data/com.Evtatro.tvapp/databases/dvb.db");
            if(!file.exists()) {
                InputStream is = context.getResources().getAssets().open("dvb.db");
                Log.d(TAG, ">>>>>>>>>>>>>>>> importDB from Asset " + DB_NAME);
                OutputStream os = new FileOutputStream("/data/data/com.Evtatro.tvapp/databases/" + DB_NAME);
                byte buffer[] = new byte[1024];
                int length;

                // read returns -1 at the end of the stream, which ends the loop. Each pass writes
                // only the bytes it read, at most 1024.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }

                is.close();
                os.close();
             }
            } catch (Exception e) {
            }
    }

    @Override
    public boolean onCreate() {
        Log.d(TAG, "DVBDataProviderV2 onCreate");

        // copy the bundled dvb.db from assets if it is not there yet
        importDB(getContext());
       
        openDatabase(getContext());

        return mDB != null;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
         Cursor c = null;

        if(mDB != null) {
	        int type = URI_MATCHER.match(uri);
	        String table = getTableName(type);
	        if (table == null) {
	        	// The four command routes have no table, so a null table is rejected only for
	        	// other codes.
	        	if(type != RAW_SQL && type != EXEC_SQL && type != IMPORT_DB && type != EXPORT_DB) {
	        		throw new IllegalArgumentException("Unkown URI: " + uri);
	        	}
	        }

	        if(type == RAW_SQL) {
	            // selection is used as the whole SQL text. projection, selectionArgs and sortOrder
	            // are ignored here.
	            c = mDB.getReadableDatabase().rawQuery(selection, null);
	        } else if(type == EXEC_SQL) {
	            Log.d(TAG, "DVBDataProviderV2 excute raw sql");
	            // This route gives no cursor, so the caller gets null.
	            mDB.getWritableDatabase().execSQL(selection);
	        } else if(type == IMPORT_DB) {
	            // Only logs the selection; nothing is imported and null is returned.
	            Log.d(TAG, "Import database from " + selection);
	        } else if(type == EXPORT_DB) {
	        } else {
	        	// For table routes, an item URI such as evt_table/42 is narrowed to _id 42 by
	        	// rowWhere and rowArgs before the query runs.
	        	c = mDB.getReadableDatabase().query(table, projection, rowWhere(uri, selection),
	        			rowArgs(uri, selectionArgs), null, null, sortOrder);
	        	if(c != null) {
	        		c.setNotificationUri(getContext().getContentResolver(), uri);
	        	}
	        }
	    }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri newUri = null;
        if(mDB != null) {
            String table = getTableName(URI_MATCHER.match(uri));
            if (table == null) {
                throw new IllegalArgumentException("Unkown URI: " + uri);
            }

            // Item URIs map to a table as well, so an insert through evt_table/42 goes into
            // evt_table and the id segment is not used.
            long rowId = mDB.getWritableDatabase().insert(table, "", initialValues);
            newUri = Uri.withAppendedPath(CONTENT_URI, ""+rowId );
       
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }

        return newUri;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;
        if(mDB != null) {
            String table = getTableName(URI_MATCHER.match(uri));
            if (table == null) {
                throw new IllegalArgumentException("Unkown URI: " + uri);
            }

            // A delete on evt_table/42 with a null where removes only the row whose _id is 42. On
            // evt_table with a null where, it removes every row.
            count = mDB.getWritableDatabase().delete(table, rowWhere(uri, where), rowArgs(uri, whereArgs));
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count = 0;
        if(mDB != null) {
            String table = getTableName(URI_MATCHER.match(uri)); 
            if (table == null) {
                throw new IllegalArgumentException("Unkown URI: " + uri);
            }

            // Uses the same narrowing as delete. The root URI is notified even when no row
            // changed.
            count = mDB.getWritableDatabase().update(table, values, rowWhere(uri, where),
                    rowArgs(uri, whereArgs));
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }

        return count;
    }

    /**
     * Maps a matcher code to its table name. Codes with no case give null, including NO_MATCH and
     * the command routes.
     */
    private String getTableName(int type) {
        String table = null;
        switch (type) {
         case NET:
            table = new String("net_table");
            break;
         case TS:
            table = new String("ts_table");
            break;
         case SRV:
         case SRV_ID:
            table = new String("srv_table");
            break;
         case EVT:
         case EVT_ID:
            table = new String("evt_table");
            break;
         case COUNTRY:
         case COUNTRY_ID:
            table = new String("country_table");
            break;
         case FREQ:
         case FREQ_ID:
            table = new String("freq_table");
            break;
         case REC:
            table = new String("rec_table");
            break;
         case GRP_MAP:
            table = new String("grp_map_table");
            break;
         case SUBTITLE:
            table =  new String("subtitle_table");
            break;
         case TELETEXT:
            table =  new String("teletext_table");
            break;
         case DIMENSION:
            table =  new String("dimension_table");
            break;
         case SAT_PARA:
            table =  new String("sat_para_table");
            break;
         }

         return table;
    }

    /** On an item route (table/#) the where clause keeps to that row. */
    private static String rowWhere(Uri uri, String where) {
        // Example: .../evt_table/42 has two path segments, so a where of start>? becomes (start>?)
        // AND (_id=?). A null or empty where becomes just _id=?.
        return uri.getPathSegments().size() > 1 ? DatabaseUtils.concatenateWhere(where, "_id=?") : where;
    }

    /**
     * Appends the last path segment after the caller's args, which matches the order rowWhere
     * uses. Example: args {100} on evt_table/42 become {100, 42}.
     */
    private static String[] rowArgs(Uri uri, String[] whereArgs) {
        return uri.getPathSegments().size() > 1
                ? DatabaseUtils.appendSelectionArgs(whereArgs, new String[] { uri.getLastPathSegment() })
                : whereArgs;
    }


    /**
     * Replaces the rows of the main evt_table with those of filedb.evt_table. The delete runs
     * first so that repeated loads do not duplicate rows. Nothing happens while getDatabase()
     * returns null.
     */
    private static void loadDBFromFile() {
    	Log.d(TAG, "Loading database from file " + getFileDBPath() + " to memory...");
        if(getDatabase() != null) {
            getDatabase().getWritableDatabase().execSQL("delete from evt_table");
            getDatabase().getWritableDatabase().execSQL("insert into evt_table select * from filedb.evt_table");
        	Log.d(TAG, "Loading Done!");
        }
    }
}
