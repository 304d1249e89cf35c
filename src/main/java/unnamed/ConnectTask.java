package unnamed;

import android.content.Context;

/**
 * Runnable that keeps a context, a reassociate flag and a callback, and hands all three to
 * ConnectHelper.runConnect when run.
 */
final class ConnectTask implements Runnable {
	final Context context;
	final boolean reassociate;
	final ConnectCallback callback;

	ConnectTask(Context context, boolean reassociate, ConnectCallback callback) {
		this.context = context;
		this.reassociate = reassociate;
		this.callback = callback;
	}

	@Override
	public void run() {
		ConnectHelper.runConnect(context, reassociate, callback);
	}
}
