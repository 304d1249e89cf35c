/*
 * Runs the phone-side controller screen: three tab fragments (remote keys, mouse, file push) plus
 * a line-based text protocol over one TCP socket kept in the application object. onCreate shows a
 * loading dialog, binds the local web server service, starts a cache service, takes a wake lock
 * and, on a background thread, reconnects to the last device when the stored Wi-Fi SSID matches
 * and a saved connection exists; otherwise the handler opens the device finder. A device picked in
 * the finder comes back through onActivityResult and is connected by ConnectionTask, which retries
 * and saves the device details on success. The connect paths send sayHello and then auth with the
 * web server port, and finish sends a bye before closing the socket.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalletia.push.FileBrowserFragment;
import com.zalletia.remote.KeyCode;
import com.zalletia.remote.KeyListener;
import com.zalletia.remote.RemoteFragment;
import com.belnenex.ContextApp;
import com.belnenex.mirror.AndroidMirrorScreenCaptureService;
import com.belnenex.mirror.MirrorManager;
import com.xming.xmfly.R;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import unnamed.ActivityTracker;
import unnamed.DebugLog;
import unnamed.MouseFragment;
import unnamed.RemoteMouseClient;

/**
 * Listens for clicks on the tab buttons and toolbar, and as a KeyListener sends each key-up
 * through keyEventSender with a short vibration.
 */
public class MainActivity extends Activity implements View.OnClickListener,
		KeyListener {
	private FileBrowserFragment pushFragment;
	private RemoteFragment remoteFragment;
	private MouseFragment mouseFragment;
	/**
	 * The tab fragment that selectTab last showed; onKeyDown routes keys to it by its type.
	 */
	private Fragment currentFragment;
	private Button pushButton;
	private Button remoteButton;
	private Button mouseButton;
	private LinearLayout bottomLayout;
	private FragmentManager fragmentManager;
	ContextApp contextApp;
	/**
	 * Binder proxy to the WebServer service, set in onServiceConnected; while it is still null the
	 * connect paths use contextApp.getHttpPort() instead.
	 */
	IHttpServer httpServer;
	// communication
	private RemoteMouseClient keyEventSender;
	private Vibrator vibrator;
	private ImageView settingsView;
	private Button escreenButton;
	private ImageView arrowView;
	private String deviceName = "";
	private TextView themeText;// theme
	private RelativeLayout deviceListLayout;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Background thread started in onCreate that decides between auto-reconnect and opening the
	 * device finder.
	 */
	private Thread serverThread;
	/**
	 * Loading dialog from onCreate, dismissed by handler messages 0 and 7 and cancelled in onPause
	 * and onResume.
	 */
	ProgressDialog progressDialog;
	/**
	 * Written both by connectToDevice and by ConnectionTask on its background thread.
	 */
	String deviceIp;
	@SuppressLint("NewApi")
	private MediaProjectionManager projectionManager;
	/**
	 * Request code for the screen-capture permission, kept apart from 10 (device finder) and 11
	 * (settings) in onActivityResult.
	 */
	private final int requestCode = 100;
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				int port;
				try {
					// If the binder call throws, including a NullPointerException while httpServer
					// is still null, port 8888 is sent.
					port = httpServer.getPort();
				} catch (Exception e) {
					port = 8888;
				}
				if (contextApp != null)
					sendCheckMounted(port, "onelong");
				break;
			case 0:
				if (progressDialog != null && !isFinishing())
					progressDialog.dismiss();
				// When Build.MODEL contains "9300" and a device is already connected, the finder
				// is skipped and message 2 is posted; on any other model the finder is opened.
				if (Build.MODEL != null && Build.MODEL.contains("9300")) {
					if (contextApp.getConnectedDevice() == null)
						startActivityForResult(new Intent(MainActivity.this,
								FindDeviceActivity.class), 10);
					else {
						sendEmptyMessage(2);
					}
				} else {
					startActivityForResult(new Intent(MainActivity.this,
							FindDeviceActivity.class), 10);
				}
				break;
			case 7:
				if (progressDialog != null && !isFinishing())
					progressDialog.dismiss();
				refreshDeviceName();
				break;
			}
		}
	};
	/**
	 * Assigned only on Lollipop and later in onCreate; refreshDeviceName hides the mirror button
	 * on older versions.
	 */
	private MirrorManager mirrorManager;

	/**
	 * Resets every tab button to its normal look and hides every fragment already added, then adds
	 * the chosen fragment on first use or shows the existing one. Each fragment is therefore
	 * created at most once and keeps its state across tab switches. Index 0 is remote, 1 mouse and
	 * 2 push; any other index leaves all fragments hidden and currentFragment unchanged, but still
	 * commits.
	 */
	private void selectTab(int index) {
		resetTabBackgrounds();
		resetTabTextColors();

		FragmentTransaction fragTrac = fragmentManager.beginTransaction();
		hideFragments(fragTrac);
		switch (index) {
		case 0:
			remoteButton.setBackgroundResource(R.drawable.remote_selected);
			remoteButton.setTextColor(getResources().getColor(R.color.red));
			if (remoteFragment == null) {
				remoteFragment = new RemoteFragment();
				fragTrac.add(R.id.id_content, remoteFragment);
			} else {
				fragTrac.show(remoteFragment);
			}
			currentFragment = remoteFragment;
			break;
		case 1:
			mouseButton.setBackgroundResource(R.drawable.mouse_selected);
			mouseButton.setTextColor(getResources().getColor(R.color.red));
			if (mouseFragment == null) {
				mouseFragment = new MouseFragment();
				fragTrac.add(R.id.id_content, mouseFragment);
			} else {
				fragTrac.show(mouseFragment);
			}
			currentFragment = mouseFragment;
			break;
		case 2:
			pushButton.setBackgroundResource(R.drawable.push_selected);
			pushButton.setTextColor(getResources().getColor(R.color.red));
			if (pushFragment == null) {
				pushFragment = new FileBrowserFragment();
				fragTrac.add(R.id.id_content, pushFragment);
			} else {
				fragTrac.show(pushFragment);
			}
			currentFragment = pushFragment;
			break;
		}

		fragTrac.commit();

	}

	/**
	 * Frames a request as a command line, then storage path, port and token separated by spaces,
	 * ended by a blank line; with path /sdcard and port 8888 it writes "CheckMounted\r\n/sdcard
	 * 8888 onelong\r\n\r\n". Write errors are only printed.
	 */
	final void sendCheckMounted(int port, String sdcard) {
		Socket sock = contextApp.getSocket();
		if (sock != null) {
			// 发送消息到远程设备
			try {
				String message = "CheckMounted\r\n"
						+ Environment.getExternalStorageDirectory()
								.getAbsolutePath() + " " + port + " " + sdcard
						+ "\r\n\r\n";
				sock.getOutputStream().write(message.getBytes());
				contextApp.getSocket().getOutputStream().flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("NewApi")
	private void hideFragments(FragmentTransaction fragTrac) {

		if (remoteFragment != null) {
			fragTrac.hide(remoteFragment);
		}
		if (mouseFragment != null) {
			fragTrac.hide(mouseFragment);
		}
		if (pushFragment != null) {
			fragTrac.hide(pushFragment);
		}
	}

	private void connectToDevice(SharedPreferences sp) {
		int devicePort = sp.getInt("device_port", 2012);
		deviceName = sp.getString("device_name", "");
		deviceIp = sp.getString("device_ip", "0.0.0.0");
		int speakerPort = sp.getInt("device_speaker_port", 25123);
		Socket socket = contextApp.getSocket();
		if (socket != null) {
			try {
				// Each close has its own try so that one failing close does not skip the others.
				socket.getOutputStream().close();
			} catch (Exception e) {
			}
			try {
				socket.getInputStream().close();
			} catch (Exception e) {
			}
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
		try {
			// An empty saved IP returns without posting anything; the caller still posts message 7
			// a second later.
			if (TextUtils.isEmpty(deviceIp)) {
				return;
			}
			socket = new Socket();
			socket.connect(new InetSocketAddress(InetAddress.getByName(deviceIp),
					devicePort), 3000);
			socket.setSoTimeout(6500);
			contextApp.setConnection(socket, deviceIp, deviceName,
					devicePort);
			contextApp.setSpeakerPort(speakerPort);
			sayHello();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if (httpServer != null) {
				try {
					long startGetPort = System.currentTimeMillis();
					int port;
					// Polls the service for up to 3 s until it reports a positive port; if time
					// runs out, the last non-positive value is sent as it is.
					do {
						port = httpServer.getPort();
					} while (port <= 0
							&& System.currentTimeMillis() - startGetPort < 3000);
					sendAuth(port, "onelong");
				} catch (Exception e) {
					handler.sendEmptyMessage(0);
					return;
				}
			} else {
				sendAuth(contextApp.getHttpPort(), "onelong");
			}
			handler.sendEmptyMessage(2);
		} catch (Exception e) {
			handler.sendEmptyMessage(0);
		}
	}

	private void goHome() {
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		startActivity(homeIntent);
	}

	/**
	 * Same framing as sendCheckMounted with the command "auth", carrying the storage root path and
	 * the web server port.
	 */
	final void sendAuth(int port, String sdcard) {
		Socket sock = contextApp.getSocket();
		if (sock != null) {
			// 发送消息到远程设备
			try {
				String message = "auth\r\n"
						+ Environment.getExternalStorageDirectory()
								.getAbsolutePath() + " " + port + " " + sdcard
						+ "\r\n\r\n";
				sock.getOutputStream().write(message.getBytes());
				contextApp.getSocket().getOutputStream().flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("NewApi")
	private void startScreenMirror() {

		if (mirrorManager.isRunning()) {
			DebugLog.log("service already start");
			Intent intent = new Intent("com.belnenex.mirror.startmirror");
			sendBroadcast(intent);
			goHome();
		} else
			startActivityForResult(projectionManager.createScreenCaptureIntent(), requestCode);

	}

	/**
	 * Both the stored SSID and the current one come from this method, so they compare in the same
	 * format.
	 */
	final String getWifiSsid() {
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		return wifiManager.getConnectionInfo().getSSID();
	}

	private void initViews() {
		bottomLayout = (LinearLayout) findViewById(R.id.bottom);
		settingsView = (ImageView) findViewById(R.id.sets);
		remoteButton = (Button) bottomLayout.findViewById(R.id.to_remote);
		mouseButton = (Button) bottomLayout.findViewById(R.id.to_mouse);
		pushButton = (Button) bottomLayout.findViewById(R.id.to_push);
		escreenButton = (Button) findViewById(R.id.escreen);
		arrowView = (ImageView) findViewById(R.id.arrow);
		// 添加点击事件
		remoteButton.setOnClickListener(this);
		mouseButton.setOnClickListener(this);
		pushButton.setOnClickListener(this);
		escreenButton.setOnClickListener(this);
		settingsView.setOnClickListener(this);
	}

	/**
	 * Sent on each new socket before auth; both connect paths call it right after
	 * contextApp.setConnection, so getSocket returns the new socket.
	 */
	final void sayHello() {
		Socket sock = contextApp.getSocket();
		try {
			if (sock != null) {
				// The remote side sees this device's model, or "BelneNexClient" when there is none.
				String name = Build.MODEL != null ? Build.MODEL : "BelneNexClient";
				String HELO = "sayHello\r\n" + name + "\r\n\r\n";
				sock.getOutputStream().write(HELO.getBytes());
				contextApp.getSocket().getOutputStream().flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The arrow is shown only for a non-empty saved name, and the mirror button is hidden below
	 * Lollipop.
	 */
	final void refreshDeviceName() {
		deviceName = PreferenceManager.getDefaultSharedPreferences(
				MainActivity.this).getString("device_name", "");
		themeText.setText(deviceName);
		if (deviceName != null && deviceName.length() > 0)
			arrowView.setVisibility(View.VISIBLE);
		else
			arrowView.setVisibility(View.GONE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			escreenButton.setVisibility(View.GONE);
	}

	private void resetTabBackgrounds() {
		remoteButton.setBackgroundResource(R.drawable.remote_normal);
		mouseButton.setBackgroundResource(R.drawable.mouse_normal);
		pushButton.setBackgroundResource(R.drawable.push_normal);
	}

	private void resetTabTextColors() {
		mouseButton.setTextColor(getResources().getColor(R.color.white));
		pushButton.setTextColor(getResources().getColor(R.color.white));
		remoteButton.setTextColor(getResources().getColor(R.color.white));
	}

	/**
	 * Same framing as sayHello with the command "sayByebye"; finish calls it on a helper thread.
	 */
	private void sayBye() {
		Socket sock = contextApp.getSocket();
		try {
			if (sock != null) {
				String name = Build.MODEL != null ? Build.MODEL : "BelneNexClient";
				String BYE = "sayByebye\r\n" + name + "\r\n\r\n";
				sock.getOutputStream().write(BYE.getBytes());
				contextApp.getSocket().getOutputStream().flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses request code 10, so a picked device returns through onActivityResult into
	 * ConnectionTask.
	 */
	public void openFindDevice() {
		Intent intent = new Intent(this, FindDeviceActivity.class);
		intent.putExtra("isResancontrol", true);
		intent.setAction("com.zalletia.IP_VIEW");
		startActivityForResult(intent, 10);
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	@Override
	public void onKeyDown2(KeyCode keycode) {

	}

	/**
	 * Vibrates for 100 ms on every key-up, even when keyEventSender is null and nothing is sent.
	 */
	@Override
	public void onKeyUp(KeyCode keycode) {
		int key = keycode.getCode();
		DebugLog.log("key is " + key);
		if (keyEventSender != null) {
			keyEventSender.sendKey(key);
		}
		vibrator.vibrate(100);
	}

	/**
	 * Teardown order matters: bye is sent, off the main thread, and given up to 100 ms to go out
	 * before the socket is closed.
	 */
	@Override
	public void finish() {
		// Shuts down the file-push executor first so it takes no new tasks while the connection
		// closes.
		FileBrowserFragment.executor.shutdown();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			stopService(new Intent(this, AndroidMirrorScreenCaptureService.class));
		Thread byeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				sayBye();
			}
		});
		byeThread.start();
		try {
			byeThread.join(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Socket sock = contextApp.getSocket();
		if (sock != null) {
			try {
				sock.getInputStream().close();
				sock.getOutputStream().close();
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Clears the device details and current file held by the application object, which lives
		// on after this activity.
		contextApp.setDeviceInfo(null, null, 0);
		contextApp.setCurrentFile(null);
		try {
			// release throws if the lock is not held, and that is swallowed here.
			wakeLock.release();
		} catch (Exception e) {

		}
		Intent intent = new Intent(this, WebServer.class);
		try {
			unbindService(serviceConnection);
		} catch (Exception e) {
		}
		stopService(intent);
		DebugLog.log("finish");
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Settings returning result 1 reopens the finder. An OK result from the finder or from
		// settings starts ConnectionTask with the returned intent's extras. The capture request
		// code is handled last.
		if (resultCode == 1 && requestCode == 11)
			openFindDevice();
		else if (resultCode == RESULT_OK
				&& (requestCode == 10 || requestCode == 11)) {
			new ConnectionTask(this).execute(data);
		} else if (resultCode == RESULT_CANCELED && requestCode == 10) {
			contextApp.getSocket();
		} else if (requestCode == this.requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				// Stores the granted projection in the shared MirrorManager before starting the
				// capture service.
				mirrorManager.setMediaProjection(projectionManager.getMediaProjection(resultCode,
						data));
				startService(new Intent(this.getApplicationContext(),
						AndroidMirrorScreenCaptureService.class));
				goHome();
			}
		}

	}

	@Override
	public void onClick(View v) {
		// The device-list row opens the finder the same way openFindDevice does.
		switch (v.getId()) {
		case R.id.to_remote:
			selectTab(0);
			break;
		case R.id.to_mouse:
			selectTab(1);
			break;
		case R.id.to_push:
			selectTab(2);
			break;
		case R.id.ll_devicelist:
			Intent intent = new Intent(this, FindDeviceActivity.class);
			intent.putExtra("isResancontrol", true);
			intent.setAction("com.zalletia.IP_VIEW");
			startActivityForResult(intent, 10);
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			break;
		case R.id.escreen:
			startScreenMirror();
			break;
		case R.id.sets:
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			startActivityForResult(settingsIntent, 11);
			break;
		default:
			break;
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.log("MainActivity onCreate------");
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setCanceledOnTouchOutside(false);
		// The dialog is shown before setContentView and stays up until the startup thread's
		// handler message or onPause/onResume cancels it.
		progressDialog.show();
		setContentView(R.layout.activity_main);
		initViews();
		fragmentManager = getFragmentManager();
		// Starts on the push tab, which sets currentFragment before any key arrives.
		selectTab(2);
		contextApp = (ContextApp) getApplication();
		keyEventSender = new RemoteMouseClient(contextApp);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			mirrorManager = MirrorManager.getInstance();
		}
		themeText = (TextView) findViewById(R.id.theme);
		deviceListLayout = (RelativeLayout) findViewById(R.id.ll_devicelist);
		deviceListLayout.setOnClickListener(this);
		DebugLog.log("MainActivity going to bind service>>>>");
		Intent intent = new Intent(this, WebServer.class);
		intent.setAction("com.zalletia.belnenex.intent.WEBSERVER");
		intent.setPackage(getPackageName());
		// Binding is asynchronous, so httpServer may still be null when serverThread first uses
		// it.
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		// start service,to make cache images
		Intent cacheIntent = new Intent("com.zalletia.belnenex.intent.CACHE_480X320");
		cacheIntent.setAction("com.zalletia.belnenex.intent.CACHE_480X320");
		cacheIntent.setPackage(getPackageName());
		cacheIntent.putExtra("dir", Environment
				.getExternalStorageDirectory().getAbsolutePath());
		startService(cacheIntent);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Screen-dim lock held for the activity's life and released in finish() or onDestroy().
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"wifi httpServer");
		if (!wakeLock.isHeld())
			wakeLock.acquire();
		// Network work stays off the main thread. An SSID different from the saved one posts 0. A
		// matching SSID with device_config true reconnects and posts 7 after 1 s; otherwise it
		// posts 0.
		serverThread = new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(MainActivity.this);
				String lastSsid = sp.getString("device_network_ssid", "");
				if (!lastSsid.equalsIgnoreCase(getWifiSsid())) {
					handler.sendEmptyMessage(0);
				} else {
					boolean lastConnected = sp
							.getBoolean("device_config", false);
					if (lastConnected) {
						connectToDevice(sp);
						// Posted even when connectToDevice failed and posted 0, so the name is
						// refreshed a second later in every case.
						handler.sendEmptyMessageDelayed(7, 1000);
					} else {
						handler.sendEmptyMessage(0);
					}
				}
			}
		});
		serverThread.start();
	}

	/**
	 * Only records the proxy; a disconnect leaves the old httpServer in place.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			httpServer = IHttpServer.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (currentFragment instanceof FileBrowserFragment) {
			((FileBrowserFragment) currentFragment).handleBackKey(keyCode,
					event);
		}
		if (currentFragment instanceof MouseFragment) {
			((MouseFragment) currentFragment)
					.handleBackKey(keyCode, event);
		}
		if (currentFragment instanceof RemoteFragment) {
			((RemoteFragment) currentFragment).onBackKey(keyCode, event);
		}

		return true;
	}

	/**
	 * A destroy without finish(), such as a configuration change, releases the wake lock and the
	 * binding here; after finish() both calls throw and are swallowed.
	 */
	@Override
	protected void onDestroy() {
		try {
			wakeLock.release();
		} catch (Exception e) {
		}
		try {
			unbindService(serviceConnection);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (progressDialog != null)
			progressDialog.cancel();
		super.onPause();
		ActivityTracker.onActivityPaused(this);
	}

	@Override
	protected void onResume() {
		if (progressDialog != null)
			progressDialog.cancel();
		DebugLog.log("onResume");
		refreshDeviceName();
		super.onResume();
		ActivityTracker.onActivityResumed(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Intent intent = new Intent("com.belnenex.mirror.stopmirror");
			sendBroadcast(intent);
		}
		DebugLog.log("onResume");
	}

	/**
	 * Connects to a device from the finder's result intent off the main thread, under a cancelable
	 * progress dialog, and holds the activity to reach its socket, handler and server proxy.
	 */
	public static class ConnectionTask extends AsyncTask<Intent, Integer, Integer> {
		final MainActivity activity;
		private ProgressDialog progressDialog;
		private boolean connected;
		private String deviceName;

		public ConnectionTask(MainActivity activity) {
			this.activity = activity;
			this.deviceName = "";
		}

		@Override
		protected void onPreExecute() {
			this.progressDialog = new ProgressDialog(this.activity);
			this.progressDialog.setTitle(this.activity.getResources().getString(R.string.connecting));
			this.progressDialog.setMessage(this.activity.getResources().getString(R.string.pleasewait));
			this.progressDialog.setCancelable(true);
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Intent... params) {
			int devicePort = params[0].getIntExtra("devicePort", 2012);
			this.deviceName = params[0].getStringExtra("deviceName");
			this.activity.deviceIp = params[0].getStringExtra("deviceIp");
			int speakerPort = params[0].getIntExtra("speakerPort", 25123);
			final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
			// device_config is cleared up front, so an attempt that never finishes leaves no saved
			// connection for auto-reconnect.
			editor.putBoolean("device_config", false).commit();
			this.connected = false;
			Socket socket = this.activity.contextApp.getSocket();
			if (socket != null) {
				try {
					socket.getOutputStream().close();
				} catch (Exception e) {
				}
				try {
					socket.getInputStream().close();
				} catch (Exception e) {
				}
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
			// Up to four attempts (i = 0 to 3), each after a 1 s pause, with a 1 s connect timeout
			// and a 0.5 s read timeout; cancelling stops the loop. An empty IP skips every attempt
			// without sleeping, so the task ends at once unconnected.
			for (int i = 0; ((i <= 3) && (!isCancelled())); i++) {
				if (TextUtils.isEmpty(this.activity.deviceIp)) {
					continue;
				}
				try {
					Thread.sleep(1000L);
					socket = new Socket();
					socket.connect(new InetSocketAddress(InetAddress.getByName(this.activity.deviceIp), devicePort), 1000);
					socket.setSoTimeout(500);
					this.activity.contextApp.setConnection(socket, this.activity.deviceIp, this.deviceName, devicePort);
					this.activity.sayHello();
					this.activity.contextApp.setSpeakerPort(speakerPort);
					int port;
					if (this.activity.httpServer != null) {
						try {
							long startGetPort = System.currentTimeMillis();
							// Polls for up to 2 s for a positive port; if the binder call throws,
							// the next attempt is tried.
							do {
								port = this.activity.httpServer.getPort();
							} while ((port <= 0) && (System.currentTimeMillis() - startGetPort < 2000L));
						} catch (Exception e) {
							SVProgress.showError(this.activity, "Connect Error:getport");
							continue;
						}
					} else {
						port = this.activity.contextApp.getHttpPort();
					}
					this.activity.sendAuth(port, "onelong");
				} catch (Exception e) {
					Log.e("ecloud", "the exception is:" + e.getMessage());
					continue;
				}
				this.connected = true;
				break;
			}
			// On success, saves the device and the current SSID, so the next onCreate reconnects
			// automatically only on the same Wi-Fi.
			if (this.connected) {
				editor.putString("device_ip", this.activity.deviceIp).commit();
				editor.putString("device_name", this.deviceName).commit();
				editor.putInt("device_port", devicePort).commit();
				editor.putInt("device_speaker_port", speakerPort).commit();
				editor.putBoolean("device_config", true).commit();
				editor.putString("device_network_ssid", this.activity.getWifiSsid()).commit();
			} else {
				editor.putBoolean("device_config", false).commit();
			}
			return Integer.valueOf(this.connected ? 1 : 0);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Failure reopens the finder and shows an error; success posts message 7 to refresh
			// the device name.
			if (result.intValue() == 0) {
				this.activity.openFindDevice();
				SVProgress.showError(this.activity, this.activity.getResources().getString(R.string.connect_err_try_again));
			} else {
				this.activity.handler.sendEmptyMessage(7);
			}
			this.progressDialog.dismiss();
			super.onPostExecute(result);
		}
	}
}
