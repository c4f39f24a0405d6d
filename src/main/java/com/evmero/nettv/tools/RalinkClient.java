/*
 * Drives a device's web admin pages over HTTP. Each public method builds a URL from mHost and a
 * fixed path, then sends either a GET or a form or multipart POST with a Basic Authorization
 * header, and then logs or parses the text reply. Host and credentials are loaded from the
 * "config" preferences in the constructor, and changeUserPwd writes new credentials back so later
 * requests authenticate with them. getSsidList caches parsed networks in mWifiList, which
 * connectSSID indexes, so a scan must come before a connect. Every call blocks on network I/O and
 * reports results only through RalinkClientListener.
 */
package com.evmero.nettv.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RalinkClient {
	private static final String TAG = "RalinkClient";
	/**
	 * Used only when the preferences hold no "Host" value.
	 */
	private String mHost = "10.10.10.2";

	private static final String HEADER = "http://";

	private static final String CHANGE_SSID = "/goform/wirelessBasic";
	private static final String SET_MODE = "/goform/setOpMode";
	private static final String GET_WIFI_SSID = "/ssidlist.asp";
	private static final String CONNECT_SSID = "/goform/wirelessApcli?";
	private static final String CHECK_AP_STATUS = "/getwanstatus.asp";
	private static final String CHANGE_USER = "/goform/setSysAdm";
	private static final String CHECK_FIRMWARE_VERSION = "/version.asp";
	private static final String UPDATE_FIRMWARE = "/cgi-bin/upload.cgi";

	/**
	 * These defaults are replaced by stored values in the constructor and by updateNameAndPwd
	 * after a successful credential change.
	 */
	private String mUserName = "admin";
	private String mUserPwd = "admin";
	
	/**
	 * Same file name as StartToolActivity uses, so both classes read and write one preferences
	 * file.
	 */
	private final String SHARE_FILE = "config";
	private final String SHARE_HOST = "Host";
	private final String SHARE_NAME = "user_name";
	private final String SHARE_PWD = "user_pwd";
	
	private Context mContext = null;
	private RalinkClientListener mListener = null;
	/**
	 * Null until the first successful getSsidList. connectSSID reads it by index, so indexes refer
	 * to the most recent scan.
	 */
	private ArrayList<WiFi> mWifiList;
	
	/**
	 * Callbacks run on whatever thread called the client method, because the HTTP calls are
	 * synchronous.
	 */
	public interface RalinkClientListener{
		public void onGetWifiList(ArrayList<WiFi> wifilist);
		
		public void onConnect(boolean isSuccess);

		public void onNetStatus(String net_status);

	}
	
	public RalinkClient(Context context,RalinkClientListener listener){
		this.mContext = context;
		this.mListener = listener;
		// MODE_MULTI_PROCESS makes the file be reread, so values written by another process are
		// picked up here.
		SharedPreferences sp = mContext.getSharedPreferences(SHARE_FILE,
				Context.MODE_MULTI_PROCESS);
		mHost = sp.getString(SHARE_HOST, mHost);
		mUserName = sp.getString(SHARE_NAME, mUserName);
		mUserPwd = sp.getString(SHARE_PWD, mUserPwd);
		Log.d(TAG, "HOST="+mHost+",USER_NAME="+mUserName);
	}
	
	/**
	 * get authorization str; the trailing newline added by Base64 is dropped
	 * @return str eg : YWRtaW46YWRtaW4=
	 */
	private String getAuthorization(){
		StringBuilder sb = new StringBuilder(mUserName);
		byte[] encodedPassword = sb.append(":").append(mUserPwd).toString().getBytes();
		String strEncode = Base64.encodeToString(encodedPassword, Base64.DEFAULT);
		// Base64.DEFAULT ends its output with a newline, which would corrupt the header value, so
		// the last character is cut off.
		return strEncode.substring(0, strEncode.length()-1);
	}
	private void updateNameAndPwd(String name,String pwd){
		mUserName = name;
		mUserPwd = pwd;
		SharedPreferences sp = mContext.getSharedPreferences(SHARE_FILE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(SHARE_NAME, mUserName);
		editor.putString(SHARE_PWD, mUserPwd);
		// commit writes synchronously, so the new credentials are on disk before changeUserPwd
		// returns.
		editor.commit();
	}
	/**
	 * Uploads a fixed file path as the multipart part "filename" with file name root_uImage. The
	 * reply is only logged, and no listener callback is made.
	 */
	public void UpdateFirmware(){
		
		String strUrl = HEADER+mHost+UPDATE_FIRMWARE;
		Log.d(TAG, "UpdateFirmware url="+strUrl);
		
		HttpPost httpPost = new HttpPost(strUrl);
		
		try {
			httpPost.setHeader("Connection","Keep-Alive");
			httpPost.setHeader("Cache-Control", "no-cache");
			httpPost.setHeader("Accept", "text/html,application/xhtml+xml, */*");
			httpPost.setHeader("Accept-Encoding", "gzip,deflate");
			httpPost.setHeader("Authorization", "Basic "+getAuthorization());
			
			File file = new File("/storage/external_storage/sda1/root_uImage");
			Log.d(TAG, "file length="+file.length());

			FileBody fileBody = new FileBody(file, ContentType.APPLICATION_OCTET_STREAM,
					"root_uImage");
			
			MultipartEntityBuilder mpEntityBuilder = MultipartEntityBuilder.create();
			// BROWSER_COMPATIBLE mode writes only the part headers a browser form would send.
			mpEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			mpEntityBuilder.setCharset(Charset.defaultCharset());
			mpEntityBuilder.addPart("filename", fileBody);
			HttpEntity entity = mpEntityBuilder.build();
			httpPost.setEntity(entity);
			ResponseHandler<String> res = new BasicResponseHandler();  
			
			HttpClient client = new DefaultHttpClient();
	        // BasicResponseHandler returns the body for 2xx replies and throws
	        // HttpResponseException, an IOException, for status 300 and up, which the catch below
	        // logs.
	        String httpResponse = client.execute(httpPost,res);
	        Log.d(TAG, "uploadImage httpResponse="+httpResponse);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        Log.d(TAG, "uploadImage exit");
	}
	
	public void changeSSID(String ssid){
		
		String strUrl = HEADER+mHost+CHANGE_SSID;
		Log.d(TAG, "changeSSID url="+strUrl);
		
		HttpPost httpPost = new HttpPost(strUrl);
		
		try {
			httpPost.setHeader("Connection","Keep-Alive");
			httpPost.setHeader("Cache-Control", "no-cache");
			httpPost.setHeader("Accept", "text/html,application/xhtml+xml, */*");
			httpPost.setHeader("Accept-Encoding", "gzip,deflate");
			httpPost.setHeader("Authorization", "Basic "+getAuthorization());
			
			
			StringEntity strEntity;
			// Only mssid_0 varies and is URL-encoded; every other wireless field is sent with the
			// same fixed value on every call.
			strEntity = new StringEntity("radiohiddenButton=2&wifihiddenButton=2&wirelessmode=9&bssid_num=1&mssid_0="+URLEncoder.encode(ssid, "UTF-8")+"&mssid_1=&mssid_2=&mssid_3=&mssid_4=&mssid_5=&mssid_6=&mssid_8=&mssid_9=&mssid_10=&mssid_11=&mssid_12=&mssid_13=&mssid_14=&mssid_15=&broadcastssid=1&apisolated=0&mbssidapisolated=0&sz11gChannel=1&n_mode=0&n_bandwidth=1&n_gi=1&n_mcs=33&n_rdg=1&n_extcha=1&n_stbc=1&n_amsdu=0&n_autoba=1&n_badecline=0&n_disallow_tkip=1&n_2040_coexit=0&tx_stream=1&rx_stream=1");
			strEntity.setContentType("application/x-www-form-urlencoded");
			httpPost.setEntity(strEntity);
			ResponseHandler<String> res = new BasicResponseHandler();  
			
			HttpClient client = new DefaultHttpClient();
	        String httpResponse = client.execute(httpPost,res);
	        Log.d(TAG, "changeSSID httpResponse="+httpResponse);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        Log.d(TAG, "changeSSID exit");
	}
	
	public void changeUserPwd(String name,String pwd){
		
		String strUrl = HEADER+mHost+CHANGE_USER;
		Log.d(TAG, "changeUserPwd url="+strUrl);
		
		HttpPost httpPost = new HttpPost(strUrl);
		
		try {
			httpPost.setHeader("Connection","Keep-Alive");
			httpPost.setHeader("Cache-Control", "no-cache");
			httpPost.setHeader("Accept", "text/html,application/xhtml+xml, */*");
			httpPost.setHeader("Accept-Encoding", "gzip,deflate");
			httpPost.setHeader("Authorization", "Basic "+getAuthorization());
			
			
			StringEntity strEntity;
			// Both values are URL-encoded so characters such as '&' or '=' do not split the form
			// fields.
			strEntity = new StringEntity("admuser="+URLEncoder.encode(name, "UTF-8")
					+"&admpass="+URLEncoder.encode(pwd, "UTF-8"));
			strEntity.setContentType("application/x-www-form-urlencoded");
			httpPost.setEntity(strEntity);
			ResponseHandler<String> res = new BasicResponseHandler();  
			
			HttpClient client = new DefaultHttpClient();
	        String httpResponse = client.execute(httpPost,res);
	        Log.d(TAG, "changeUserPwd httpResponse="+httpResponse);
	        // Runs only when execute returned normally, so after a failed or non-2xx reply the old
	        // credentials stay in use for later requests.
	        updateNameAndPwd(name, pwd);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        Log.d(TAG, "changeUserPwd exit");
	}
	
	/**
	 * Sends the operation mode to the device.
	 * @param mode
	 */
	public void setOpMode(int mode){
		// The int mode is placed in the form body unencoded, and the remaining fields are fixed.
		String strUrl = HEADER+mHost+SET_MODE;
		Log.d(TAG, "setOpMode url="+strUrl);
		
		HttpPost httpPost = new HttpPost(strUrl);
		
		try {
			httpPost.setHeader("Connection","Keep-Alive");
			httpPost.setHeader("Cache-Control", "no-cache");
			httpPost.setHeader("Accept", "text/html,application/xhtml+xml, */*");
			httpPost.setHeader("Accept-Encoding", "gzip,deflate");
			httpPost.setHeader("Authorization", "Basic "+getAuthorization());
			
			
			StringEntity strEntity;
			strEntity = new StringEntity("opMode="+mode+"&natEnbl=1&tcp_timeout=180&udp_timeout=180&oEthConvMac=");
			strEntity.setContentType("application/x-www-form-urlencoded");
			httpPost.setEntity(strEntity);
			ResponseHandler<String> res = new BasicResponseHandler();  
			
			HttpClient client = new DefaultHttpClient();
	        String httpResponse = client.execute(httpPost,res);
	        Log.d(TAG, "setOpMode httpResponse="+httpResponse);
	        // The boolean from parserSetMode is discarded, so callers learn nothing about success.
	        parserSetMode(httpResponse);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        Log.d(TAG, "setOpMode exit");
	}
	
	public void getSsidList(){
		String strUrl = HEADER+mHost+GET_WIFI_SSID;
		Log.d(TAG, "getSsidList url="+strUrl);
		
		HttpGet httpGet = new HttpGet(strUrl);
		
		try {
			httpGet.addHeader("Authorization", "Basic "+getAuthorization());
			ResponseHandler<String> res = new BasicResponseHandler();  
			
			HttpClient client = new DefaultHttpClient();
	        String httpResponse = client.execute(httpGet,res);
	        Log.d(TAG, "getSsidList httpResponse="+httpResponse);
	        if(mWifiList != null){
	        	// Clearing the old list also empties the list object the listener received on the
	        	// previous scan, because the same reference was passed.
	        	mWifiList.clear();
	        }
	        mWifiList = parserSSIDList(httpResponse);
	        if(mListener != null){
	        	mListener.onGetWifiList(mWifiList);
	        }
	        
		} catch (IOException e) {
			// On failure the listener is not called, and mWifiList keeps its previous contents.
			Log.i(TAG, e.getMessage());
		}
        Log.d(TAG, "getSsidList exit");
	}
	
	/**
	 * Connects the device as a client to the scanned network at the given index.
	 * 
	 * @param index
	 * 
	 * @param pwd
	 */
	public void connectSSID(int index,String pwd){
		
		String strUrl = HEADER+mHost+CONNECT_SSID;
		Log.d(TAG, "connectSSID url="+strUrl);
		
		// Without a prior scan this returns silently, and onConnect is never called.
		if(mWifiList == null || mWifiList.size() == 0)
			return ;
		// index must be within the last scan's size, or get throws IndexOutOfBoundsException out
		// of this method.
		WiFi wifi = mWifiList.get(index);
		if(wifi == null){
			Log.d(TAG, "connectSSID params error!");
			return ;
		}
		// These "1" values are sent when security is "NONE", has no '/', or names an unrecognised
		// auth type.
		String mode = "1";
		String enc = "1";
		String key1type = "1";
		String key2type = "1";
		String key3type = "1";
		String key4type = "1";
		
		// security is reported as "<auth>/<encryption>"
		if(!wifi.getSecurity().equals("NONE")){
			// For example, "WPA2PSK/AES" gives mode WPA2PSK and enc AES, and "OPEN/NONE" gives
			// mode OPEN and enc NONE. "WPAPSK/TKIP" matches none of the branches, so mode stays
			// "1" while enc becomes TKIP.
			String[] array = wifi.getSecurity().split("/");
			if(array.length >=2){
				if(array[0].contains("OPEN")){
					mode = "OPEN";
				}else if(array[0].contains("SHARED")){
					mode = "SHARED";
				}else if(array[0].contains("WPA2PSK") || array[0].contains("WPA2")){
					mode = "WPA2PSK";
				}else if(array[0].contains("WPA1PSK") || array[0].contains("WPA1")){
					mode = "WPAPSK";
				}
				enc = array[1];
			}
		}
		String ssid = wifi.getSsid();
		String bssid = wifi.getBssid();
		
		HttpPost httpPost = new HttpPost(strUrl);
		
		try {
			httpPost.setHeader("Connection","Keep-Alive");
			httpPost.setHeader("Cache-Control", "no-cache");
			httpPost.setHeader("Accept", "text/html,application/xhtml+xml, */*");
			httpPost.setHeader("Accept-Encoding", "gzip,deflate");
			httpPost.setHeader("Authorization", "Basic "+getAuthorization());
			
			
			StringEntity strEntity;
			Log.d(TAG, "connectSSID="+"apcli_ssid="+ssid+
					"&apcli_bssid="+bssid+
					"&apcli_mode="+mode+
					"&apcli_enc="+enc+
					"&apcli_key1type="+key1type+
					"&apcli_key2type="+key2type+
					"&apcli_key3type="+key3type+
					"&apcli_key4type="+key4type);
			
			// The password always goes in apcli_wpapsk whatever the mode, and ssid, enc and
			// password are URL-encoded while the other fields are fixed tokens.
			strEntity = new StringEntity("apcli_ssid="+URLEncoder.encode(ssid, "UTF-8")+
					"&apcli_mode="+mode+
					"&apcli_enc="+URLEncoder.encode(enc, "UTF-8")+
					"&apcli_key1type="+key1type+
					"&apcli_key2type="+key2type+
					"&apcli_key3type="+key3type+
					"&apcli_key4type="+key4type+
					"&apcli_wpapsk="+URLEncoder.encode(pwd, "UTF-8"));
			strEntity.setContentType("application/x-www-form-urlencoded");
			httpPost.setEntity(strEntity);
			ResponseHandler<String> res = new BasicResponseHandler();  
			
			HttpClient client = new DefaultHttpClient();
	        String httpResponse = client.execute(httpPost,res);
	        Log.d(TAG, "connectSSID httpResponse="+httpResponse);
	        
	        // Success is judged only by the reply text, not by the HTTP status, which already had
	        // to be 2xx to get here.
	        boolean isSuccess = parserConnectSSID(httpResponse);
	        if(mListener != null){
	        	mListener.onConnect(isSuccess);
	        }
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// Transport errors and non-2xx replies both report false, so the listener always hears
			// back once the request is attempted.
			if(mListener != null)
				mListener.onConnect(false);
		} catch (IOException e) {
			e.printStackTrace();
			if(mListener != null)
				mListener.onConnect(false);
		}
        Log.d(TAG, "connectSSID exit");
	}
	
	
	public void getNetStatus(){
		String strUrl = HEADER+mHost+CHECK_AP_STATUS;
		Log.d(TAG, "getNetStatus url="+strUrl);
		
		HttpGet httpGet = new HttpGet(strUrl);
		
		try {
			httpGet.addHeader("Authorization", "Basic "+getAuthorization());
			ResponseHandler<String> res = new BasicResponseHandler();  
			
			HttpClient client = new DefaultHttpClient();
	        String httpResponse = client.execute(httpGet,res);
	        Log.d(TAG, "getNetStatus httpResponse="+httpResponse);
	        HashMap<String, String> map = parserNetStatus(httpResponse);
	        // The listener is skipped when the reply matches neither DHCP format; a non-null map
	        // always contains "SSID".
	        if(mListener != null && map != null){
	        	mListener.onNetStatus(map.get("SSID").toString());
	        }
	        
		} catch (IOException e) {
			Log.i(TAG, e.getMessage());
		}
        Log.d(TAG, "getNetStatus exit");
	}
	
	/**
	 * The version reply is only logged, and nothing is parsed or reported to the listener.
	 */
	public void getFirmwareVersion(){
		String strUrl = HEADER+mHost+CHECK_FIRMWARE_VERSION;
		Log.d(TAG, "getFirmwareVersion url="+strUrl);
		
		HttpGet httpGet = new HttpGet(strUrl);
		
		try {
			httpGet.addHeader("Authorization", "Basic "+getAuthorization());
			ResponseHandler<String> res = new BasicResponseHandler();  
			
			HttpClient client = new DefaultHttpClient();
	        String httpResponse = client.execute(httpGet,res);
	        Log.d(TAG, "getFirmwareVersion httpResponse="+httpResponse);
	        
		} catch (IOException e) {
			Log.i(TAG, e.getMessage());
		}
        Log.d(TAG, "getFirmwareVersion exit");
	}
	
	/**
	 * Checks whether the text between the last "mode" and the last "<br" contains '3'; false when
	 * the response has no such text.
	 * @param response
	 */
	private boolean parserSetMode(String response){
		// For example, a reply ending "mode=3<br>" gives the slice "mode=3", which contains '3',
		// so the result is true. If the last "<br" comes before the last "mode", the result is
		// false.
		int index = response.lastIndexOf("mode");
		int end_index = response.lastIndexOf("<br");
		if(index < 0 || end_index < index)
			return false;
		String val = response.substring(index, end_index);
		char[] mode = val.toCharArray();
		boolean isSuccess = false;
		for (char c : mode) {
			if(c=='3')
				isSuccess = true;
		}
		return isSuccess;
	}
	
	// every network is described by eight consecutive td cells
	private ArrayList<WiFi> parserSSIDList(String response){
		ArrayList<WiFi> arrayList = new ArrayList<WiFi>();
		String s;
		try {
			// The reply is wrapped in one root element so that several top-level rows still parse
			// as a single XML document. Markup that is not well formed throws, and an empty list
			// is returned.
			s = "<tttt>" + response + " </tttt>";
			
			Reader re = new StringReader(s);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(re));
			NodeList nl = doc.getElementsByTagName("td");
			String info;
			// num is the cell position within the current eight-cell group. For example, 16 cells
			// yield two networks, while 10 yield one and the trailing two cells are dropped.
			int num = 0;
			WiFi w = new WiFi();
			for (int i = 0; i < nl.getLength(); i++) {
				// an empty cell has no child and reads as ""
				Node cell = doc.getElementsByTagName("td").item(i).getFirstChild();
				// If the first child is an element rather than text, getNodeValue returns null,
				// and that null is stored in the field.
				info = cell == null ? "" : cell.getNodeValue();

				switch (num) {
				case 0:
					w.setChannel(info);
					num++;
					break;
				case 1:
					w.setSsid(info);
					num++;
					break;
				case 2:
					w.setBssid(info);
					num++;
					break;
				case 3:
					w.setSecurity(info);
					num++;
					break;
				case 4:
					w.setSignal(info);
					num++;
					break;
				case 5:
					w.setMode(info);
					num++;
					break;
				case 6:
					w.setExt_ch(info);
					num++;
					break;
				case 7:
					w.setNet_type(info);
					// A WiFi is added only when its eighth cell is read, and a fresh object is
					// started for the next group.
					arrayList.add(w);
					w = new WiFi();
					num = 0;
					break;

				default:

					break;

				}

			}
			return arrayList;

		} catch (Exception e) {
			e.printStackTrace();

		}
		return arrayList;
	}
	
	private boolean parserConnectSSID(String response){
		// Any reply containing the lowercase text "ssid" anywhere counts as a successful connect.
		return response.contains("ssid");
	}
	
	private HashMap<String, String> parserNetStatus(String response){
		HashMap<String, String> map = null;
		// "DHCP::" is tested first because every such reply also contains "DHCP:". For example,
		// "DHCP::home;" yields ssid "home": the text after the last ':' minus the final character.
		if(response.contains("DHCP::")){
			map = new HashMap<String, String>();
			String ssid = response.substring(response.lastIndexOf(":")+1,
					response.length()-1);
			Log.d(TAG, "parserNetStatus ssid="+ssid);
			map.put("SSID", ssid);
		}else if(response.contains("DHCP:")){
			// For a reply "DHCP:<ip>:<ssid>X", array[1] is the ip and array[2] without its last
			// character is the ssid. A map is built only when the ip is longer than 4 characters,
			// and otherwise null is returned.
			String[] array = response.split(":");
			if(array.length>=3){
				String ip = array[1];
				String ssid = array[2].substring(0, array[2].length()-1);
				Log.d(TAG, "parserNetStatus ip="+ip+";");
				Log.d(TAG, "parserNetStatus ssid="+ssid+";");
				if(ip.length()>4){
					map = new HashMap<String, String>();
					map.put("SSID", ssid);
					map.put("IP", ip);
				}
				
			}
			
		}
		return map;
	}
	
	}
