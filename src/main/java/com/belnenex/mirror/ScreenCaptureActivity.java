/*
 * Asks the user for screen-capture permission as soon as it is created. When permission is
 * granted, it turns the result into a media projection and stores it both in its own static field
 * and in the shared mirror manager. It then starts the capture service. A refusal only shows a
 * short toast.
 */
package com.belnenex.mirror;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import unnamed.DebugLog;

public class ScreenCaptureActivity extends Activity {
    public static MediaProjection mediaProjection;
    private MediaProjectionManager projectionManager;
    private final int requestCode = 1;


    private void startScreenCapture() {
        DebugLog.d("startScreenCapture..");
        Intent captureIntent = projectionManager.createScreenCaptureIntent();
        startActivityForResult(captureIntent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored.
        if (requestCode == this.requestCode) {
            if (resultCode != RESULT_OK) {
                Toast.makeText(this, "User cancelled the access", Toast.LENGTH_SHORT).show();
            } else {
                // Stored in the manager before startService, so the projection is already there
                // when the service's encoder looks for it.
                mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                MirrorManager.getInstance().setMediaProjection(mediaProjection);

                startService(new Intent(this, AndroidMirrorScreenCaptureService.class));
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // Permission is requested on every creation, including a recreation after a configuration
        // change.
        startScreenCapture();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
        Log.e("belnenex", "onDestroy");

    }
}
