package unnamed;

import android.os.Environment;

/**
 * State of the phone's shared storage.
 */
public class StorageUtil {

	private StorageUtil() {
	}

	/**
	 * True when the shared (external) storage is mounted for reading and writing.
	 */
	public static boolean isSdcardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
