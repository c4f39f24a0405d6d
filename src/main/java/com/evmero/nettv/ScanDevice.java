/*
 * Finds peers on the local IPv4 network over UDP port 6002, answers their probes and reports
 * results through a DeviceConnectListener. The constructor picks the first non-loopback IPv4
 * address, hands it to IP and opens one socket that all threads share. startDeviceScan runs three
 * threads off the volatile mIsAvaiable flag: one sends the scan message to every address from
 * getSegmentIps, one receives and dispatches replies, and one raises a timeout after five seconds.
 * startDeviceMonitor runs a separate receive loop under mIsKeepListener that closes the socket
 * when it ends. An incoming scan message is answered with the connected message, and an incoming
 * connected message is reported as a found device.
 */
package com.evmero.nettv;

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

public class ScanDevice {

    private static final String TAG = "ScanDevice";
    
    private static final String UDP_DEVICE_SCAN = "nettv-device-scan";
    
    private static final String UDP_DEVICE_REQ = "nettv-device-connected";
    
    private static final int UDP_DEVICE_PORT = 6002;
    
    private static final int MAX_DATA_PACKET_LEN = 32;
    
    /**
     * Receive timeout in milliseconds, so each UdpDeviceRecv call blocks at most half a second and
     * the receive loops get to re-check their flags.
     */
    private static final int UDP_CONNECT_TIMEROUT = 500;
	
	/**
	 * Checked every 100 ms, so the timeout fires between 5000 and about 5100 ms after
	 * startDeviceScan.
	 */
	private static final int SCAN_TIMEOUT = 5000;
    
    private IP mIP;
    
    private DatagramSocket mDeviceSocket;

    private DatagramPacket mDevicePacket = null;

    /**
     * Scan run flag, volatile because the caller and the three scan threads all read it; clearing
     * it ends the send, receive and timer loops.
     */
    private volatile boolean mIsAvaiable = false;
    
    /**
     * Monitor run flag, written by the caller and read by the monitor loop on its own thread.
     */
    private volatile boolean mIsKeepListener = false;
    
    private volatile long mTime = 0;
    
    private DeviceConnectListener mListener;
    
    /**
     * Callbacks arrive on the thread that detects the event: onFindDevice on the receive or
     * monitor thread, onConnectionTimeOut on the timer thread, never on the caller's thread.
     */
    public interface DeviceConnectListener {
        public void onFindDevice(String ip);
		
		public void onConnectionTimeOut();
    }
    
    /**
     * getLocalIpAddress returns null when no IPv4 interface is found, and that null is passed to
     * IP as is. The socket is opened here, once, so every send and receive in this instance uses
     * port 6002.
     */
    public ScanDevice(DeviceConnectListener l) {
        mListener = l;
        String ip = getLocalIpAddress();
        Log.d(TAG, "local ip:" + ip);
        mIP = new IP(ip);
        UdpDeviceInit();
    }

    /**
     * These Thread objects are built with the instance, and a Thread can be started only once, so
     * each loop can run once per ScanDevice.
     */
    private Thread mDeviceThread = new Thread(new Runnable() {
        @Override
        public void run() {
            int current = 0;
            List<String> ips = mIP.getSegmentIps();
            // A null list ends only the send thread; the receive and timer threads keep running,
            // so the scan ends in a timeout.
            if(ips == null) {
                Log.d(TAG, "the ip of same segment is not find!");
                return;
            }
            int count = ips.size();
            Log.d(TAG, "current:" + current + " count" + count);
            if(current >= count) {
                current = 0;
            }
            for (int i = current; i < count; i++) {
                // Checked before each send, so stopDeviceScan halts the sweep after at most one
                // more packet.
                if(mIsAvaiable) {
                    String ip_addr = ips.get(i);
                    Log.d(TAG, "ip_addr=" + ip_addr);
                    if(null != ip_addr) {
                        UdpDevicesend(ip_addr, UDP_DEVICE_SCAN);
                    }
                } else {
                    return;
                }
            }
        }
    });
    
    /**
     * stopDeviceScan does not interrupt this thread; it exits after the pending receive returns
     * (up to 500 ms) and the 100 ms sleep.
     */
    private Thread mReceiveThread = new Thread(new Runnable() {

        @Override
        public void run() {
            while(mIsAvaiable) {
                try {
                    UdpDeviceRecv();
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "mReceiveThread");
            }
        }
        
    });
    
    private Thread mMonitorThread = new Thread(new Runnable() {

        @Override
        public void run() {
            // Shares the socket with the scan threads, so both loops may receive at once and each
            // datagram goes to whichever call picks it up.
            while(mIsKeepListener) {
                try {
                    UdpDeviceRecv();
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Closing here also affects a running scan: once the field is null, sends return false
            // and receives do nothing.
            UdpDeviceClose();
        }
        
    });
    
    // Reports a timeout once the scan has been running longer than SCAN_TIMEOUT
    private Thread mTimeThread = new Thread(new Runnable() {

        @Override
        public void run() {
            while(mIsAvaiable) {
                Log.d(TAG, "time=" + (System.currentTimeMillis() - mTime));
                // mTime is set just before the threads start. The timeout fires once and the loop
                // ends; mIsAvaiable stays true, so later replies can still reach onFindDevice.
                // The flag is read after mTime, and stop clears it first, so a stop never times out.
                if(System.currentTimeMillis() - mTime > SCAN_TIMEOUT && mIsAvaiable) {
                    mListener.onConnectionTimeOut();
                    break;
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
    });

    /**
     * Calls made while a scan is already running do nothing.
     */
    public void startDeviceScan() {
        if(mIsAvaiable == false) {
            mTime = System.currentTimeMillis();
            mIsAvaiable = true;
            mReceiveThread.start();
            mDeviceThread.start();
            mTimeThread.start();
        }
    }
    
    /**
     * The interrupts cut short the sleeps in the send and timer threads; the receive thread is
     * left to notice the cleared flag on its own.
     */
    public void stopDeviceScan() {
        Log.d(TAG, "stopScan");
        if(mIsAvaiable) {
            mIsAvaiable = false;
            mTime = 0;
            mDeviceThread.interrupt();
            mTimeThread.interrupt();
        }
    }
    
    public void startDeviceMonitor() {
        if(mIsKeepListener == false) {
            mIsKeepListener = true;
            mMonitorThread.start();
        }
    }
    
    /**
     * The interrupt only wakes the 100 ms sleep; a blocked receive still waits out its timeout,
     * then the loop ends and closes the socket.
     */
    public void stopDeviceMonitor() {
        if(mIsKeepListener) {
            mIsKeepListener = false;
            mMonitorThread.interrupt();
        }
    }

    /**
     * If binding port 6002 fails, the error is logged and mDeviceSocket stays null, so later sends
     * return false and receives do nothing. The reusable packet gets its port here and
     * UdpDevicesend sets data, length and address per message, so every message, replies included,
     * goes to port 6002.
     */
    public void UdpDeviceInit() {
        try {
            mDeviceSocket = new DatagramSocket(UDP_DEVICE_PORT);
            mDeviceSocket.setSoTimeout(UDP_CONNECT_TIMEROUT);
            mDeviceSocket.setReuseAddress(true);
        }catch (SocketException e) {
            Log.e(TAG, e.getMessage());
        }
        mDevicePacket = new DatagramPacket(UDP_DEVICE_SCAN.getBytes(), UDP_DEVICE_SCAN.length());
        mDevicePacket.setPort(UDP_DEVICE_PORT);
    }

    /**
     * Nulls the field so the send and receive paths, which copy it into a local first, treat the
     * socket as gone.
     */
    public void UdpDeviceClose() {
        Log.d(TAG, "UdpDeviceClose");
        if (mDeviceSocket != null) {
            mDeviceSocket.close();
            mDeviceSocket = null;
        }
    }

    /**
     * synchronized because every thread shares mDevicePacket; without it one thread could change
     * the data or address of a packet another is sending. Returns true only when the datagram
     * reached the socket. data.length() counts chars, which equals the byte count for the two
     * ASCII messages.
     */
    public synchronized boolean UdpDevicesend(String IPaddr, String data) {
        boolean result = false;
        DatagramSocket socket = mDeviceSocket;
        if (socket != null) {
            try {
                mDevicePacket.setData(data.getBytes());
                mDevicePacket.setLength(data.length());
                mDevicePacket.setAddress(InetAddress.getByName(IPaddr));
                socket.send(mDevicePacket);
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
     * Blocks up to 500 ms; a timeout or any other IOException is swallowed, so a call with nothing
     * to read just returns. Matching is by prefix: a scan message gets the connected message sent
     * back to its sender, and a connected message is reported on the calling thread.
     */
    public void UdpDeviceRecv() {
        DatagramSocket socket = mDeviceSocket;
        try {
            if (socket != null) {
                // 32 bytes holds either message (17 and 22 characters). Longer datagrams are
                // truncated, and startsWith ignores any trailing bytes.
                // Each call has its own packet, since the scan and monitor threads both receive.
                DatagramPacket packet = new DatagramPacket(new byte[MAX_DATA_PACKET_LEN], MAX_DATA_PACKET_LEN);
                socket.receive(packet);
                byte[] buf = packet.getData();
                int buf_len = packet.getLength();
                int buf_offt = packet.getOffset();
                String ip = packet.getAddress().getHostAddress();
                Log.d(TAG, "receive ip:" + ip);
                if(buf != null) {
                    Log.d(TAG, "buf size=" + buf.length);
                    String strBuf = new String(buf, buf_offt, buf_len, "UTF-8");
                    Log.d(TAG, "StrBuf=" + strBuf);
                    if(strBuf.startsWith(UDP_DEVICE_SCAN)) {
                        Log.d(TAG, "new device");
                        UdpDevicesend(ip, UDP_DEVICE_REQ);
                    } else if(strBuf.startsWith(UDP_DEVICE_REQ)) {
                        Log.d(TAG, "server has connected");
                        mListener.onFindDevice(ip);
                    }
                }
            }
        } catch (IOException e1) {
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or null when
     * there is none or enumeration fails.
     */
    public String getLocalIpAddress() {  
        try {  
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {  
                NetworkInterface intf = en.nextElement();  
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {  
                    InetAddress inetAddress = enumIpAddr.nextElement();  
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {  
                        Log.d(TAG, "inetAddress.getHostAddress()=" + inetAddress.getHostAddress());
                        return inetAddress.getHostAddress();  
                    }  
                }  
            }  
        } catch (SocketException ex) {  
            Log.e("WifiPreference IpAddress", ex.toString());  
        }  
        return null;  
    }
}
