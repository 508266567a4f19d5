/*
 * Holds a single TCP socket and exposes its input and output streams as public fields that other
 * code reads and writes directly. doConnect always tears down the previous link first, so at most
 * one socket is held at a time. On failure both streams stay null, so callers can test them
 * instead of catching exceptions.
 */
package com.tallelio.ecam_commonfiles.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One TCP link to the server. doConnect sets both streams, doDisconnect closes them.
 */
public class InetHandler
{
	public InputStream inStream = null;
	public OutputStream outStream = null;

	private Socket socket = null;

	/**
	 * Connects to addr:port within timeoutMs. Returns true with both streams set, or false; it
	 * throws nothing.
	 */
	public boolean doConnect(InetAddress addr, int timeoutMs, int port)
	{
		doDisconnect();
		Socket s = new Socket();
		try
		{
			s.connect(new InetSocketAddress(addr, port), timeoutMs);
			inStream = s.getInputStream();
			outStream = s.getOutputStream();
			socket = s;
			return true;
		}
		catch (IOException e)
		{
			// The unconnected socket is closed here because it is not yet stored in socket, so
			// doDisconnect could never reach it.
			try { s.close(); } catch (IOException e2) {}
			return false;
		}
	}

	public void doDisconnect()
	{
		if (socket != null)
		{
			try { socket.close(); } catch (IOException e) {}
		}
		socket = null;
		inStream = null;
		outStream = null;
	}

	/**
	 * Nothing listens any more, so cancelling closes what the handler holds.
	 */
	public void CancelListen()
	{
		doDisconnect();
	}
}
