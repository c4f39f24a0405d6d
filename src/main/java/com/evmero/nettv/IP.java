/*
 * Lists the hosts to probe around a local address: the text up to the last dot, followed by 1 to
 * 254, without the address itself.
 */
package com.evmero.nettv;

import java.util.ArrayList;
import java.util.List;

/** A local IPv4 address and the other addresses of its /24. */
public class IP {
	private String mIp;

	public IP(String ip) {
		mIp = ip;
	}

	/** The other host addresses of the same /24, or null with no local address. */
	public List<String> getSegmentIps() {
		if (mIp == null) {
			return null;
		}
		String prefix = mIp.substring(0, mIp.lastIndexOf('.') + 1);
		List<String> ips = new ArrayList<String>();
		for (int i = 1; i < 255; i++) {
			if (!mIp.equals(prefix + i)) {
				ips.add(prefix + i);
			}
		}
		return ips;
	}
}
