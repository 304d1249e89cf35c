package com.zalletia.push;

import java.io.File;
import java.util.Comparator;

class FileComparator implements Comparator {
	final FileBrowserFragment browser;

	FileComparator(final FileBrowserFragment fileBrowserFragment) {
		browser = fileBrowserFragment;
	}

	@Override
	public int compare(final Object arg1, final Object arg2) {
		return compareFiles((File) arg1, (File) arg2);
	}

	/**
	 * Directories always sort before files. With imageOnlyFilter, a newer file2 returns 1, which
	 * puts newer files first, and equal times return 0. Otherwise names are compared
	 * case-sensitively.
	 */
	public int compareFiles(final File file1, final File file2) {
		int r = -1;
		if (file1.isDirectory() && file2.isFile()) {
			r = -1;
		} else if (file2.isDirectory() && file1.isFile()) {
			r = 1;
		} else {
			if (browser.imageOnlyFilter) {
				r = Long.compare(file2.lastModified(), file1.lastModified());
			} else {
				r = file1.getName().compareTo(file2.getName());
			}
		}
		return r;
	}
}
