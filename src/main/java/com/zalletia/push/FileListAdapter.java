/*
 * Binds the fragment's displayedFiles list to list rows or grid cells, one File per position.
 * getView reuses a recycled view through the ViewHolder kept in its tag, and picks an icon from
 * the file's extension or MIME type. For images it asks browser.listState.loadThumbnail for a
 * bitmap; a callback may later set a bitmap on whichever ImageView carries the matching tag. With
 * imageOnlyFilter on, each directory row lists its children, requests a thumbnail of its first
 * image and writes its image count into the fragment's shared imageCount before the label reads
 * it.
 */
package com.zalletia.push;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xming.xmfly.R;

import java.io.File;

class FileListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	final FileBrowserFragment browser;

	FileListAdapter(final FileBrowserFragment fileBrowserFragment) {
		super();
		browser = fileBrowserFragment;
		// The inflater comes from the fragment's activity, so the fragment must already be
		// attached when the adapter is built.
		inflater = LayoutInflater.from(browser.getActivity());
	}

	@Override
	public int getCount() {
		return browser.displayedFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return browser.displayedFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;

		// The layout is chosen by imageOnlyFilter only when a view is first inflated; a recycled
		// view keeps whichever layout it was made with.
		if (view == null) {
			if (browser.imageOnlyFilter) {
				view = inflater.inflate(R.layout.imagesort_item, null);
				holder = new ViewHolder(this);
				holder.name = (TextView) view.findViewById(R.id.image_name1);
				holder.icon = (ImageView) view.findViewById(R.id.icon_one);
			} else {
				view = inflater.inflate(R.layout.file_item, null);
				holder = new ViewHolder(this);
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.name.setTextColor(Color.BLACK);
				holder.icon = (ImageView) view.findViewById(R.id.icon);
			}
			view.setTag(holder);
		} else {
			// view not null
			holder = (ViewHolder) view.getTag();
		}

		// Visibility is set on every bind because a recycled holder may carry either state.
		if (browser.gridMode) {
			holder.name.setVisibility(View.GONE);
		} else {
			holder.name.setVisibility(View.VISIBLE);
		}

		File file = null;
		// If the list no longer holds this position, the view is returned unbound, still showing
		// whatever row it last held.
		try {
			file = browser.displayedFiles.get(position);
		} catch (IndexOutOfBoundsException e) {
			return view;
		}
		String nameTxt = file.getName();
		String nametxtlow = nameTxt.toLowerCase();
		Bitmap thumbBitmap = null;
		// Rows without a thumbnail keep no path tag from the row this view showed before.
		holder.icon.setTag(null);

		// A "#" entry at position 0 is drawn as the back row with the back string and icon; at any
		// other position "#" is handled as an ordinary name.
		if (position == 0 && nameTxt.equals("#")) {
			holder.name.setText(browser.getResources().getString(R.string.back));
			holder.icon.setImageResource(R.drawable.icon_button_back_normal);
		} else {
			int defaultIconResId = 0;

			if (!file.isDirectory()) {
				// Matching uses the lowercased name, so "Photo.JPG" becomes "photo.jpg" and counts
				// as an image.
				if (nametxtlow.endsWith(".jpg") || nametxtlow.endsWith(".jpeg") || nametxtlow.endsWith(".gif")
						|| nametxtlow.endsWith(".png") || nametxtlow.endsWith(".bmp")) {

					// The callback looks up the ImageView whose tag equals the name it receives,
					// so the tag is set before loading; once this view is rebound its tag changes,
					// so a lookup by the old path no longer finds it.
					holder.icon.setTag(file.getPath());
					// the thumbnail kind depends on the browser's file type
					thumbBitmap = browser.listState.loadThumbnail(browser.fileType != 1 ? 2 : 0, file.getPath(),
							new ImageLoadCallback() {
								@Override
								public void onImageLoaded(final Bitmap bitmap, final String name) {
									ImageView iv;
									// fileType 2 searches the grid, every other value the list.
									if (browser.fileType == 2) {
										iv = (ImageView) browser.gridView.findViewWithTag(name);
									} else {
										iv = (ImageView) browser.fileList.findViewWithTag(name);
									}
									if (iv != null) {
										iv.setImageBitmap(bitmap);
									}
								}
							});
					defaultIconResId = R.drawable.jpg;
					holder.name.setTextColor(Color.BLACK);

				}else if (MimeTypes.getMimeType(nametxtlow).contains("audio")) {
					defaultIconResId = R.drawable.audio_x_generic;
					holder.name.setTextColor(Color.BLACK);
				} else if (MimeTypes.getMimeType(nametxtlow).contains("video")) {
					defaultIconResId = R.drawable.video_x_generic;
					holder.name.setTextColor(Color.BLACK);
				} else if (nametxtlow.endsWith(".apk")) {
					defaultIconResId = R.drawable.apk;
					holder.name.setTextColor(Color.BLACK);
				} else if (nametxtlow.endsWith(".c")) {
					defaultIconResId = R.drawable.c;
					holder.name.setTextColor(Color.BLACK);
				} else if (nametxtlow.endsWith(".cpp")) {
					defaultIconResId = R.drawable.cpp;
					holder.name.setTextColor(Color.BLACK);
				} else if (nametxtlow.endsWith(".cs")) {
					defaultIconResId = R.drawable.cs;
					holder.name.setTextColor(Color.BLACK);
				} else if (nametxtlow.endsWith(".htm") || nametxtlow.endsWith(".html")) {
					defaultIconResId = R.drawable.html;
					holder.name.setTextColor(Color.BLACK);
				} else if (nametxtlow.endsWith(".txt")) {
					defaultIconResId = R.drawable.txt;
					holder.name.setTextColor(Color.BLACK);
				} else if (nametxtlow.endsWith(".pdf")) {
					defaultIconResId = R.drawable.pdf;
					holder.name.setTextColor(Color.BLACK);
				} else if (nametxtlow.endsWith(".zip") || nametxtlow.endsWith(".rar")) {
					defaultIconResId = R.drawable.zip;
					holder.name.setTextColor(Color.BLACK);
				} else if (nametxtlow.endsWith(".doc") || nametxtlow.endsWith(".docx")) {
					defaultIconResId = R.drawable.doc;
					holder.name.setTextColor(Color.BLACK);
				} else if (nametxtlow.endsWith(".ppt") || nametxtlow.endsWith(".pptx")) {
					defaultIconResId = R.drawable.ppt;
					holder.name.setTextColor(Color.BLACK);
				} else if (nametxtlow.endsWith(".xls") || nametxtlow.endsWith(".xlsx")) {
					defaultIconResId = R.drawable.xls;
					holder.name.setTextColor(Color.BLACK);
				} else {
					// This branch sets no text colour, so the label keeps the colour the recycled
					// view last had.
					defaultIconResId = R.drawable.unknown;
				}
			} else {
				int firstImage = 0;
				if (browser.imageOnlyFilter) {
					// imageCount is shared by the whole fragment and overwritten for each
					// directory row. The label below reads it right after it is counted.
					browser.imageCount = 0;
					File[] filelist = file.listFiles();
					if (filelist != null && filelist.length > 0) {
						// This loop stops at the first child whose MIME type starts with "image/",
						// tags the icon with that child's path and requests its thumbnail; its
						// callback always searches the grid.
						for (int j = 0; j < filelist.length; j++) {
							if (MimeTypes.getMimeType(filelist[j].getAbsolutePath()).startsWith("image/")) {
								firstImage = j;
								holder.icon.setTag(filelist[firstImage].getPath());
								thumbBitmap = browser.listState.loadThumbnail(1,
										filelist[firstImage].getPath(), new ImageLoadCallback() {
													@Override
													public void onImageLoaded(final Bitmap bitmap, final String name) {
														ImageView iv = (ImageView) browser.gridView.findViewWithTag(name);
														if (iv != null) {
															iv.setImageBitmap(bitmap);
														}
													}
												});
								break;
							}
						}
						// This loop counts every image child, e.g. four children of which three
						// have an image MIME type give imageCount 3.
						for (int j = 0; j < filelist.length; j++) {
							if (MimeTypes.getMimeType(filelist[j].getAbsolutePath()).startsWith("image/")) {
								browser.imageCount++;
							}
						}
					}
					defaultIconResId = R.drawable.image_thumb;
				} else {
					defaultIconResId = R.drawable.inode_directory;
				}
			}

			// When the grid is visible, the label is name, two tabs, then imageCount, e.g.
			// "Camera\t\t3". Outside imageOnlyFilter that value comes from an earlier row.
			if (browser.gridView.getVisibility() == View.VISIBLE) {
				holder.name.setTextColor(Color.WHITE);
				holder.name.setText(nameTxt + "\t\t" + Integer.toString(browser.imageCount));
			} else {
				holder.name.setText(nameTxt);
			}
			// With no bitmap returned at once, the default icon is shown; the callback may replace
			// it later.
			if (thumbBitmap == null) {
				holder.icon.setImageResource(defaultIconResId);
			} else {
				holder.icon.setImageBitmap(thumbBitmap);
			}
		}

		return view;

	}

}
