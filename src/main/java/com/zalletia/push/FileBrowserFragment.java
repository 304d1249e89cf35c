/*
 * Shows a file browser over device storage that sorts scanned files into image folders, audio,
 * video, documents or packages, and sends open or save commands for chosen files over the app's
 * socket. onCreateView picks the storage roots, queues a scan task on a one-thread executor, wires
 * the four tabs and then selects the image view. Tabs and the back key set fileType and the mode
 * flags, then post messages to handler. Message 6 rebuilds displayedFiles from scannedFiles and
 * posts itself again every 3 seconds while the scanned count keeps changing. Folder clicks go
 * through listDirectory, and file clicks start a player screen chosen by MIME type.
 */
package com.zalletia.push;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalletia.belnenex.FindDeviceActivity;
import com.zalletia.belnenex.ImageControl;
import com.zalletia.belnenex.RemotePlayer;
import com.zalletia.belnenex.SVProgress;
import com.zalletia.belnenex.URLHelper;
import com.zalletia.belnenex.VideoPlayActivity;
import com.belnenex.ContextApp;
import com.xming.xmfly.R;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.DebugLog;
import unnamed.StorageUtil;

/**
 * Fragment that owns the browser views and is the click, long-click and scroll listener for both
 * the list and the grid.
 */
@SuppressLint("NewApi")
public class FileBrowserFragment extends Fragment implements View.OnClickListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * 列表显示模式
	 */
	public static volatile int viewMode;
	/**
	 * 默认显示模式
	 */
	private static final int DEFAULT_MODE = 1;
	/**
	 * 第二种显示模式
	 */
	private static final int ALT_MODE = 2;
	/**
	 * 排除的路径集合，在扫描文件时跳过这些路径
	 */
	private static final HashSet<String> excludedPaths = new HashSet<String>();

	/**
	 * Static, so it outlives one view; each onCreateView shuts the old pool down and makes a new
	 * one with a single thread.
	 */
	public static ExecutorService executor;

	/**
	 * True after the image and audio tabs, false after the video and document tabs.
	 */
	public static boolean imageMode = false;

	/**
	 * 音乐of视频播放列表
	 */
	public static List<File> playlist = new ArrayList<File>();

	/**
	 * First visible row of the list, saved only when scrolling comes to rest.
	 */
	public static int lastScrollPosition = 0;

	/**
	 * Case 6 lowercases these paths before checking them, so a camera folder is added only if its
	 * lowercased path exists as a directory.
	 */
	static final String[] cameraDirs = {
			Environment.getExternalStorageDirectory().toString()
					+ "/DCIM/Camera",
			Environment.getExternalStorageDirectory().toString()
					+ "/external_sd/DCIM/Camera" };

	/**
	 * Shown with 2 columns for the image folders; a click on one of its items switches it to 3
	 * columns.
	 */
	GridView gridView;
	/**
	 * When true, listDirectory keeps only image files and adds no "#" entry.
	 */
	boolean imageOnlyFilter;
	boolean gridMode;
	private TextView titleView;
	/**
	 * Size of scannedFiles at the last rebuild. Case 6 schedules another rebuild only when the
	 * size has changed since then.
	 */
	int lastFileCount;
	/**
	 * Keeps case 6 from adding the camera folders more than once per series of rebuilds; the image
	 * tab and the back key clear it.
	 */
	boolean cameraDirsAdded;
	/**
	 * Set after the first child in listDirectory, so the "#" entry is added at most once per
	 * listing; callers clear it before each call.
	 */
	private boolean parentEntryAdded;
	ProgressDialog progressDialog;
	private String savedPath;
	/**
	 * Item last long-pressed; the save dialog reads it when Yes is pressed.
	 */
	File selectedFile;
	ListView fileList;
	private ImageView imageView;
	LinearLayout imageTab;
	LinearLayout audioTab;
	LinearLayout videoTab;
	LinearLayout documentTab;
	/**
	 * Replaced by a new adapter on messages 2, 4 and 5, so keep no other reference to it.
	 */
	FileListAdapter fileAdapter;
	/**
	 * listDirectory compares the current path with this ignoring case to decide whether there is a
	 * folder to go up to.
	 */
	private String rootPath;
	private String currentPath;
	/**
	 * Null at the storage root and in every tab view; the back key treats null as nothing left to
	 * go up to.
	 */
	File parentDirectory;
	private View rootView;
	private View contentView;
	ContextApp app;
	/**
	 * Every tab sets this; while it is true the back key returns to the image folder view instead
	 * of listing the parent.
	 */
	boolean showingRoot;
	private File storageRoot;

	/**
	 * 当前显示的文件列表
	 */
	List<File> displayedFiles = new ArrayList<File>();
	/**
	 * 安卓目录顶层下的目录集合
	 */
	Vector<File> rootFiles = new Vector<File>();
	/**
	 * Chooses the filter in case 6: 2 images, 3 audio, 4 video, 5 documents, 6 packages. The start
	 * value 1 matches none of them.
	 */
	int fileType = 1;
	/**
	 * 扫描到的文件列表
	 */
	List<File> scannedFiles = new CopyOnWriteArrayList<File>();
	/**
	 * Shared by the 700 ms item-click guard and the 2 second double-press exit in handleBackKey.
	 */
	private long lastClickTime = 0;

	ListState listState = new ListState();

	/**
	 * Reset to 0 whenever the image view is selected.
	 */
	int imageCount = 0;

	/**
	 * Collects each "#" entry made by listDirectory, one per distinct path.
	 */
	private List<File> parentEntries = new ArrayList<File>();

	/**
	 * Returns the volume paths of StorageManager, or null if the lookup or call throws.
	 */
	@SuppressWarnings("deprecation")
	private String[] getVolumePaths() {
		StorageManager sm = (StorageManager) getActivity().getSystemService(getActivity().STORAGE_SERVICE);
		String[] paths = null;
		try {
			// getVolumePaths is not part of the public SDK, so it is found by name through
			// reflection.
			paths = (String[]) sm.getClass().getMethod("getVolumePaths")
					.invoke(sm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paths;
	}

	final Context hostContext = getActivity();

	/**
	 * A no-argument Handler posts to the looper of the thread that built the fragment, so all list
	 * rebuilds run there, one message at a time.
	 */
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// refresh whole UI: look for a device if needed
				if (progressDialog != null
						&& !getActivity().isFinishing()) {
					progressDialog.dismiss();
				}
				// Only a model name containing "9300" skips the device search when a device is
				// already connected; every other model always opens the search screen with request
				// code 10.
				if (Build.MODEL != null && Build.MODEL.contains("9300")) {
					if(app.getConnectedDevice() == null){
						Intent intent = new Intent(getActivity(), FindDeviceActivity.class);
						startActivityForResult(intent, 10);
					}else{
						this.sendEmptyMessage(2);
					}
				} else {
					Intent intent = new Intent(getActivity(), FindDeviceActivity.class);
					startActivityForResult(intent, 10);
				}
				break;

			case 2:
				// Only refresh the browser list
				fileAdapter.notifyDataSetInvalidated();
				// A fresh adapter is set instead of only notifying, so the list rebuilds every
				// row.
				fileAdapter = new FileListAdapter(FileBrowserFragment.this);
				fileList.setAdapter(fileAdapter);
				fileAdapter.notifyDataSetChanged();
				break;

			case 4:
				// switch to the grid view
				fileAdapter.notifyDataSetInvalidated();
				fileAdapter = new FileListAdapter(FileBrowserFragment.this);
				// Messages 4 and 5 swap which of the two views is visible and attach the new
				// adapter to the visible one.
				fileList.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
				gridView.setAdapter(fileAdapter);
				break;
			case 5:
				// switch to the list view
				fileAdapter.notifyDataSetInvalidated();
				fileAdapter = new FileListAdapter(FileBrowserFragment.this);
				fileList.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.GONE);
				fileList.setAdapter(fileAdapter);
				break;

			case 6:
				// rebuild the shown entries from the scanned files by the selected type
				fileAdapter.notifyDataSetInvalidated();
				// The list is always rebuilt from empty. If scannedFiles is empty there is no
				// notify and no new post, so the chain stops until another message 6.
				displayedFiles.clear();
					if (scannedFiles.size() > 0) {
						for (File file : scannedFiles) {
							if(fileType==3){
								if(MimeTypes.getMimeType(file.getAbsolutePath()).startsWith("audio/")){
									displayedFiles.add(file);
								}
							}else if(fileType==4){
								// Videos of 1 MiB (1024 × 1024 = 1,048,576 bytes) or less are left
								// out.
								if(MimeTypes.getMimeType(file.getAbsolutePath()).startsWith("video/")&&file.length()>(1024*1024)){
									displayedFiles.add(file);
								}
							}else if(fileType==2){
								if(MimeTypes.getMimeType(file.getAbsolutePath()).startsWith("image/")){
									// The image view lists folders, not files: the camera folders
									// first, then the parent folder of each image, each added
									// once.
									if (!cameraDirsAdded) {
										for(int i =0; i < 2;i++){
											File camera = new File(cameraDirs[i].toLowerCase());
											if (camera.exists() && camera.isDirectory()) {
												if (!displayedFiles.contains(camera)) {
													displayedFiles.add(camera);
												}
											}
										}
										
										cameraDirsAdded = true;
									}

									// The parent path is lowercased before the checks, so only
									// folders whose lowercased path is an existing directory are
									// kept.
									File parent=new File(file.getParent().toLowerCase());
									if(!parent.isDirectory())continue;
									if(!parent.exists())continue;
									if (!displayedFiles.contains(parent)) {
										displayedFiles.add(parent);
									}
								}
								
							}else if(fileType==5){
								String name=file.getName();
								// Extensions are matched with case, so "notes.TXT" is not listed.
								if(name.endsWith(".txt")
										||name.endsWith(".pdf")
										||name.endsWith(".doc")
										||name.endsWith(".docx")
										||name.endsWith(".xls")
										||name.endsWith(".xlsx")
										||name.endsWith(".ppt")
										||name.endsWith(".pptx")){
									displayedFiles.add(file);
								} 
							}else if(fileType==6){
								if(file.getName().endsWith(".apk")){
									displayedFiles.add(file);
								}
							}
						}
					fileAdapter.notifyDataSetChanged();
					// Example: the scan grows from 10 to 25 files; 10 differs from 25, so the
					// count becomes 25 and another rebuild runs 3 s later; if it is still 25 then,
					// the chain stops.
					if (lastFileCount != scannedFiles.size()) {
						lastFileCount = scannedFiles.size();
						this.sendEmptyMessageDelayed(6, 3000);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	//底部四个按钮监听事件
	private void setupTabs() {
		imageTab.setSelected(true);
		imageTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancels a pending rebuild so the chain of the earlier tab does not run on with
				// the new type.
				handler.removeMessages(6);
				fileType=2;
				viewMode = DEFAULT_MODE;
				// Taking the current size means the rebuild below posts again only if the scan
				// grows after this point.
				lastFileCount = scannedFiles.size();
				audioTab.setSelected(false);
				videoTab.setSelected(false);
				imageTab.setSelected(true);
				documentTab.setSelected(false);
				showingRoot = true;
				parentDirectory = null;

				// Message 4 is queued before 6, so the grid is attached before the rebuild;
				// setNumColumns below runs at once, before either message.
				handler.sendEmptyMessage(4);
				gridView.setNumColumns(2);
				imageOnlyFilter = true;
				imageMode = true;
				gridMode = false;
				handler.sendEmptyMessage(6);

				if(playlist != null){
					// The playlist stays null until a media file is clicked in its matching tab.
					playlist = null;
				}
				cameraDirsAdded = false;
				imageCount = 0;
			}
		});

		audioTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handler.removeMessages(6);
				fileType=3;
				viewMode=0;
				audioTab.setSelected(true);
				videoTab.setSelected(false);
				documentTab.setSelected(false);
				imageTab.setSelected(false);
				showingRoot = true;
				imageMode = true;
				imageOnlyFilter = false;
				gridMode = false;
				parentDirectory = null;

				// Messages 5 and 2 each attach a new adapter to the list, one after the other.
				handler.sendEmptyMessage(5);
				handler.sendEmptyMessage(2);
				lastFileCount = scannedFiles.size();
				handler.sendEmptyMessage(6);

				if(playlist != null){
					playlist = null;
				}
			}
		});

		videoTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handler.removeMessages(6);
				fileType=4;
				viewMode=0;
				audioTab.setSelected(false);
				videoTab.setSelected(true);
				documentTab.setSelected(false);
				imageTab.setSelected(false);
				showingRoot = true;
				imageMode = false;
				imageOnlyFilter = false;
				gridMode = false;
				
				parentDirectory = null;
				lastFileCount = scannedFiles.size();
				handler.sendEmptyMessage(5);
				handler.sendEmptyMessage(2);

				handler.sendEmptyMessage(6);

				if(playlist != null){
					playlist = null;
				}
			}
		});

		documentTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fileType=5;
				viewMode=0;
				audioTab.setSelected(false);
				videoTab.setSelected(false);
				documentTab.setSelected(true);
				imageTab.setSelected(false);
				showingRoot = true;
				imageMode = false;
				imageOnlyFilter = false;
				gridMode = false;
				
				parentDirectory = null;
				handler.sendEmptyMessage(5);
				handler.sendEmptyMessage(2);
				lastFileCount = scannedFiles.size();
				handler.sendEmptyMessage(6);

				if(playlist != null){
					playlist = null;
				}
			}
		});
	}

	/**
	 * 发送保存文件命令，传递文件下载的路径给服务端
	 */
	final void sendSaveCommand(File f) {
		// Sends "Savefile", then "Save <encoded path> <MIME type>", ended by a blank line, as
		// default-charset bytes. Without a socket nothing is sent; a failed write is only printed.
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				String absolutePath = f.getAbsolutePath();
				OutputStream os;
				String cmd = "Savefile\r\n" + "Save "
						+ URLHelper.encodePath(absolutePath) + " "
						+ MimeTypes.getMimeType(absolutePath) + "\r\n\r\n";
				os = socket.getOutputStream();
				os.write(cmd.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * List and grid both send item clicks and long clicks to this fragment; only the list reports
	 * scrolling.
	 */
	private void initViews() {
		fileList = (ListView) rootView.findViewById(R.id.file_list);
		fileList.setClickable(true);
		gridView = (GridView) rootView.findViewById(R.id.gridview);

		fileAdapter = new FileListAdapter(this);
		fileList.setAdapter(fileAdapter);
		fileList.setOnItemClickListener(this);
		fileList.setOnScrollListener(this);
		fileList.setOnItemLongClickListener(this);

		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Saved only at rest, so the value is not rewritten for every scrolled row.
			lastScrollPosition = fileList.getFirstVisiblePosition();
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Fills displayedFiles with the children of directory and sets parentDirectory to its parent,
	 * or null when directory is the storage root.
	 */
	private void listDirectory(File directory) {
		fileAdapter.notifyDataSetInvalidated();

		currentPath = directory.getAbsolutePath();
		displayedFiles.clear();
		if (!rootPath.equalsIgnoreCase(currentPath)) {
			parentDirectory = directory.getParentFile();
		} else {
			parentDirectory = null;
		}

		// listFiles gives null for a folder that cannot be read; the list then stays empty and
		// nothing is sorted.
		File[] files = directory.listFiles();

		if (files != null) {
			String name;
			File parent;
			String mime;
			for (File file : files) {
				name = file.getName();
				mime = MimeTypes.getMimeType(file.getAbsolutePath());
				if (!imageOnlyFilter) {
					// The "#" entry is a File named "#" inside the current folder; a click on it
					// lists parentDirectory. An empty folder gets no "#" entry, since the loop
					// never runs.
					if (!parentEntryAdded
							&& !rootPath.equalsIgnoreCase(currentPath)) {
						String folderPath = file.getParent();
						File upEntry = new File(folderPath + "/" + "#");
						if (!upEntry.exists()) {
							parent = new File(folderPath + "/" + "#");
						} else {
							parent = upEntry;
						}

						// Each "#" path is stored once in parentEntries, though one is added to
						// the shown list on every listing.
						if (!parentEntries.contains(parent)) {
							parentEntries.add(parent);
						}
						displayedFiles.add(parent);
					}
					// Folders must be non-empty and not hidden, a system folder or a package-named
					// folder; files must have an image, application, audio, video or text MIME
					// type.
					if ((file.isDirectory()
							&& file.listFiles() != null
							&& file.listFiles().length > 0
							&& !name.startsWith(".")
							&& !name.equalsIgnoreCase("android")
							&& !name.equalsIgnoreCase("lost.dir")
							&& !name.equalsIgnoreCase("asec")
							&& !name.startsWith("com.")
							&& !name.equalsIgnoreCase("cache") && !name
								.equalsIgnoreCase("data"))
							|| (file.isFile() && (mime
									.startsWith("image/")|| mime
									.startsWith("application/")
									|| mime.startsWith("audio/")
									|| mime.startsWith("video/") || mime
										.startsWith("text/")))) {
						displayedFiles.add(file);
					}
					// Set after the first child even if that child was filtered out, so the "#"
					// entry still appears only once.
					parentEntryAdded = true;
				} else {
					// In image-only mode folders are skipped, so the listing cannot be browsed
					// deeper.
					if (file.isFile() && mime.startsWith("image/")) {
						displayedFiles.add(file);
					}
				}
			}

			// Only folders with fewer than 500 entries are sorted; larger ones keep the order
			// listFiles gave. A failure while sorting is ignored and the list stays unsorted.
			if (directory.listFiles().length < 500) {
				try {
					Collections.sort(displayedFiles,
							new FileComparator(this));
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			final int position, long id) {
		switch (parent.getId()) {
		case R.id.file_list:
			fileList.setClickable(false);
			break;
		case R.id.gridview:
			// The grid switches to the 3-column file mode before the click guard runs, so even an
			// ignored click changes it.
			viewMode = ALT_MODE;
			gridMode = true;
			gridView.setNumColumns(3);
			break;
		}
		
		// Clicks less than 700 ms apart are dropped; for example a click at 1,400 ms after one at
		// 1,000 ms is ignored.
		if(System.currentTimeMillis() - lastClickTime > 700){
			lastClickTime = System.currentTimeMillis() ;
		}else{
			return;
		}
		
		final File clickedFile = displayedFiles.get(position);
		final  String clickedAbsolutePath=clickedFile.getAbsolutePath();
		String name = clickedFile.getName();
		if (name.equals("#")) {
			parentEntryAdded = false;
			listDirectory(parentDirectory);
		} else if (clickedFile.isDirectory()) {
			// Cancels the scan rebuild chain so case 6 does not overwrite the folder listing.
			handler.removeMessages(6);
			parentEntryAdded = false;
			listDirectory(clickedFile);
			
			Intent intent=new Intent("com.zalletia.belnenex.intent.CACHE_480X320");
			intent.putExtra("dir", clickedFile.getAbsolutePath());
			// setAction replaces the action given to the constructor; setPackage keeps the service
			// lookup inside this app.
			intent.setAction("com.zalletia.eshareclientz.intent.CACHE_480X320");
			intent.setPackage(getActivity().getPackageName());
			getActivity().startService(intent);
			

			handler.sendEmptyMessage(2);
		} else {
			app.setCurrentFile(clickedFile);
			String mime=MimeTypes.getMimeType(clickedAbsolutePath);
			// Images are shown on their own screen without an open command.
			if(!mime.contains("image"))sendOpenCommand(clickedFile);
			
			// A MIME type that is none of audio, video or image starts no screen, though the open
			// command was already sent.
			Intent intent=null;
			if(mime.contains("audio")){
				if(fileType==3){
					// playlist is a copy, so later clears and rebuilds of the list leave it as it
					// was.
					playlist=new ArrayList<File>(displayedFiles);
				}
				intent=new Intent(getActivity(),
						RemotePlayer.class);
			}else if(mime.contains("video")){
				if(fileType==4){
					playlist=new ArrayList<File>(displayedFiles);
				}
				intent=new Intent(getActivity(),
						VideoPlayActivity.class);
			}else if(mime.contains("image")){
				if(fileType==2){
					playlist=new ArrayList<File>(displayedFiles);
				}
				intent=new Intent(getActivity(),
					ImageControl.class);
			}
			if(intent!=null)
				startActivity(intent);
			
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		selectedFile = displayedFiles.get(position);
		showSaveDialog();
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	/**
	 * Asks whether to save selectedFile; Yes sends the save command and opens CopyFileActivity
	 * with the file's path under "saveFile".
	 */
	private void showSaveDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.tips)
				.setMessage(
						getString(R.string.save_file) + " "
								+ selectedFile.getName() + "?")
				.setCancelable(false)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sendSaveCommand(selectedFile);
								Intent intent = new Intent(
										getActivity(),
										CopyFileActivity.class);
								intent.putExtra("saveFile",
										selectedFile.getPath());
								startActivity(intent);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,int which) {
								dialog.cancel();
							}
						});
		builder.create().show();
	}

	/**
	 * Whether a file may be taken into the scan: not hidden, not a cache or
	 * package folder, not excluded and at most six path levels deep.
	 */
	static boolean isScannable(File f) {
		// The depth test counts the empty piece before the leading slash:
		// "/sdcard/DCIM/Camera/a.jpg" splits into 5 pieces and passes, while
		// "/storage/emulated/0/DCIM/Camera/a.jpg" gives 7 and fails. An excluded path matches only
		// when the whole lowercased path equals an entry.
		return !f.getName().startsWith(".") && !f.getName().equalsIgnoreCase("cache")
				&& !f.getName().startsWith("com.") && !f.isHidden()
				&& !excludedPaths.contains(f.getPath().toLowerCase())
				&& f.getAbsolutePath().split("/").length <= 6;
	}

	static boolean isBrowsable(File f) {
		return !f.getName().startsWith(".") && !f.isHidden()
				&& !MimeTypes.getMimeType(f.getAbsolutePath()).startsWith("*/*");
	}

	/**
	 * Same layout as the save command but with "Openfile" and "Open"; the text is logged first,
	 * and only IOException is caught.
	 */
	private void sendOpenCommand(File f) {
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				String absolutePath = f.getAbsolutePath();
				OutputStream os;
				String cmd = "Openfile\r\n" + "Open "
						+ URLHelper.encodePath(absolutePath)
						+ " " + MimeTypes.getMimeType(absolutePath)+ "\r\n\r\n";
				
				DebugLog.log("send: "+ cmd);
				os = socket.getOutputStream();
				os.write(cmd.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("DefaultLocale")
	private void initExcludedPaths() {
		String rootPathString = Environment.getExternalStorageDirectory()
				.getPath();
		excludedPaths.add(rootPathString + "/lost.dir");
		excludedPaths.add(rootPathString + "/android");
		excludedPaths.add(rootPathString + "/brut.googlemaps");
		excludedPaths.add(rootPathString + "/navione");
		excludedPaths.add(rootPathString + "/picstore");
		excludedPaths.add(rootPathString + "/tencent");
		excludedPaths.add(rootPathString + "/qzone");
	}

	/**
	 * Returns true when the back key was handled here, false for any other key.
	 */
	public boolean handleBackKey(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With a folder to go up to, the back key either lists the parent or, while
			// showingRoot is set, returns to the image folder view.
			if (parentDirectory != null) {
					fileAdapter.notifyDataSetInvalidated();
					displayedFiles.clear();
					// Leaving the 3-column file grid restores the 2-column folder mode.
					if(gridView.getVisibility() == View.VISIBLE){
						viewMode = DEFAULT_MODE;
						gridView.setNumColumns(2);
						gridMode = false;
					}
					// Here the view goes back to image folders: message 4 attaches the grid and 6
					// rebuilds from scannedFiles.
					if (showingRoot) {
						fileAdapter.notifyDataSetInvalidated();
						displayedFiles.clear();
						fileType=2;
						parentDirectory = null;
						handler.sendEmptyMessage(4);
						handler.sendEmptyMessage(6);
					} else {
						parentEntryAdded = false;
						listDirectory(parentDirectory);
					}
					handler.sendEmptyMessage(2);
					cameraDirsAdded = false;
				return true;
			}
			else {
				// With nothing to go up to, a first press shows a hint and a second press within 2
				// s finishes the activity and ends the process. An item click under 2 s earlier
				// also counts as the first press.
				if(System.currentTimeMillis() - lastClickTime >2000){
					SVProgress.showMessage(FileBrowserFragment.this.getActivity(), getString(R.string.outapp));
					lastClickTime = System.currentTimeMillis();
				}else{
					getActivity().finish();
					System.exit(0);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The application object must be a ContextApp; the socket, connected device and current
		// file come from it.
		app = (ContextApp) getActivity().getApplication();

		// The storage root is external storage when mounted. Otherwise it is /storage, or /mnt if that is
		// missing, with its writable, visible subfolders as roots.
		if (StorageUtil.isSdcardMounted()) {
			storageRoot = Environment.getExternalStorageDirectory();
			rootFiles.add(storageRoot);
		} else {
			storageRoot = new File("/storage");
			if (!storageRoot.exists()) {
				storageRoot = new File("/mnt");
			}
			File[] files = storageRoot.listFiles(new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory() && pathname.exists()&& pathname.canWrite()&&!pathname.isHidden();
				}
			});
			// listFiles gives null when the folder cannot be listed; then there is nothing to scan.
			if (files != null) {
				for (File file : files) {
					DebugLog.log("the file is " + file.getName());
					rootFiles.add(file);
				}
			}
		}

		// Must run before the scan starts, since isScannable checks these paths.
		initExcludedPaths();

		// A single-thread pool runs queued scan tasks one after another. The pool of an earlier
		// view is shut down first, so pools do not pile up.
		if (executor != null) {
			executor.shutdown();
		}
		executor = Executors.newFixedThreadPool(1);
		// rootPath is set from storageRoot after the roots are chosen, so listDirectory can find
		// the top level.
		rootPath = storageRoot.getPath();
		currentPath = rootPath;

		rootView = inflater.inflate(R.layout.push_fragment, container, false);
			imageTab = (LinearLayout) rootView.findViewById(R.id.layout_image1);
			audioTab = (LinearLayout) rootView.findViewById(R.id.layout_image0);
			videoTab = (LinearLayout) rootView.findViewById(R.id.layout_image2);
			documentTab = (LinearLayout) rootView.findViewById(R.id.layout_image3);
		initViews();
		setupTabs();

		// Queued before the image view is set up, so the scan runs on the pool thread while the
		// first rebuild waits.
		executor.execute(new DirectoryScanTask(this));
		
		// Does the same as the image tab click, except the first rebuild is delayed 1 s to give
		// the scan time to add files; if none are found by then, the chain stops until a tab is
		// pressed.
		try {
			handler.removeMessages(6);
			fileType = 2;
			viewMode = DEFAULT_MODE;
			lastFileCount = scannedFiles.size();
			showingRoot = true;
			parentDirectory = null;

			handler.sendEmptyMessage(4);
			gridView.setNumColumns(2);
			imageOnlyFilter = true;
			imageMode = true;
			gridMode = false;
			handler.sendEmptyMessageDelayed(6, 1000);

			if(playlist != null){
				playlist = null;
			}
			cameraDirsAdded = false;
			imageCount = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return rootView;
	}
}
