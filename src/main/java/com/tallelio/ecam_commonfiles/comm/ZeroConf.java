/*
 * Start acquires a newly created lock each time it runs, and Stop releases the lock from the
 * latest Start.
 */
package com.tallelio.ecam_commonfiles.comm;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.tallelio.webcam.MainActivity;

/**
 * Brackets the ZeroConf phase of finding the server: it holds the Wi-Fi multicast lock, without
 * which a phone's Wi-Fi drops multicast DNS traffic.
 */
public class ZeroConf
{
	private static final String TAG = "Tallelio";

	private WifiManager.MulticastLock lock = null;

	public void Start()
	{
		WifiManager wm = (WifiManager) MainActivity.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		lock = wm.createMulticastLock(TAG);
		lock.acquire();
		L.i(TAG, "ZeroConf started");
	}

	public void Stop()
	{
		// The null and isHeld checks let Stop run before any Start, or twice, without effect.
		if (lock != null && lock.isHeld())
		{
			lock.release();
			L.i(TAG, "ZeroConf stopped");
		}
	}
}
