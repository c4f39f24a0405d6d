/*
 * Holds one network's values as plain strings. mode, ext_ch and net_type can be set but have no
 * getters here. Only channel, ssid, bssid, security and signal can be read back.
 */
package com.evmero.nettv.tools;

/** One Wi-Fi network in reach of the box, as its ssidlist.asp page describes it. */
public class WiFi {
	/**
	 * Every field stays null until its setter is called; no value is checked or converted.
	 */
	private String channel;
	private String ssid;
	private String bssid;
	/** "AUTH/ENC", or NONE for an open network. */
	private String security;
	/** 0 to 100. */
	private String signal;
	private String mode;
	private String ext_ch;
	private String net_type;

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getBssid() {
		return bssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public String getSignal() {
		return signal;
	}

	public void setSignal(String signal) {
		this.signal = signal;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setExt_ch(String ext_ch) {
		this.ext_ch = ext_ch;
	}

	public void setNet_type(String net_type) {
		this.net_type = net_type;
	}
}
