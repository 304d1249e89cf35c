package unnamed;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Appends bytes to a file; used for the crash trace.
 */
public final class Logger {

	private Logger() {

	}

	/**
	 * A failed write is printed and dropped, so that a crash report still goes on.
	 */
	public static void write(String path, byte[] bytes) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path, true);
			fos.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
