/*
 * Reacts to the end of the screen-capture projection by clearing the projection held by the
 * service's mirror manager, so isRunning turns false, and then stopping the owning service.
 */
package com.belnenex.mirror;

import android.media.projection.MediaProjection;

import unnamed.DebugLog;

class ProjectionCallback extends MediaProjection.Callback {
    final AndroidMirrorScreenCaptureService service;

    ProjectionCallback(AndroidMirrorScreenCaptureService service) {
        this.service = service;
    }

    @Override
    public void onStop() {
        DebugLog.info("MediaProjectionCallback mMediaPorjection stop...");
        service.mirrorManager.setMediaProjection(null);
        service.stopSelf();
    }
}
