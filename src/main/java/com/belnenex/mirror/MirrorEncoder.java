package com.belnenex.mirror;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import unnamed.DebugLog;

/**
 * H.264 encoder fed through an input surface the size of the phone's display. start hands the
 * surface to onSurfaceCreated, then a drain thread passes every output buffer to onEncodedData;
 * stop ends that thread, which calls onSurfaceDestroyed and releases the codec.
 */
public abstract class MirrorEncoder {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int BIT_RATE = 4000000;
    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL = 1;

    protected final Context context;
    private volatile boolean running;

    public MirrorEncoder(Context context) {
        this.context = context;
    }

    public void start() throws IOException {
        DisplayMetrics metrics = new DisplayMetrics();
        ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))
                .getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
        // The AVC encoder takes even sizes only.
        int width = metrics.widthPixels & ~1;
        int height = metrics.heightPixels & ~1;

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        final MediaCodec codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        final Surface surface = codec.createInputSurface();
        codec.start();
        running = true;
        DebugLog.info("encoder started " + width + "x" + height);
        onSurfaceCreated(surface, width, height, metrics.densityDpi);

        new Thread("MirrorEncoder") {
            @Override
            public void run() {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                while (running) {
                    int index = codec.dequeueOutputBuffer(info, 10000);
                    if (index >= 0) {
                        if (info.size > 0) {
                            onEncodedData(info, codec.getOutputBuffer(index));
                        }
                        codec.releaseOutputBuffer(index, false);
                    }
                }
                onSurfaceDestroyed(surface);
                codec.stop();
                codec.release();
                // Robolectric's codec hands out no input surface.
                if (surface != null)
                    surface.release();
                DebugLog.info("encoder stopped");
            }
        }.start();
    }

    /**
     * Returns at once; the drain thread finishes the buffer in hand and then releases everything.
     * Safe to call from onEncodedData.
     */
    public void stop() {
        running = false;
    }

    protected abstract void onSurfaceCreated(Surface surface, int width, int height, int dpi);

    protected abstract void onEncodedData(MediaCodec.BufferInfo info, ByteBuffer encodedData);

    protected abstract void onSurfaceDestroyed(Surface surface);
}
