/*
 * Shows local image files in a swipeable gallery and mirrors each user action to a remote receiver
 * over the socket held by ContextApp, as text commands made of a header line, a command line and a
 * blank line. Gallery selections update the previous and next paths and post handler message 3,
 * which sends an Openfile request for the current image and its neighbours. The rotate buttons
 * turn the selected view and send rotate, and scale and translate callbacks are forwarded the same
 * way. Play starts a background loop that advances one image every five seconds through handler
 * messages 2 and 3. Volatile flags carry stop and close requests between the UI thread and that
 * loop.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.belnenex.ContextApp;
import com.xming.xmfly.R;
import com.zalletia.push.MimeTypes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;

import unnamed.DebugLog;

/**
 * Silences the lint warning raised by the anonymous Handler subclass in the field handler, which
 * keeps an implicit reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class ImageControl extends Activity implements View.OnClickListener,AdapterView.OnItemSelectedListener,MyGallery.ScaleOrTranslateListener{

	ContextApp contextApp;
	
	AlwaysMarqueeTextView titleView;
	MyGallery gallery;
	ImageAdapter adapter;
	private LinearLayout leftLayout;
	private LinearLayout upturnLayout;
	private LinearLayout rightLayout;
	LinearLayout playLayout;
	LinearLayout stopLayout;
	private LinearLayout closeLayout;
	/**
	 * Index into adapter.files of the image shown. It is written on the UI thread by
	 * onItemSelected and handler message 2, and read by the play thread.
	 */
	int currentPosition;
	
	private Thread playThread;
	/**
	 * Cleared by the rotate buttons, stop, a new selection and finish(). The play loop polls it at
	 * the top of every round.
	 */
	volatile boolean playing;
	private Thread spareThread;
	/**
	 * Set only in finish(); the play loop checks it after each five-second sleep and then sends
	 * finish itself.
	 */
	volatile boolean closing;
	/**
	 * When true, rotating or selecting an image also posts message 1 to swap the stop button back
	 * to play.
	 */
	volatile boolean pendingStopPlay;
	/**
	 * Set on every gallery selection and cleared when play starts, so a swipe during playback ends
	 * the loop.
	 */
	volatile boolean selectionChanged;
	String currentPos;
	boolean closeSocketOnFinish;
	WeakReference<Bitmap> cachedBitmap;
	BitmapHelper bitmapHelper;
	/**
	 * Neighbour paths sent with each Openfile request; each is set to an empty string at its end
	 * of the list.
	 */
	String nextPath = "";
	String prevPath = "";
	
	private boolean firstSelection = true;		// 第一次选择图片时立即发送打开图片的命令，之后的选择延迟发送
	private boolean unusedFlag;			// 没用到的标志位	
	boolean notPlaying = true;
	
	/**
	 * Prefix stripped from image paths when building the names of cached copies.
	 */
	String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Sends "rotate <deg>" under the ImageControl header. Nothing is sent without a socket, and
	 * write errors are only printed.
	 */
	private void sendRotate(int deg) {
		Socket socket = contextApp.getSocket();
		if (socket != null) {
			try {
				String rotate = "ImageControl\r\n" + "rotate " + deg
						+ "\r\n\r\n";
				socket.getOutputStream().write(rotate.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void sendOpenFile(File file){
		// The path relative to storageDir, with every '/' replaced by '$', becomes one flat file
		// name. For example, with storageDir /sdcard, /sdcard/DCIM/a.jpg maps to
		// /sdcard/.esharecache/1080p/$DCIM$a.jpg, and that copy is sent instead when it exists.
		File file1080 = new File(storageDir+"/.esharecache/1080p/"+file.getAbsolutePath().replace(storageDir, "").replace("/", "$"));
		if(file1080.exists()){
			file = file1080;
		}
		Socket socket = contextApp.getSocket();
		if (socket != null) {
			try {
				String name = file.getAbsolutePath();
				// The MIME type comes from the name actually sent, so it follows the cached copy
				// when one is used. prevPath and nextPath are whatever onItemSelected or message 2
				// last stored.
				String protocol = "Openfile\r\n"+"Open "+URLHelper.encodePath(name)+" "+MimeTypes.getMimeType(name)+" "+URLHelper.encodePath(prevPath)+" "+URLHelper.encodePath(nextPath)+"\r\n\r\n";
				DebugLog.d("protocol=="+protocol);
				socket.getOutputStream().write(protocol.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Note the space before the line ending, so "play" goes out as "ImageControl\r\nplay
	 * \r\n\r\n".
	 */
	private void sendCommand(String cmd){
		Socket socket = contextApp.getSocket();
		if (socket != null) {
			try {
				String message = "ImageControl\r\n" + cmd + " \r\n\r\n";
				socket.getOutputStream().write(message.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The selection listener is registered before setSelection, so the initial index chosen from
	 * the current file reaches onItemSelected.
	 */
	private void initViews() {
		titleView = (AlwaysMarqueeTextView) findViewById(R.id.tv_image_title);
		File file = contextApp.getCurrentFile();
		if (file != null) {
			titleView.setText(file.getName());
		}		
		
		gallery = (MyGallery) findViewById(R.id.gallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		leftLayout = (LinearLayout) findViewById(R.id.l_left);
		leftLayout.setOnClickListener(this);
		upturnLayout = (LinearLayout) findViewById(R.id.l_upturn);
		upturnLayout.setOnClickListener(this);
		rightLayout = (LinearLayout) findViewById(R.id.l_right);
		rightLayout.setOnClickListener(this); 
		playLayout = (LinearLayout) findViewById(R.id.l_play);
		playLayout.setOnClickListener(this);
		stopLayout = (LinearLayout) findViewById(R.id.l_stop);
		stopLayout.setOnClickListener(this);
		closeLayout = (LinearLayout) findViewById(R.id.ll_close);
		closeLayout.setOnClickListener(this);
		stopLayout.setVisibility(View.GONE);
		adapter = new ImageAdapter(this, this);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(this);
		gallery.setScaleOrTranslateListener(this);
		gallery.setSelection(adapter.indexOf(file));
		new Thread(new StatusPoller(this)).start();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview);
		contextApp = (ContextApp) getApplication();
		// Defaults to false, so the shared socket stays open after finish unless the caller asked
		// for it to be closed.
		closeSocketOnFinish = getIntent().getBooleanExtra("needCloseSocket", false);
		// With no current file the activity is finished, which also sends finish to the receiver
		// through the overridden finish().
		if (contextApp.getCurrentFile() == null) {
			finish();
		}
		initViews(); 
		bitmapHelper = BitmapHelper.getInstance();
	}
	
	/**
	 * Created during field initialisation on the thread building the activity, so the play thread
	 * posts its view changes here. Message 1 restores the play button, 2 advances with
	 * wrap-around, 3 opens the current image, and 4 shows the play button.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					stopLayout.setVisibility(View.GONE);
					playLayout.setVisibility(View.VISIBLE);
					break;
				case 2:
					// Wraps at the end. With 5 files, index 4 becomes 0 and index 2 becomes 3.
					if(currentPosition == adapter.files.size()-1){
						currentPosition = 0;
					}else if((currentPosition < adapter.files.size()-1) && currentPosition >= 0){
						currentPosition++;
					}
					// The neighbours are recomputed here so that the following message 3 sends
					// them with the new image.
					if(currentPosition > 0){
						File f = (File) adapter.getItem(currentPosition-1);
						prevPath = f.getAbsolutePath();
					}else {
						prevPath = "";
					}
					if(currentPosition < (adapter.files.size()-1)){
						File f = (File) adapter.getItem(currentPosition+1);
						nextPath = f.getAbsolutePath();
					}else {
						nextPath = "";
					}
					File currentFile = (File) adapter.getItem(currentPosition);
					titleView.setText(currentFile.getName());
					adapter.notifyDataSetChanged();
					break;
				case 3:
					// Reads currentPosition when the message is delivered, so a delayed open uses
					// the latest selection.
					File file = (File) adapter.getItem(currentPosition);
					titleView.setText(file.getName());
					sendOpenFile(file);
					break;
				case 4:
					playLayout.setVisibility(View.VISIBLE);
					break;
			}
		};
	};
	
	/**
	 * Sends imagecurrentpos, then blocks on one read of up to 2048 bytes and returns those bytes
	 * as the reply. It returns null without a socket, and I/O errors go to the caller.
	 */
	final String getCurrentPos() throws IOException {
		String currentPos = null;
			if (contextApp.getSocket() != null) {
			String getCurrentPos = "ImageControl\r\n" + "imagecurrentpos"
					+ " \r\n\r\n";
			contextApp.getSocket().getOutputStream().write(getCurrentPos.getBytes());
			contextApp.getSocket().getOutputStream().flush();
			final byte[] buffer = new byte[2048];
			final int len = contextApp.getSocket().getInputStream().read(buffer);
			currentPos = new String(buffer, 0, len);
			DebugLog.print("currentPos=="+currentPos+"  ,len==="+len);
		}
		return currentPos;
	}
	
	/**
	 * Sent for each scale callback from the gallery, carrying both factors and the minimum zoom.
	 */
	private void sendScale(float sx, float sy, float mininumZoom) {
		Socket socket = contextApp.getSocket();
		if (socket != null) {
			try {
				String scale = "ImageControl\r\n" + "scale " + sx + " " + sy + " " + mininumZoom
						+ "\r\n\r\n";
				socket.getOutputStream().write(scale.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void sendTranslate(float dx, float dy, float startZoom) {
		Socket socket = contextApp.getSocket();
		if (socket != null) {
			try {
				String translate = "ImageControl\r\n" + "translate " + dx + " " + dy + " " + startZoom
						+ "\r\n\r\n";
				socket.getOutputStream().write(translate.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The left, right and upturn buttons map to 270, 90 and 180 degrees and also stop playback.
	 * The shared block after the switch applies the rotation.
	 */
	public void onClick(View v) {
		int rotation = 0;
		switch (v.getId()) {
			case R.id.ll_close:
				finish();
				break;
			case R.id.l_left:
				rotation = 270;
				playing = false;
				if(pendingStopPlay){
					handler.sendEmptyMessage(1);
				}
				break;
			case R.id.l_right:
				rotation = 90;
				playing = false;
				if(pendingStopPlay){
					handler.sendEmptyMessage(1);
				}
				break;
			case R.id.l_upturn:
				rotation = 180;
				playing = false;
				if(pendingStopPlay){
					handler.sendEmptyMessage(1);
				}
				break;
			case R.id.l_play:
				// Both gallery flags and selectionChanged are reset before the thread starts;
				// otherwise a leftover flag would end the loop in its first round.
				notPlaying = false;
				stopLayout.setVisibility(View.VISIBLE);
				playLayout.setVisibility(View.GONE);
				playing = true;
				new Thread(new StatusPoller(this)).start();
				gallery.pendingStop = gallery.stopPending = false;
				selectionChanged = false;
				playThread = new Thread(new Runnable() {
					public void run() {
						// Each round sends "play", has the handler advance to the following image
						// and open it (messages 2 and 3, so it is sent with its own neighbours)
						// and then waits 5 s. A gallery stop or a new selection ends the loop.
						while (playing) {
							if(gallery.pendingStop || selectionChanged){
								handler.sendEmptyMessage(1);
								playing = false;
								return;
							}
							try {
								sendCommand("play");
								
								// 获取第二个图片，因为当前位置是正在播放的图片
								File transferFile = null;
								// Picks the image after the current one, wrapping to item 0 at the
								// end; with 5 files, index 4 gives item 0.
								if (currentPosition < (adapter.files.size() - 1)) {
									transferFile = (File) adapter
											.getItem(currentPosition + 1);
								} else if((currentPosition == adapter.files.size() - 1)){
									transferFile = (File) adapter.getItem(0);
								}
								transferFile.getName();
								DebugLog.print("absolute path---"+transferFile.getAbsolutePath()+"  ,currentPos---"+currentPos);
								handler.sendEmptyMessage(2);
								// The open request is posted only when the file still exists on
								// disk.
								if(transferFile.exists())
									handler.sendEmptyMessage(3);
								// Five seconds per image; closing is checked only after the sleep,
								// so a close can take up to that long to reach the loop.
								Thread.sleep(5000);
								if (closing) {
									sendCommand("finish");
									return;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// Reached when playing was cleared elsewhere, so the play button is
						// restored.
						handler.sendEmptyMessage(1);
					}
				});
				playThread.start();
				break;
			case R.id.l_stop:
				playing = false;
				handler.sendEmptyMessage(1);
				break;
		}
		// Only the three rotate buttons set a positive rotation; close, play and stop leave it at
		// 0.
		if (rotation > 0) {
			View view = gallery.getSelectedView();
			if (view instanceof MyImageView) {
				((MyImageView) view).rotate(rotation);
			}
			sendRotate(rotation);
		}
	}
	
	/**
	 * Deletes both cached copies so they cannot be served in place of the new pixels. It then
	 * decodes the file, rotates it with a Matrix and overwrites the original as JPEG at quality
	 * 85.
	 */
	private void rotateImage(int rotation) {
		File currFile = (File) adapter.getItem(currentPosition);
		String filepath = currFile.getAbsolutePath().toString();
		File belnenexFile = new File(storageDir+"/.esharecache/"+currFile.getAbsolutePath().replace(storageDir, "").replace("/", "$"));
		if(belnenexFile.exists())
			belnenexFile.delete();
		File belnenexFile1080 = new File(storageDir+"/.esharecache/1080p/"+currFile.getAbsolutePath().replace(storageDir, "").replace("/", "$"));
		if(belnenexFile1080.exists())
			belnenexFile1080.delete();
		DebugLog.print("filepath-----"+filepath+"  ,current cursor----"+currentPosition);
		Bitmap srcBitmap = BitmapFactory.decodeFile(filepath);
		android.graphics.Matrix matrix = new android.graphics.Matrix();
		matrix.postRotate(rotation);
		int width = srcBitmap.getWidth();
		int height = srcBitmap.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(srcBitmap,0,0,width,height,matrix, true);
		try {
			FileOutputStream outputStream = new FileOutputStream(currFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
			outputStream.flush();
			outputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	 
	/**
	 * Stops playback and updates the neighbour paths. The first selection opens at once; later
	 * ones are debounced by dropping any queued message 3 and queuing a new one 550 ms out, so
	 * swiping across three images within that time opens only the last.
	 */
	public void onItemSelected(AdapterView<?> parent, final View view, final int position, long id) {
		selectionChanged = true;
		playing = false;
		currentPosition = position;
		if (pendingStopPlay) {
			handler.sendEmptyMessage(1);
		}
		if(position > 0){
			File f = (File) adapter.getItem(position-1);
			prevPath = f.getAbsolutePath();
		}else {
			prevPath = "";
		}
		if(position < (adapter.files.size()-1)){
			File f = (File) adapter.getItem(position+1);
			nextPath = f.getAbsolutePath();
		}else {
			nextPath = "";
		}
		if(firstSelection){
			firstSelection = false;
			handler.sendEmptyMessage(3);
		}else{
			handler.removeMessages(3);
			handler.sendEmptyMessageDelayed(3, 550);
		}
	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
	@Override
	public void finish() {
		closing = true;
		sendCommand("finish");
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		sendCommand("finish");
		playing = false;
		super.finish();
		// Socket close errors are swallowed so that finishing is not interrupted.
		if (closeSocketOnFinish) {
			Socket socket = contextApp.getSocket();
			if (socket != null) {
				try {
					socket.getInputStream().close();
					socket.getOutputStream().close();
					socket.close();
				} catch (Exception e) {}
			}
		}
	}
	
	@Override
	public void onDesktopRequested() {
		showDesktopDialog();
	}
	
	/**
	 * The dialog cannot be dismissed by back or outside taps; "yes" sends the theme command and
	 * cancel just closes it.
	 */
	private void showDesktopDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.dialog_warning).setTitle(R.string.tips)
		.setMessage(String.format(this.getString(R.string.photo_desktop))).setCancelable(false)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendCommand("theme");
			}
		})
		.setNegativeButton(R.string.cancel,	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public void onPlayStopped(Boolean pending) {
		handler.sendEmptyMessage(1);
	}

	@Override
	public void onScale(float sx, float sy, float mininumZoom) {
		sendScale(sx, sy, mininumZoom);
	}

	@Override
	public void onTranslate(float dx, float dy, float startZoom) {
		sendTranslate(dx, dy, startZoom);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e("miao", "Image control onpause--------------------------------");
	}

	@Override
	protected void onResume() {
		Log.e("miao", "Image control onResume------------------------");
		super.onResume();
	}
}
