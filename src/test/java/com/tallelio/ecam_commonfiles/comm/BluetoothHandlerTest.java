/*
 * Checks BluetoothHandler's result codes and stream fields under Robolectric's Bluetooth shadows.
 * A good Connect returns 0 and sets both streams, which Disconnect clears again. A failed Connect
 * returns ERR_BT_CONNECT_FAIL, sets no stream, and leaves discovery stopped.
 */
package com.tallelio.ecam_commonfiles.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHandlerTest {
	private static final String ADDRESS = "00:11:22:33:44:55";

	@Test
	public void connectOpensBothStreamsAndDisconnectClosesThem() {
		BluetoothHandler handler = new BluetoothHandler();
		assertEquals(0, handler.Connect(BluetoothAdapter.getDefaultAdapter(), ADDRESS));
		assertNotNull(handler.inpStream);
		assertNotNull(handler.outpStream);
		handler.Disconnect();
		assertNull(handler.inpStream);
		assertNull(handler.outpStream);
	}

	@Test
	public void failedConnectReturnsItsCode() throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The device hands out one RFCOMM socket; closed, it refuses to connect.
		BluetoothSocket socket = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
		socket.close();
		// Discovery is started so the test can see that Connect cancels it, even when the connect
		// then fails.
		adapter.startDiscovery();
		BluetoothHandler handler = new BluetoothHandler();
		assertEquals(BluetoothHandler.ERR_BT_CONNECT_FAIL, handler.Connect(adapter, ADDRESS));
		assertNull(handler.inpStream);
		assertFalse("discovery cancelled before the connect", adapter.isDiscovering());
	}
}
