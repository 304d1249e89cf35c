package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.belnenex.ContextApp;
import com.xming.xmfly.R;
import com.zalletia.push.FileBrowserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensOnFileTabAndOpensPickerWithoutSavedDevice() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getApplication() instanceof ContextApp);
        assertNotNull(activity.findViewById(R.id.to_remote));
        assertNotNull(activity.findViewById(R.id.to_mouse));
        Button push = activity.findViewById(R.id.to_push);
        assertEquals(activity.getResources().getColor(R.color.red), push.getCurrentTextColor());
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.id_content);
        assertTrue(shown instanceof FileBrowserFragment);

        Intent picker = null;
        for (int i = 0; i < 100 && picker == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            picker = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(picker);
        assertEquals(FindDeviceActivity.class.getName(), picker.getComponent().getClassName());
    }
}
