/*
 * Sets up one network link to a server, found either by DNS-SD service discovery through
 * NsdManager or by probing addresses on the local subnet, and then moves bytes over it on two
 * worker threads. connect() or connectToBonjour() moves the status from DISCONNECTED to CONNECTING
 * and starts a ListenThread that begins discovery; connect() also starts ConnectThread scanners. A
 * successful attempt posts MSG_WIFI_CONNECTED to msgHandler, which marks the link CONNECTED, takes
 * the streams from inet2, starts RecvThread and SendThread and tells the caller's handler. To
 * send, a caller takes a DataBuffer from a three-buffer pool with GetBuffer, fills it and passes
 * it to sendQ. Received chunks are appended to recvQueue, each one announced with
 * MSG_DATA_RECEIVED, and disconnect() stops every thread.
 */
package com.tallelio.ecam_commonfiles.comm;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

public class CommHandler
{
	private static final String TAG = "Tallelio";
    private static final String NSD_SERVICE_NAME = "TestService";
    private static final String NSD_SERVICE_TYPE = "_epoccamserver._tcp.";
	

	/**
	 * Set to 0 by connect(), and to 1 by connectToBonjour() and by a connection made through a
	 * resolved service.
	 */
	private static int bonjouron = 0; 
	//---- Public classes ----
	public static enum ConnectionType { 
		BLUETOOTH, WIFI, USB
	}
	public static enum ConnectionStatus { 
		DISCONNECTED, CONNECTING, CONNECTED
	}
	
	/**
	 * One pooled send buffer with a fixed 200000-byte array. size is the count of leading bytes
	 * SendThread writes, id is its index in bufferPool used by ReturnBuffer, and isFree marks
	 * whether GetBuffer may hand it out.
	 */
	public static class DataBuffer {
		int id;
		boolean isFree;
		public byte[] data; 
		public int size;
	}
		
	//---- Public messages ----
	public final static int
		MSG_CONNECTED = 1,
		MSG_DISCONNECTED = 2,
		MSG_DATA_RECEIVED = 3,
		MSG_KEEPALIVE_TIMEOUT = 4,
		
		MSG_BLUETOOTH_ERROR = 100;
	
	//---- Private messages ----
	private final static int
		MSG_WIFI_ACCEPTED = 1,
		MSG_WIFI_CONNECTED = 2,
		MSG_USB_CONNECTED = 3,
		MSG_BT_CONNECTED = 4,
		MSG_BT_ERROR = 5;

	/**
	 * CONNECT_THREAD_COUNT sets both the number of scanner threads and the stride of each thread's
	 * address sweep. MAX_SENDQ_SIZE is the number of queued buffers at which sendQ stops adding.
	 */
	private final static int
		CONNECT_THREAD_COUNT = 1,
		MAX_SENDQ_SIZE = 30;
	
	//---- Public members ----
	public final ArrayList<byte[]> recvQueue = new ArrayList<byte[]>();
	/**
	 * Set to WIFI by msgHandler whenever a link becomes CONNECTED.
	 */
	public ConnectionType connectionType;
	/**
	 * Starts as the address passed to connect() and is overwritten with the address of whichever
	 * attempt succeeds.
	 */
	public String lastIpAddr = null;
    
    private NsdManager mNsdManager;
    private NsdManager.ResolveListener mResolveListener;
    private NsdManager.DiscoveryListener mDiscoveryListener;
    private Context mContext;
	/**
	 * Host and port of the last resolved discovery result, written by the resolve listener.
	 */
	private InetAddress mHost=null;
	private int mPort;
    /**
     * Shared by every ConnectThread and by the resolve listener; its streams become the link's
     * streams when MSG_WIFI_CONNECTED is handled.
     */
    InetHandler inet2;

	
	//---- Protected members ----
	protected Handler handler = null;
	protected Context context = null;
	
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	
	/**
	 * Also used as the monitor for the wait/notify handshake between sendQ and SendThread.
	 */
	private final ArrayList<DataBuffer> sendQueue = new ArrayList<DataBuffer>();
	
	//---- Private members ----
	public ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;
	private RecvThread recvThread = null;
	private SendThread sendThread = null;
	private ListenThread usbListenThread = null;
	private ListenThread listenThread = null;
	private ConnectThread[] connectThread;
	private DataBuffer[] bufferPool;

	//---- Constructor ----
	public CommHandler(Context ctx, Handler handle)
	{
		// Allocates three 200000-byte buffers, 600000 bytes in all, once per instance;
		// connectThread slots stay null until connect() fills them.
		context = ctx;
		handler = handle;
		inet2 = new InetHandler();
		
		// Alocação de um pool de 3 buffers
		bufferPool = new DataBuffer[3];
		int i;
		for (i=0; i<3; i++)
		{
			bufferPool[i] = new DataBuffer();
			bufferPool[i].id = i;
			bufferPool[i].isFree = true;
			bufferPool[i].data = new byte[200000];
		}
		connectThread = new ConnectThread[CONNECT_THREAD_COUNT];
	}

    /**
     * Called from ListenThread.run. Both listeners must exist before discoverServices, because
     * discovery callbacks use mDiscoveryListener and each found service is resolved with
     * mResolveListener.
     */
    private void startListening(){

        // Instantiate new instances of our listeners.
        initializeResolveListener();
        initializeDiscoveryListener();

        // Find a server. This will trigger the NsdManager.DiscoveryListener to fire.
      
            this.mContext = this.context;
            this.mNsdManager = (NsdManager) this.mContext.getSystemService(Context.NSD_SERVICE);
            this.mNsdManager.discoverServices(NSD_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, this.mDiscoveryListener);

    }

    /**
     * Needs mNsdManager to be non-null; disconnect() checks this before calling.
     */
    public void stopListening(){
            this.mNsdManager.stopServiceDiscovery(this.mDiscoveryListener);
    }

    private void initializeResolveListener() {
        mResolveListener = new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.d("NSDService test", "Resolve failed");
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.d("NSDService test", "Resolve failed");

                mHost = serviceInfo.getHost();
                mPort = serviceInfo.getPort();

                Log.d("NSDService test", "Service resolved :" + mHost + ":" + mPort);
					byte cont=0;
					if (!connecting)
					{
						return;
					}
					while (cont < 10)
					{
						
						boolean ipRet;
						ipRet = inet2.doConnect(mHost, 1000, mPort);
						L.i(TAG, "ConnectToAddr(" + mHost.getHostAddress() + ")");
						if (connectionStatus != ConnectionStatus.CONNECTING)
							return;

						if (ipRet)
						{
							// OK
							lastIpAddr = mHost.getHostAddress();
							// Clearing connecting also ends the ConnectThread loops. The state
							// change itself is left to msgHandler by posting a message rather than
							// done here.
							bonjouron = 1;
							connecting = false;
							msgHandler.obtainMessage(CommHandler.MSG_WIFI_CONNECTED).sendToTarget();
							return;
						}
				        try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace();}
						cont++;
					}
            }
        }; //Fecha initialize resolveListener
	};

	
	
  private void initializeDiscoveryListener() {
        mDiscoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.d("NSDService test", "Discovery failed");
                // The failed listener is not registered, so disconnect() has nothing to stop.
                mNsdManager = null;
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.d("NSDService test", "Stopping discovery failed");
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d("NSDService test", "Discovery started");
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.d("NSDService test", "Discovery stopped");
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                Log.d("NSDService test", "Service found: " + serviceInfo.getServiceName());
                // Every found service is resolved with the same listener, so each successful
                // resolve overwrites mHost and mPort.
                mNsdManager.resolveService(serviceInfo, mResolveListener);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                Log.d("NSDService test", "Service lost: " + serviceInfo.getServiceName());

            }
        };
    }
  


	
	//---- GetBuffer() ---------------------------------------------------------------------------
	public DataBuffer GetBuffer(int needSize)
	{
		// Retorna o primeiro buffer livre. Nunca retorna um buffer em uso
		if (needSize > 200000)
			return null;
		
		// Requests above 200000 bytes get null at once. Otherwise the lowest free index is
		// claimed; if none is free it retries 10 times, 10 ms apart, about 100 ms in all, then
		// returns null. An interrupt also gives null.
		int i, id;
		int retries = 0;
		while (retries < 10)
		{
			id = -1;
			for (i=0; i<3; i++)
				if (bufferPool[i].isFree)
				{
					id = i;
					break;
				}
			
			if (id >= 0)
			{
				bufferPool[id].isFree = false;
				return bufferPool[id];
			}
			else
			{
				try 
				{
					Thread.sleep(10);
					retries++;
				} catch (InterruptedException e) 
				{
					return null;
				}
			}
		}
		return null;
	}
	
	//---- ReturnBuffer() ------------------------------------------------------------------------
	public void ReturnBuffer(DataBuffer buf)
	{
		// Only the buffer's id is used, so returning the same buffer twice just leaves that slot
		// free.
		int id = buf.id;
		bufferPool[id].isFree = true;
	}

	//---- clearQ() ------------------------------------------------------------------------------
	public final void clearQ()
	{
		// Send buffers are handed back to the pool before the list is cleared; receive entries are
		// plain copies and are simply dropped.
		synchronized (recvQueue)
		{
			recvQueue.clear();
		}

		synchronized (sendQueue)
		{
			for (DataBuffer queued : sendQueue) ReturnBuffer(queued);
			sendQueue.clear();
		}
	}
	
	//---- sendQ() -------------------------------------------------------------------------------
	public final void sendQ(DataBuffer buf)
	{
		// With MAX_SENDQ_SIZE (30) entries already queued, buf is not added. notify is needed only
		// on the empty-to-non-empty change, because SendThread waits only while the queue is
		// empty.
		synchronized (sendQueue)
		{
			if (sendQueue.size() == MAX_SENDQ_SIZE)
			{
				return;
			}
			Log.d("enqueue buffer:", String.valueOf(buf.size));
			if (sendQueue.size() == 0)
			{
				sendQueue.add(buf);
				sendQueue.notify();
			}
			else
			{
				sendQueue.add(buf);
			}
		}
	}
	
	//---- connect() -----------------------------------------------------------------------------
	public void connect(String userIpAddr, String lastIpAddr, int wifiIpAddr, BluetoothAdapter blueAdapter, String blueAddr)
	{
		// Does nothing unless the status is DISCONNECTED. It clears both queues, sets CONNECTING,
		// starts discovery and raises the connecting flag that the scanners, ConnectToAddr and the
		// resolve listener check before each attempt. The flag is set before any ConnectThread
		// starts, because each thread leaves its loop at once while it is false. The threads start
		// 20 ms apart.
		int i;
		
		synchronized (connectionStatus)
		{
			if (connectionStatus != ConnectionStatus.DISCONNECTED)
				return;
		
			synchronized (recvQueue)
			{
				recvQueue.clear();
			}
		
			synchronized (sendQueue)
			{
				for (DataBuffer queued : sendQueue) ReturnBuffer(queued);
				sendQueue.clear();
			}
		
			connectionStatus = ConnectionStatus.CONNECTING;
			this.lastIpAddr = lastIpAddr;
			// Start the listen thread (service discovery)
			bonjouron = 0;
			listenThread = new ListenThread(5055);
			listenThread.start();
			connecting = true;
			
			// Staggered start so the connect threads don't all begin at the same moment
			for (i=0; i<CONNECT_THREAD_COUNT; i++)
			{
				connectThread[i] = new ConnectThread(i, userIpAddr, wifiIpAddr);
				connectThread[i].start();
				try 
				{
					Thread.sleep(20); 
				} 
				catch (InterruptedException ex) 
				{
				}
			}
		}
	}
	// Connect using Bonjour service discovery
	public void connectToBonjour()
	{
		
		// Same start-up as connect() but discovery only: no ConnectThread is started, so a link
		// can come only from a resolved service.
		synchronized (connectionStatus)
		{
			if (connectionStatus != ConnectionStatus.DISCONNECTED)
				return;
		
			synchronized (recvQueue)
			{
				recvQueue.clear();
			}
		
			synchronized (sendQueue)
			{
				for (DataBuffer queued : sendQueue) ReturnBuffer(queued);
				sendQueue.clear();
			}
		
			connectionStatus = ConnectionStatus.CONNECTING;
			bonjouron = 1;
	
			//---- Start the listen thread (service discovery) ----
			listenThread = new CommHandler.ListenThread(5054);
			listenThread.start();
			
			connecting = true;			
		}
	}
	

	//---- disconnect() --------------------------------------------------------------------------
	public void disconnect()
	{
		// Stops the sender first, then closes inet2, then stops the receiver, the scanners, the
		// listen thread and discovery. Each join waits at most 1000 ms. MSG_DISCONNECTED goes to
		// the caller only if the link had reached CONNECTED, so an abandoned attempt is not
		// reported.
		int i;
		
		L.i(TAG, "CommHandler.disconnect()");
		if (sendThread != null)
		{
			sendThread.alive = false;
			sendThread.interrupt();
			try 
			{
				sendThread.join(1000);
			} 
			catch (InterruptedException e) 
			{
				L.e(TAG, "sendThread join exception");
			}
			sendThread = null;
		}
		inet2.doDisconnect();
		if (recvThread != null)
		{
			recvThread.alive = false;
			recvThread.interrupt();
			try 
			{
				recvThread.join(1000);
			} 
			catch (InterruptedException e) 
			{
				L.e(TAG, "recvThread join exception");
			}
			recvThread = null;
		}
		if (usbListenThread != null)
		{
			usbListenThread.interrupt();
			usbListenThread = null;
		}
		
		for (i=0; i<CONNECT_THREAD_COUNT; i++)
		{
			if (connectThread[i] != null)
			{
				connectThread[i].Cancel();
				connectThread[i].interrupt();
				try 
				{
					connectThread[i].join(1000);
				} 
				catch (InterruptedException e) 
				{
					L.e(TAG, "connectThread.join() exception");
				}
				connectThread[i] = null;
			}
		}
		if (listenThread != null)
		{
			
			listenThread.Cancel();
			listenThread.interrupt();
			
			try 
			{
				listenThread.join(1000);
			} 
			catch (InterruptedException e) 
			{
				L.e(TAG, "listenThread.join() exception");
			}
			
			listenThread = null;
		}
		if (mNsdManager != null)
		{
			stopListening();
			mNsdManager = null;
		}
		
		if (connectionStatus == ConnectionStatus.CONNECTED)
		{
			handler.obtainMessage(MSG_DISCONNECTED).sendToTarget();
		}
		connectionStatus = ConnectionStatus.DISCONNECTED;
	}
	
	//---- SendThread class ----------------------------------------------------------------------
	private class SendThread extends Thread 
	{
		/**
		 * Cleared by disconnect() together with an interrupt, so the loop ends either at its next
		 * check or out of wait.
		 */
		public boolean alive = true;
		
		@Override
		public void run() 
		{		
			L.i(TAG, "---- SendThread start ----");
			L.i(TAG, getName());
			DataBuffer data;
			while (alive)
			{
				synchronized (sendQueue)
				{
					if (sendQueue.size() == 0)
					{
						try 
						{
							// Waits at most 500 ms. If the queue is still empty it posts
							// MSG_KEEPALIVE_TIMEOUT and loops, so an idle link gives the caller
							// about two such messages a second.
							sendQueue.wait(500);
						} 
						catch (InterruptedException e) 
						{
							L.i(TAG, "SendThread exception");
							break;
						}
						if (sendQueue.size() == 0)
						{
							handler.obtainMessage(MSG_KEEPALIVE_TIMEOUT).sendToTarget();
							continue;
						}
					}
					// Taken from the head, so buffers are written in the order sendQ added them;
					// the write happens outside the lock so sendQ is not held up by I/O.
					data = sendQueue.remove(0);
					Log.d("dequeue buffer:", String.valueOf(data.size));
				}
				
				// Every exit path, including this one, returns the buffer to the pool.
				if (outputStream == null)
			    {
					ReturnBuffer(data);
					break;
				}
					
				try 
				{
					outputStream.write(data.data, 0, data.size);
					Log.d("write:", String.valueOf(data.size));
				} 
				catch (IOException e) 
				{
					L.i(TAG, "outputStream.write() exception");
					ReturnBuffer(data);
					if (connectionStatus == ConnectionStatus.CONNECTED)
					{
						connectionStatus = ConnectionStatus.DISCONNECTED;
						handler.obtainMessage(MSG_DISCONNECTED).sendToTarget();
					}
					break;
				}
				ReturnBuffer(data);
			}
			L.i(TAG, "---- SendThread end ----");
		}
	}
	
	//---- RecvThread class ----------------------------------------------------------------------
	private class RecvThread extends Thread 
	{
		/**
		 * Cleared by disconnect(); the loop also ends when inputStream is null.
		 */
		public boolean alive = true;
	
		@Override
		public void run() 
		{
			L.i(TAG, "---- RecvThread start ----");
			L.i(TAG, getName());
			
			// Each queued entry is a copy of the bytes read, so the next read does not overwrite it.
			byte[] buffer = new byte[1000];
			int receivedBytes;
			
			while (alive && inputStream != null)
			{
				try 
				{
					receivedBytes = inputStream.read(buffer);
					// End of stream (-1) is handled the same way as a read error: the link drops
					// to DISCONNECTED and the caller is told if it was CONNECTED.
					if (receivedBytes < 0)
						throw new IOException("end of stream");
				} 
				catch (IOException e) 
				{
					L.i(TAG, "inputStream.read() exception");
					if (connectionStatus == ConnectionStatus.CONNECTED)
					{
						connectionStatus = ConnectionStatus.DISCONNECTED;
						handler.obtainMessage(MSG_DISCONNECTED).sendToTarget();
					}
					break;
				}
				
				// A result of 0 does not end the loop. The thread sleeps 200 ms and reads again.
				if (receivedBytes > 0)
				{
					synchronized (recvQueue)
					{
						recvQueue.add(Arrays.copyOf(buffer, receivedBytes));
					}
					handler.obtainMessage(MSG_DATA_RECEIVED).sendToTarget();
				}
				else
				{
					try 
					{
						Thread.sleep(200);
					} 
					catch (InterruptedException e) 
					{
						L.i(TAG, "RecvThread timeout exception");
						break;
					}				
				}
			}
			L.i(TAG, "---- RecvThread end ----");
		}
	}
	
	//---- ListenThread class --------------------------------------------------------------------
	private boolean connecting = false;
	
	/**
	 * run() only starts discovery and sleeps 100 ms before ending; discovery keeps going through
	 * the NsdManager callbacks after the thread is gone. Cancel acts on this thread's own
	 * InetHandler, whose streams msgHandler takes on MSG_WIFI_ACCEPTED.
	 */
	private class ListenThread extends Thread 
	{
		public InetHandler inet = new InetHandler();
		int portNumber;
		
		public ListenThread(int port)
		{
			portNumber = port;
		}
		
		public void Cancel()
		{
			inet.CancelListen();
		}
		
		@Override
		public void run() 
		{
			L.i(TAG, "---- ListenThread start ----");
			L.i(TAG, getName());
			
			
			startListening();

	        try 
	        {
	        	Thread.sleep(100);
	        } 
	        catch (InterruptedException e) 
	        {
				e.printStackTrace();
	        	return;
	        }
	        
	        return;

		}
	}
	
	//---- ListenThreadBonjour class -------------------------------------------------------------

	
	private class ListenThreadBonjour extends Thread 
	{
		/**
		 * Same flow as ListenThread, except that an interrupt during the sleep still reaches the
		 * end log.
		 */
		public InetHandler inet = new InetHandler();
		int portNumber;
		
		public ListenThreadBonjour(int port)
		{
			portNumber = port;
		}
		
		public void Cancel()
		{
			inet.CancelListen();
		}
		
		@Override
		public void run() 
		{
			L.i(TAG, "---- ListenThread start ----");
			L.i(TAG, getName());

            startListening();

			
	        try 
	        {
	        	Thread.sleep(100);
	        } 
	        catch (InterruptedException e) 
	        {
				e.printStackTrace();
	        }
			
			L.i(TAG, "---- ListenThread end ----");
		}
	}
	
	private class ConnectThread extends Thread 
	{
		/**
		 * All scanners share inet2, so whichever attempt succeeds leaves its streams where
		 * msgHandler reads them.
		 */
		public InetHandler inet = inet2;
		private byte[] ipAddress;
		private int offset;
		private String userIpAddr;
		private int wifiIpAddr;
		
		public ConnectThread(int offs, String usIpAddr, int wifiIp)
		{
			ipAddress = new byte[4];
			offset = offs;
			userIpAddr = usIpAddr;
			wifiIpAddr = wifiIp;
		}
		
		public void Cancel()
		{
			// Clears the flag shared by all scanners and the resolver, so one Cancel stops every
			// pending attempt.
			connecting = false;
			//---- Close available connection(s) ----
			inet.doDisconnect();
		}
		
		private boolean ConnectToAddr(byte[] addr, int timeout)
		{
			if (!connecting)
				return false;
			
			boolean ipRet;
			try
			{
				//---- Skip "own" address ----
				if ((byte)(wifiIpAddr & 0xff) == addr[0] &&
					(byte)((wifiIpAddr >> 8) & 0xff) == addr[1] &&
					(byte)((wifiIpAddr >> 16) & 0xff) == addr[2] &&
					(byte)((wifiIpAddr >> 24) & 0xff) == addr[3])
				{
					L.i(TAG, "skip own address");
					return false;
				}
				
				InetAddress theAddr = InetAddress.getByAddress(addr);
				if (connectionStatus != ConnectionStatus.CONNECTING)
					return false;
				
				ipRet = inet.doConnect(theAddr, timeout, 5055);
				if (ipRet)
				{
					// OK
					lastIpAddr = theAddr.getHostAddress();
					msgHandler.obtainMessage(MSG_WIFI_CONNECTED).sendToTarget();
					return true;
				}
			} 
			catch (IOException e) 
			{
				L.i(TAG, "doConnect() failed");
			}
			return false;
		}
		
		/**
		 * Up to 300 rounds: the user address, then the last address (both only in thread 0), then
		 * a sweep of the own /24 subnet, with a 1000 * CONNECT_THREAD_COUNT ms pause between
		 * rounds.
		 */
		@Override
		public void run() 
		{
			L.i(TAG, "---- ConnectThread start ----");
			L.i(TAG, getName());
			
			int iteration;
			int loopCount = 300;
			long timeout = 1000 * CONNECT_THREAD_COUNT;
			for (iteration=0; iteration<loopCount; iteration++)
			{
				if (!connecting)
					break;
				
				//---- First try the user-given address, if any ----
				if (offset == 0 && !"".equals(userIpAddr))
				{
					L.i(TAG, "Connect to userIpAddr");
					try
					{
						InetAddress tmpAddr = InetAddress.getByName(userIpAddr);
						ipAddress = tmpAddr.getAddress();
						boolean ret = ConnectToAddr(ipAddress, 1000);
						if (ret)
						{
							connecting = false;
							break;
						}
					} catch (UnknownHostException e) 
					{
						L.i(TAG, "Unknown userIpAddr");
					}
				}
				
				//---- Then try the latest known IP address, if any ----
				if (offset == 0 && !"".equals(lastIpAddr))
				{
					L.i(TAG, "Connect to lastIpAddr");
					try
					{
						InetAddress tmpAddr = InetAddress.getByName(lastIpAddr);
						ipAddress = tmpAddr.getAddress();
						boolean ret = ConnectToAddr(ipAddress, 1000);
						if (ret)
						{
							connecting = false;
							break;
						}
					} catch (UnknownHostException e) 
					{
						L.i(TAG, "Faulty lastIpAddr");
					}
				}

				//---- Create a search starting from own TCP/ip address ----
				ipAddress[0] = ((byte)(wifiIpAddr & 0xff));
				// The sweep keeps the first three octets of the own address and varies only the
				// last.
				ipAddress[1] = ((byte)((wifiIpAddr >> 8) & 0xff));
				ipAddress[2] = ((byte)((wifiIpAddr >> 16) & 0xff));
				int lastByte = (wifiIpAddr >> 24) & 0xff;
				boolean ret = false;
				int offs;
				// With one thread, offs runs 0 to 127 and each step tries one address below and
				// one above. Together they cover all 256 last-octet values once.
				for (offs=offset; offs<128; offs += CONNECT_THREAD_COUNT)
				{
					if (!connecting)
					{
						break;
					}
					
					// Lower candidate lastByte - offs, wrapped by adding 256: for lastByte 20 and
					// offs 21, -1 becomes .255. For offs 0 this is the own address, which
					// ConnectToAddr skips.
					int tmpByte = lastByte - offs;
					if (tmpByte < 0)
					{
						tmpByte += 256;
					}
					ipAddress[3] = (byte) tmpByte;
					ret = ConnectToAddr(ipAddress, 500);
					if (ret)
					{
						connecting = false;
						break;
					}
					
					// Subtracting 256 leaves the low 8 bits unchanged, so the cast gives (lastByte
					// + offs + 1) mod 256. For lastByte 20, offs 0 tries .21 and offs 1 tries .22.
					tmpByte = lastByte + offs + 1;
					if (tmpByte > 0)
					{
						tmpByte -= 256;
					}
					ipAddress[3] = (byte) tmpByte;
					ret = ConnectToAddr(ipAddress, 500); 
					if (ret)
					{
						connecting = false;
						break;
					}
				}
			
				try 
				{
					if (connecting)
						Thread.sleep(timeout);
				} 
				catch (InterruptedException e) 
				{
					L.i(TAG, "ConnectThread timeout exception");
					break;
				}
			}
			L.i(TAG, "---- ConnectThread end ----");
		}
	}
	
	//---- Message handler -----------------------------------------------------------------------
	private final Handler msgHandler = new Handler()
	{
		// Runs on the Looper of the thread that created this CommHandler, so status changes and
		// worker-thread starts happen there and not on the scanner or resolver threads.
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
			case MSG_WIFI_ACCEPTED:
				L.i(TAG, "MSG_WIFI_ACCEPTED");
				if (connectionStatus == ConnectionStatus.CONNECTING)
				{
					connectionStatus = ConnectionStatus.CONNECTED;
					connecting = false;
					inputStream = listenThread.inet.inStream;
					outputStream = listenThread.inet.outStream;
					recvThread = new RecvThread();
					recvThread.start();
					sendThread = new SendThread();
					sendThread.start();
					connectionType = ConnectionType.WIFI;
					handler.obtainMessage(MSG_CONNECTED).sendToTarget();
				}
				break;
				
			case MSG_WIFI_CONNECTED:
				L.i(TAG, "MSG_WIFI_CONNECTED");
				if (connectionStatus == ConnectionStatus.CONNECTING)
				{
					connectionStatus = ConnectionStatus.CONNECTED;
					// Streams come from the shared inet2 used by both ConnectThread and the
					// resolve listener.
					inputStream = inet2.inStream;
					outputStream = inet2.outStream;
					recvThread = new RecvThread();
					recvThread.start();
					sendThread = new SendThread();
					sendThread.start();
					connectionType = ConnectionType.WIFI;
					handler.obtainMessage(MSG_CONNECTED).sendToTarget();
				}
				break;
			
			case MSG_USB_CONNECTED:
				L.i(TAG, "MSG_USB_CONNECTED");
				break;

			case MSG_BT_ERROR:
				L.i(TAG, "MSG_BT_ERROR");
				// The caller gets MSG_BLUETOOTH_ERROR plus btError, so a btError of 2 arrives as
				// 102; btError is then reset to 0.
				handler.obtainMessage(MSG_BLUETOOTH_ERROR + btError).sendToTarget();
				btError = 0;
				break;
			}
		}
	};

	//---- BT_ERROR error info -------------------------------------------------------------------
	private int btError = 0;
}
