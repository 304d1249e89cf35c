/*
 * Checks MainActivity on a fresh start and across recreation. With nothing saved, it expects the
 * remote, mouse and push buttons, the push button in red, FileBrowserFragment in the content
 * frame, and the device picker started within about five seconds. On recreation it expects the
 * first wake lock released, a new one held and the number of bound service connections unchanged.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Button;

import com.belnenex.ContextApp;
import com.xming.xmfly.R;
import com.zalletia.push.FileBrowserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensOnFileTabAndOpensPickerWithoutSavedDevice() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getApplication() instanceof ContextApp);
        assertNotNull(activity.findViewById(R.id.to_remote));
        assertNotNull(activity.findViewById(R.id.to_mouse));
        Button push = activity.findViewById(R.id.to_push);
        // The push button's red text color is expected to mark the file tab as the one shown.
        assertEquals(activity.getResources().getColor(R.color.red), push.getCurrentTextColor());
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.id_content);
        assertTrue(shown instanceof FileBrowserFragment);

        Intent picker = null;
        // Polls for about 5 seconds, in 100 rounds of 50 ms, idling the main looper each round so
        // that posted work which starts the picker can run.
        for (int i = 0; i < 100 && picker == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            picker = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(picker);
        assertEquals(FindDeviceActivity.class.getName(), picker.getComponent().getClassName());
    }

    @Test
    public void recreationReleasesTheWakeLockAndTheWebServerBinding() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // Baseline count taken after setup, for comparison after recreation.
        int bound = shadowOf(controller.get().getApplication()).getBoundServiceConnections().size();
        assertTrue(first.isHeld());

        controller.recreate();

        // The first instance's lock must be released by its teardown while the new instance holds
        // a new one.
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // An equal count means recreation left no extra binding behind.
        assertEquals(bound, shadowOf(controller.get().getApplication()).getBoundServiceConnections().size());
    }
}
