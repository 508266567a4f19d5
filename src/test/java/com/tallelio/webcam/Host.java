/*
 * Sets up Robolectric shadows so that MainActivity starts as it would on a device: a back camera
 * at id 0, a Wi-Fi address, a surface, and a DNS-SD answer that points at 127.0.0.1. prepare runs
 * before each launch and createSurface after it. answerDnsSd works from its own thread, while idle
 * and waitFor turn the main looper so the app's messages and callbacks are delivered.
 */
package com.tallelio.webcam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tallelio.epoccam.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the start and the tests: the device (a back camera, the Wi-Fi address
 * on loopback, the surface, camera frames) and the network's DNS-SD answer.
 */
class Host {
	/** CommHandler's NSD_SERVICE_TYPE, as the app writes it. */
	static final String NSD_SERVICE_TYPE = "_epoccamserver._tcp.";

	static void prepare(String wifiAddress) throws Exception {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		// The app reads its own address from this WifiInfo, and the address scan skips that
		// address.
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(wifiAddress));
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setConnectionInfo(wifiInfo);
		// SpotsDialog's spinner animates forever otherwise, and setup() never returns.
		ShadowChoreographer.setPaused(true);
		// Statics outlive an activity, and a test, in one sandbox.
		MainActivity.startstreaming = 0;
		// A link left over from an earlier test would otherwise be seen as the app's current one.
		MainActivity.commHandler = null;
	}

	static void createSurface(MainActivity activity) {
		SurfaceView sv = (SurfaceView) activity.findViewById(R.id.surface_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(sv).getFakeSurfaceHolder();
		// Calls each registered callback's surfaceCreated by hand, because the shadow holder never
		// creates a surface itself. This is what opens the camera and builds the encoder.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	/**
	 * Once the app discovers the service type, reports the server found, then answers the app's
	 * resolve with 127.0.0.1:port, from a thread of its own as a real network would.
	 */
	static void answerDnsSd(int port) {
		Thread network = new Thread(() -> {
			try {
				ShadowNsdManager nsd = shadowOf((NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));
				List<NsdManager.DiscoveryListener> discovery;
				// Polls until the app has started discovery for the service type, since an answer
				// sent earlier would reach no listener.
				while ((discovery = nsd.getDiscoveryListeners(NSD_SERVICE_TYPE)) == null || discovery.isEmpty()) {
					Thread.sleep(20);
				}
				NsdServiceInfo found = new NsdServiceInfo();
				found.setServiceName("server");
				found.setServiceType(NSD_SERVICE_TYPE);
				// Only the first discovery listener is told of the service.
				discovery.get(0).onServiceFound(found);
				// The resolved info adds the host and port that the app connects to.
				NsdServiceInfo resolved = new NsdServiceInfo();
				resolved.setServiceName("server");
				resolved.setServiceType(NSD_SERVICE_TYPE);
				resolved.setHost(InetAddress.getByName("127.0.0.1"));
				resolved.setPort(port);
				// Answers every resolve listener the app registered for the found service.
				for (NsdManager.ResolveListener listener : nsd.getResolveListeners(found)) {
					listener.onServiceResolved(resolved);
				}
			} catch (Exception e) {
				// An error ends only this thread, and the test then times out in waitFor.
				throw new RuntimeException(e);
			}
		});
		// A daemon thread, so one still polling for a listener that never appears does not keep
		// the JVM running.
		network.setDaemon(true);
		network.start();
	}

	/**
	 * Runs what is due on the main looper, other threads' messages included, and lets the paused
	 * choreographer draw a frame, so that its traversal barrier does not hold back the app's
	 * messages.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Idles the main looper until the condition holds, or fails after timeoutMs. */
	static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
		// The deadline uses wall-clock time, because the app's link work runs on real threads.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The condition was checked just before this, after the latest idle, so a deadline
			// that passes during an idle still gets one last check.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
