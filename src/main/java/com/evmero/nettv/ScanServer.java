/*
 * Finds a server on the network over UDP, then asks it for login data. The constructor opens one
 * socket on port 6001 and prepares the scan packet. startServerScan then runs three threads: one
 * sends the scan text to the saved "Host" address and to each address from mIP.getSegmentIps(),
 * one polls the socket and passes replies to the ServerConnectListener, and one reports a timeout
 * if no server answers within SCAN_TIMEOUT. Once onFindServer has supplied mServerIP, getUserName
 * and getUserPwd send requests to it, and the answers come back through onReplyName and
 * onReplyPwd. stopServerScan ends the loops, after which the receive thread closes the socket.
 */
package com.evmero.nettv;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;

/**
 * UDP communication
 * <br>In scanning mode,android sends a UDP datagram with character string "nettv-client-scan" to the default ip
 * and to each ip of the same segment,and waits for the server's response
 */
public class ScanServer
{
	/** UDP connection timerout value */
	private static final int UDP_CONNECT_TIMEROUT = 500;
	/** local socket port for communication */
	private static final int UDP_SERVER_PORT = 6001;

	/** same segment's  ip's scanning */
	private static final String UDP_CLIENT_SCAN = "nettv-client-scan";

	/** UDP datagram which is received from server*/
	private static final String UDP_SERVER_REQ = "nettv-client-request-connect";

	/** UDP datagram which is sent to server to ask for the user name*/
	private static final String UDP_USER_NAME = "nettv-client-login";

	/** UDP datagram which is sent to server to ask for the password*/
	private static final String UDP_USER_PWD = "nettv-client-password";
	
	/**
	 * Milliseconds after startServerScan before the timer thread reports onConnectionTimeOut,
	 * unless a server has answered.
	 */
	private static final int SCAN_TIMEOUT = 5000;

	/** length of the data: room for a long login name or password*/
	private static final int MAX_DATA_PACKET_LEN = 512;


	private static final String TAG = "ScanServer";

	/**scanning running flag*/
	private volatile boolean mIsAvaiable;

	/**socket for UDP communication*/
	private volatile DatagramSocket mServerSocket;

	/**UDP datagram for scanning*/
	private DatagramPacket mScanPacket = null;
	/**UDP datagram for receiving*/
	private DatagramPacket mScanRecvPacket = null;

	private ServerConnectListener mListener;

	/**local wifi ip address*/
	private IP mIP;

	/**
	 * Set by the receive thread when a server answers; it ends the scan and timer loops early.
	 */
	private volatile boolean mIsAvaiableServer = false;

	/**
	 * Start time of the current scan, which the timer thread compares against SCAN_TIMEOUT.
	 */
	private volatile long mTime = 0;

	/**store the share preferences */
	private final String SHARE_IPADDR = "Host";

	/**
	 * Address probed first in every scan. startServerScan replaces it with the "Host" value from
	 * the "config" preferences, falling back to this same text.
	 */
	private String m_strDefaultIp = "10.10.10.254";

	private Context mcontext;

	/**
	 * Address of the server that answered. Login and password requests go here, and only replies
	 * from it are accepted.
	 */
	private String mServerIP;

	public ScanServer(Context context,ServerConnectListener listener)
	{
		mListener = listener;
		String ip = getLocalIpAddress();
		Log.d(TAG,"local ip:" + ip);
		mcontext = context;
		// the analysis of string format IP
		mIP = new IP(ip);
		// initialize the datagram
		UdpScanInit();

	}

	/**
	 * Scanning thread's running function which is used to send UDP datagram to specified ip
	 */
	private Thread mScanThread = new Thread(new Runnable() {
		public void run() {

			int current = 0;
			// A null list is treated as empty, so only the first address is probed.
			List<String> ips = mIP.getSegmentIps();
			if(ips == null)
			{
				Log.d(TAG,"the ip of same segment is not find!");
			}

			UdpScansend(m_strDefaultIp, UDP_CLIENT_SCAN);

			int count = (ips == null) ? 0 : ips.size();

			Log.d(TAG, "current:" + current + " count" + count);

			if (current >= count)
				current = 0;

			//send the datagram to each ip
			for (; current < count && mIsAvaiable && !mIsAvaiableServer; current++) {

				String ip_addr = ips.get(current);
				Log.d(TAG, "ip_addr=" + ip_addr);
				if (ip_addr != null) {

					UdpScansend(ip_addr, UDP_CLIENT_SCAN);
				}

			}
		}
	});

	/**
	 * The central thread which is used to receive the UDP datagram
	 */
	private Thread mReceiveThread = new Thread(new Runnable() {
		public void run() {

			// Each UdpScanRecv blocks for at most UDP_CONNECT_TIMEROUT, so the flag is rechecked
			// at most about 600 ms apart (500 ms timeout plus 100 ms sleep). Once the loop ends,
			// this thread closes the socket.
			while (mIsAvaiable)
			{
				try {
					UdpScanRecv();
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			UdpScanClose();
		}
	});

	private Thread mTimeThread = new Thread(new Runnable() {

		@Override
		public void run() {
			while(mIsAvaiable)
			{
				long time = System.currentTimeMillis();
				Log.d(TAG,"time="+ (time - mTime)+" Avaiable:"+mIsAvaiableServer);
				// Ends without a timeout once a server has answered.
				if(mIsAvaiableServer)
					break;
				// mTime is read before the flag, and stop clears the flag first, so a stop never
				// times out
				if((time - mTime) > SCAN_TIMEOUT && mIsAvaiable)
				{
					mListener.onConnectionTimeOut();
					break;
				}
				else
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}	
				}
			}
		}

	});


	public void startServerScan()
	{

		if (!mIsAvaiable) {
			// The guard makes repeated calls during a scan do nothing. The first address is
			// re-read from the preferences on every start.
			m_strDefaultIp = mcontext.getSharedPreferences("config", Context.MODE_PRIVATE).getString(SHARE_IPADDR, "10.10.10.254");

			Log.d(TAG,"StartScan >>>>>>>>>>>>>>>>");

			// mTime is set before mIsAvaiable, so the timer thread, which only loops while the
			// flag is true, always compares against this scan's start.
			mTime = System.currentTimeMillis();

			mIsAvaiable = true;

			mIsAvaiableServer = false;

			mReceiveThread.start();
			mScanThread.start();

			mTimeThread.start();
		}
	}

	public void stopServerScan()
	{
		Log.d(TAG,"stopScan");
		if(mIsAvaiable)
		{
			// Clearing the flag first ends all three loops. The 500 ms sleep matches the receive
			// timeout, giving the receive loop time to see the flag, and the interrupts then wake
			// any thread still sleeping.
			mIsAvaiable = false;

			mTime= 0;

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mReceiveThread.interrupt();
			mScanThread.interrupt();
			mTimeThread.interrupt();
		}

	}


	/**
	 * Needs mServerIP from an earlier onFindServer; the answer arrives through onReplyName.
	 */
	public void getUserName()
	{
		UdpScansend(mServerIP, UDP_USER_NAME);
	}

	public void getUserPwd()
	{
		UdpScansend(mServerIP, UDP_USER_PWD);
	}

	/**
	 * Initialize the datagram
	 */
	public void UdpScanInit()
	{
		try
		{
			// The socket listens on the same port the packets are sent to. If opening fails it
			// stays null, and sends and receives then do nothing.
			mServerSocket = new DatagramSocket(UDP_SERVER_PORT);
			mServerSocket.setSoTimeout(UDP_CONNECT_TIMEROUT);
			mServerSocket.setReuseAddress(true);
		} catch (SocketException e) {
			Log.e(TAG, e.getMessage());
		}
		mScanPacket = new DatagramPacket(UDP_CLIENT_SCAN.getBytes(), UDP_CLIENT_SCAN.length());
		mScanPacket.setPort(UDP_SERVER_PORT);
	}

	/**
	 * Close the datagram
	 */
	public void UdpScanClose()
	{
		if(mServerSocket != null)
		{
			mServerSocket.close();
			mServerSocket = null;
		}
	}

	/**
	 * Send datagram to specified IP
	 * @param IPaddr target ip address
	 * @param character data to send
	 * @return true if the datagram was sent
	 */
	public synchronized boolean UdpScansend(String IPaddr,String character)
	{
		boolean result = false;
		DatagramSocket socket = mServerSocket;
		if(socket != null)
		{
			try
			{
				mScanPacket.setData(character.getBytes());
				mScanPacket.setLength(character.length());
				mScanPacket.setAddress(InetAddress.getByName(IPaddr));
				socket.send(mScanPacket);
				result = true;
			} catch (UnknownHostException e) {
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return result;

	}

	/**
	 * Receive datagram from device
	 */
	public void UdpScanRecv()
	{
		if(mServerSocket != null)
		{
			try {

				// A fresh 512-byte buffer is used on every call. The text is decoded using the
				// packet's offset and length, so only the received bytes are read.
				mScanRecvPacket = new DatagramPacket(new byte[MAX_DATA_PACKET_LEN], MAX_DATA_PACKET_LEN);

				mServerSocket.receive(mScanRecvPacket);

				byte[] buf = mScanRecvPacket.getData();

				int length = mScanRecvPacket.getLength();

				int offset = mScanRecvPacket.getOffset();

				String addr = mScanRecvPacket.getAddress().getHostAddress();

				Log.d(TAG,"receive ip:" + addr);

				if(buf != null)
				{
					Log.d(TAG,"buf size="+buf.length);
					String StrBuf   =   new   String(buf,   offset,   length,   "UTF-8");   
					Log.d(TAG,"StrBuf="+StrBuf);
					// A reply starting with the request-connect text marks the server as found and
					// records its address.
					if(StrBuf.startsWith(UDP_SERVER_REQ))
					{
						mServerIP = addr;
						mIsAvaiableServer = true;//对Server测试
						Log.d(TAG,"right server:" + mIsAvaiableServer);
						mListener.onFindServer(mServerIP);
					}
					else if(StrBuf.startsWith("Login:") && addr.equals(mServerIP)){
						// Replies are only taken from mServerIP. The prefix and the last character
						// are dropped, so "Login:abc;" yields "abc".
						mListener.onReplyName(StrBuf.substring(6, StrBuf.length()-1));
					}
					else if(StrBuf.startsWith("Password:") && addr.equals(mServerIP)){
						// Same rule: "Password:" is nine characters, so "Password:xy;" yields
						// "xy".
						mListener.onReplyPwd(StrBuf.substring(9, StrBuf.length()-1));
					}
				}
			} catch (IOException e) {
				// receive timeout or socket error, try again on the next call
			}
		}
		Log.d(TAG,"UdpIpRecv exit");

	}

	/**
	 * Returns the first non-loopback IPv4 address of any interface, or null if none is found or
	 * listing the interfaces fails.
	 */
	public String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) 
			{
				NetworkInterface intf = en.nextElement();

				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) 
				{
					InetAddress inetAddress = enumIpAddr.nextElement();

					if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
						Log.d(TAG, "inetAddress.getHostAddress()="+inetAddress.getHostAddress());
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("WifiPreference IpAddress", ex.toString());
		}
		return null;
	}

	/**
	 * Callbacks run on the receive thread (onFindServer, onReplyName, onReplyPwd) or on the timer
	 * thread (onConnectionTimeOut), not on the thread that started the scan.
	 */
	public interface ServerConnectListener
	{

		public void onFindServer(String strBuf);//查询到服务端

		public void onReplyName(String name);

		public void onReplyPwd(String pwd);

		public void onConnectionTimeOut();

	}



}
