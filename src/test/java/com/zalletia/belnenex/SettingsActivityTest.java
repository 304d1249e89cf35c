package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.xming.xmfly.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void opensAboutWithTheVersionAndWifiAndClosesOnBack() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.settings_about).performClick();
        IntentForResult about = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(AboutActivity.class.getName(), about.intent.getComponent().getClassName());
        AboutActivity shown = Robolectric.buildActivity(AboutActivity.class, about.intent).setup().get();
        // android:versionName in the manifest
        assertEquals("1.0", ((TextView) shown.findViewById(R.id.tv_version)).getText().toString());

        settings.findViewById(R.id.settings_wifi).performClick();
        IntentForResult wifi = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(AutoConnectWifiActivity.class.getName(), wifi.intent.getComponent().getClassName());
        assertEquals(11, wifi.requestCode);

        settings.findViewById(R.id.settings_back).performClick();
        assertTrue(settings.isFinishing());
    }
}
