/*
 * Opens an RFCOMM Bluetooth link to one remote device and exposes its input and output streams as
 * public fields for the caller to read and write. Connect creates the socket for a fixed service
 * UUID, cancels discovery, connects and then fetches the streams, returning 0 or one of the ERR_
 * codes. Disconnect closes whatever Connect left open and clears the fields, so the two calls are
 * meant to be used as a pair.
 */
package com.tallelio.ecam_commonfiles.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothHandler
{
	private static final String TAG = "Tallelio";
	
    /**
     * The remote device must advertise a service record with this UUID, or the connect step fails.
     */
    private static final UUID TALLELIO_BT_SERVICE_UUID = UUID.fromString("4320EF7C-B2A1-4A56-AE1C-64A8C39796BF");

	//---- Public constants ----
	public static final int ERR_BT_SOCKET_FAIL = 1;
	public static final int ERR_BT_CONNECT_FAIL = 2;
	public static final int ERR_BT_STREAM_FAIL = 3;
	
	//---- Public members ----
	public InputStream inpStream;
	public OutputStream outpStream;
	
	//---- Private members ----
	private BluetoothSocket btSocket;
	
	public BluetoothHandler()
	{
		btSocket = null;
		inpStream = null;
		outpStream = null;
	}
	
	/**
	 * Returns 0 on success, or 1, 2 or 3 for the step that failed (socket creation, connect,
	 * stream fetch). After a failed connect or stream fetch the socket is closed and the field is
	 * set to null, so a later Disconnect has nothing left to close.
	 */
	public int Connect(BluetoothAdapter blueAdapter, String address)
	{
		Log.d("xyz", "BluetoothHandler.Connect()");
		BluetoothDevice remote = blueAdapter.getRemoteDevice(address);

		try
		{
			btSocket = remote.createRfcommSocketToServiceRecord(TALLELIO_BT_SERVICE_UUID);
		}
		catch (IOException e)
		{
			L.e(TAG, "createRfcommSocketToServiceRecord() failed.");
			return ERR_BT_SOCKET_FAIL;
		}
		
		//---- Cancel discovery ----
		Log.d("xyz", "cancelDiscovery()");
		// A running discovery slows the connect down, so it is cancelled first.
		blueAdapter.cancelDiscovery();
		try
		{
			// Blocks the calling thread until the link is up or the attempt fails with an
			// IOException.
			btSocket.connect();
		}
		catch (IOException e)
		{
			L.e(TAG, "btSocket.connect() failed");

			try
			{
				btSocket.close();
				btSocket = null;
			}
			catch (IOException e2)
			{
			}
			return ERR_BT_CONNECT_FAIL;
		}
		
		try
		{
			// Both stream fields are filled only here, so they stay null after any earlier
			// failure.
			outpStream = btSocket.getOutputStream();
			inpStream = btSocket.getInputStream();
		}
		catch (IOException e)
		{
			L.e(TAG, "btSocket.getOutputStream() failed");

			try
			{
				btSocket.close();
				btSocket = null;
			}
			catch (IOException e2)
			{
			}
			return ERR_BT_STREAM_FAIL;
		}

		return 0;
	}

	public void Disconnect()
	{
		Log.d("xyz", "BluetoothHandler.Disconnect()");
		// All three closes share one try block, so an exception from one close skips the closes
		// after it.
		try
		{
			if (inpStream != null)
			{
				inpStream.close();
				inpStream = null;
			}
			if (outpStream != null)
			{
				outpStream.close();
				outpStream = null;
			}
			if (btSocket != null)
			{
				btSocket.close();
				btSocket = null;
			}
		}
		catch (IOException e)
		{
			L.e(TAG, "unable to close() Bluetooth socket");
		}
	}
}
