package com.belnenex.mirror;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.belnenex.ContextApp;
import com.xming.xmfly.R;
import com.zalletia.belnenex.MainActivity;

import unnamed.DebugLog;

/**
 * Foreground service that mirrors the screen to the connected box: RTSP control on RTSP_PORT,
 * encoded frames as MirrorPackets on MIRROR_DATA_PORT. Its notification button and the
 * startmirror/stopmirror broadcasts (MirrorControlReceiver) switch mirroring on and off.
 */
public class AndroidMirrorScreenCaptureService extends Service implements ConnectionListener, SocketListener {
    public static final int RTSP_PORT = 7000;
    public static final int MIRROR_DATA_PORT = 7100;
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "mirror";

    volatile boolean mirroring;
    MirrorManager mirrorManager;
    volatile SocketClient socketClient;
    private RtspClient rtspClient;
    private VirtualDisplayEncoder encoder;
    private MirrorControlReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        mirrorManager = MirrorManager.getInstance();
        if (mirrorManager.isRunning()) {
            mirrorManager.getProjection().registerCallback(new ProjectionCallback(this), null);
        }
        rtspClient = new RtspClient();
        rtspClient.setListener(this);

        receiver = new MirrorControlReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belnenex.mirror.ButtonClick");
        filter.addAction("com.belnenex.mirror.startmirror");
        filter.addAction("com.belnenex.mirror.stopmirror");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.mirror_title),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mirroring) {
            startMirror();
            updateNotification();
        }
        return START_NOT_STICKY;
    }

    /**
     * Opens the RTSP session and the frame socket to the connected box; the encoder starts once
     * the frame socket is connected (onSocketEvent). Both connect off the main thread.
     */
    synchronized void startMirror() {
        mirroring = true;
        String ip = ((ContextApp) getApplication()).getDeviceIp();
        DebugLog.info("start mirror to " + ip);
        rtspClient.setAddress(ip, RTSP_PORT);
        rtspClient.start();
        socketClient = new SocketClient(ip, MIRROR_DATA_PORT);
        socketClient.setListener(this);
        socketClient.connect();
    }

    /**
     * Safe from any thread, including the encoder's own callback.
     */
    synchronized void stopMirror() {
        DebugLog.info("stop mirror");
        mirroring = false;
        if (encoder != null) {
            encoder.stop();
            encoder = null;
        }
        rtspClient.stop();
        if (socketClient != null) {
            // Silenced first, so a late event from this socket cannot touch a later session.
            socketClient.setListener(null);
            socketClient.close();
            socketClient = null;
        }
    }

    private synchronized void startEncoder() {
        if (!mirroring || encoder != null) {
            return;
        }
        encoder = new VirtualDisplayEncoder(this, this);
        try {
            encoder.start();
        } catch (Exception e) {
            e.printStackTrace();
            stopMirror();
            updateNotification();
        }
    }

    @Override
    public void onSocketEvent(int event) {
        if (event == SocketClient.EVENT_CONNECTED) {
            startEncoder();
        } else {
            DebugLog.info("mirror data connection failed");
            stopMirror();
            updateNotification();
        }
    }

    /**
     * RTSP events arrive on the main thread; the notification shows the current state.
     */
    @Override
    public void onEvent(int eventCode, Exception e) {
        updateNotification();
    }

    void updateNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
    }

    private Notification buildNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_menu_share)
                .setContentTitle(getString(R.string.mirror_title))
                .setContentText(mirroring ? getString(R.string.mirror_to) + ((ContextApp) getApplication()).getDeviceName()
                        : getString(R.string.mirror_stopped))
                .setOngoing(true)
                // A tap opens MainActivity directly: since Android 12 an activity started from the
                // receiver of a notification's broadcast is blocked. The button toggles mirroring.
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class), immutable(PendingIntent.FLAG_UPDATE_CURRENT)))
                .addAction(mirroring ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(mirroring ? R.string.mirror_stop : R.string.mirror_start), buttonIntent(2));
        return builder.build();
    }

    private PendingIntent buttonIntent(int buttonId) {
        Intent intent = new Intent("com.belnenex.mirror.ButtonClick");
        intent.setPackage(getPackageName());
        intent.putExtra("ButtonId", buttonId);
        return PendingIntent.getBroadcast(this, buttonId, intent, immutable(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /** Android 12 requires every PendingIntent to state its mutability. */
    private static int immutable(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }

    @Override
    public void onDestroy() {
        // A DISCONNECTED still queued must not post the notification again after the service.
        rtspClient.setListener(null);
        stopMirror();
        unregisterReceiver(receiver);
        mirrorManager.stopProjection();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
