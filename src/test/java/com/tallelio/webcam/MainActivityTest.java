/*
 * Starts MainActivity under Robolectric against a StandInServer on its fixed port and checks the
 * app from the outside: the start screen, the camera preview and GL draw, both ways of finding the
 * server, the keep-alive bytes, recording and video packets, stopping, and remembering the server.
 * Each test gets a fresh server and a Host.prepare with own address 127.0.0.2. tearDown stops the
 * activity's timers and the static link, because MainActivity's statics outlive a test.
 */
package com.tallelio.webcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.StandInServer.intAt;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.tallelio.ecam_commonfiles.comm.CommHandler;
import com.tallelio.epoccam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import dmax.dialog.SpotsDialog;
import server.StandInServer;

/** What the app does, each run through MainActivity as the app joins it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private StandInServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		server = new StandInServer(StandInServer.PORT);
		Host.prepare("127.0.0.2");
	}

	@After
	public void tearDown() throws Exception {
		if (activity != null) {
			// onDestroy cancels the ZeroConf timer, stoptimertask the IP way's: neither may fire
			// into the next test.
			if (!activity.isDestroyed()) {
				controller.destroy();
			}
			activity.stoptimertask(null);
		}
		// commHandler is static, so a link left connected would still be open in the next test.
		if (MainActivity.commHandler != null) {
			MainActivity.commHandler.disconnect();
		}
		server.close();
	}

	private void launch() {
		// setup() runs create, start and resume, which also begins the search for the server.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private void linkByZeroConf() throws InterruptedException {
		Host.answerDnsSd(StandInServer.PORT);
		// The first packet the server sees is a keep-alive, so any packet at all means the link is
		// up.
		Host.waitFor("a keep-alive at the server", 5000, () -> !server.packets.isEmpty());
	}

	private static boolean logged(String text) {
		// Robolectric captures Log output, so lines logged through L can be searched here.
		return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
	}

	@Test
	public void startShowsFullScreenViewsAndSearchDialog() {
		launch();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertNull(activity.getSupportActionBar());
		assertTrue(activity.findViewById(R.id.surface_view) instanceof SurfaceView);
		assertEquals("Start record", ((Button) activity.findViewById(R.id.btn_record)).getText().toString());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SpotsDialog && dialog.isShowing());
		assertEquals("Searching for server. Please wait..",
				((TextView) dialog.findViewById(dmax.dialog.R.id.dmax_spots_title)).getText().toString());
		// The first start sets the launch counter to 1.
		assertEquals(1, activity.getSharedPreferences("rate_this_app", Context.MODE_PRIVATE).getInt("launch_times", 0));
	}

	@Test
	public void cameraPreviewOpensFirstBackCameraAndDrawsEachFrame() {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// This replaces the back camera that Host.prepare put at id 0 with a front one, and adds a
		// back camera at id 1. Opening id 1 therefore shows that the app picks by facing, not by
		// id.
		ShadowCamera.addCameraInfo(0, front);
		ShadowCamera.addCameraInfo(1, back);
		launch();
		Host.createSurface(activity);

		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera camera = ReflectionHelpers.getField(activity, "mCamera");
		Camera.Parameters parms = camera.getParameters();
		// The preview is set to 640x480 at 30 frames per second.
		assertEquals(640, parms.getPreviewSize().width);
		assertEquals(480, parms.getPreviewSize().height);
		assertEquals(30, parms.getPreviewFrameRate());
		assertTrue(shadowOf(camera).isPreviewing());
		assertNotEquals("the SurfaceTexture's external texture", 0, (int) ReflectionHelpers.getField(activity, "mTextureID"));

		// One frame callback renders to the screen. With no recording yet, it logs a render time
		// but no encode time.
		activity.onFrameAvailable(null);
		assertTrue(logged("Render time is"));
		assertFalse(logged("Encode time is"));
	}

	@Test
	public void zeroConfWayDiscoversResolvesAndConnects() throws Exception {
		launch();
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// The lock is taken during launch and released by stop, as the last assertion checks.
		assertEquals("multicast lock held for the ZeroConf phase", 1, shadowOf(wm).getActiveLockCount());
		linkByZeroConf();
		assertEquals(CommHandler.ConnectionStatus.CONNECTED, MainActivity.commHandler.connectionStatus);
		assertEquals("127.0.0.1", MainActivity.commHandler.lastIpAddr);
		assertEquals(StandInServer.KEEP_ALIVE, intAt(server.packets.get(0), 8));
		// The IP way's turn comes: it leaves the ZeroConf link in place.
		CommHandler link = MainActivity.commHandler;
		// MSG_IPADDRESS starts the IP way. Sent by hand here, it must not replace a link that is
		// already connected.
		activity.msgHandler.sendEmptyMessage(MainActivity.MSG_IPADDRESS);
		Host.idle();
		assertSame(link, MainActivity.commHandler);
		assertEquals(CommHandler.ConnectionStatus.CONNECTED, link.connectionStatus);
		controller.pause().stop();
		assertEquals(0, shadowOf(wm).getActiveLockCount());
	}

	@Test
	public void ipWayTakesOverAfterTwentySeconds() throws Exception {
		long start = System.currentTimeMillis();
		launch();
		// Nothing answers DNS-SD in this test, so a packet can only arrive once the IP way starts
		// after its 20 s delay.
		Host.waitFor("the IP way's link", 25000, () -> !server.packets.isEmpty());
		assertTrue(System.currentTimeMillis() - start >= 20000);
		assertEquals("127.0.0.1", MainActivity.commHandler.lastIpAddr);
		assertTrue(logged("skip own address"));
		// Back from the background, the ZeroConf way runs again.
		controller.pause().stop().start().resume();
		Host.waitFor("the ZeroConf way again", 3000, () -> MainActivity.commHandler != null);
	}

	@Test
	public void keepAliveLayoutRepeatsWhenIdleAndExitsWithoutBuffer() throws Exception {
		launch();
		linkByZeroConf();
		// A second keep-alive shows that they repeat while nothing else is sent.
		Host.waitFor("a second keep-alive", 3000, () -> server.packets.size() >= 2);
		byte[] packet = server.packets.get(1);
		assertEquals(352, packet.length);
		byte[] expected = new byte[352];
		// The expected packet is all zeros except the fields set here: the 16-byte header with
		// length 336 = 352 − 16, then body ints at offsets 16, 28, 32 and 40, and single bytes at
		// 27 and 312.
		ByteBuffer.wrap(expected).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(0xDEADC0DE).putInt(0xDEADC0DE).putInt(StandInServer.KEEP_ALIVE).putInt(336).putInt(16, 700)
				.putInt(28, 2).putInt(32, 0x011E0280).putInt(40, 0x011E0280);
		expected[27] = 1;
		expected[312] = 1;
		assertArrayEquals(expected, packet);

		CommHandler link = MainActivity.commHandler;
		// Taking all three pool buffers leaves none for the next keep-alive.
		for (int i = 0; i < 3; i++) {
			assertNotNull(link.GetBuffer(352));
		}
		// Asked for a keep-alive with no buffer free, the app exits and logs Disconnected.
		activity.msgHandler.sendEmptyMessage(MainActivity.MSG_KEEPALIVE_REQ);
		Host.waitFor("exitApp() for want of a buffer", 3000, () -> logged("Disconnected"));
	}

	@Test
	public void serverCommandStartsRecording() throws Exception {
		launch();
		Dialog searching = ShadowDialog.getLatestDialog();
		Button record = (Button) activity.findViewById(R.id.btn_record);
		linkByZeroConf();
		// The server sends its start-streaming command once linked, and the app records it in the
		// static startstreaming.
		Host.waitFor("the start-streaming command", 3000, () -> MainActivity.startstreaming == 1);
		// The button changes on a later timer task pass, not when the command arrives, hence the
		// long wait.
		Host.waitFor("the timer task", 12000, () -> "Stop record".equals(record.getText().toString()));
		assertFalse(searching.isShowing());
		// Back from the background, recording goes on past the new timer's first pass.
		controller.pause().stop().start().resume();
		// 6 s covers the first pass of the timer that starts on resume, and recording must survive
		// that pass.
		long due = System.currentTimeMillis() + 6000;
		Host.waitFor("the new timer's first pass", 8000, () -> System.currentTimeMillis() > due);
		assertEquals("Stop record", record.getText().toString());
		// mIsRecording is private, so it is read by reflection to confirm recording state and
		// button text agree.
		assertTrue(ReflectionHelpers.<Boolean>getField(activity, "mIsRecording"));
	}

	@Test
	public void recordingStreamsEncoderOutputToServer() throws Exception {
		// The device's encoder: what reaches its input comes out as one chunk.
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1000, 1000, (in, out) -> out.put(in)));
		launch();
		Host.createSurface(activity);
		// mEncoder exists only after the surface has been created.
		Encoder encoder = ReflectionHelpers.getField(activity, "mEncoder");

		// This chunk is drained before any link exists, so it is dropped and videoPackets must
		// stay 0.
		encodeChunk(encoder.mCodec, new byte[] {9, 9, 9});
		encoder.drainEncoder(false);
		linkByZeroConf();
		Button record = (Button) activity.findViewById(R.id.btn_record);
		Host.waitFor("recording", 12000, () -> "Stop record".equals(record.getText().toString()));
		assertEquals("nothing sent without a link", 0, server.videoPackets);

		// The shadow encoder copies its input unchanged, so the packet payload must equal these
		// bytes exactly.
		byte[] chunk = {0, 0, 0, 1, 0x65, 1, 2, 3};
		encodeChunk(encoder.mCodec, chunk);
		// A frame callback while recording drains the encoder, which sends the queued chunk.
		activity.onFrameAvailable(null);
		Host.waitFor("a video packet", 3000, () -> server.videoPackets == 1);
		// The packet is picked out by its type at offset 8, because keep-alives share the same
		// stream.
		byte[] packet = server.packets.stream().filter(p -> intAt(p, 8) == Encoder.MSG_VIDEO_FRAME).findFirst().get();
		assertEquals(0xDEADC0DE, intAt(packet, 0));
		assertEquals(0xDEADC0DE, intAt(packet, 4));
		assertEquals(chunk.length, intAt(packet, 12));
		assertArrayEquals(chunk, Arrays.copyOfRange(packet, 16, packet.length));
	}

	private static void encodeChunk(MediaCodec codec, byte[] data) {
		// Puts bytes straight into a codec input buffer, with presentation time and flags both 0.
		int index = codec.dequeueInputBuffer(0);
		codec.getInputBuffer(index).put(data);
		codec.queueInputBuffer(index, 0, data.length, 0, 0);
	}

	@Test
	public void stopEndsLinkAndReportsIt() throws Exception {
		launch();
		Host.createSurface(activity);
		Camera camera = ReflectionHelpers.getField(activity, "mCamera");
		linkByZeroConf();
		CommHandler link = MainActivity.commHandler;
		List<Integer> messages = new ArrayList<>();
		// The link's private handler is swapped so the test sees the messages it posts while
		// stopping.
		ReflectionHelpers.setField(link, "handler", new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what)));

		// Stopping releases the camera and closes the link.
		controller.pause().stop();
		assertTrue(shadowOf(camera).isReleased());
		Host.waitFor("the server to see the link close", 3000, () -> server.closedLinks == 1);
		// Exactly one MSG_DISCONNECTED arrives, even though both worker threads end.
		assertEquals(1, Collections.frequency(messages, CommHandler.MSG_DISCONNECTED));
		assertEquals(CommHandler.ConnectionStatus.DISCONNECTED, link.connectionStatus);
		// The static link is cleared on stop, so a later start builds a new one.
		assertNull(MainActivity.commHandler);
		assertTrue(logged("---- SendThread end ----"));
		assertTrue(logged("---- RecvThread end ----"));
	}

	@Test
	public void nextStartTriesTheRememberedServerFirst() throws Exception {
		launch();
		linkByZeroConf();
		// By the time the activity is destroyed, the reached address and the OS release are stored
		// in the default preferences.
		controller.pause().stop().destroy();
		activity.stoptimertask(null);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals("127.0.0.1", prefs.getString("lastIpAddress", null));
		assertEquals(Build.VERSION.RELEASE, prefs.getString("releaseVersion", null));

		// Elsewhere on the network, beside a server that the scan would find first.
		Host.prepare("127.0.0.50");
		try (ServerSocket nearby = new ServerSocket(StandInServer.PORT, 50, InetAddress.getByName("127.0.0.51"))) {
			launch();
			// Sends MSG_IPADDRESS at once instead of waiting the 20 s.
			activity.msgHandler.sendEmptyMessage(MainActivity.MSG_IPADDRESS);
			Host.waitFor("the link", 5000, () -> MainActivity.commHandler.connectionStatus == CommHandler.ConnectionStatus.CONNECTED);
			assertEquals("127.0.0.1", MainActivity.commHandler.lastIpAddr);
		}
	}

	@Test
	public void packetIntsAreLittleEndian() {
		// Without setup no lifecycle runs; the instance is used only for its byte helpers.
		MainActivity app = Robolectric.buildActivity(MainActivity.class).get();
		byte[] buf = new byte[8];
		app.SetIntToBuf(0x20003, buf, 4);
		// 0x20003 at offset 4 is written low byte first, as 03 00 02 00, and reads back to the
		// same value.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 3, 0, 2, 0}, buf);
		assertEquals(0x20003, app.GetIntFromBuf(buf, 4));
		app.SetIntToBuf(0xDEADC0DE, buf, 0);
		assertArrayEquals(new byte[] {(byte) 0xDE, (byte) 0xC0, (byte) 0xAD, (byte) 0xDE}, Arrays.copyOf(buf, 4));
		assertEquals(0xDEADC0DE, app.GetIntFromBuf(buf, 0));
	}
}
