/*
 * Streams the back camera's preview to the on-screen SurfaceView and, while recording is on, also
 * into an encoder surface, and keeps a connection to a remote server through a static CommHandler.
 * onResume starts two connection paths: ZeroConf after 100 ms through MSG_TIMER, and after 20 s an
 * IP-address fallback that runs unless a link is already up. Timer and network events arrive as
 * messages on msgHandler on the main thread; on connect it sends a keepalive describing the
 * capture size, and a start-streaming packet sets startstreaming, which the repeating timer1 task
 * picks up to toggle recording. The camera, EGL and encoder live between surfaceCreated and
 * surfaceDestroyed, and each camera frame is drawn once to the screen and, when recording, once
 * more to the encoder.
 */
package com.tallelio.webcam;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.ads.AdView;
import com.tallelio.ecam_commonfiles.comm.CommHandler;
import com.tallelio.ecam_commonfiles.comm.L;
import com.tallelio.ecam_commonfiles.comm.ZeroConf;
import com.tallelio.ecam_commonfiles.gles.EglCore;
import com.tallelio.ecam_commonfiles.gles.FullFrameRect;
import com.tallelio.ecam_commonfiles.gles.Texture2dProgram;
import com.tallelio.ecam_commonfiles.gles.WindowSurface;
import com.tallelio.epoccam.R;
import com.kobakei.ratethisapp.RateThisApp;

import dmax.dialog.SpotsDialog;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity  extends AppCompatActivity 
		implements SurfaceHolder.Callback, SharedPreferences.OnSharedPreferenceChangeListener, SurfaceTexture.OnFrameAvailableListener {

	/**
	 * msgHandler dispatches on these codes in msg.what; MyTimerTask posts MSG_TIMER and
	 * MSG_IPADDRESS.
	 */
	public static final int MSG_CONNECTED = 1;
	public static final int MSG_DISCONNECTED = 2;
	public static final int MSG_DATA_RECEIVED = 3;
	public static final int MSG_KEEPALIVE_REQ = 4;
	public static final int MSG_TIMER = 5;
	public static final int MSG_IPADDRESS = 6;


	/**
	 * Set to 1 when a packet of type 0x20003 arrives and read by the timer1 task; being static,
	 * the value persists across activity instances.
	 */
	public static int startstreaming = 0;
	private static String TAG = "PermissionDemo";


	private int mTextureID;

	/**
	 * Texture transform of the latest camera frame, filled in onFrameAvailable and shared by the
	 * display draw and the encoder draw.
	 */
	private final float[] mTmpMatrix = new float[16];

	private EglCore mEGLCore;
	private Camera mCamera;
	private FullFrameRect mFullFrameBlit;
	private boolean mIsRecording = false;
	private WindowSurface mEncoderSurface;
	private WindowSurface mDisplaySurface;
	private SurfaceTexture mCameraTexture;
	private Encoder mEncoder;
	private Button mRecordButton;
	private Button changecamera;

	public Context ctx;

	private EncodeAsyncTask mEncodeAsyncTask;
	private RenderAsyncTask mRenderAsyncTask;
	private boolean reconnect=true;

	public static int mirror = 0;

	ProgressDialog pdialog1;
	private ImageButton mirrorButton;

	private int wifiIpAddress = 0;
	private String lastIpAddress = null;
	private String userIpAddress = null;
	private AdView adView;
	private ZeroConf zeroConf = null;
	private WifiManager.MulticastLock lock = null;
	/**
	 * Set by Stop when the link had been up for more than 120000 ms, that is 2 minutes.
	 */
	private boolean goodConnection = false;
	private Timer timer = null;
	SurfaceView sv;
	SurfaceView sv1;
	Timer timer1;
	TimerTask timerTask;
	private SpotsDialog mDialog;
	public static CommHandler commHandler;
	public static Context context;
	/**
	 * Time of the last MSG_CONNECTED, which Stop compares against to judge goodConnection.
	 */
	private long timeConnected;
	int connection =1;

	Handler mhandlerr;


	/**
	 * Built during construction on the main thread, so messages are handled on the main looper,
	 * including those posted from Timer threads; any exception thrown while handling is swallowed.
	 */
	@SuppressLint("HandlerLeak")
	public final Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			try {
				switch (msg.what) {
					case MSG_CONNECTED: {
						Log.d("xyz","CONNECTED");
						// The server address is kept only for WiFi links; onDestroy saves it as
						// lastIpAddress for the next launch.
						if (commHandler != null && commHandler.connectionType == CommHandler.ConnectionType.WIFI) lastIpAddress = commHandler.lastIpAddr;
						SendKeepAliveMsg();
						timeConnected = System.currentTimeMillis();
						if (connection==2) {
							connection=1;
							pdialog1.dismiss();
							if (mDialog != null) {
								mDialog.dismiss();
							}
						}
						break;
					}

					case MSG_DISCONNECTED: {
						break;
					}

					case MSG_DATA_RECEIVED: {
						// Drains every queued packet in one pass; packets shorter than the 16-byte
						// header are skipped.
						while ((commHandler != null) && (commHandler.recvQueue.size() > 0)) {
							byte[] buf;
							// Removal happens under the queue's lock; the size check in the loop
							// condition does not.
							synchronized (commHandler.recvQueue) {
								buf = commHandler.recvQueue.remove(0);
							}
							if (buf.length < 16) {
								continue;
							}

							// The message type is the third little-endian int of the header, bytes
							// 8 to 11.
							int msgType = GetIntFromBuf(buf, 8);

							if (msgType==0x20003) {
								Log.d("xyz","MESSAGE_START_STREAMING");
								startstreaming=1;
								RateThisApp.showRateDialogIfNeeded(ctx);
							}

						}
						break;
					}

					case MSG_KEEPALIVE_REQ: {
						Log.d("xyz","MSG_KEEPALIVE_TIMEOUT");
						SendKeepAliveMsg();
						break;
					}

					case MSG_IPADDRESS:
						// A link made the ZeroConf way stays. Otherwise the IP address path takes
						// over: ZeroConf and its CommHandler are stopped and the pending MSG_TIMER
						// task is cancelled before Start() builds a new CommHandler.
						if (commHandler != null && commHandler.connectionStatus == CommHandler.ConnectionStatus.CONNECTED) break;
						if (zeroConf != null) zeroConf.Stop();
						if (mDialog!=null) {
							mDialog.dismiss();
						}

						if (timer != null) {
							timer.cancel();
							// The next onResume schedules ZeroConf on a new timer.
							timer = new Timer();
							Log.d("xyz","Timer cancelled in MSG_IPAddress");
						}

						if (mDialog!=null) {
							mDialog.show();
						}
						// Stop runs before Start so the old CommHandler is disconnected before the
						// static field is replaced.
						Stop();
						Start();

						break;

					// Scheduled 100 ms after onResume by callZeroConf; this begins the ZeroConf
					// connection attempt.
					case MSG_TIMER:
						StartForBonjour();
						break;
				}
			} catch (Exception e) {
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //will hide the title
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); //enable full screen


		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ctx = this;
		context = this;



		RateThisApp.Config config = new RateThisApp.Config(5, 7);
		RateThisApp.init(config);
		// Monitor launch times and interval from installation
		RateThisApp.onCreate(ctx);



		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		// This dialog can't be cancelled; it is dismissed when the IP path takes over, when
		// streaming starts, or in onPause.
		mDialog = new SpotsDialog(MainActivity.this, "Searching for server. Please wait..");
		mDialog.setCancelable(false);
		mDialog.show();
		mRecordButton = (Button)findViewById(R.id.btn_record);


		pdialog1 = new ProgressDialog(MainActivity.this);
		timer = new Timer();





		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);

		// lastIpAddress defaults to empty, and user_ip_address falls back to it, so Start gets the
		// saved address twice when no user address is set.
		lastIpAddress = prefs.getString("lastIpAddress", "");
		userIpAddress = prefs.getString("user_ip_address", lastIpAddress);






	}

	/**
	 * Uses timer, which onCreate creates and MSG_IPADDRESS cancels and replaces.
	 */
	public void callZeroConf() {
		if (timer != null ) {
			timer.schedule(new MyTimerTask(msgHandler, MSG_TIMER), 100);
			Log.d("xyz","Timer called for Bonjour");
		}
	}



	/**
	 * Uses timer1, so startTimer has to run first, which onResume does. If the timer1 task cancels
	 * timer1 before 20 s pass, this fallback never fires.
	 */
	public void callIPAddressSearch(){
		if (timer1 != null) {
			timer1.schedule(new MyTimerTask(msgHandler, MSG_IPADDRESS), 20000);
			Log.d("xyz","Timer called for IPAddress");
		}

	 }



	@Override
	public void onStart() {
		super.onStart();
		L.i(TAG, "onStart()");
		reconnect = true;
	}


	@Override
	public void onDestroy() {
		L.i("xyz", "onDestroy()");

		timer.cancel();
		timer.purge();
		timer = null;


		releaseCamera();

		// Persists the last server address so the next onCreate can read it.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lastIpAddress", lastIpAddress);
		editor.putString("releaseVersion", Build.VERSION.RELEASE);
		editor.commit();

		if (adView != null) adView.destroy();
		super.onDestroy();
	}

	final Handler handler = new Handler();


	/**
	 * The repeating task first runs 5000 ms after start, then every 10000 ms, until it cancels
	 * timer1 itself or stoptimertask does.
	 */
	public void startTimer() {

		timer1 = new Timer();
		initializeTimerTask();
		timer1.schedule(timerTask, 5000, 10000);

	}


	/**
	 * The View argument is not used; onPause passes null.
	 */
	public void stoptimertask(View v) {
		if (timer1 != null) {
			timer1.cancel();
			timer1 = null;
		}
	}

	public void initializeTimerTask() {

		timerTask = new TimerTask() {
			// This runs on timer1's thread, so the work is posted to handler, which was created on
			// the main thread, because it touches views.
			public void run() {

				handler.post(new Runnable() {
					public void run() {



						// Nothing happens until a start-streaming packet arrives; then one toggle
						// runs and timer1 is cancelled, so at most one toggle happens per timer1.
						if (startstreaming == 1) {

							if (mDialog.isShowing() && mDialog != null) {
								mDialog.dismiss();
							}


							if(!mIsRecording) {
								mIsRecording = true;
								mRecordButton.setText("Stop record");

							}
							else {
									// Stopping flushes the encoder with drainEncoder(true) before
									// pausing it.
									if (mIsRecording) {
										mIsRecording = false;

										if (mEncoder != null) {
											mEncoder.drainEncoder(true);

											mEncoder.pause();
										}

										mRecordButton.setText("Start record");
									}
							}
							// Cancelling timer1 also drops the pending MSG_IPADDRESS task if it
							// has not run yet.
							timer1.cancel();
						}
					}
				});
			}
		};
	}



	@Override
	public void onStop() {
		super.onStop();
		reconnect = false;
		releaseCamera();
		zeroConf.Stop();
		Stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume re-adds this activity as surface callback and creates a fresh timer1 and
		// ZeroConf instance before scheduling both connection paths.
		SurfaceView sv = (SurfaceView)findViewById(R.id.surface_view);
		SurfaceHolder sh = sv.getHolder();
		sh.addCallback(this);
		startTimer();
		zeroConf = new ZeroConf();
		zeroConf.Start();
		callZeroConf();
		callIPAddressSearch();

	}

	@Override
	protected void onPause(){
		super.onPause();
        // The camera is released on pause and reopened by openCamera in surfaceCreated.
        releaseCamera();
		exitApp();
		// Recording and timer1 start again from onResume's new timer.
		mIsRecording = false;
		stoptimertask(null);

		if (mDialog != null) {
			mDialog.dismiss();
		}
		pdialog1.dismiss();


	}



	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// The camera is opened first so its preview can attach to the texture below; the display
		// surface is made current before createTextureObject because GL objects need a current
		// context.
		openCamera(camwidth, camheight);
		mRenderAsyncTask = new RenderAsyncTask();
		mEncodeAsyncTask = new EncodeAsyncTask();
		// A recordable EGL config lets the same core draw into the encoder's input surface as well
		// as into the window.
		mEGLCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
		mDisplaySurface = new WindowSurface(mEGLCore, surfaceHolder.getSurface(), false);
		mDisplaySurface.makeCurrent();

		mFullFrameBlit = new FullFrameRect(
				new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
		mTextureID = mFullFrameBlit.createTextureObject();

		// The SurfaceTexture wraps the external texture, and onFrameAvailable fires for each new
		// camera frame.
		mCameraTexture = new SurfaceTexture(mTextureID);
		mCameraTexture.setOnFrameAvailableListener(this);


		try {
			mCamera.setPreviewTexture(mCameraTexture);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The encoder is sized from camwidth and camheight, 640x480 here; its input surface shares
		// mEGLCore with the display surface.
		mEncoder = new Encoder(camwidth, camheight, 1500000, 30);
		mEncoderSurface = new WindowSurface(mEGLCore, mEncoder.getInputSurface(), false);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// The surfaces and GL objects are released before the EGL core they depend on.
		mEncoderSurface.release();
		mEncoder.release();
		mFullFrameBlit.release();
		mDisplaySurface.release();
		mCameraTexture.release();
		mEGLCore.release();
	}


	//===========CAMERA STUFF===========

	private void openCamera(int desiredWidth, int desiredHeight) {
		// If a camera is already open, it and its settings are kept.
		if (mCamera != null) {
			return;
		}

		// Try to find a back-facing camera


		Camera.CameraInfo camerainfo = new Camera.CameraInfo();
		int nCameraNum = Camera.getNumberOfCameras(); //get the total number of Camera on the Device

		// Takes the first back-facing camera in index order.
		for(int i = 0 ; i < nCameraNum ; i++)
		{
			Camera.getCameraInfo(i, camerainfo);

				if(camerainfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
					mCamera = Camera.open(i);
				break;
			}
		}



		Camera.Parameters parms = mCamera.getParameters();


		// The preview size uses the same camwidth and camheight that the encoder and the keepalive
		// report.
		parms.setPreviewSize(desiredWidth, desiredHeight);
		parms.setPreviewFrameRate(30);
		mCamera.setDisplayOrientation(0);

		mCamera.setParameters(parms);
		mCamera.startPreview();
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}



	/**
	 * Called for each camera frame. updateTexImage latches the newest frame into mTextureID and
	 * needs the EGL context made current in surfaceCreated or by the last draw.
	 */
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {

		mCameraTexture.updateTexImage();
		mCameraTexture.getTransformMatrix(mTmpMatrix);
		final SurfaceView sv = (SurfaceView) findViewById(R.id.surface_view);
		final int width = sv.getWidth();
		final int height = sv.getHeight();


		// doInBackground is called directly rather than through execute, so both draws run in turn
		// on this callback's thread: the display at view size first, then the encoder at camera
		// size.
		mRenderAsyncTask.doInBackground(width, height);
		mEncodeAsyncTask.doInBackground(width, height);


	}

	private class RenderAsyncTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... params) {

			long startTime = System.currentTimeMillis();
			mDisplaySurface.makeCurrent();
			GLES20.glClearColor(1, 1, 1, 1);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			// The viewport is in view pixels, so the frame is stretched to fill the SurfaceView.
			GLES20.glViewport(0, 0, params[0], params[1]);
			mFullFrameBlit.drawFrame(mTextureID, mTmpMatrix);
			mDisplaySurface.swapBuffers();
			long endTime = System.currentTimeMillis();
			Log.d("DEBUG", "Render time is: " + (endTime - startTime));
			return true;
		}

	}

	private class EncodeAsyncTask extends AsyncTask<Integer, Integer, Boolean> {


		@Override
		protected Boolean doInBackground(Integer... params) {
			// Frames reach the encoder only while recording is on.
			if (mIsRecording) {
				long startTime = System.currentTimeMillis();
				mEncoderSurface.makeCurrent();
				GLES20.glClearColor(1, 1, 1, 1);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				GLES20.glViewport(0, 0, camwidth, camheight);
				mFullFrameBlit.drawFrame(mTextureID, mTmpMatrix);
				mEncoder.drainEncoder(false);
				// The camera timestamp, in nanoseconds, becomes the frame's presentation time, so
				// encoded timing follows capture time rather than draw time.
				mEncoderSurface.setPresentationTime(mCameraTexture.getTimestamp());
				mEncoderSurface.swapBuffers();
				long endTime = System.currentTimeMillis();
				Log.d("DEBUG", "Encode time is: " + (endTime - startTime));


				}

			return true;


		}




	}


	//===========COMMUNICATION STUFF===========


	void SetIntToBuf(int val, byte[] buf, int index) {
		// Writes the int little-endian: 0x20005 becomes bytes 05 00 02 00.
		buf[index + 0] = (byte) (val & 0xFF);
		buf[index + 1] = (byte) ((val >> 8) & 0xFF);
		buf[index + 2] = (byte) ((val >> 16) & 0xFF);
		buf[index + 3] = (byte) ((val >> 24) & 0xFF);
	}

	int GetIntFromBuf(byte[] buf, int index) {
		// Reads a little-endian int: bytes 03 00 02 00 give 0x20003. The top byte times 256^3
		// wraps in int arithmetic, so values from 0x80000000 up come back negative, matching what
		// SetIntToBuf wrote.
		return (buf[index + 0] & 0xff)
				+ (buf[index + 1] & 0xff) * 256
				+ (buf[index + 2] & 0xff) * 256 * 256
				+ (buf[index + 3] & 0xff) * 256 * 256 * 256;
	}


	/**
	 * The preview, encoder and keepalive sizes all come from these two fields.
	 */
	int camheight=480;
	int camwidth = 640;

	/**
	 * Builds a fixed 352-byte packet: a 16-byte header of two equal magic words, type 0x20005 and
	 * payload length, then capture settings. If no buffer is available, the link is treated as
	 * lost and nothing is sent.
	 */
	private void SendKeepAliveMsg() {
		if (commHandler == null) {
			return;
		}
		CommHandler.DataBuffer txBuf = commHandler.GetBuffer(352);
		if (txBuf == null) {
			Log.d("xyz","Disconnected");
			exitApp();
			return;
		}

		byte[] buf = txBuf.data;
		txBuf.size = 352;
		// The whole buffer is zeroed, so every byte not set below goes out as zero.
		for (int i = 0; i < 352; ++i) {
			buf[i] = 0;
		}

		SetIntToBuf(0xDEADC0DE, buf, 0);
		SetIntToBuf(0xDEADC0DE, buf, 4);
		SetIntToBuf(0x20005, buf, 8);
		// The payload length is 352 minus the 16-byte header, which is 336.
		SetIntToBuf(336, buf, 12);

		SetIntToBuf(700, buf, 16);

		//capture parameters (res)
		buf[27] = 1;
		// The count 2 matches the two 8-byte entries the loop writes at offsets 32 and 40.
		SetIntToBuf(2, buf, 28);
		//resolution 640x480
		for (int i = 0; i < 2; i++) {
			// Width sits in the low 12 bits and height above it: 640 | (480 << 12) = 0x1E0280, and
			// with 0x01000000 set this gives 0x011E0280. A width of 4096 or more would spill into
			// the height bits.
			int wxh = 0x01000000 | (camwidth | (camheight << 12));

			SetIntToBuf(wxh, buf, 32 + i * 8);
			SetIntToBuf(0, buf, 36 + i * 8);

		}

		buf[312] = 1;
		commHandler.sendQ(txBuf);

	}

	private void exitApp() {
		Log.d("xyz", "exitApp()");
	}


	/**
	 * A zero address means WiFi is down; a toast warns, but connect still runs, given the user
	 * address, the last address and the device's WiFi address.
	 */
	private void Start() {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiIpAddress = wm.getConnectionInfo().getIpAddress();

			if (wifiIpAddress == 0) {
				Toast.makeText(this, "Wifi not available", Toast.LENGTH_LONG).show();
			}


		commHandler = new CommHandler(this, msgHandler);
		Answers.getInstance().logCustom(new CustomEvent("IP address way"));
		commHandler.connect(userIpAddress, lastIpAddress, wifiIpAddress, null, null);
		Toast.makeText(getApplicationContext(), "IP address way",Toast.LENGTH_SHORT).show();

	}

	/**
	 * Called for MSG_TIMER; connects through Bonjour discovery instead of a known address.
	 */
	private void StartForBonjour() {


		commHandler = new CommHandler(this, msgHandler);
		commHandler.connectToBonjour();
		Answers.getInstance().logCustom(new CustomEvent(" ZeroConf way"));
		Toast.makeText(getApplicationContext(), "ZeroConf way",Toast.LENGTH_SHORT).show();
	}


	/**
	 * Marks goodConnection if the link was up for more than 120000 ms, then clears the send queue,
	 * disconnects and nulls the handler so later messages see no link.
	 */
	private void Stop() {
		Log.d("xyz", "Stop()");
		if ((commHandler != null) && (commHandler.connectionStatus == CommHandler.ConnectionStatus.CONNECTED)) {
			if ((System.currentTimeMillis() - timeConnected) > 120000) { //connected more than 2 minutes
				goodConnection = true;
			}
		}

		if (commHandler != null) {
			commHandler.clearQ();
			commHandler.disconnect();
			commHandler = null;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {


	}

	public boolean ProVersion() {
		return false;
	}


}
