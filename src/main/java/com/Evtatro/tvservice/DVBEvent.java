/*
 * A plain holder of one report, type, text and number, filled once by DVBClient.sendEvent and read
 * by the listener.
 */
package com.Evtatro.tvservice;

/**
 * What DVBClient reports to its listener. type 2: scan progress, msg "freq;percent" (a percent
 * above 100 ends the scan); type 3: a channel was found (msg its name, value the count so far);
 * type 4: signal state in value: 1 locked, 0 no signal, 5 box lost while idle, 32 box lost while
 * playing.
 */
public class DVBEvent {
	public int type;
	public String msg;
	public int value;

	public DVBEvent(int type, String msg, int value) {
		this.type = type;
		this.msg = msg;
		this.value = value;
	}
}
