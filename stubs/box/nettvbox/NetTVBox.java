// NetTVBox: a plain stand-in for the NetTV box, a Wi-Fi router with a DVB tuner
// (a device that is not rebuilt here), so the app can be run and tested on loopback.
// All it knows comes from a data file (default stubs/box/box.txt, see the comments there).
//
// It serves three things:
//  - discovery: every 200 ms, from an ephemeral UDP socket, to announce_to:6001 it sends
//    "nettv-client-request-connect", then "Login:<admin>" + 0x00, then "Password:<password>" + 0x00.
//  - the router's web pages, HTTP on loopback port http_port (80), Basic auth with the current admin/password:
//    GET /ssidlist.asp, GET /getwanstatus.asp, GET /version.asp, POST /goform/wirelessApcli,
//    /goform/wirelessBasic, /goform/setSysAdm, /goform/setOpMode, /cgi-bin/upload.cgi.
//  - the tuner, TCP on loopback port tuner_port (6003). One command line per connection (UTF-8, "\n"):
//    OPEN                        -> "OK <delivery> <clock>", close (delivery: 0 DVB-S, 1 ATSC,
//                                   2 DVB-T, 3 DVB-C, 4 ClearQAM; clock: box time, UTC seconds)
//    PING                        -> "PONG <clock>", close
//    SCAN <startKHz> <endKHz>    -> for f = start, start+step, ... while f <= end (tune_ms each):
//                                   "FREQ <f> <percent>" (percent = (f-start)*100/(end-start), 100 if end == start),
//                                   then for each transponder with f - step/2 <= freq < f + step/2, per service:
//                                   "SERVICE <freq>|<ts_id>|<network_id>|<service_id>|<video_pid>|<fav 1/0>|<langs a,b>|<name>"
//                                   and per programme of it:
//                                   "EVENT <service_id>|<ts_id>|<start UTC s>|<end UTC s>|<ratings>|<name>";
//                                   at the end "END", close. A client line "STOP" -> "STOPPED", close;
//                                   if the client just closes, the sweep stops quietly (at the next write).
//    PLAY <freqKHz> <sid> <track> -> "OK", then MPEG-TS until the client closes: 188-byte packets,
//                                   0x47, PID alternating video (none for radio) / audio track (bad index -> 0),
//                                   byte 3 = 0x10 | continuity counter, 184 bytes of text
//                                   "NetTV <sid> <name> <lang> <n>" padded with 0xFF, 10 packets per 20 ms.
//                                   Unknown service -> "NOSIGNAL", close.
//    anything else               -> "ERR", close.
//
// Run: java stubs/box/nettvbox/NetTVBox.java [data file]   (one line printed per request served)
// In tests: NetTVBox box = NetTVBox.start(file); ... box.getFirmware(); box.stop();
package nettvbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class NetTVBox {
	private static final int ANNOUNCE_PORT = 6001;
	private static final String[] DELIVERIES = { "DVB-S", "ATSC", "DVB-T", "DVB-C", "ClearQAM" };

	// A Wi-Fi network the box can see
	static class Wifi {
		String ssid, bssid, channel, security, signal, password, address;
	}

	static class Transponder {
		int freq, tsId, networkId;
		final List<Service> services = new ArrayList<>();
	}

	static class Track {
		int pid;
		String lang;
	}

	static class Service {
		int sid, videoPid;
		String name;
		boolean fav;
		final List<Track> tracks = new ArrayList<>();
		final List<Programme> programmes = new ArrayList<>();
	}

	static class Programme {
		int start, length;
		String name, ratings;
	}

	// settings
	private volatile String mAdmin = "admin";
	private volatile String mPassword = "admin";
	private volatile String mSsid = "NetTV-A1F3";
	private String mVersion = "NetTV 2.1.7";
	private int mDelivery = 2;
	private int mScanStep = 8000;
	private int mTuneMs = 40;
	private String mAnnounceTo = "127.0.0.1";
	private int mHttpPort = 80;
	private int mTunerPort = 6003;
	private final List<Wifi> mNetworks = new ArrayList<>();
	private final List<Transponder> mTransponders = new ArrayList<>();

	// state
	private volatile Wifi mJoined;
	private volatile String mOpMode = "0";
	private volatile byte[] mFirmware;
	private long mStartTime;

	// running parts
	private volatile boolean mRunning;
	private DatagramSocket mAnnounceSocket;
	private Thread mAnnouncer;
	private HttpServer mHttp;
	private ExecutorService mHttpPool;
	private ServerSocket mTunerSocket;
	private Thread mAcceptor;
	private final Set<Socket> mConnections = new HashSet<>();
	private final Set<Thread> mThreads = new HashSet<>();

	// ---- public API ----

	/** Reads the data file, starts all three services and returns at once. */
	public static NetTVBox start(String dataFile) throws IOException {
		NetTVBox box = new NetTVBox();
		box.load(dataFile);
		box.mStartTime = clock();
		box.mRunning = true;
		try {
			box.startHttp();
			box.startTuner();
			box.startAnnouncer();
		} catch (IOException e) {
			box.stop();
			throw e;
		}
		return box;
	}

	/** Stops everything and frees all ports; clients see EOF. */
	public synchronized void stop() {
		if (!mRunning)
			return;
		mRunning = false;
		if (mAnnounceSocket != null)
			mAnnounceSocket.close();
		if (mAnnouncer != null)
			mAnnouncer.interrupt();
		if (mHttp != null)
			mHttp.stop(0);
		if (mHttpPool != null)
			mHttpPool.shutdownNow();
		closeQuietly(mTunerSocket);
		List<Thread> threads;
		synchronized (mConnections) {
			for (Socket s : mConnections)
				closeQuietly(s);
			mConnections.clear();
			threads = new ArrayList<>(mThreads);
		}
		threads.add(mAnnouncer);
		threads.add(mAcceptor);
		try {
			for (Thread t : threads)
				if (t != null)
					t.join(200);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The box's own network name, as /goform/wirelessBasic last set it. */
	public String getSsid() {
		return mSsid;
	}

	/** Bytes of the last firmware upload, or null. */
	public byte[] getFirmware() {
		return mFirmware;
	}

	public static void main(String[] args) throws InterruptedException {
		String file = args.length > 0 ? args[0] : "stubs/box/box.txt";
		NetTVBox box;
		try {
			box = start(file);
		} catch (IOException e) {
			System.err.println("NetTVBox: " + e);
			System.exit(1);
			return;
		}
		Runtime.getRuntime().addShutdownHook(new Thread(box::stop));
		log("NetTV box up: http port " + box.mHttpPort + ", tuner port " + box.mTunerPort
				+ ", announcing to " + box.mAnnounceTo + ":" + ANNOUNCE_PORT);
		box.mAcceptor.join();	// runs until killed
	}

	// ---- data file ----

	private void load(String dataFile) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8);
		Transponder tp = null;
		Service sv = null;
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(n);
			int hash = line.indexOf('#');
			if (hash >= 0)
				line = line.substring(0, hash);
			line = line.trim();
			if (line.isEmpty())
				continue;
			String where = dataFile + ":" + (n + 1) + ": ";
			int eq = line.indexOf('=');
			if (eq < 0) {
				warn(where + "no '=', skipped");
				continue;
			}
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			String[] f = value.split("\\|", -1);
			for (int i = 0; i < f.length; i++)
				f[i] = f[i].trim();
			try {
				switch (key) {
				case "admin": mAdmin = value; break;
				case "password": mPassword = value; break;
				case "ssid": mSsid = value; break;
				case "version": mVersion = value; break;
				case "delivery": mDelivery = delivery(value); break;
				case "scan_step": mScanStep = positive(value); break;
				case "tune_ms": mTuneMs = Integer.parseInt(value); break;
				case "announce_to": mAnnounceTo = value; break;
				case "http_port": mHttpPort = Integer.parseInt(value); break;
				case "tuner_port": mTunerPort = Integer.parseInt(value); break;
				case "wifi": {
					Wifi w = new Wifi();
					w.ssid = field(f, 0);
					w.bssid = field(f, 1);
					w.channel = field(f, 2);
					w.security = field(f, 3).isEmpty() ? "NONE" : field(f, 3);
					w.signal = field(f, 4);
					w.password = field(f, 5);
					w.address = field(f, 6);
					mNetworks.add(w);
					break;
				}
				case "transponder":
					tp = null;	// a bad line orphans what follows, not the previous one
					sv = null;
					Transponder t = new Transponder();
					t.freq = Integer.parseInt(field(f, 0));
					t.tsId = Integer.parseInt(field(f, 1));
					t.networkId = Integer.parseInt(field(f, 2));
					mTransponders.add(t);
					tp = t;
					break;
				case "service":
					sv = null;
					if (tp == null)
						throw new IllegalArgumentException("service without a transponder");
					Service c = new Service();
					c.sid = Integer.parseInt(field(f, 0));
					c.name = field(f, 1);
					c.videoPid = Integer.parseInt(field(f, 2));
					for (String a : field(f, 3).split(",")) {
						String[] p = a.trim().split("\\s+");
						if (p[0].isEmpty())
							continue;
						Track tr = new Track();
						tr.pid = Integer.parseInt(p[0]);
						tr.lang = p.length > 1 ? p[1] : "und";
						c.tracks.add(tr);
					}
					c.fav = field(f, 4).equalsIgnoreCase("fav");
					tp.services.add(c);
					sv = c;
					break;
				case "programme": {
					if (sv == null)
						throw new IllegalArgumentException("programme without a service");
					Programme p = new Programme();
					p.start = Integer.parseInt(field(f, 0));
					p.length = Integer.parseInt(field(f, 1));
					p.name = field(f, 2);
					p.ratings = field(f, 3);
					sv.programmes.add(p);
					break;
				}
				default:
					warn(where + "unknown key '" + key + "', ignored");
				}
			} catch (IllegalArgumentException e) {
				warn(where + "bad line (" + e.getMessage() + "), skipped");
			}
		}
	}

	private static String field(String[] f, int i) {
		return i < f.length ? f[i] : "";
	}

	private static int positive(String v) {
		int n = Integer.parseInt(v);
		if (n <= 0)
			throw new IllegalArgumentException("must be > 0");
		return n;
	}

	private static int delivery(String v) {
		for (int i = 0; i < DELIVERIES.length; i++)
			if (DELIVERIES[i].equalsIgnoreCase(v))
				return i;
		throw new IllegalArgumentException("delivery must be one of " + String.join(", ", DELIVERIES));
	}

	// ---- discovery announcer ----

	private void startAnnouncer() throws IOException {
		InetAddress to = InetAddress.getByName(mAnnounceTo);
		mAnnounceSocket = new DatagramSocket();
		mAnnouncer = new Thread(() -> {
			boolean warned = false;
			while (mRunning) {
				try {
					send(to, "nettv-client-request-connect".getBytes(StandardCharsets.UTF_8));
					send(to, withNul("Login:" + mAdmin));
					send(to, withNul("Password:" + mPassword));
				} catch (IOException e) {
					if (!mRunning)
						break;
					if (!warned)
						warn("announce to " + mAnnounceTo + " failed: " + e.getMessage());
					warned = true;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					break;
				}
			}
		}, "box-announcer");
		mAnnouncer.setDaemon(true);
		mAnnouncer.start();
	}

	private void send(InetAddress to, byte[] data) throws IOException {
		mAnnounceSocket.send(new DatagramPacket(data, data.length, to, ANNOUNCE_PORT));
	}

	// the app drops the last byte of Login:/Password:
	private static byte[] withNul(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		return Arrays.copyOf(b, b.length + 1);
	}

	// ---- web pages ----

	private void startHttp() throws IOException {
		mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mHttpPort), 0);
		mHttpPool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "box-http");
			t.setDaemon(true);
			return t;
		});
		mHttp.setExecutor(mHttpPool);
		mHttp.createContext("/", this::handleHttp);
		mHttp.start();
	}

	private void handleHttp(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			int code = 200;
			String answer;
			if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
				code = 401;
				answer = "<html><body>401 Unauthorized</body></html>";
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"NetTV\"");
			} else if (method.equals("GET") && path.equals("/ssidlist.asp")) {
				answer = ssidList();
			} else if (method.equals("GET") && path.equals("/getwanstatus.asp")) {
				Wifi w = mJoined;
				answer = w == null ? "DISCONNECTED\n" : "DHCP:" + w.address + ":" + w.ssid + "\n";
			} else if (method.equals("GET") && path.equals("/version.asp")) {
				answer = mVersion;
			} else if (method.equals("POST") && path.equals("/goform/wirelessApcli")) {
				answer = join(form(body));
			} else if (method.equals("POST") && path.equals("/goform/wirelessBasic")) {
				String ssid = form(body).get("mssid_0");
				if (ssid != null && !ssid.isEmpty())
					mSsid = ssid;
				answer = "mssid_0 " + mSsid + "<br>";
			} else if (method.equals("POST") && path.equals("/goform/setSysAdm")) {
				Map<String, String> f = form(body);
				String user = f.get("admuser"), pass = f.get("admpass");
				if (user != null && !user.isEmpty()) {
					mAdmin = user;
					mPassword = pass == null ? "" : pass;
				}
				answer = "admin " + mAdmin + "<br>";
			} else if (method.equals("POST") && path.equals("/goform/setOpMode")) {
				String mode = form(body).get("opMode");
				if (mode != null && !mode.isEmpty())
					mOpMode = mode;
				answer = "Operation mode " + mOpMode + "<br>";
			} else if (method.equals("POST") && path.equals("/cgi-bin/upload.cgi")) {
				byte[] part = multipartPart(ex.getRequestHeaders().getFirst("Content-Type"), body);
				if (part != null) {
					// The upload is only kept in memory for getFirmware and replaced by the next
					// one; no image is checked, written or booted, whereas a router's firmware
					// upload installs it.
					mFirmware = part;
					answer = "upload " + part.length + " bytes<br>";
				} else {
					answer = "upload failed<br>";
				}
			} else {
				code = 404;
				answer = "<html><body>404 Not Found</body></html>";
			}
			log("http " + method + " " + ex.getRequestURI() + " -> " + code);
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html");
			ex.sendResponseHeaders(code, out.length);
			ex.getResponseBody().write(out);
		} finally {
			ex.close();
		}
	}

	private boolean authorized(String header) {
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
			return false;
		String want = Base64.getEncoder().encodeToString(
				(mAdmin + ":" + mPassword).getBytes(StandardCharsets.UTF_8));
		return header.substring(6).trim().equals(want);
	}

	private String ssidList() {
		StringBuilder sb = new StringBuilder();
		for (Wifi w : mNetworks) {
			sb.append("<tr>");
			for (String cell : new String[] { w.channel, w.ssid, w.bssid, w.security, w.signal, "11b/g/n", "NONE", "In" })
				sb.append("<td>").append(xml(cell)).append("</td>");
			sb.append("</tr>\n");
		}
		return sb.toString();
	}

	private String join(Map<String, String> f) {
		String ssid = f.getOrDefault("apcli_ssid", "");
		String key = f.getOrDefault("apcli_wpapsk", "");
		for (Wifi w : mNetworks) {
			if (w.ssid.equals(ssid) && (w.security.equalsIgnoreCase("NONE") || w.password.equals(key))) {
				// Joining only matches the SSID and key against the networks from the data file
				// and marks one as joined; no radio association or DHCP exchange takes place, and
				// getwanstatus.asp then reports the address written in the data file.
				mJoined = w;
				return "apcli_ssid " + ssid + " joined<br>";
			}
		}
		return "join failed<br>";
	}

	private static Map<String, String> form(byte[] body) {
		Map<String, String> map = new HashMap<>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0)
				continue;
			map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
		}
		return map;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;	// a stray '%' from an unencoded value
		}
	}

	// the bytes of the first file part (or of the first part) of a multipart body
	private static byte[] multipartPart(String contentType, byte[] body) {
		if (contentType == null)
			return null;
		String boundary = null;
		for (String p : contentType.split(";")) {
			p = p.trim();
			if (p.regionMatches(true, 0, "boundary=", 0, 9))
				boundary = p.substring(9).replace("\"", "");
		}
		if (boundary == null || boundary.isEmpty())
			return null;
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		byte[] first = null;
		int at = indexOf(body, delim, 0);
		while (at >= 0) {
			int headStart = at + delim.length;
			if (headStart + 2 <= body.length && body[headStart] == '-' && body[headStart + 1] == '-')
				break;	// closing delimiter
			int headEnd = indexOf(body, blank, headStart);
			if (headEnd < 0)
				break;
			int end = indexOf(body, next, headEnd + 4);
			if (end < 0)
				break;
			String head = new String(body, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1).toLowerCase();
			byte[] part = Arrays.copyOfRange(body, headEnd + 4, end);
			if (head.contains("filename=") || head.contains("name=\"filename\""))
				return part;
			if (first == null)
				first = part;
			at = end + 2;
		}
		return first;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---- tuner ----

	private void startTuner() throws IOException {
		mTunerSocket = new ServerSocket();
		mTunerSocket.setReuseAddress(true);
		mTunerSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), mTunerPort));
		mAcceptor = new Thread(() -> {
			while (mRunning) {
				try {
					Socket s = mTunerSocket.accept();
					Thread t = new Thread(() -> serveTuner(s), "box-tuner");
					t.setDaemon(true);
					synchronized (mConnections) {
						if (!mRunning) {
							closeQuietly(s);
							break;
						}
						mConnections.add(s);
						mThreads.add(t);
					}
					t.start();
				} catch (IOException e) {
					if (mRunning)
						warn("tuner accept: " + e.getMessage());
					break;
				}
			}
		}, "box-tuner-accept");
		mAcceptor.setDaemon(true);
		mAcceptor.start();
	}

	private void serveTuner(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = s.getOutputStream();
			String line = in.readLine();
			if (line == null)
				return;
			line = line.trim();
			log("tuner " + s.getRemoteSocketAddress() + " " + line);
			String[] a = line.split("\\s+");
			String cmd = a[0].toUpperCase();
			try {
				if (cmd.equals("OPEN") && a.length == 1)
					write(out, "OK " + mDelivery + " " + clock());
				else if (cmd.equals("PING") && a.length == 1)
					write(out, "PONG " + clock());
				else if (cmd.equals("SCAN") && a.length == 3)
					scan(in, out, Integer.parseInt(a[1]), Integer.parseInt(a[2]));
				else if (cmd.equals("PLAY") && a.length == 4)
					play(s, out, Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
				else
					write(out, "ERR");
			} catch (NumberFormatException e) {
				write(out, "ERR");
			}
		} catch (IOException e) {
			// client went away or the box stopped
		} finally {
			closeQuietly(s);
			synchronized (mConnections) {
				mConnections.remove(s);
				mThreads.remove(Thread.currentThread());
			}
		}
	}

	private void scan(BufferedReader in, OutputStream out, int start, int end) throws IOException {
		// reads STOP without blocking the sweep; a client that closes is noticed when a write fails
		CountDownLatch stop = new CountDownLatch(1);
		Thread reader = new Thread(() -> {
			try {
				String l;
				while ((l = in.readLine()) != null) {
					if (l.trim().equalsIgnoreCase("STOP")) {
						stop.countDown();
						break;
					}
				}
			} catch (IOException e) {
				// closed
			}
		}, "box-scan-reader");
		reader.setDaemon(true);
		reader.start();
		int step = mScanStep;
		for (long f = start; f <= end; f += step) {
			long percent = end == start ? 100 : (f - start) * 100 / (end - start);
			write(out, "FREQ " + f + " " + percent);
			try {
				// Each step only waits tune_ms and then lists the data file's transponders whose
				// frequency falls within half a step of f; no signal is measured, so every listed
				// service is always found at its step, and nothing outside the file ever is.
				if (stop.await(mTuneMs, TimeUnit.MILLISECONDS))
					break;
			} catch (InterruptedException e) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			for (Transponder tp : mTransponders) {
				if (f - step / 2 > tp.freq || tp.freq >= f + step / 2)
					continue;
				for (Service sv : tp.services) {
					List<String> langs = new ArrayList<>();
					for (Track t : sv.tracks)
						langs.add(t.lang);
					sb.append("SERVICE ").append(tp.freq).append('|').append(tp.tsId).append('|').append(tp.networkId)
							.append('|').append(sv.sid).append('|').append(sv.videoPid).append('|').append(sv.fav ? 1 : 0)
							.append('|').append(String.join(",", langs)).append('|').append(sv.name).append('\n');
					for (Programme p : sv.programmes) {
						// Event times are the stub's own start time plus the data file's minute
						// offsets, so the same guide moves forward with each run; no event data is
						// read from a broadcast.
						long s = mStartTime + p.start * 60L;
						sb.append("EVENT ").append(sv.sid).append('|').append(tp.tsId).append('|').append(s)
								.append('|').append(s + p.length * 60L).append('|').append(p.ratings)
								.append('|').append(p.name).append('\n');
					}
				}
			}
			if (sb.length() > 0) {
				out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		}
		write(out, stop.getCount() == 0 ? "STOPPED" : "END");
	}

	private void play(Socket s, OutputStream out, int freq, int sid, int track) throws IOException {
		Service sv = null;
		for (Transponder tp : mTransponders)
			if (tp.freq == freq)
				for (Service c : tp.services)
					if (c.sid == sid)
						sv = c;
		if (sv == null) {
			write(out, "NOSIGNAL");
			return;
		}
		write(out, "OK");
		Track audio = sv.tracks.isEmpty() ? null
				: sv.tracks.get(track >= 0 && track < sv.tracks.size() ? track : 0);
		List<Integer> pids = new ArrayList<>();
		if (sv.videoPid != 0)
			pids.add(sv.videoPid);
		if (audio != null)
			pids.add(audio.pid);
		if (pids.isEmpty()) {
			// nothing to send: wait for the client to close
			while (s.getInputStream().read() >= 0) {
			}
			return;
		}
		String lang = audio == null ? "und" : audio.lang;
		Map<Integer, Integer> cc = new HashMap<>();
		byte[] burst = new byte[188 * 10];
		long n = 0;
		while (mRunning) {
			for (int k = 0; k < 10; k++, n++) {
				int pid = pids.get((int) (n % pids.size()));
				int c = cc.getOrDefault(pid, 0);
				cc.put(pid, (c + 1) & 0x0F);
				int o = k * 188;
				// Unlike a DVB tuner's MPEG-TS, the stream holds only these one or two PIDs with a
				// line of ASCII text as payload: there is no PAT or PMT on PID 0, no PES header
				// and no payload_unit_start bit, so a real decoder finds no picture or sound in
				// it.
				burst[o] = 0x47;
				burst[o + 1] = (byte) ((pid >> 8) & 0x1F);
				burst[o + 2] = (byte) pid;
				burst[o + 3] = (byte) (0x10 | c);
				byte[] text = ("NetTV " + sv.sid + " " + sv.name + " " + lang + " " + n).getBytes(StandardCharsets.US_ASCII);
				int len = Math.min(text.length, 184);
				System.arraycopy(text, 0, burst, o + 4, len);
				Arrays.fill(burst, o + 4 + len, o + 188, (byte) 0xFF);
			}
			out.write(burst);
			out.flush();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void write(OutputStream out, String line) throws IOException {
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	// ---- small helpers ----

	private static long clock() {
		return System.currentTimeMillis() / 1000;
	}

	private static void closeQuietly(AutoCloseable c) {
		try {
			if (c != null)
				c.close();
		} catch (Exception e) {
			// ignore
		}
	}

	private static void log(String s) {
		System.out.println("box: " + s);
	}

	private static void warn(String s) {
		System.err.println("box: warning: " + s);
	}
}
