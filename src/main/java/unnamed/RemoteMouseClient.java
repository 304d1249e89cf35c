/*
 * Encodes remote-control commands as CRLF-separated text and writes them to the socket held by the
 * application object. Each message is a command word, its fields each followed by CRLF, and a
 * closing blank line; when getSocket returns null the message is dropped without notice, and write
 * errors are only printed. Touch coordinates are multiplied by scaleX and scaleY, which the
 * setScale methods derive from the remote resolution divided by the local view or display size.
 * One shared lastSendTime limits MOVE-type messages to one per 55 ms across the air mouse,
 * gyroscope, slide and mirror touch paths.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.belnenex.ContextApp;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoteMouseClient {

	private static final String KEY_EVENT = "KEYEVENT";
	private static final String TOUCH_EVENT = "TOUCHEVENT";
	private static final String CONTENT_CMD = "CONTENT";
	private static final String SWITCH_EVENT = "SWICHEVENT";
	private static final String MOUSE_ENABLE_EVENT = "MOUSEENABLEEVENT";
	private static final String START_BROWSER_EVENT = "STARTBROWSEREVENT";
	private static final String SET_MUTE_EVENT = "SETMUTEEVENT";
	private static final String GET_FB_INFO = "GETFBINFO";
	private static final String START_APP_EVENT = "STARTAPPEVNET";
	private static final String AIR_MOUSE_EVENT = "AIRMOUSEEVNET";
	private static final String AIR_CLICK_EVENT = "AIRCLICKEVENT";
	private static final String GYROSCOPE_EVENT = "GYROSCOPEEVENT";
	private static final String MIRROR_TOUCH_EVENT = "MIRRORTOUCHEVENT";
	private static final String SLIDE_EVENT = "SLIDEEVENT";
	/**
	 * Time of the last throttled send; shared by every MOVE path, so a move on one path can
	 * suppress a move on another within 55 ms.
	 */
	private long lastSendTime = 0;
	float scaleX = 1;
	float scaleY = 1;
	/**
	 * Remote resolution, 1280x720 until ScreenSizeFetcher replaces it; a value of 0 or below makes
	 * setScaleFromDisplay ask the remote side.
	 */
	int remoteWidth = 1280;
	int remoteHeight = 720;
	/**
	 * Remaining size-query attempts; ScreenSizeFetcher decrements it and nothing here restores it.
	 */
	int retryCount = 3;

	/**
	 * Set by sendSwitchEvent; the value 1 makes sendTouch send mirror touch messages.
	 */
	private int mirrorMode = 0;
	/**
	 * Held by ScreenSizeFetcher so only one fetch queries and rescales at a time.
	 */
	final Lock lock = new ReentrantLock();
	ContextApp app;
	Context context;

	public RemoteMouseClient(ContextApp app) {
		this.app = app;
		context = app.getApplicationContext();
	}

	/**
	 * Reports landscape only for a landscape configuration; every other orientation comes back as
	 * portrait.
	 */
	private int getOrientation() {
		if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				return Configuration.ORIENTATION_PORTRAIT;
			}
			return Configuration.ORIENTATION_PORTRAIT;
		}
		return Configuration.ORIENTATION_LANDSCAPE;
	}

	// Reads and discards pending input until a read times out.
	void drainInput() {
		if (app.getSocket() != null) {
			byte[] buffer = new byte[1024];
			try {
				while (true) {
					// Each read blocks at most 500 ms; the loop has no break, so it ends only
					// through the swallowed exception raised when a read times out or fails, and
					// leaves the 500 ms timeout set.
					app.getSocket().setSoTimeout(500);
					app.getSocket().getInputStream().read(buffer);
				}
			} catch (IOException e) {
			}
		}
	}

	public void setScaleFromDisplay(float x, float y) {
		scaleX = x;
		scaleY = y;
		// An unknown remote size sends the query and rescale to a background thread; otherwise the
		// scale is computed here against the full display size.
		if (remoteWidth <= 0 || remoteHeight <= 0) {
			new ScreenSizeFetcher(this).start();
		} else {
			WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			try {
				DisplayMetrics dm = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(dm);
				int width = dm.widthPixels;
				int height = dm.heightPixels;
				// Example: base 1, remote 1280 and a display 1080 px wide give 1280 / 1080, about
				// 1.185.
				scaleX = scaleX * remoteWidth / width;
				scaleY = scaleY * remoteHeight / height;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void sendAirMouse(float x, float y, int event) {
		Socket server = app.getSocket();
		if (event == MotionEvent.ACTION_MOVE) {
			// Drops a MOVE arriving within 55 ms of the last throttled send; DOWN, UP and other
			// events always go out.
			if (System.currentTimeMillis() - lastSendTime <= 55) {
				return;
			}
			lastSendTime = System.currentTimeMillis();
		}
		if (server != null) {
			try {
				String data = AIR_MOUSE_EVENT + "\r\n" + x + "\r\n" + y + "\r\n" + event + "\r\n" + "\r\n";
				server.getOutputStream().write(data.getBytes());
				server.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void setScaleForResolution(float scaleX, float scaleY, int width, int height) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		// Base factor times remote size over view size, e.g. base 1, remote 1280 and a 640 px view
		// give 2; a width or height of 0 makes the factor infinite.
		this.scaleX = this.scaleX * remoteWidth / width;
		this.scaleY = this.scaleY * remoteHeight / height;
	}

	/**
	 * 设置鼠标是否可用
	 * 
	 * @param enable
	 *            如果为1，鼠标可用 如果为0， 鼠标不可用
	 */
	public void sendMouseEnable(int enable) {
		try {
			Socket server = app.getSocket();
			if (server != null) {
				String data = MOUSE_ENABLE_EVENT + "\r\n" + enable + "\r\n" + "\r\n";
				server.getOutputStream().write(data.getBytes());
				server.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendTouch(MotionEvent event) {
		StringBuilder sdb = new StringBuilder();
		int action = event.getAction();
		int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;
		// Mirror mode changes the command word, and only mirror-mode moves are throttled.
		if (mirrorMode == 1) {
			sdb.append(MIRROR_TOUCH_EVENT + "\r\n" + action);
		} else {
			sdb.append(TOUCH_EVENT + "\r\n" + action);
		}
		if (action == MotionEvent.ACTION_MOVE && mirrorMode == 1) {
			if (System.currentTimeMillis() - lastSendTime <= 55) {
				return;
			}
			lastSendTime = System.currentTimeMillis();
		}
		sdb.append("\r\n");
		sdb.append("[");

		// Each pointer becomes ={x,y} in remote coordinates with no separator, e.g. two fingers
		// give [={10.0,20.0}={30.0,40.0}].
		for (int i = 0; i < event.getPointerCount(); i++) {
			sdb.append("={").append(event.getX(i) * scaleX);
			sdb.append("," + event.getY(i) * scaleY);
			sdb.append("}");
		}
		sdb.append("]\r\n\r\n");
		try {
			Socket server = app.getSocket();
			if (server != null) {
				String data = sdb.toString();
				server.getOutputStream().write(data.getBytes());
				server.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendSlide(MotionEvent event, int type) {
		StringBuilder sdb = new StringBuilder();
		int action = event.getAction();
		int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;
		// type tells the receiver which strip slid: the listeners pass 0 for the bottom strip and
		// 1 for the right.
		sdb.append(SLIDE_EVENT + "\r\n" + type + "\r\n" + action);
		// Unlike sendTouch, every slide MOVE is throttled regardless of mirror mode.
		if (action == MotionEvent.ACTION_MOVE) {
			if (System.currentTimeMillis() - lastSendTime <= 55) {
				return;
			}
			lastSendTime = System.currentTimeMillis();
		}
		sdb.append("\r\n");
		sdb.append("[");

		for (int i = 0; i < event.getPointerCount(); i++) {
			sdb.append("={").append(event.getX(i) * scaleX);
			sdb.append("," + event.getY(i) * scaleY);
			sdb.append("}");
		}
		sdb.append("]\r\n\r\n");
		try {
			Socket server = app.getSocket();
			if (server != null) {
				String data = sdb.toString();
				server.getOutputStream().write(data.getBytes());
				server.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendContent(String url, int flag) {
		try {
			Socket server = app.getSocket();
			if (server != null) {
				String data = CONTENT_CMD + "\r\n" + flag + "\r\n" + url + "\r\n" + "\r\n";
				server.getOutputStream().write(data.getBytes());
				server.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The pattern must match the whole string, so only digits pass; an empty string also matches.
	 */
	public boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}

	public void startBrowser() {
		try {
			Socket server = app.getSocket();
			if (server != null) {
				String data = START_BROWSER_EVENT + "\r\n" + 1 + "\r\n" + "\r\n";
				server.getOutputStream().write(data.getBytes());
				server.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendGyroscope(float x, float y, int event) {
		Socket server = app.getSocket();
		if (event == MotionEvent.ACTION_MOVE) {
			if (System.currentTimeMillis() - lastSendTime <= 55) {
				return;
			}
			lastSendTime = System.currentTimeMillis();
		}
		if (server != null) {
			try {
				String data = GYROSCOPE_EVENT + "\r\n" + x + "\r\n" + y + "\r\n" + event + "\r\n" + "\r\n";
				server.getOutputStream().write(data.getBytes());
				server.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The mode is stored before sending, so sendTouch changes format even when no socket is
	 * connected.
	 */
	public void sendSwitchEvent(int mode) {
		mirrorMode = mode;
		try {
			Socket server = app.getSocket();
			if (server != null) {
				String data = SWITCH_EVENT + "\r\n" + mode + "\r\n" + "\r\n";
				server.getOutputStream().write(data.getBytes());
				server.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void startApp(String s) {
		try {
			Socket server = app.getSocket();
			if (server != null) {
				String data = START_APP_EVENT + "\r\n" + s + "\r\n" + "\r\n";
				server.getOutputStream().write(data.getBytes());
				server.getOutputStream().flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setMute() {
		try {
			Socket server = app.getSocket();
			if (server != null) {
				String data = SET_MUTE_EVENT + "\r\n1\r\n" + "\r\n";
				server.getOutputStream().write(data.getBytes());
				server.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendKey(int keyCode) {
		try {
			Socket server = app.getSocket();
			if (server != null) {
				String data = KEY_EVENT + "\r\n" + keyCode + "\r\n" + "\r\n";
				server.getOutputStream().write(data.getBytes());
				server.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void uninstallApp(String packageName) {
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				String cmd = "uninstallApp" + "\r\n" + packageName + "\r\n" + "\r\n";
				socket.getOutputStream().write(cmd.getBytes());
				socket.getOutputStream().flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void sendAirClick() {
		Socket server = app.getSocket();
		// Writes while holding the application object's monitor; the other send methods here take
		// no lock.
		synchronized (app) {
			if (server != null) {
				try {
					String data = AIR_CLICK_EVENT + "\r\n" + 1 + "\r\n" + "\r\n";
					server.getOutputStream().write(data.getBytes());
					server.getOutputStream().flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * set the device(s) volume.
	 * 
	 * @param volume
	 *            the volume to be changed
	 */
	public void setVolume(int volume) {
		if (app.getSocket() != null) {
			try {
				// Volume goes as a space-separated line under the MediaControl word instead of a
				// field of its own.
				String cmd = "setVolume " + volume + "\r\n" + "\r\n";
				String message = "MediaControl" + "\r\n" + cmd;
				app.getSocket().getOutputStream().write(message.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
