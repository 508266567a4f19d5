/*
 * Runs MainActivity under Robolectric against a local TCP server for a set time, so the app can
 * find the server, connect and stream without a device or a real host. Host prepares the address,
 * creates the surface and, unless the IP way is chosen, answers the service lookup. The loop then
 * advances the app and feeds it frames. Afterwards it tears the activity down and prints the
 * record button's text and the server's packet counts.
 */
package com.tallelio.webcam;

import android.widget.Button;

import com.tallelio.epoccam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import server.StandInServer;

/**
 * The start, not a test: launches MainActivity against the server stand-in and lets it work for
 * a while, playing only the host's part. -Dipway=true leaves the DNS-SD answer out, so the IP way
 * takes over after its 20 s; -Dseconds=N sets how long it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void run() throws Exception {
		boolean ipWay = Boolean.getBoolean("ipway");
		// Without -Dseconds, the IP way runs 30 s and the normal way 12 s.
		long seconds = Long.getLong("seconds", ipWay ? 30 : 12);
		// Sends Robolectric's log output to standard output, so the app's Log lines interleave
		// with the server's own prints.
		ShadowLog.stream = System.out;
		// The server must bind before the activity starts, and the port must be free or the
		// constructor throws; try-with-resources closes its listening socket at the end.
		try (StandInServer server = new StandInServer(StandInServer.PORT)) {
			Host.prepare("127.0.0.2");
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
			MainActivity activity = controller.get();
			Host.createSurface(activity);
			if (!ipWay) {
				Host.answerDnsSd(StandInServer.PORT);
			}
			long end = System.currentTimeMillis() + seconds * 1000;
			// Each pass takes about 100 ms, so a 12 s run feeds roughly 120 frames.
			while (System.currentTimeMillis() < end) {
				Host.idle();
				// A camera frame arrives.
				activity.onFrameAvailable(null);
				Thread.sleep(100);
			}
			System.out.println("record button: " + ((Button) activity.findViewById(R.id.btn_record)).getText());
			controller.pause().stop().destroy();
			activity.stoptimertask(null);
			// The pause lets the server's reading threads see the closed links before closedLinks
			// and the packet counts are read.
			Thread.sleep(500);
			System.out.println("server received " + server.packets.size() + " packets, "
					+ server.videoPackets + " of them video; links closed: " + server.closedLinks);
		}
	}
}
