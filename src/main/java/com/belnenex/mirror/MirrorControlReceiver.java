/*
 * Handles broadcast actions that drive mirroring on the service it was built with. A button-click
 * action either toggles mirroring or opens the main activity. The explicit start and stop actions
 * act only when mirroring is not already in the requested state. After each change of mirroring,
 * it refreshes the service's notification so the notification matches the service's mirroring
 * flag.
 */
package com.belnenex.mirror;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalletia.belnenex.MainActivity;

import unnamed.DebugLog;

public class MirrorControlReceiver extends BroadcastReceiver {
    final AndroidMirrorScreenCaptureService service;

    public MirrorControlReceiver(AndroidMirrorScreenCaptureService service) {
        this.service = service;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.belnenex.mirror.ButtonClick")) {
            int id = intent.getIntExtra("ButtonId",
                    0);
            DebugLog.info("on or off action " + id);
            // Button id 2 toggles mirroring. Any other id, including the default 0 when the extra
            // is missing, brings up the main activity.
            if (id == 2) {
                // The flag is flipped here before startMirror or stopMirror runs, so those calls
                // already see the new value.
                service.mirroring = !service.mirroring;
                if (service.mirroring) {
                    service.startMirror();

                } else {
                    service.stopMirror();
                }
                service.updateNotification();
            } else {
                Intent mainIntent = new Intent(service, MainActivity.class);
                // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK, because
                // a service has no task of its own.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                service.startActivity(mainIntent);
            }
        } else if (action.equals("com.belnenex.mirror.startmirror")) {
            if (!service.mirroring) {
                service.startMirror();
                service.updateNotification();
            }
            DebugLog.info("mirror on action");
        } else if (action.equals("com.belnenex.mirror.stopmirror")) {

            if (service.mirroring) {
                service.stopMirror();
                service.updateNotification();
            }

        }

    }
}
