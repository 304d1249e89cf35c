/*
 * Remote-control screen for media playing on another device, driven over the single socket held by
 * the application object. Every command is a text frame: a header line such as MediaControl, a
 * command line, then a blank line. A background thread first discards stale input, asks the server
 * for its version to choose the reply format, then polls duration, position and volume about once
 * a second. The results go into shared fields, and empty messages to the handler carry them onto
 * the UI thread. The socket exchanges are synchronized on the activity so that one request's reply
 * is not read by another caller.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletia.push.FileBrowserFragment;
import com.zalletia.push.MimeTypes;
import com.belnenex.ContextApp;
import com.xming.xmfly.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Formatter;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.DebugLog;

/**
 * Owns the player screen and the poll thread; the fields below are written by the poll thread and
 * read on the UI thread, or the other way round.
 */
@SuppressLint("HandlerLeak")
public class RemotePlayer extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{

	ImageButton pauseButton;
	private ImageButton backButton;
	ImageButton playButton;
	TextView totalTimeView;
	TextView titleView ;
	private WifiManager.WifiLock wifiLock;
	
	private ImageButton rewindButton;
	private ImageButton fastForwardButton;
	private ImageButton prevButton;
	private ImageButton nextButton;
	private ImageButton loopButton;
	private ImageButton randomButton;
	private ImageButton loopOneButton;

	SeekBar volumeSeekBar;
	SeekBar progressSeekBar;
	TextView currentTimeView;
	
	/**
	 * Handler message codes; the literal 3 is a fourth code, sent after a seek to show the pause
	 * button.
	 */
	private static final int MSG_POSITION = 0;
	private static final int MSG_VOLUME = 1;
	private static final int MSG_DURATION = 2;
	/**
	 * 0 reopens the current file, 1 moves on in list order and wraps to the start, 2 picks a
	 * random index; cyclePlayMode steps through them.
	 */
	int playMode = 1;
	/**
	 * Cleared while the user drags the progress bar, so polls and replies do not move the bar
	 * under the finger.
	 */
	boolean trackingPosition = true;
	/**
	 * -1 means no stall is being timed; otherwise it holds the time in ms at which a -3 or -1
	 * position was first seen.
	 */
	long stalledSince = -1;
	volatile boolean finishing;
	private long lastClickTime;
	ContextApp app;
	/**
	 * Taken from the "needCloseSocket" intent extra; only then does finish close the socket.
	 */
	boolean closeSocketOnFinish;
	/**
	 * Set by the poll thread after the version probe: versions above 22 use the tagged reply
	 * format, lower ones plain numbers.
	 */
	volatile boolean newProtocol = true;
	
	private ListView musicList;
	int position;
	int duration;
	int lastDuration;
	int volume;
	int maxVolume;
	/**
	 * Set after a volume change or a track change; it forces the poll loop to read the volume
	 * again even once the maximum is known.
	 */
	protected volatile boolean volumeChanged;
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Positive positions update the bar and label; -2, -4, -3 and -1 are control codes
			// handled below.
			if(msg.what == MSG_POSITION){
				if(position>0) {
					progressSeekBar.setProgress(position);
					currentTimeView = (TextView)findViewById(R.id.time_current);
					currentTimeView.setText(formatTime(position));
					// Any normal position ends stall timing, so only an unbroken run of -3/-1
					// replies can close the screen.
					stalledSince = -1;
				} 
				else if(position == -2)
				{
					// On -2 the next track is chosen by playMode: mode 1 goes through playNext,
					// mode 0 reopens the file at currentIndex, mode 2 opens a random one.
					if(playMode == 1)
						playNext();
					else if(playMode == 0){
						File file = (File) playlistAdapter.getItem(currentIndex);
						openFile(file);
						titleView.setText(file.getName());
						playlistAdapter.notifyDataSetChanged();
					}
					else if(playMode == 2)
					{
						Random rand = new Random();
						// Random.nextInt needs a list of at least one file; with zero files it
						// throws IllegalArgumentException.
						currentIndex = rand.nextInt(playlistAdapter.files.size());
						File file = (File) playlistAdapter.getItem(currentIndex);
						openFile(file);
						titleView.setText(file.getName());
						playlistAdapter.notifyDataSetChanged();
					}
					stalledSince = -1;
				}

				else if(position == -4){
					playPrevious();
					stalledSince = -1;
				}
				else if(position == -3 || position == -1) {
					// The clock starts on the first -3/-1 reply; with polls about 950 ms apart and
					// a stall starting at t=0, the first poll at or after 10000 ms (around the
					// eleventh) closes the screen, after a toast when the code is -1.
					if(stalledSince == -1) stalledSince = System.currentTimeMillis();
					if(System.currentTimeMillis() - stalledSince >= 10 * 1000) {
						if(position == -1) {
							SVProgress.show(getApplicationContext(),getString(R.string.checkout));
						}

						finish();
					}
		        }
		    } else if(msg.what == MSG_VOLUME){
		    	// Applies the volume and maximum that the poll thread or a reply parser stored.
		    	volumeSeekBar.setMax(maxVolume);
				volumeSeekBar.setProgress(volume);
		    } else if(msg.what == MSG_DURATION){
		    	if(lastDuration != duration) {
		    		// A duration of 0 from a failed or untagged query leaves the bar maximum and
		    		// the total label as they were.
		    		if(duration > 0) {
			    		progressSeekBar.setMax(duration);
			    		totalTimeView.setText(formatTime(duration));
		    		}
		    	}
		    } else if(msg.what == 3){
		    	// playback continues after seeking
		    	playButton.setVisibility(View.GONE);
	    		pauseButton.setVisibility(View.VISIBLE);
		    }
		}
	};

	/**
	 * Index into playlistAdapter of the file playing now; set at create, on item click and by
	 * next/previous.
	 */
	int currentIndex = 0;
	/**
	 * formatTime writes into formatBuilder through this Formatter; both are used only from the UI
	 * thread.
	 */
	private Formatter formatter;
	private StringBuilder formatBuilder;
	
	/**
	 * Starts playback of a file on the server: clears the duration, asks the handler to refresh
	 * the volume bar, then sends an Openfile frame holding the encoded path and the MIME type.
	 * Write errors are printed and dropped.
	 */
	private void openFile(File file){
		duration = 0;
		handler.sendEmptyMessage(MSG_VOLUME);
		if(app.getSocket() != null){
			try {
				String path = file.getAbsolutePath();
				path = URLHelper.encodePath(path);
				String mime = MimeTypes.getMimeType(file.getAbsolutePath());
				String cmd = "Openfile\r\n"+"Open "+path+" "+mime+"\r\n\r\n";
				OutputStream out = app.getSocket().getOutputStream();
				out.write(cmd.getBytes());
				DebugLog.d("in open file,we send socket to server---+file path=="+file.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Wraps a control word in a MediaControl frame, e.g. "pause" becomes "MediaControl\r\npause
	 * \r\n\r\n"; nothing is read back.
	 */
	private void sendCommand(String command){
		try {
			if(app.getSocket() != null){
				String cmd = "MediaControl\r\n"+command+" \r\n\r\n";
				OutputStream out = app.getSocket().getOutputStream();
				out.write(cmd.getBytes());
				out.flush();
			}	
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
    /**
     * Splits milliseconds into fields: 3725000 ms is 3725 s, so 1 hour, 2 minutes, 5 seconds gives
     * "01:02:05"; 65000 ms has no hours and gives "01:05".
     */
    final String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        // The Formatter appends to the shared builder, so without this reset each result would
        // contain all earlier ones.
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString()
                         : formatter.format("%02d:%02d", minutes, seconds).toString();
    }	
	private Thread progressThread;
	
	/**
	 * Binds the buttons and bars, creates the Formatter before any queued message can call
	 * formatTime, wires the seek bars, and starts the poll thread.
	 */
	private void initViews(){
		backButton = (ImageButton)this.findViewById(R.id.back);
		backButton.setOnClickListener(this);
		pauseButton = (ImageButton)this.findViewById(R.id.pause);
		pauseButton.setOnClickListener(this);
		playButton = (ImageButton)this.findViewById(R.id.play);
		playButton.setOnClickListener(this);
		totalTimeView = (TextView)this.findViewById(R.id.time);
		formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

		
		rewindButton = (ImageButton)this.findViewById(R.id.rew);
		rewindButton.setOnClickListener(this);
		fastForwardButton = (ImageButton)this.findViewById(R.id.ffwd);
		fastForwardButton.setOnClickListener(this);
		prevButton = (ImageButton)this.findViewById(R.id.prev);
		prevButton.setOnClickListener(this);
		nextButton = (ImageButton)this.findViewById(R.id.next);
		nextButton.setOnClickListener(this);
		musicList = (ListView)this.findViewById(R.id.listmusic);
		loopOneButton = (ImageButton)this.findViewById(R.id.music_loop_one);
		loopOneButton.setOnClickListener(this);
		loopButton = (ImageButton)this.findViewById(R.id.music_loop);
		loopButton.setOnClickListener(this);
		randomButton = (ImageButton)this.findViewById(R.id.music_random);
		randomButton.setOnClickListener(this);
		musicList.setOnItemClickListener(this);
		
		volumeSeekBar = (SeekBar)findViewById(R.id.volumn_progress);
		volumeSeekBar.setProgress(0);
		progressSeekBar = (SeekBar)findViewById(R.id.mediacontroller_progress);
		progressSeekBar.setProgress(0);
		handler.sendEmptyMessageDelayed(MSG_VOLUME, 1000);
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    }
			
			@Override
		    public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
		    public void onStopTrackingTouch(SeekBar seekBar) {
		    	// The volume is sent only on release, not on each step of the drag.
		    	setVolume(seekBar.getProgress());
		    }
		});
		
		progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    }
			
			@Override
		    public void onStartTrackingTouch(SeekBar seekBar) {
				trackingPosition = false;
			}
			
			@Override
		    public void onStopTrackingTouch(SeekBar seekBar) {
				// The bar's progress is in the same units as the polled position, since both come
				// from the position replies; after the seek, polling resumes and message 3 shows
				// the pause button.
				seekTo(seekBar.getProgress());
				trackingPosition = true;
				handler.sendEmptyMessage(3);
		    }
		});
		
		progressThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Kept only if there is no socket; otherwise replaced by the socket's own timeout
				// so it can be restored after the probe.
				int oldTimeout = 3000;
				if(app.getSocket() != null) {
					try {
						oldTimeout = app.getSocket().getSoTimeout();
						// A 500 ms timeout stops the drain and the version read from blocking;
						// drainInput discards stale bytes so they are not taken as the version
						// reply.
						app.getSocket().setSoTimeout(500);
						drainInput();
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}
				// Returns 23 when there is no socket, no reply or no "version:" tag, so the tagged
				// protocol is the default; "version:22" selects the plain one.
				int serverVer = getServerVersion();
				
				newProtocol = serverVer > 22;
				
				if(app.getSocket() != null) {
					try {
						app.getSocket().setSoTimeout(oldTimeout);
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}
				
				// Runs until finish sets finishing; each pass sleeps about 950 ms. Every query
				// sits in its own try so one failed exchange does not end the loop.
				while (!finishing) {
					try {
			        	Thread.sleep(950);
			        	// The tagged duration reply also carries position and volume, applied
			        	// inside queryMediaDuration; the plain reply is a bare number.
			        	if(newProtocol) {
			        		try {
			        			duration = queryMediaDuration();
			        			handler.sendEmptyMessage(MSG_DURATION);
			        		} catch(Exception ex) {}
			        	} else {
			        		try {
			        			duration = queryDuration();
			        			handler.sendEmptyMessage(MSG_DURATION);
			        		} catch(Exception ex) {}
			        	}
			        	// Position is polled only while the bar is not being dragged.
			        	if(trackingPosition) {
			        		if(newProtocol) {
			        			try {
			        				position = queryPosition();
					        		handler.sendEmptyMessage(MSG_POSITION);
			        			} catch(Exception ex) {}
			        		} else {
			        			try {
						        	position = queryPlaybackPosition();
						        	handler.sendEmptyMessage(MSG_POSITION);
			        			} catch(Exception ex) {}
			        		}
			        	}
			        	
			        	// Once a maximum of 10 or more is known, the volume is not read again
			        	// until volumeChanged is set; e.g. after a first reply of 7/15 later
			        	// passes skip this part.
			        	if(volumeSeekBar.getMax() >= 10 && !volumeChanged) continue;
			        	
			        	if(newProtocol) {
			        		try {
				        		String reply = getCurrentVolume();
					        	// A reply "7/15" gives volume 7 and maximum 15; without a slash
					        	// parts[1] throws, volumeChanged stays set, and the next pass
					        	// tries again.
					        	String[] parts = reply.split("/");
					        	volume = Integer.valueOf(parts[0]);
					        	maxVolume = Integer.valueOf(parts[1]);
					        	handler.sendEmptyMessage(MSG_VOLUME);
	
					        	volumeChanged = false;
				        	} catch(Exception ex) { }
			        	} else {
			        		try {
				        		String reply = getVolume();
					        	String[] parts = reply.split("/");
					        	volume = Integer.valueOf(parts[0]);
					        	maxVolume = Integer.valueOf(parts[1]);
					        	handler.sendEmptyMessage(MSG_VOLUME);
	
					        	volumeChanged = false;
				        	} catch(Exception ex) { }
			        	}
			        	
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		progressThread.start();
		// First duration message, a second after start, before the first poll has run.
		handler.sendEmptyMessageDelayed(MSG_DURATION, 1000);
	}
	
	/**
	 * Sends a serverinfo frame and reads once, up to 1024 bytes; Math.max turns a read of -1 at
	 * end of stream into an empty string. A read timeout is an IOException, so the default 23 is
	 * returned.
	 */
	final synchronized int getServerVersion() {
		int serverVer = 23;
		if(app.getSocket() != null) {
			try {
				OutputStream out = app.getSocket().getOutputStream();
				out.write("serverinfo\r\nserverinfo \r\n\r\n".getBytes());
				out.flush();
				byte[] bytes = new byte[1024];
				InputStream in = app.getSocket().getInputStream();
				int read = in.read(bytes);
				
				String result = new String(bytes, 0, Math.max(read, 0));
				
				Matcher m = Pattern.compile("version:(\\d+)").matcher(result);
				
				if(m.find()) {
					serverVer = Integer.valueOf(m.group(1));
				}
				
			} catch (IOException e) {
			}
		}
		return serverVer;
	}
	
	/**
	 * Write-only command; no reply is read, so it is not synchronized with the query methods.
	 */
	final void seekTo(int msec) {
		if(app.getSocket() != null){
			try {
				String cmd = "MediaControl\r\nseekTo "+msec+"\r\n\r\n";
				OutputStream out = app.getSocket().getOutputStream();
				out.write(cmd.getBytes());
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Plain-protocol position: the reply is a bare integer of up to 10 bytes, e.g. "123456". A
	 * read of -1 or a non-number throws inside the try, and 0 is returned.
	 */
	final synchronized int queryPlaybackPosition() {
		int playback = 0;
		try {
			if(app.getSocket() != null){
				OutputStream out = app.getSocket().getOutputStream();
				String cmd = "MediaControl\r\ngetCurrentPos \r\n\r\n";
				out.write(cmd.getBytes());
				out.flush();
				byte[] data = new byte[10];
				int read = app.getSocket().getInputStream().read(data);
				
				playback = Integer.valueOf(new String(data, 0, read));
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} 
		return playback;
	}
	
	/**
	 * volumeChanged makes the poll loop read back the volume the server actually applied.
	 */
	final void setVolume(int value) {
		try {
			if(app.getSocket() != null){
				String cmd = "MediaControl\r\nsetVolume "+value+"\r\n\r\n";
				OutputStream out = app.getSocket().getOutputStream();
				out.write(cmd.getBytes());
				out.flush();
				volumeChanged = true;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Tagged-protocol position: a reply such as "CurrentPosition:-2 CurrentVolume:5/15
	 * MediaDuration:240000" returns -2 and, as side effects, sets volume 5, maximum 15 and
	 * duration 240000 and posts them. A missing position tag returns 0.
	 */
	final synchronized int queryPosition() {
		int result = 0;
		try {
			if(app.getSocket() != null){
				OutputStream out = app.getSocket().getOutputStream();
				String cmd = "MediaControl\r\ngetCurrentPosition \r\n\r\n";
				out.write(cmd.getBytes());
				out.flush();
				byte[] data = new byte[512];
				InputStream in = app.getSocket().getInputStream();
				int read = in.read(data);
				String response = new String(data,0,read);
				Pattern p = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher m = p.matcher(response);
				if(m.find()){
					result = Integer.valueOf(m.group(1));
				}
				
				p = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				m = p.matcher(response);
				if(m.find()){
					volume = Integer.valueOf(m.group(1));
					maxVolume = Integer.valueOf(m.group(2));
					handler.sendEmptyMessage(MSG_VOLUME);
				}
				
				p = Pattern.compile("MediaDuration:(\\d+)");
				m = p.matcher(response);
				if(m.find()){
					duration = Integer.valueOf(m.group(1));
					handler.sendEmptyMessage(MSG_DURATION);
				}
			}
		} catch (Exception e) {
		  e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Plain-protocol duration: a bare integer of up to 10 bytes, or 0 on any failure; the local
	 * variable hides the field, which the caller assigns.
	 */
	final synchronized int queryDuration() {
		int duration = 0;
		try {
			if(app.getSocket() != null){
				OutputStream out = app.getSocket().getOutputStream();
				String cmd = "MediaControl\r\ngetDuration \r\n\r\n";
				out.write(cmd.getBytes());
				out.flush();
				byte[] msg = new byte[10];
				int read = app.getSocket().getInputStream().read(msg);

				duration = Integer.valueOf(new String(msg, 0, read));
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} 
		return duration;
	}

	/**
	 * Tagged-protocol duration: returns the MediaDuration value, or 0 when the tag is missing or
	 * the exchange fails. The caller stores that return in the duration field, and the handler
	 * ignores 0.
	 */
	final synchronized int queryMediaDuration() {
		int duration = 0;
		try {
			if(app.getSocket() != null){
				OutputStream out = app.getSocket().getOutputStream();
				String cmd = "MediaControl\r\ngetMediaDuration \r\n\r\n";
				out.write(cmd.getBytes());
				out.flush();
				byte[] msg = new byte[1024];
				int read = app.getSocket().getInputStream().read(msg);
				String result = new String(msg, 0, read);

	        	// This reply also carries the position, which is updated and posted here unless the
	        	// user is dragging the seek bar.
	        	Matcher m = Pattern.compile("CurrentPosition:(-?\\d+)").matcher(result);
				
				if(trackingPosition && m.find()) {
					position = Integer.valueOf(m.group(1));
					handler.sendEmptyMessage(MSG_POSITION);
				}
				
				m = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)").matcher(result);
	        	
	        	if(m.find()){
					volume = Integer.valueOf(m.group(1));
					maxVolume = Integer.valueOf(m.group(2));
					handler.sendEmptyMessage(MSG_VOLUME);
				}
				
	        	m = Pattern.compile("MediaDuration:(\\d+)").matcher(result);
	        	
				if(m.find()){
					duration = Integer.valueOf(m.group(1));
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} 
		return duration;
	}
	
	/**
	 * Created in onCreate only for audio files; for other files it stays null, and playNext and
	 * playPrevious return early.
	 */
	AudioListAdapter playlistAdapter;
	
	/**
	 * Advances 1 to 2 to 0 to 1, updating the loop and random button images and showing a toast
	 * for the new mode.
	 */
	private void cyclePlayMode() {
		playMode ++;
		if(playMode > 2) playMode = 0;
		switch(playMode) {
			case 0:
				randomButton.setImageResource(R.drawable.button_random_off);
				loopButton.setImageResource(R.drawable.button_single_on);
				SVProgress.show(getApplicationContext(), getString(R.string.keep));
				break;
			case 1:
				loopButton.setImageResource(R.drawable.button_order_on);
				SVProgress.show(getApplicationContext(), getString(R.string.goon));
				break;
			case 2: {
				SVProgress.show(getApplicationContext(), getString(R.string.random));
				loopButton.setImageResource(R.drawable.button_order_off);
				randomButton.setImageResource(R.drawable.button_random_on);
				break;
			}
		}
	}
	
	/**
	 * In mode 1 the index wraps: with 5 files, index 4 goes to 0 and index 2 goes to 3. Mode 0
	 * keeps the index, so the same file is reopened; mode 2 takes a random index.
	 */
	final void playNext() {
		if(playlistAdapter == null) return;
		if(playMode == 0) currentIndex = currentIndex;
		else if(playMode == 2){
			Random rand = new Random();
			currentIndex = rand.nextInt(playlistAdapter.files.size());
		}
		else if(currentIndex == playlistAdapter.files.size()-1){
			currentIndex = 0;
		}
		else if(currentIndex < playlistAdapter.files.size()-1 && currentIndex >= 0){
			currentIndex ++;
		}
		
		File file = ((File) playlistAdapter.getItem(currentIndex));
		openFile(file);
		titleView.setText(file.getName());
		playlistAdapter.notifyDataSetChanged();

		// A new track can have a different volume, so the poll loop is made to read it again.
		volumeChanged = true;
	}
	
	/**
	 * In mode 1 it steps back one and opens that file, e.g. index 3 opens index 2; at index 0 it
	 * shows a toast and opens nothing.
	 */
	final void playPrevious() {
		if(playlistAdapter == null) return;
		if(playMode == 0) currentIndex = currentIndex;
		else if(playMode == 2){
			Random rand = new Random();
			currentIndex = rand.nextInt(playlistAdapter.files.size());
		}
		else if(currentIndex <= playlistAdapter.files.size()-1 && currentIndex >= 1){
			currentIndex --;
			
			File file = ((File) playlistAdapter.getItem(currentIndex));
			
			openFile(file);
			titleView.setText(file.getName());
			playlistAdapter.notifyDataSetChanged();
			volumeChanged = true;
		}
		else{
			SVProgress.show(getApplicationContext(),getString(R.string.firstplay));
		}
	}

	// reads and discards pending input until the socket times out or the stream ends
	synchronized void drainInput() {
		// Each read waits at most 500 ms; the SocketTimeoutException that ends the loop once input
		// is quiet is caught, so the call returns about 500 ms after the last byte.
		if(app.getSocket() != null) {
			byte[] buf = new byte[1024];
			try {
				while(true) {
					app.getSocket().setSoTimeout(500);
					if(app.getSocket().getInputStream().read(buf) < 0) break;
				}
			} catch(IOException ex) { }
		}
	}
	
	/**
	 * Sends the Android key code as a decimal number in a KEYEVENT frame; the volume keys use it.
	 */
	public void sendKeyEvent(int key) {
		try {
			Socket sock = app.getSocket();
			if(sock != null) {
				String cmd = "KEYEVENT\r\n" + key + "\r\n\r\n";
				sock.getOutputStream().write(cmd.getBytes());
				sock.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void finish() {
		try {
			wifiLock.release();
		} catch(Exception ex) { }
		
		sendCommand("finish");
		finishing = true;
		
		try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
		
		sendCommand("finish");
		finishing = true;
		super.finish();
		
		if(closeSocketOnFinish) {
			if(app.getSocket() != null) {
				try {
					app.getSocket().getInputStream().close();
					app.getSocket().getOutputStream().close();
					app.getSocket().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Tagged-protocol volume: returns the "v/m" part of the reply, e.g. "CurrentVolume:7/15" gives
	 * "7/15". Position and duration in the same reply are applied too. With no tag the whole reply
	 * is returned; with no socket or a failed read it returns "0/0".
	 */
	public synchronized String getCurrentVolume() {
		String result = "0/0";
		if(app.getSocket() != null){
			try {
				String cmd = "MediaControl\r\ngetCurrentVolume \r\n\r\n";
				OutputStream out = app.getSocket().getOutputStream();
				out.write(cmd.getBytes());
				out.flush();
				byte[] msg = new byte[1024];
				int read = app.getSocket().getInputStream().read(msg);
				result = new String(msg, 0, read);
				
	        	Matcher m = Pattern.compile("CurrentPosition:(-?\\d+)").matcher(result);
				
				if(trackingPosition && m.find()) {
					// Position and duration in this reply are applied as side effects of the
					// volume query, the position only while the seek bar is not dragged.
					position = Integer.valueOf(m.group(1));
					handler.sendEmptyMessage(MSG_POSITION);
				}
				
				m = Pattern.compile("MediaDuration:(\\d+)").matcher(result);
				
				if(m.find()){
					duration = Integer.valueOf(m.group(1));
					handler.sendEmptyMessage(MSG_DURATION);
				}
				
				m = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)").matcher(result);
				
				if(m.find()) {
					result = m.group(0).replace("CurrentVolume:", "");
				}
	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Plain-protocol volume: returns the raw reply of up to 10 bytes, for the caller to split on
	 * "/", or "0/0" when there is no socket or the exchange fails.
	 */
	public synchronized String getVolume() {
		if(app.getSocket() != null){
			try {
				String cmd = "MediaControl\r\ngetVolume \r\n\r\n";
				OutputStream out = app.getSocket().getOutputStream();
				out.write(cmd.getBytes());
				out.flush();
				byte[] msg = new byte[10];
				int read = app.getSocket().getInputStream().read(msg);
				
				return new String(msg, 0, read);
	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "0/0";
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.play:
			sendCommand("play");
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
			break;
		case R.id.pause:
			sendCommand("pause");
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
			break;
		case R.id.rew:
			// This steps 5000 in the units of the position reply and does no clamping, so 3000
			// gives -2000. The position query blocks the UI thread, and waits for a poll exchange
			// under way (the exchanges on the socket are synchronized).
			int position = queryPlaybackPosition() - 5000;
			seekTo(position);
			break;
		case R.id.ffwd:
			// Same as rewind, 5000 units forward, with no upper bound.
			position = queryPlaybackPosition() + 5000;
			seekTo(position);
			break;
		case R.id.prev:
			playPrevious();
			break;
		case R.id.next:
			playNext();
			break;
		case R.id.music_loop_one:
			cyclePlayMode();
			break;
		case R.id.music_loop:
			cyclePlayMode();
			break;
		case R.id.music_random:
			cyclePlayMode();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifi.createWifiLock("remote player"); wifiLock.acquire();
		this.setContentView(R.layout.remoteplayer);
		app = (ContextApp) getApplication();
		File file = app.getCurrentFile();
		closeSocketOnFinish = getIntent().getBooleanExtra("needCloseSocket", false);
		titleView = (TextView)findViewById(R.id.musictitle);
		if(file != null)
		{
			titleView.setText((file).getName());
		}
		initViews();		
		if(file!=null && MimeTypes.getMimeType(file.getName()).contains("audio"))
		{
			playlistAdapter = new AudioListAdapter(this,this);
			musicList.setAdapter(playlistAdapter);
			if(FileBrowserFragment.imageMode)
			{
				musicList.setSelection(FileBrowserFragment.lastScrollPosition);
			}
			// Positions the playlist at the file the activity was opened with, so next and
			// previous start from it.
			currentIndex = playlistAdapter.indexOf(file);
		}
		// Starts the item-click debounce window, so list taps within 600 ms of creation are
		// ignored.
		lastClickTime = System.currentTimeMillis();
		if(file!=null && MimeTypes.getMimeType(file.getName()).contains("video"))
		{
			prevButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			loopButton.setVisibility(View.GONE);
			loopOneButton.setVisibility(View.GONE);
			randomButton.setVisibility(View.GONE);
			musicList.setVisibility(View.GONE);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
		// Every tap restarts the 600 ms window: a tap at 0 ms opens a file, taps at 400 ms and 900
		// ms are both ignored, since each is within 600 ms of the one before.
		if((System.currentTimeMillis()-lastClickTime) > 600){
			currentIndex = pos;
			final File file;
			file = (File) playlistAdapter.getItem(pos);
			
			playlistAdapter.notifyDataSetChanged();
			openFile(file);
			DebugLog.d("on item click,open file now");
			titleView.setText(file.getName());
			volumeChanged = true;
		}
		lastClickTime = System.currentTimeMillis();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			volume --;
			if(volume <= 0) volume = 0;
			volumeSeekBar.setProgress(volume);
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			volume ++;
			if(volume > maxVolume) volume = maxVolume;
			volumeSeekBar.setProgress(volume);
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
		} else return super.onKeyDown(keyCode, event);
		return true;
	}
}
