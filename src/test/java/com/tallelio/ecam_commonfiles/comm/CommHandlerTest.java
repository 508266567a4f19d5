/*
 * Drives CommHandler against real loopback server sockets, with the messages it posts captured on
 * the main looper. Every handler and server a test makes is registered, so tearDown can disconnect
 * and close them and free port 5055 for the next test. Connecting, sending and receiving run on
 * the handler's own threads, so the tests poll connectionStatus and the receive queue and idle the
 * main looper between polls.
 */
package com.tallelio.ecam_commonfiles.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The rules the link rests on: buffer pool, queues, connection states and the scan order. */
@RunWith(RobolectricTestRunner.class)
public class CommHandlerTest {
	/**
	 * The what of every message CommHandler posts, in order of delivery.
	 */
	private final List<Integer> messages = new ArrayList<>();
	private final List<CommHandler> handlers = new ArrayList<>();
	private final List<ServerSocket> servers = new ArrayList<>();

	@After
	public void tearDown() throws Exception {
		// Disconnecting first stops the worker threads before their server sockets close.
		for (CommHandler handler : handlers) {
			handler.disconnect();
		}
		for (ServerSocket server : servers) {
			server.close();
		}
	}

	private CommHandler newHandler() {
		CommHandler handler = new CommHandler(RuntimeEnvironment.getApplication(),
				new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what)));
		handlers.add(handler);
		return handler;
	}

	private ServerSocket listen(String address) throws Exception {
		// Port 5055 is where CommHandler connects. Each server binds a different loopback address,
		// so several can listen at once.
		ServerSocket server = new ServerSocket(5055, 50, InetAddress.getByName(address));
		servers.add(server);
		return server;
	}

	/** The Wi-Fi address as WifiInfo gives it: the first byte lowest. */
	private static int wifiAddress(int last) {
		// 127 goes in the low byte and last in the high byte. For example, last 5 gives
		// 0x0500007F, which read low byte first is 127.0.0.5.
		return 127 | (last << 24);
	}

	private static void waitForStatus(CommHandler handler, CommHandler.ConnectionStatus status) throws Exception {
		waitFor(() -> handler.connectionStatus == status);
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls for up to 5 s, moving the main looper on 20 ms each round so posted messages
		// arrive while the worker threads run.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	private String connectAndGetAddress(String userIp, String lastIp, int wifiIp) throws Exception {
		CommHandler handler = newHandler();
		handler.connect(userIp, lastIp, wifiIp, null, null);
		waitForStatus(handler, CommHandler.ConnectionStatus.CONNECTED);
		// lastIpAddr is the address the handler finally reached, which shows the order in which it
		// tried them.
		return handler.lastIpAddr;
	}

	@Test
	public void bufferPoolHandsOutThreeBuffersUpToTheirSize() {
		CommHandler handler = newHandler();
		// 200000 bytes is the largest request served; one byte more gets null.
		assertNull(handler.GetBuffer(200001));
		CommHandler.DataBuffer first = handler.GetBuffer(200000);
		CommHandler.DataBuffer second = handler.GetBuffer(1);
		CommHandler.DataBuffer third = handler.GetBuffer(1);
		assertEquals(200000, first.data.length);
		assertNotSame(first, second);
		assertNotSame(second, third);
		// With all three buffers out, GetBuffer returns null rather than waiting.
		assertNull("none frees up", handler.GetBuffer(1));
		handler.ReturnBuffer(second);
		// A returned buffer is the one handed out next.
		assertSame(second, handler.GetBuffer(1));
	}

	@Test
	public void sendQueueDropsAtThirtyAndClearEmptiesBothQueues() {
		CommHandler handler = newHandler();
		CommHandler.DataBuffer buf = handler.GetBuffer(16);
		// 31 puts of the same buffer leave 30 queued, because any put beyond 30 is dropped.
		for (int i = 0; i < 31; i++) {
			handler.sendQ(buf);
		}
		// sendQueue is private, so it is read by reflection.
		List<?> sendQueue = ReflectionHelpers.getField(handler, "sendQueue");
		assertEquals(30, sendQueue.size());
		handler.recvQueue.add(new byte[16]);
		handler.clearQ();
		assertEquals(0, sendQueue.size());
		assertTrue(handler.recvQueue.isEmpty());
		// After clearQ, three GetBuffer calls all succeed, even though one buffer had been queued
		// thirty times.
		for (int i = 0; i < 3; i++) {
			assertNotNull("cleared buffers are back in the pool", handler.GetBuffer(16));
		}
	}

	@Test
	public void connectionStatesAndSendErrorReportDisconnected() throws Exception {
		ServerSocket server = listen("127.0.0.1");
		CommHandler handler = newHandler();
		assertEquals(CommHandler.ConnectionStatus.DISCONNECTED, handler.connectionStatus);
		// Queued before connect, these three take the whole pool.
		for (int i = 0; i < 3; i++) {
			handler.sendQ(handler.GetBuffer(16));
		}
		handler.connect("127.0.0.1", "", wifiAddress(2), null, null);
		// The status is already CONNECTING when connect returns; the link itself is made on
		// another thread.
		assertEquals(CommHandler.ConnectionStatus.CONNECTING, handler.connectionStatus);
		waitForStatus(handler, CommHandler.ConnectionStatus.CONNECTED);
		// Delivers a MSG_CONNECTED post that the wait loop may not yet have run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CommHandler.ConnectionType.WIFI, handler.connectionType);
		assertEquals(CommHandler.MSG_CONNECTED, (int) messages.get(0));
		List<CommHandler.DataBuffer> pool = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			pool.add(handler.GetBuffer(16));
		}
		// All three succeed only if connect emptied the send queue back into the pool.
		assertFalse("connect hands the queued buffers back", pool.contains(null));
		pool.forEach(handler::ReturnBuffer);

		// The server sends 3 bytes and goes away: they are queued as they came, then the link ends.
		Socket peer = server.accept();
		peer.getOutputStream().write(new byte[] {1, 2, 3});
		waitFor(() -> !handler.recvQueue.isEmpty());
		// The 3 bytes arrive as one receive-queue entry of length 3, not padded to any packet
		// size.
		assertEquals(3, handler.recvQueue.get(0).length);
		peer.close();
		long end = System.currentTimeMillis() + 5000;
		// The closed peer is noticed through a failing send, so the loop keeps queueing 16-byte
		// buffers until the status leaves CONNECTED or 5 s pass.
		while (handler.connectionStatus == CommHandler.ConnectionStatus.CONNECTED && System.currentTimeMillis() < end) {
			CommHandler.DataBuffer buf = handler.GetBuffer(16);
			if (buf != null) {
				buf.size = 16;
				handler.sendQ(buf);
			}
			Thread.sleep(50);
		}
		assertEquals(CommHandler.ConnectionStatus.DISCONNECTED, handler.connectionStatus);
		// An explicit disconnect after the link has already dropped must not add a second
		// MSG_DISCONNECTED.
		handler.disconnect();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("one report", 1, Collections.frequency(messages, CommHandler.MSG_DISCONNECTED));
	}

	@Test
	public void connectTriesUserThenLastAddressThenScansAroundOwn() throws Exception {
		listen("127.0.0.4");
		listen("127.0.0.5");
		listen("127.0.0.6");
		// Own .5 is skipped; the scan goes .6, then .4.
		assertEquals("127.0.0.6", connectAndGetAddress("", "", wifiAddress(5)));
		// A remembered last address is tried before the scan, so .4 wins over the .6 the scan
		// would reach first.
		assertEquals("127.0.0.4", connectAndGetAddress("", "127.0.0.4", wifiAddress(5)));
		// A user address is tried before the remembered one.
		assertEquals("127.0.0.4", connectAndGetAddress("127.0.0.4", "127.0.0.6", wifiAddress(5)));
	}
}
