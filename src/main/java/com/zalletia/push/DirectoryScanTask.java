package com.zalletia.push;

import java.io.File;

/**
 * Each run takes one directory off the head of rootFiles. It queues each listable subdirectory
 * and submits one new task per queued directory, so the scan spreads across the executor.
 */
class DirectoryScanTask implements Runnable {
	final FileBrowserFragment browser;

	DirectoryScanTask(final FileBrowserFragment fileBrowserFragment) {
		browser = fileBrowserFragment;
	}

	@Override
	public void run() {
		if (browser.rootFiles.isEmpty() == false) {
			File file = browser.rootFiles.get(0);
			browser.rootFiles.remove(0);
			// listFiles returns null for an unreadable path or a non-directory. In that case
			// nothing is added.
			File[] subFiles = file.listFiles();
			if (subFiles != null) {
				for (File subFile : subFiles) {
					if (subFile.isDirectory()) {
						if (FileBrowserFragment.isScannable(subFile)) {
							browser.rootFiles.add(subFile);
							// After shutdown, subdirectories are still queued but no new task is
							// submitted for them.
							if (FileBrowserFragment.executor != null
									&& !FileBrowserFragment.executor.isShutdown()) {
								FileBrowserFragment.executor
										.execute(new DirectoryScanTask(browser));
							}
						}
					} else if (FileBrowserFragment.isBrowsable(subFile)) {
						browser.scannedFiles.add(subFile);
					}
				}
			}
		}
	}
}
