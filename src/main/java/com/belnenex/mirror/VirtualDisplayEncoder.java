/*
 * Takes each encoded output buffer from its MirrorEncoder base, wraps it in a MirrorPacket and
 * sends it through the service's socket client. Mirroring stops when the socket is missing or
 * disconnected, or when a send fails. When the base reports a new input surface, it points an
 * auto-mirroring virtual display from the shared projection at that surface. When the surface is
 * destroyed, the display is released.
 */
package com.belnenex.mirror;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.view.Surface;

import java.nio.ByteBuffer;

import unnamed.DebugLog;

public class VirtualDisplayEncoder extends MirrorEncoder {

    private byte[] frameBuffer = new byte[512 * 1024];
    private VirtualDisplay virtualDisplay;
    final AndroidMirrorScreenCaptureService service;

    public VirtualDisplayEncoder(AndroidMirrorScreenCaptureService service, Context context) {
        super(context);
        this.service = service;
    }


    @Override
    protected void onEncodedData(final MediaCodec.BufferInfo info, final ByteBuffer encodedData) {
        // The buffer starts at 512 KiB and only grows, e.g. a 600000-byte frame replaces it with a
        // 600000-byte array. The same array is handed to every packet.
        if (frameBuffer.length < info.size) {
            frameBuffer = new byte[info.size];
        }


        // The frame may sit at a nonzero offset in the codec buffer, so position and limit bound
        // the copy to info.size bytes starting at info.offset.
        encodedData.position(info.offset);
        encodedData.limit(info.offset + info.size);
        encodedData.get(frameBuffer, 0, info.size);
        // Microseconds become milliseconds by truncation, e.g. 1234567 µs gives 1234 ms.
        long msec = info.presentationTimeUs / 1000;
        NtpTimestamp.fromMillis(msec);


        MirrorPacket packet;
        // Codec-config output is tagged with type 256 and every other buffer with type 257. Both
        // carry the same millisecond time.
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
            DebugLog.info("config the codec " + msec + " size " + info.size);
            packet = new MirrorPacket(frameBuffer, info.size, (short) 256, msec);

        } else {


            packet = new MirrorPacket(frameBuffer, info.size, (short) 257, msec);
        }
        if (service.socketClient != null && service.socketClient.isConnected()) {
            if (!packet.send(service.socketClient)) {
                DebugLog.d("send data failed ,stop .....");
                service.stopMirror();
            }
        } else {
            DebugLog.d("socket is not valid ,stop .....");
            service.stopMirror();
        }


    }

    @Override
    protected void onSurfaceDestroyed(Surface surface) {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
            DebugLog.info("destroy virtualDisplay");
        }
    }

    @Override
    protected void onSurfaceCreated(Surface surface, int width, int height, int dpi) {
        // Without a live projection no display is created, and the surface receives no content.
        if (service.mirrorManager.isRunning()) {
            virtualDisplay = MirrorManager.getInstance().getProjection().createVirtualDisplay("belnenex mirror",
                    width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    surface, null, null);
            DebugLog.info("create virtualDisplay");
        } else {
            DebugLog.info("onSurfaceCreated failed");
        }
    }

}
