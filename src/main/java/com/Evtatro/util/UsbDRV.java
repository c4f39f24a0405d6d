/*
 * Reports the product id of a USB device attached to the Android system, which AssetsUtil compares
 * with its ATSC tuner id.
 */
package com.Evtatro.util;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

/** Tells which USB tuner is attached. */
public class UsbDRV {
	private static final String TAG = "UsbDRV";
	private Context mContext;

	public UsbDRV(Context context) {
		mContext = context;
	}

	/** The product id of the attached USB tuner, or 0 with none. */
	public int UsbDrv_GetProductId() {
		UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		// Returns on the first device the manager lists; with several attached, which one comes
		// first follows the order of its map.
		for (UsbDevice device : manager.getDeviceList().values()) {
			Log.d(TAG, "product id=" + device.getProductId());
			return device.getProductId();
		}
		return 0;
	}
}
