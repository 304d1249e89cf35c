/*
 * Background thread that asks the remote side for its screen size and rescales the client from
 * that size and the local display. The whole run holds client.lock, so two fetches never
 * interleave their requests and replies.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.IOException;
import java.net.Socket;

class ScreenSizeFetcher extends Thread {
	final RemoteMouseClient client;

	ScreenSizeFetcher(RemoteMouseClient remoteMouseClient) {
		super();
		client = remoteMouseClient;
	}

	// Queries the remote screen size and rescales the client against the local display.
	@Override
	public void run() {
		synchronized (client.lock) {
			if (client.remoteWidth <= 0 && client.remoteHeight <= 0) {
				WindowManager wm = (WindowManager) client.context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics dm = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(dm);
				int width = dm.widthPixels;
				int height = dm.heightPixels;
				// Tries while retryCount stays positive; the counter belongs to the client, so
				// later fetches get only what is left.
				while (client.retryCount-- > 0) {
					byte[] buffer = new byte[64];
					try {
						// Pending input is discarded first so the next read returns the reply to
						// this request.
						client.drainInput();
						Socket socket = client.app.getSocket();
						if (socket == null) {
							continue;
						}
						socket.getOutputStream().write(("GETFBINFO" + "\r\n" + 1 + "\r\n" + "\r\n").getBytes());
						socket.getOutputStream().flush();
						if (socket.getInputStream().read(buffer) <= 0) {
							continue;
						}
						// Expected reply is width, CRLF, height; e.g. 1920 then 1080 gives fields
						// 1920 and 1080.
						String reply = new String(buffer);
						String[] fields = reply.split("\r\n");
						try {
							if (!client.isNumeric(fields[0])) {
								continue;
							}
							client.remoteWidth = Integer.parseInt(fields[0]);
							client.remoteHeight = Integer.parseInt(fields[1]);
							break;
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// A size still 0 after the attempts falls back to 1280x720.
				if (client.remoteWidth == 0 || client.remoteHeight == 0) {
					client.remoteWidth = 1280;
					client.remoteHeight = 720;
				}
				// Same ratio as setScaleFromDisplay: remote size over local display size.
				client.scaleX = client.scaleX * client.remoteWidth / width;
				client.scaleY = client.scaleY * client.remoteHeight / height;
			}
		}
	}
}
