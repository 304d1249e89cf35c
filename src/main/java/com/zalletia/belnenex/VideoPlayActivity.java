/*
 * Controls playback on a remote box over the socket held by ContextApp: buttons, seeks and key
 * events go out as short text commands ending in a blank line, and a background thread polls the
 * box about every 950 ms for duration, position and volume. The poller writes shared fields
 * (duration, currentPosition, currentVolume, maxVolume) and posts STATUS_* messages, and the
 * handler reads them on the UI thread to update the seek bar, time labels and end-of-media
 * handling. At start the poller reads the server version; above 22, or when no version can be
 * read, it uses queries whose replies carry several key:value fields, otherwise single-value
 * replies. finish() tells the box to finish unless background play was chosen, stops the poller
 * and may close the socket.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.push.FileBrowserFragment;
import com.zalletia.push.MimeTypes;
import com.belnenex.ContextApp;
import com.xming.xmfly.R;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoPlayActivity extends Activity implements
		android.view.View.OnClickListener {

	/**
	 * Position values the box reports instead of a time: ERROR_CHECKOUT makes the handler show a
	 * toast and close, and ERROR_END drives the playlist advance.
	 */
	final static int ERROR_CHECKOUT = -1;
	final static int ERROR_END = -3;
	/**
	 * Message codes posted to handler; for position and duration the matching field is written
	 * before the code is posted.
	 */
	private final static int STATUS_VOLUME = 1;
	private final static int STATUS_PLAYPOSITION = 0;
	private final static int STATUS_DURATION = 2;
	private final static int STATUS_ENDTIME = 3;
	private final static int STATUS_CHANGE_COLOR = 4;

	private WifiManager.WifiLock wifiLock;
	private Vibrator vibrator;
	private Thread updateThread;
	/**
	 * Taken from the needCloseSocket extra; when true, finish() closes the shared socket's streams
	 * and the socket itself.
	 */
	private boolean closeSocketOnFinish;
	/**
	 * Written by finish() on the UI thread and read by the poller, hence volatile; the loop exits
	 * after its current sleep.
	 */
	volatile boolean stopped;
	/**
	 * Chosen once by the poller from the server version, before its loop starts.
	 */
	volatile boolean newProtocol = true;
	/**
	 * Set only by the play-in-background button; it keeps finish() from sending the finish command
	 * to the box.
	 */
	private boolean backgroundPlay = false;

	SeekBar progressBar;
	ImageButton playButton;
	ImageButton pauseButton;
	int currentPosition;
	int duration;
	int knownDuration;
	private StringBuilder formatBuilder;
	private Formatter timeFormatter;
	int currentVolume;
	int maxVolume;
	/**
	 * False while the user drags the seek bar, so polled positions do not move the thumb under the
	 * finger.
	 */
	boolean progressTracking = true;
	/**
	 * True for up to 5 s after the first end-of-media report.
	 */
	boolean endPending;
	/**
	 * Set when a new playlist item opens; the poller then fetches the volume and clears the flag
	 * once a reply parses.
	 */
	protected volatile boolean volumeChanged;
	private TextView titleView;
	private TextView titleHolder;

	// 视频播放列表
	private List<File> playlist = null;
	/**
	 * Index of the current file in playlist; -1 when the start file is not in it, so the first
	 * next step lands on index 0 and the first previous step wraps to the last item.
	 */
	private int playlistIndex;
	private boolean onlineVideo = false;

	ContextApp app;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Pause and play swap which of the two buttons is visible; each control press vibrates for
		// 100 ms.
		case R.id.ibutn_pause:
			sendCommand("pause");
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
			vibrator.vibrate(100);
			break;
		case R.id.ibutn_play:
			sendCommand("play");
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
			vibrator.vibrate(100);
			break;
		case R.id.ibutn_lastitem:
			playPrevious();
			vibrator.vibrate(100);
			break;
		case R.id.ibutn_nextitem:
			playNext();
			vibrator.vibrate(100);
			break;
		case R.id.ibutn_volup:
			adjustVolume(true);
			vibrator.vibrate(100);
			break;
		case R.id.ibutn_voldown:
			adjustVolume(false);
			vibrator.vibrate(100);
			break;
		case R.id.video_back:
			finish();
			break;
		case R.id.ll_videoback:
			finish();
			break;
		// Marks background play before finishing, so finish() sends no finish command.
		case R.id.playinbackground:
			backgroundPlay = true;
			Log.e("devuser", "click playi background.........");
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The Wi-Fi lock is acquired here, before the layout is set, and released in finish().
		final WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
		wifiLock = manager.createWifiLock("remote player video");
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		wifiLock.acquire();
		setContentView(R.layout.remoteplayer_video);

		app = (ContextApp) getApplication();
		final File sourceFile = app.getCurrentFile();
		closeSocketOnFinish = getIntent().getBooleanExtra("needCloseSocket",
				false);

		titleView = (TextView) findViewById(R.id.videotitle);
		if (sourceFile != null) {
			titleView.setText(sourceFile.getName());
		}

		// initViews also starts the poller thread, so the socket is in use from here on.
		initViews();

		// 有播放列表，则启用列表播放
		playlist = FileBrowserFragment.playlist;
		if (playlist != null) {
			playlistIndex = playlist.indexOf(sourceFile);
		}
		// 在线播放模式
		onlineVideo = this.getIntent().getBooleanExtra("online_video", false);
		// Online playback drops the playlist, so next and previous do nothing and an end report
		// closes the activity.
		if (onlineVideo) {
			String title = this.getIntent().getStringExtra("Title");
			titleView.setText(title);
			playlist = null;
		} 
	}

	private void openFile(File file) {
		// Zeroing duration makes the handler ignore duration updates until the poller reports the
		// new file's length.
		duration = 0;
		handler.sendEmptyMessage(STATUS_VOLUME);
		if (app.getSocket() != null) {
			try {

				final String path = file.getAbsolutePath();
				final String mimetype = MimeTypes.getMimeType(path);
				// The command is "Openfile", then "Open <encoded path> <mime type>", then a blank
				// line.
				String command = "Openfile";
				command += "\r\n";
				command += "Open " + URLHelper.encodePath(path) + " " + mimetype;
				command += "\r\n\r\n";
				app.getSocket().getOutputStream().write(command.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void initViews() {
		pauseButton = (ImageButton) findViewById(R.id.ibutn_pause);
		pauseButton.setOnClickListener(this);
		playButton = (ImageButton) findViewById(R.id.ibutn_play);
		playButton.setOnClickListener(this);
		// One builder and Formatter are shared by formatTime for every label.
		formatBuilder = new StringBuilder();
		timeFormatter = new Formatter(formatBuilder, Locale.getDefault());

		lastItemButton = (ImageButton) findViewById(R.id.ibutn_lastitem);
		lastItemButton.setOnClickListener(this);
		nextItemButton = (ImageButton) findViewById(R.id.ibutn_nextitem);
		nextItemButton.setOnClickListener(this);
		volUpButton = (ImageButton) findViewById(R.id.ibutn_volup);
		volUpButton.setOnClickListener(this);
		volDownButton = (ImageButton) findViewById(R.id.ibutn_voldown);
		volDownButton.setOnClickListener(this);
		backButton = (ImageButton) findViewById(R.id.video_back);
		backButton.setOnClickListener(this);
		backLayout = (LinearLayout) findViewById(R.id.ll_videoback);
		backLayout.setOnClickListener(this);
		backgroundButton = (TextView) findViewById(R.id.playinbackground);
		backgroundButton.setOnClickListener(this);

		currentTimeView = (TextView) findViewById(R.id.tv_current);
		maxTimeView = (TextView) findViewById(R.id.tv_max);
		progressBar = (SeekBar) findViewById(R.id.sb_duration);
		progressBar.setProgress(0);
		progressBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// Progress is in milliseconds because the bar's max is set to the duration in
					// ms; after the seek, polled positions apply again and pause replaces play.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						seekTo(seekBar.getProgress());
						progressTracking = true;

						handler.sendEmptyMessage(STATUS_CHANGE_COLOR);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						progressTracking = false;
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

					}
				});

		updateThread = new Thread(new Runnable() {
			public void run() {
				// Fallback restored when there is no socket to read the old timeout from.
				int oldTimeout = 3000;
				if (app.getSocket() != null) {
					try {
						oldTimeout = app.getSocket().getSoTimeout();
						// The 500 ms timeout bounds both the drain and the version query, which
						// both run before the old timeout is restored.
						app.getSocket().setSoTimeout(500);
						// Discarding leftover bytes first keeps an earlier reply from being parsed
						// as the version answer.
						drainInput();
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}
				// A version above 22, or the default 23 on any failure, selects the multi-field
				// queries.
				newProtocol = getServerVersion() > 22;
				if (app.getSocket() != null) {
					try {
						app.getSocket().setSoTimeout(oldTimeout);
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}

				// Each tick asks for the duration, for the position only while the bar is not
				// being dragged, and for the volume only while volumeChanged is set; failed
				// queries are swallowed so one bad reply cannot end the loop.
				while (!stopped) {
					try {
						Thread.sleep(950);
						if (newProtocol) {
							try {
								// In this mode getMediaDuration also posts any position and volume
								// found in the same reply.
								duration = getMediaDuration();
								handler.sendEmptyMessage(STATUS_DURATION);
							} catch (Exception e) {
							}
						} else {
							try {
								duration = getDuration();
								handler.sendEmptyMessage(STATUS_DURATION);
							} catch (Exception e) {
							}
						}

						if (progressTracking) {
							if (newProtocol) {
								try {
									currentPosition = queryPlayStatus();
									handler.sendEmptyMessage(STATUS_PLAYPOSITION);
								} catch (Exception e) {
								}
							} else {
								try {
									currentPosition = getCurrentPos();
									handler.sendEmptyMessage(STATUS_PLAYPOSITION);
								} catch (Exception e) {
								}
							}
						}

						// volumeChanged stays true until a reply splits into two integers, so a
						// failed read is retried next tick; for example "7/15" gives currentVolume
						// 7 and maxVolume 15.
						if (volumeChanged) {
							if (newProtocol) {
								try {
									String reply = getCurrentVolume();
									String[] parts = reply.split("/");
									currentVolume = Integer.valueOf(parts[0]);
									maxVolume = Integer.valueOf(parts[1]);
									handler.sendEmptyMessage(STATUS_VOLUME);
									volumeChanged = false;
								} catch (Exception e) {
								}

							} else {

								try {
									String reply = getVolume();
									String[] parts = reply.split("/");
									currentVolume = Integer.valueOf(parts[0]);
									maxVolume = Integer.valueOf(parts[1]);
									handler.sendEmptyMessage(STATUS_VOLUME);
									volumeChanged = false;
								} catch (Exception e) {
								}
							}
						}
					} catch (InterruptedException e) {
						// An interrupt does not end the loop; only stopped does.
						e.printStackTrace();
					}
				}

			}
		});
		updateThread.start();
		// First duration update; the handler changes nothing unless duration is already positive.
		handler.sendEmptyMessageDelayed(STATUS_DURATION, 1000);

	}

	/**
	 * Sends serverinfo and reads one reply of up to 1024 bytes, returning the number after
	 * "version:". No socket, an I/O error or timeout, or no match all give 23, which the caller
	 * treats as the new protocol.
	 */
	final int getServerVersion() {
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream()
						.write("serverinfo\r\nserverinfo \r\n\r\n".getBytes());
				app.getSocket().getOutputStream().flush();
				final byte[] buf = new byte[1024];
				final int len = app.getSocket().getInputStream().read(buf);
				// A read of -1 at end of stream becomes an empty string instead of an exception
				// that the IOException catch would not handle.
				final String response = new String(buf, 0, Math.max(len, 0));
				final Pattern p = Pattern.compile("version:(\\d+)");
				final Matcher m = p.matcher(response);
				if (m.find()) {
					return Integer.valueOf(m.group(1));
				}
			} catch (IOException e) {

			}
		}
		return 23;
	}

	/**
	 * Sends seekTo with the position in milliseconds; nothing is read back.
	 */
	final void seekTo(int msec) {
		if (app.getSocket() != null) {
			try {
				String cmd = "MediaControl\r\n";
				cmd += "seekTo " + msec;
				cmd += "\r\n\r\n";
				app.getSocket().getOutputStream().write(cmd.getBytes());
				app.getSocket().getOutputStream().flush();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Old-protocol position query: the whole reply, at most 10 bytes, must be a bare integer; any
	 * failure, including a -1 read, returns 0.
	 */
	final int getCurrentPos() {
		int result = 0;
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream()
						.write("MediaControl\r\ngetCurrentPos \r\n\r\n"
								.getBytes());
				app.getSocket().getOutputStream().flush();
				final byte[] buf = new byte[10];
				int len = app.getSocket().getInputStream().read(buf);
				final String response = new String(buf, 0, len);
				result = Integer.valueOf(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * New-protocol position query: the reply of up to 512 bytes is searched for CurrentPosition,
	 * whose negative values are status codes for the handler, and any CurrentVolume or
	 * MediaDuration fields in it are stored and posted at once. Returns 0 when the field is
	 * missing or the exchange fails.
	 */
	final int queryPlayStatus() {
		int result = 0;
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream()
						.write("MediaControl\r\ngetCurrentPosition \r\n\r\n"
								.getBytes());
				app.getSocket().getOutputStream().flush();

				final byte[] buf = new byte[512];
				final int len = app.getSocket().getInputStream().read(buf);
				final String response = new String(buf, 0, len);
				Pattern p = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher m = p.matcher(response);
				if (m.find()) {
					result = Integer.valueOf(m.group(1));
				}

				p = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				m = p.matcher(response);
				if (m.find()) {
					currentVolume = Integer.valueOf(m.group(1));
					maxVolume = Integer.valueOf(m.group(2));
					handler.sendEmptyMessage(STATUS_VOLUME);
				}

				p = Pattern.compile("MediaDuration:(\\d+)");
				m = p.matcher(response);
				if (m.find()) {
					duration = Integer.valueOf(m.group(1));
					handler.sendEmptyMessage(STATUS_DURATION);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	// 实时更新progressbar
	Handler handler = new Handler() {

		// Runs on the thread that created the activity, the UI thread, and reads the fields the
		// poller wrote.
		@Override
		public void handleMessage(final android.os.Message msg) {
			switch (msg.what) {
			case STATUS_DURATION:
				if (knownDuration != duration) {
					if (duration > 0) {
						progressBar.setMax(duration);
						maxTimeView.setText(formatTime(duration));
					}
				}
				break;
			case STATUS_ENDTIME:
				endPending = false;
				break;
			case STATUS_PLAYPOSITION:
				// Only positive positions move the bar; 0, -4 and other unlisted values change
				// nothing.
				if (currentPosition > 0) {
					progressBar.setProgress(currentPosition);
					currentTimeView.setText(formatTime(currentPosition));
				} else if (currentPosition == -4) {
				} else if (currentPosition == ERROR_CHECKOUT) {
					// The toast is followed by finish(), which also sends the finish command
					// unless background play is set.
					Toast.makeText(VideoPlayActivity.this, R.string.checkout,
							Toast.LENGTH_LONG).show();
					finish();
				} else if (currentPosition == ERROR_END) {
					// the first end report arms a 5 s window; a second one inside it advances the playlist
					if (endPending) {
						// Example: reports at 0 s and 0.95 s put the second inside the window, so
						// the next file opens, or the activity closes when there is no playlist; a
						// lone report lapses when STATUS_ENDTIME arrives at 5 s.
						if (!playNext()) {
							finish();
						}
						endPending = false;
					} else {
						endPending = true;
						sendEmptyMessageDelayed(STATUS_ENDTIME, 5000);
					}
				}
				break;
			case STATUS_CHANGE_COLOR:
				// Posted when a seek ends: shows pause and hides play.
				playButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.VISIBLE);
				break;
			}
		}
	};
	private LinearLayout backLayout;
	private TextView backgroundButton;
	private ImageButton volUpButton;
	private ImageButton volDownButton;
	private ImageButton lastItemButton;
	private ImageButton nextItemButton;
	private ImageButton backButton;
	TextView currentTimeView;
	TextView maxTimeView;

	/**
	 * Turns milliseconds into mm:ss, or hh:mm:ss from one hour up: 3,725,000 ms is 3725 s, giving
	 * 01:02:05, while 65,000 ms gives 01:05. Only the handler calls it, on the UI thread; the
	 * builder is cleared first because the Formatter appends to it.
	 */
	final String formatTime(final int time) {
		int seconds, minutes, hours;
		int timeSeconds = time / 1000;
		seconds = timeSeconds % 60;
		minutes = (timeSeconds / 60) % 60;
		hours = timeSeconds / 3600;
		formatBuilder.setLength(0);
		return hours > 0 ? timeFormatter.format("%02d:%02d:%02d", hours,
				minutes, seconds).toString() : timeFormatter.format("%02d:%02d",
				minutes, seconds).toString();
	}

	/**
	 * Old-protocol duration query; the reply, at most 10 bytes, must be a bare integer, else 0 is
	 * returned.
	 */
	final int getDuration() {
		int result = 0;
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream()
						.write("MediaControl\r\ngetDuration \r\n\r\n"
								.getBytes());
				app.getSocket().getOutputStream().flush();

				final byte[] buf = new byte[10];
				final int len = app.getSocket().getInputStream().read(buf);
				final String response = new String(buf, 0, len);
				result = Integer.valueOf(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;

	}

	/**
	 * New-protocol duration query, returning the MediaDuration field or 0. The same reply's
	 * CurrentPosition is applied only while the bar is not dragged, and any volume field is stored
	 * and posted.
	 */
	final int getMediaDuration() {

		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream()
						.write("MediaControl\r\ngetMediaDuration \r\n\r\n"
								.getBytes());
				app.getSocket().getOutputStream().flush();

				final byte[] buf = new byte[1024];
				final int len = app.getSocket().getInputStream().read(buf);
				final String response = new String(buf, 0, len);

				Pattern p = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher m = p.matcher(response);
				if (progressTracking && m.find()) {
					currentPosition = Integer.valueOf(m.group(1));
					handler.sendEmptyMessage(STATUS_PLAYPOSITION);
				}
				p = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				m = p.matcher(response);
				if (m.find()) {
					currentVolume = Integer.valueOf(m.group(1));
					maxVolume = Integer.valueOf(m.group(2));
					handler.sendEmptyMessage(STATUS_VOLUME);
				}
				p = Pattern.compile("MediaDuration:(\\d+)");
				m = p.matcher(response);
				int result = 0;
				if (m.find()) {
					result = Integer.valueOf(m.group(1));
				}
				return result;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;

	}

	/**
	 * Advances through the playlist, wrapping from the last file to index 0, opens the file on the
	 * box and resets title, time labels and bar; volumeChanged makes the poller fetch the volume
	 * again. Returns false with no or an empty playlist, which the end handling turns into
	 * finish().
	 */
	final boolean playNext() {

		if (playlist != null && playlist.size() > 0) {
			playlistIndex++;
			if (playlistIndex >= playlist.size()) {
				playlistIndex = 0;
			}
			File sourceFile = playlist.get(playlistIndex);
			openFile(sourceFile);
			titleView.setText(sourceFile.getName());
			currentTimeView.setText("00:00");
			maxTimeView.setText("00:00");
			progressBar.setProgress(0);
			volumeChanged = true;
			return true;
		}
		return false;
	}

	/**
	 * Same as playNext but stepping back, so index 0 wraps to the last file.
	 */
	private boolean playPrevious() {
		if (playlist != null && playlist.size() > 0) {
			playlistIndex--;
			if (playlistIndex < 0) {
				playlistIndex = playlist.size() - 1;
			}
			File sourceFile = playlist.get(playlistIndex);
			openFile(sourceFile);
			titleView.setText(sourceFile.getName());
			currentTimeView.setText("00:00");
			maxTimeView.setText("00:00");
			progressBar.setProgress(0);
			volumeChanged = true;
			return true;
		}
		return false;
	}

	// reads and discards pending input until the short read timeout or the end of the stream ends the loop
	void drainInput() {
		// Setting the timeout inside the loop holds each read to 500 ms, so the drain ends within
		// 500 ms of the last byte received.
		if (app.getSocket() != null) {
			final byte[] buf = new byte[1024];
			try {
				while (true) {
					app.getSocket().setSoTimeout(500);
					if (app.getSocket().getInputStream().read(buf) < 0) {
						break;
					}
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Forwards an Android key code as "KEYEVENT", the code and a blank line; nothing is read back.
	 */
	public void sendKeyEvent(int keyNum) {
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				String command = "KEYEVENT";
				command += "\r\n";
				command += keyNum;
				command += "\r\n\r\n";
				socket.getOutputStream().write(command.getBytes());
				socket.getOutputStream().flush();

			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}

	// volume key up down event
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys go to the box and return true, consuming the event so the phone's own volume
		// is not changed; other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Releases the Wi-Fi lock with errors ignored, sends finish to the box twice 200 ms apart
	 * unless background play was chosen, sets stopped so the poller exits, then finishes and, if
	 * the start intent asked, closes the socket. The 200 ms sleep blocks the calling thread, which
	 * is the UI thread for each call shown.
	 */
	@Override
	public void finish() {
		try {
			wifiLock.release();
		} catch (final Exception e) {
		}
		if (!backgroundPlay) {
			sendCommand("finish");
		}
		stopped = true;
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (!backgroundPlay) {
			sendCommand("finish");
		}
		stopped = true;
		super.finish();
		if (closeSocketOnFinish && app.getSocket() != null) {
			try {
				app.getSocket().getInputStream().close();
				app.getSocket().getOutputStream().close();
				app.getSocket().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Wraps a verb as "MediaControl", the verb plus a space, and a blank line, then flushes; no
	 * reply is read.
	 */
	private void sendCommand(String command) {
		if (app.getSocket() != null) {
			try {
				String cmd = "MediaControl";
				cmd += "\r\n";
				cmd += command + " ";
				cmd += "\r\n\r\n";
				app.getSocket().getOutputStream().write(cmd.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * New-protocol volume query returning "current/max"; it also applies any position (when not
	 * dragging) and duration found in the same reply. A reply holding CurrentVolume:7/15 returns
	 * "7/15"; with no volume field the raw reply is returned and the caller's split or parse
	 * fails; with no socket the result is "0/0".
	 */
	public String getCurrentVolume() {
		String result = "0/0";
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream()
						.write("MediaControl\r\ngetCurrentVolume \r\n\r\n"
								.getBytes());
				app.getSocket().getOutputStream().flush();
				final byte[] buf = new byte[1024];
				final int len = app.getSocket().getInputStream().read(buf);
				final String response = new String(buf, 0, len);
				result = response;

				Pattern p = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher m = p.matcher(response);
				if (progressTracking && m.find()) {
					currentPosition = Integer.valueOf(m.group(1));
					handler.sendEmptyMessage(STATUS_PLAYPOSITION);
				}
				p = Pattern.compile("MediaDuration:(\\d+)");
				m = p.matcher(response);
				if (m.find()) {
					duration = Integer.valueOf(m.group(1));
					handler.sendEmptyMessage(STATUS_DURATION);
				}
				p = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				m = p.matcher(response);
				if (m.find()) {
					result = m.group(0).replace("CurrentVolume:", "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Old-protocol volume query: returns the raw reply of at most 10 bytes, read by the caller as
	 * "current/max", or "0/0" when there is no socket or the exchange fails.
	 */
	public String getVolume() {
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream()
						.write("MediaControl\r\ngetVolume \r\n\r\n".getBytes());
				app.getSocket().getOutputStream().flush();
				final byte[] buf = new byte[10];
				final int len = app.getSocket().getInputStream().read(buf);
				return new String(buf, 0, len);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return "0/0";
	}

	/**
	 * The on-screen volume buttons send the same key events as the hardware volume keys, not a
	 * MediaControl command.
	 */
	private void adjustVolume(boolean up) {
		if (up) {
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP); // up
		} else {
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN); // down
		}
	}

}
