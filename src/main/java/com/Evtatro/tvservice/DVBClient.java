/*
 * Talks to the box's tuner over short TCP connections, one per command, and mirrors what a scan
 * finds into the content provider while keeping an in-memory copy of srv_table for index lookups.
 * open_device must come first: it sets the address every socket uses, reads the delivery system
 * and clock, and starts the ping thread that reports a lost box once. Scans and plays each run on
 * their own thread. Each kind has a counter that every stop moves on; a worker whose captured
 * number has gone stale quits and leaves the shared socket field alone. Listener events arrive on
 * the worker's thread, except onConnected, which is posted to the main thread.
 */
package com.Evtatro.tvservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * The app's client of the NetTV box's tuner. Channels found by a scan are kept in srv_table and
 * their programmes in evt_table, both through DVBDataProvider.
 *
 * The tuner speaks lines of UTF-8 text ending in "\n" on TCP port 6003, one command a connection:
 *   OPEN                         -> OK <delivery> <box clock, UTC seconds>
 *   PING                         -> PONG <box clock>
 *   SCAN <startKHz> <endKHz>     -> for each tuned frequency FREQ <kHz> <percent>, then for each
 *                                   service found there SERVICE freq|ts_id|network_id|service_id|
 *                                   video_pid|fav|languages|name and for each of its programmes
 *                                   EVENT service_id|ts_id|start|end|ratings|name; END at the end.
 *                                   Closing the connection stops the sweep.
 *   PLAY <kHz> <service_id> <audio track>
 *                                -> OK and the service's TS packets until closed, or NOSIGNAL
 * Delivery numbers: 0 DVB-S, 1 ATSC, 2 DVB-T, 3 DVB-C, 4 Clear QAM.
 */
public class DVBClient {
	private static final String TAG = "DVBClient";
	private static final int TUNER_PORT = 6003;
	/**
	 * Milliseconds openSocket waits for the TCP connect to succeed.
	 */
	private static final int CONNECT_TIMEOUT = 2000;
	/**
	 * Milliseconds the monitor sleeps before each PING, so the first ping comes one period after
	 * open_device.
	 */
	private static final int PING_PERIOD = 1000;
	public static final int OPEN_FAILED = 100;
	public static final int EVENT_SCAN = 2;
	public static final int EVENT_CHANNEL = 3;
	public static final int EVENT_SIGNAL = 4;
	public static final int SIGNAL_NONE = 0;
	public static final int SIGNAL_LOCKED = 1;
	public static final int SIGNAL_LOST_IDLE = 5;
	public static final int SIGNAL_LOST_PLAYING = 32;
	/** A percent above 100 tells the listener that the scan has ended. */
	public static final int SCAN_END_PERCENT = 101;

	public static final Uri TABLE_SERVICE = Uri
			.parse("content://com.Evtatro.tvservice.DVBDataProvider/srv_table");
	public static final Uri TABLE_EVENT = Uri
			.parse("content://com.Evtatro.tvservice.DVBDataProvider/evt_table");

	public interface OnEventListener {
		void onEvent(DVBClient dvbClient, DVBEvent event);

		void onConnected(DVBClient dvbClient);
	}

	private Context mContext;
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	private OnEventListener mListener;
	private boolean mIsConnected = false;
	private String mServerIp;
	private volatile boolean mIsOpened = false;
	private int mDelivery = -1;
	/** The box's clock less ours, in seconds. */
	private volatile long mClockOffset = 0;
	/** srv_table in scan order, replaced whole when it changes. */
	private volatile ArrayList<Bundle> mChannels = new ArrayList<Bundle>();
	/**
	 * Index last passed to startPlay; a new scan puts it back to 0.
	 */
	private int mCurrentIndex = 0;
	/**
	 * -1 until setProbe is called, and no channel index is ever -1, so until then play sends no
	 * lock or no-signal events.
	 */
	private volatile int mProbeIndex = -1;
	private int mCountryIndex = 0;
	private Thread mMonitorThread;
	/** Each scan and each play has its number; stopping one moves the number on. */
	private volatile int mScanId = 0;
	private volatile int mPlayId = 0;
	/**
	 * The sockets of the running scan and play, guarded by this together with the ids, so a stop
	 * can close them and unblock the worker's read.
	 */
	private Socket mScanSocket;
	private Socket mPlaySocket;
	private volatile boolean mIsPlaying = false;
	/**
	 * The play thread reads this anew for each chunk; createPipe replaces it.
	 */
	private OutputStream mPipeStream;
	private OutputStream mRecordStream;

	public DVBClient(Context context) {
		mContext = context;
		// Channels from an earlier scan are available before any box is opened.
		loadChannels();
	}

	public void setEventListener(OnEventListener listener) {
		mListener = listener;
	}

	/** onConnected follows on the main thread. */
	public void connect() {
		mIsConnected = true;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The flag is checked again here, so a disconnect before the post runs suppresses
				// onConnected.
				if (mIsConnected && mListener != null) {
					mListener.onConnected(DVBClient.this);
				}
			}
		});
	}

	public void disconnect() {
		mIsConnected = false;
	}

	/**
	 * Opens the box at ip: learns its delivery system and clock, and watches it from then on.
	 * Gives 0, or OPEN_FAILED when the box can't be opened.
	 */
	public int open_device(String ip) {
		Log.d(TAG, "open_device " + ip);
		mServerIp = ip;
		// ask blocks the caller until the reply arrives or the connection fails.
		String reply = ask("OPEN");
		if (reply == null || !reply.startsWith("OK ")) {
			return OPEN_FAILED;
		}
		// For "OK 2 5000", fields[1] gives delivery 2 (DVB-T) and fields[2] the box clock; a
		// shorter reply or a non-number throws out of this method.
		String[] fields = reply.split(" ");
		mDelivery = Integer.parseInt(fields[1]);
		setClock(fields[2]);
		loadChannels();
		// Set before the thread starts, since the monitor loop leaves at once while this is false.
		mIsOpened = true;
		mMonitorThread = new Thread(mMonitor, "dvb-monitor");
		mMonitorThread.start();
		return 0;
	}

	public void close_device() {
		Log.d(TAG, "close_device");
		// Cleared first so a ping still in flight finds the box closed and reports no loss.
		mIsOpened = false;
		stopSeachChannel();
		stopPlay();
		if (mMonitorThread != null) {
			// The interrupt wakes the monitor from its sleep; a ping already in flight finishes,
			// then sees the flag.
			mMonitorThread.interrupt();
			mMonitorThread = null;
		}
	}

	/** Pings the box; when it stops answering, reports it lost once. */
	private Runnable mMonitor = new Runnable() {
		@Override
		public void run() {
			while (mIsOpened) {
				try {
					Thread.sleep(PING_PERIOD);
				} catch (InterruptedException e) {
					return;
				}
				// Already off the main thread, so it calls request directly rather than ask.
				String reply = request("PING");
				// close_device may have run during the ping; a closed box is not reported as lost.
				if (!mIsOpened) {
					return;
				}
				if (reply == null || !reply.startsWith("PONG ")) {
					Log.d(TAG, "box lost, playing=" + mIsPlaying);
					// Cleared so the loss is reported once: a play that ends afterwards sees the
					// box closed and stays silent.
					mIsOpened = false;
					sendEvent(EVENT_SIGNAL, null, mIsPlaying ? SIGNAL_LOST_PLAYING : SIGNAL_LOST_IDLE);
					return;
				}
				// Each PONG resynchronises the clock offset.
				setClock(reply.split(" ")[1]);
			}
		}
	};

	/**
	 * Scans startFreq..endFreq (kHz). The found channels replace the stored ones. The last two are
	 * the maker's tuning options, which the box picks by itself.
	 */
	public void scan_transponder(final int startFreq, final int endFreq, int bandwidth, int mode) {
		Log.d(TAG, "scan_transponder " + startFreq + "-" + endFreq);
		// Moves the scan number on, so an earlier scan stops before the tables are emptied.
		stopSeachChannel();
		mContext.getContentResolver().delete(TABLE_SERVICE, null, null);
		mContext.getContentResolver().delete(TABLE_EVENT, null, null);
		// The memory copy is emptied along with the tables, so new channels are numbered from 0 in
		// the order found.
		mChannels = new ArrayList<Bundle>();
		mCurrentIndex = 0;
		// Captured after the stop's increment; any later stop makes this id stale.
		final int id = mScanId;
		new Thread(new Runnable() {
			@Override
			public void run() {
				scan(id, startFreq, endFreq);
			}
		}, "dvb-scan").start();
	}

	private void scan(int id, int startFreq, int endFreq) {
		Socket socket = null;
		try {
			socket = openSocket();
			// Under the lock, a stop that runs between openSocket and here either finds this
			// socket and closes it or makes the check fail, so no scan socket stays unowned.
			synchronized (this) {
				if (id != mScanId) {
					return;
				}
				mScanSocket = socket;
			}
			write(socket, "SCAN " + startFreq + " " + endFreq);
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String line;
			// A stale id ends the loop, and a socket closed by a stop makes readLine throw.
			while ((line = reader.readLine()) != null && id == mScanId) {
				if (line.startsWith("FREQ ")) {
					String[] fields = line.split(" ");
					// "FREQ 474000 35" gives msg "474000;35" with value 0.
					sendEvent(EVENT_SCAN, fields[1] + ";" + fields[2], 0);
				} else if (line.startsWith("SERVICE ")) {
					// substring(8) drops "SERVICE "; the limit -1 keeps trailing empty fields, so
					// an empty name still lands at index 7.
					addChannel(line.substring(8).split("\\|", -1));
				} else if (line.startsWith("EVENT ")) {
					addProgramme(line.substring(6).split("\\|", -1));
				} else if (line.equals("END")) {
					// The end is reported with endFreq and a percent of 101; a scan cut off by a
					// stop or an error sends no end event.
					sendEvent(EVENT_SCAN, endFreq + ";" + SCAN_END_PERCENT, 0);
					break;
				}
			}
		} catch (IOException e) {
			Log.d(TAG, "scan ended: " + e);
		} finally {
			synchronized (this) {
				// Only clears the field when it still holds this scan's socket.
				if (mScanSocket == socket) {
					mScanSocket = null;
				}
			}
			close(socket);
		}
	}

	/**
	 * f holds the SERVICE fields in protocol order: freq, ts_id, network_id, service_id,
	 * video_pid, fav, languages, name.
	 */
	private void addChannel(String[] f) {
		ContentValues values = new ContentValues();
		values.put("freq", Integer.parseInt(f[0]));
		values.put("db_ts_id", Integer.parseInt(f[1]));
		values.put("db_net_id", Integer.parseInt(f[2]));
		values.put("db_srv_id", Integer.parseInt(f[3]));
		values.put("video_pid", Integer.parseInt(f[4]));
		values.put("fav", Integer.parseInt(f[5]));
		values.put("aud_lang", f[6]);
		values.put("name", f[7]);
		mContext.getContentResolver().insert(TABLE_SERVICE, values);
		// The whole table is reloaded after each insert, so mChannels gains the new row with its
		// _id and its size becomes the event's count.
		loadChannels();
		sendEvent(EVENT_CHANNEL, f[7], mChannels.size());
	}

	/**
	 * Programmes are only stored; nothing in this class reads them back.
	 */
	private void addProgramme(String[] f) {
		ContentValues values = new ContentValues();
		values.put("db_srv_id", Integer.parseInt(f[0]));
		values.put("db_ts_id", Integer.parseInt(f[1]));
		values.put("start", Integer.parseInt(f[2]));
		values.put("end", Integer.parseInt(f[3]));
		values.put("rrt_ratings", f[4]);
		values.put("name", f[5]);
		mContext.getContentResolver().insert(TABLE_EVENT, values);
	}

	/** Ends a running scan; what it found so far stays. */
	public void stopSeachChannel() {
		Socket socket;
		synchronized (this) {
			// Moving the number on makes the running scan stale even before it has stored its
			// socket.
			mScanId++;
			socket = mScanSocket;
			mScanSocket = null;
		}
		// Closed outside the lock; this unblocks the scan thread's read.
		close(socket);
	}

	private void loadChannels() {
		// Built in a new list and swapped in with one assignment, so a reader holding the old list
		// never sees it half filled.
		ArrayList<Bundle> channels = new ArrayList<Bundle>();
		// Ordered by _id, which is insertion order and so scan order.
		Cursor cursor = mContext.getContentResolver().query(TABLE_SERVICE, null, null, null, "_id");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Bundle bundle = new Bundle();
				bundle.putLong("_id", cursor.getLong(cursor.getColumnIndex("_id")));
				bundle.putInt("ServiceId", cursor.getInt(cursor.getColumnIndex("db_srv_id")));
				bundle.putInt("ts_id", cursor.getInt(cursor.getColumnIndex("db_ts_id")));
				bundle.putInt("network_id", cursor.getInt(cursor.getColumnIndex("db_net_id")));
				bundle.putInt("Video_pid", cursor.getInt(cursor.getColumnIndex("video_pid")));
				bundle.putInt("freq", cursor.getInt(cursor.getColumnIndex("freq")));
				bundle.putInt("fav", cursor.getInt(cursor.getColumnIndex("fav")));
				bundle.putInt("screen_mode", cursor.getInt(cursor.getColumnIndex("screen_mode")));
				bundle.putInt("audio_track", cursor.getInt(cursor.getColumnIndex("audio_track")));
				bundle.putString("name", cursor.getString(cursor.getColumnIndex("name")));
				String languages = cursor.getString(cursor.getColumnIndex("aud_lang"));
				if (!TextUtils.isEmpty(languages)) {
					// "eng,spa" becomes {"eng", "spa"}; a null or empty value leaves the key out.
					bundle.putStringArray("aud_langArray", languages.split(","));
				}
				channels.add(bundle);
			}
			cursor.close();
		}
		mChannels = channels;
	}

	public int getChannelSize() {
		return mChannels.size();
	}

	private Bundle getChannel(int index) {
		// Read once, so the size check and the get use the same list even if a scan swaps it
		// meanwhile.
		ArrayList<Bundle> channels = mChannels;
		if (index < 0 || index >= channels.size()) {
			return null;
		}
		return channels.get(index);
	}

	public String getChannelName(int index) {
		Bundle channel = getChannel(index);
		return channel == null ? "" : channel.getString("name");
	}

	/** ServiceId, ts_id, network_id, Video_pid (0 = radio) and aud_langArray when it has any. */
	public Bundle get_channel_info(int index) {
		Bundle channel = getChannel(index);
		// A copy, so the caller's changes don't reach the stored channel; an index out of range
		// gives an empty Bundle.
		return channel == null ? new Bundle() : new Bundle(channel);
	}

	public int getChannelfavor(int index) {
		Bundle channel = getChannel(index);
		return channel == null ? 0 : channel.getInt("fav");
	}

	public int getCurrentChannelIndex() {
		// Falls back to 0 when the list has shrunk below the stored index, and also when it is
		// empty.
		return mCurrentIndex < getChannelSize() ? mCurrentIndex : 0;
	}

	/** Signal events from now on speak of the channel at index. */
	public void setProbe(int index) {
		mProbeIndex = index;
	}

	/** The write end of the decoder pipe, or a negative number when there is none. */
	public void createPipe(int fd) {
		// The old pipe is closed before it is replaced; with a negative fd none is kept and play
		// writes only to a recording.
		closeStream(mPipeStream);
		mPipeStream = null;
		if (fd >= 0) {
			try {
				// The stream owns the descriptor from here on; closing it closes fd.
				mPipeStream = new ParcelFileDescriptor.AutoCloseOutputStream(ParcelFileDescriptor.fromFd(fd));
			} catch (IOException e) {
				Log.d(TAG, "createPipe " + e);
			}
		}
	}

	public void startPlay(final int index) {
		// Stopping first moves the play number on, so the id captured below is current.
		stopPlay();
		final Bundle channel = getChannel(index);
		if (channel == null) {
			return;
		}
		mCurrentIndex = index;
		// Set before the thread starts, so a box lost from now on is reported as lost while
		// playing.
		mIsPlaying = true;
		final int id = mPlayId;
		// freq 474000, service 3, track 1 give "PLAY 474000 3 1".
		final String command = "PLAY " + channel.getInt("freq") + " " + channel.getInt("ServiceId") + " "
				+ channel.getInt("audio_track");
		new Thread(new Runnable() {
			@Override
			public void run() {
				play(id, index, command);
			}
		}, "dvb-play").start();
	}

	private void play(int id, int index, String command) {
		Socket socket = null;
		try {
			socket = openSocket();
			synchronized (this) {
				if (id != mPlayId) {
					return;
				}
				mPlaySocket = socket;
			}
			write(socket, command);
			InputStream in = socket.getInputStream();
			// readLine reads byte by byte, so the TS bytes that follow OK stay in the stream.
			String reply = readLine(in);
			// NOSIGNAL, or no reply at all, gives SIGNAL_NONE for the probed channel.
			if (!"OK".equals(reply)) {
				Log.d(TAG, "play " + command + ": " + reply);
				sendSignal(index, SIGNAL_NONE);
				return;
			}
			sendSignal(index, SIGNAL_LOCKED);
			// Ten 188-byte TS packets; a read may return fewer bytes.
			byte[] buffer = new byte[188 * 10];
			int length;
			while ((length = in.read(buffer)) > 0 && id == mPlayId) {
				// Read for each chunk, so createPipe, startRecord and stopRecord take effect
				// during a play.
				OutputStream pipe = mPipeStream;
				OutputStream record = mRecordStream;
				if (pipe != null) {
					pipe.write(buffer, 0, length);
				}
				if (record != null) {
					record.write(buffer, 0, length);
				}
			}
			// The box closing the stream takes the same path as an error, so it counts as a lost
			// box.
			throw new IOException("end of stream");
		} catch (IOException e) {
			Log.d(TAG, "play ended: " + e);
			boolean lost;
			synchronized (this) {
				// A stopped play also ends here, because stopPlay closes its socket, but its id is
				// then stale so nothing is reported.
				lost = id == mPlayId && mIsOpened;
			}
			if (lost) {
				// Cleared so the monitor and later failures don't report the loss again.
				mIsOpened = false;
				sendEvent(EVENT_SIGNAL, null, SIGNAL_LOST_PLAYING);
			}
		} finally {
			close(socket);
		}
	}

	private void sendSignal(int index, int state) {
		// Only the channel given to setProbe gets signal events.
		if (index == mProbeIndex) {
			sendEvent(EVENT_SIGNAL, null, state);
		}
	}

	public void stopPlay() {
		Socket socket;
		synchronized (this) {
			mPlayId++;
			mIsPlaying = false;
			socket = mPlaySocket;
			mPlaySocket = null;
		}
		close(socket);
	}

	/** The played stream goes into the file at path until stopRecord. */
	public void startRecord(String path) {
		Log.d(TAG, "startRecord " + path);
		stopRecord();
		try {
			// An existing file is truncated; if it can't be opened no recording runs.
			mRecordStream = new FileOutputStream(path);
		} catch (IOException e) {
			Log.d(TAG, "startRecord " + e);
		}
	}

	public void stopRecord() {
		OutputStream record = mRecordStream;
		// The field is cleared before the close, so the play thread, which reads it per chunk,
		// stops writing to this file.
		mRecordStream = null;
		closeStream(record);
	}

	/**
	 * set 1 keeps mode for the channel and gives it back; set 0 gives the kept mode, 0 if none.
	 */
	public int SetChannelScreenMode(int index, int set, int mode) {
		Bundle channel = getChannel(index);
		if (channel == null) {
			return 0;
		}
		if (set == 1) {
			// Stored both in the bundle and in the table, so the mode survives a reload; any set
			// other than 1 only reads.
			channel.putInt("screen_mode", mode);
			updateChannel(channel, "screen_mode", mode);
			return mode;
		}
		return channel.getInt("screen_mode");
	}

	/** Keeps the audio track for the current channel; the next play uses it. */
	public void set_channel_audiolist(int track) {
		// The track is stored for the current channel, not for a given index.
		Bundle channel = getChannel(getCurrentChannelIndex());
		if (channel != null) {
			channel.putInt("audio_track", track);
			updateChannel(channel, "audio_track", track);
		}
	}

	private void updateChannel(Bundle channel, String column, int value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		// The row is matched by the _id loadChannels copied into the bundle.
		mContext.getContentResolver().update(TABLE_SERVICE, values, "_id=?",
				new String[] { String.valueOf(channel.getLong("_id")) });
	}

	/** The box's clock, in UTC seconds. */
	public int epg_get_utc_time() {
		// With an offset of 5000 and our clock at 100 seconds this gives 5100, narrowed to int.
		return (int) (System.currentTimeMillis() / 1000 + mClockOffset);
	}

	private void setClock(String boxClock) {
		// "PONG 5100" read while our clock is at 100 seconds gives an offset of 5000.
		mClockOffset = Long.parseLong(boxClock) - System.currentTimeMillis() / 1000;
	}

	/** The box's delivery system, -1 before it is opened. */
	public int getdvbInfo() {
		return mDelivery;
	}

	public void setCountryIndex(int index) {
		mCountryIndex = index;
	}

	public int getCountryIndex() {
		return mCountryIndex;
	}

	private void sendEvent(int type, String msg, int value) {
		// Called on whatever thread raised the event.
		OnEventListener listener = mListener;
		if (listener != null) {
			listener.onEvent(this, new DVBEvent(type, msg, value));
		}
	}

	/**
	 * One command and its one-line answer, or null when the box doesn't answer. The caller's thread
	 * may be the main thread, where Android allows no network, so the talk runs on its own thread.
	 */
	private String ask(final String command) {
		final String[] reply = new String[1];
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				reply[0] = request(command);
			}
		}, "dvb-ask");
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			// An interrupted wait counts as no answer, so open_device then fails.
			return null;
		}
		return reply[0];
	}

	private String request(String command) {
		Socket socket = null;
		try {
			socket = openSocket();
			write(socket, command);
			// One line is read and the connection closed; anything after it is dropped.
			return readLine(socket.getInputStream());
		} catch (IOException e) {
			Log.d(TAG, command + ": " + e);
			return null;
		} finally {
			close(socket);
		}
	}

	private Socket openSocket() throws IOException {
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(mServerIp, TUNER_PORT), CONNECT_TIMEOUT);
		return socket;
	}

	private static void write(Socket socket, String line) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write((line + "\n").getBytes("UTF-8"));
		out.flush();
	}

	/** Reads one line byte by byte, so that what follows it stays in the stream. */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		// "PONG 5100\n" gives "PONG 5100". At end of stream a partial line is returned as it is,
		// and nothing at all gives null.
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				return line.length() == 0 ? null : line.toString();
			}
			line.append((char) c);
		}
		return line.toString();
	}

	private static void close(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.d(TAG, "close " + e);
			}
		}
	}

	private static void closeStream(OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.d(TAG, "close " + e);
			}
		}
	}
}
