/*
 * Robolectric tests that open MainActivity, connect its application's socket to a local BoxControl
 * listener, switch to the remote tab and check what pressing the tab's buttons sends. The @Before
 * step gives each test a fresh box and activity, and the box is closed after the test. box.next()
 * yields one received message as a list of parts, which the tests compare with the command name
 * followed by the key code as text.
 */
package com.zalletia.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.belnenex.ContextApp;
import com.xming.xmfly.R;
import com.zalletia.belnenex.BoxControl;
import com.zalletia.belnenex.MainActivity;
import com.zalletia.belnenex.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

/** The remote tab's keys reach the box (a test ServerSocket) as KEYEVENT messages. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTabTest {
    private BoxControl box;
    private MainActivity activity;

    @Before
    public void openRemoteTabConnectedToBox() throws IOException {
        box = new BoxControl();
        // The socket is set on the application before the tab switch below, so the box can be
        // reached by the time the tab's buttons exist.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ContextApp) activity.getApplication()).setSocket(new Socket("127.0.0.1", box.port()));
        activity.findViewById(R.id.to_remote).performClick();
        // The tab's views may appear some time after the click, so setup polls for up to 5000 ms
        // until the up key is found.
        TestHost.waitFor("remote tab", 5000, () -> activity.findViewById(R.id.keybutton_up) != null);
    }

    @After
    public void closeBox() throws IOException {
        box.close();
    }

    @Test
    public void dpadKeyIsSentOnRelease() {
        press(activity.findViewById(R.id.keybutton_up));
        // The key code is compared as decimal text, so KEYCODE_DPAD_UP (19) must arrive as the
        // field "19".
        assertEquals(Arrays.asList("KEYEVENT", "" + KeyEvent.KEYCODE_DPAD_UP), box.next());
    }

    @Test
    public void keyCodeButtonSendsItsKeyThroughMainActivity() {
        press(activity.findViewById(R.id.dianyuan));
        assertEquals(Arrays.asList("KEYEVENT", "" + KeyEvent.KEYCODE_POWER), box.next());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void keyCodeButtonFromTheLayoutShowsItsText() {
        KeyCodeButton button = activity.findViewById(R.id.dianyuan);
        // The test draws the button before and after setText and expects the two bitmaps to
        // differ. NATIVE graphics mode makes Robolectric actually rasterise the drawing; in legacy
        // mode both bitmaps would come out equal.
        Bitmap plain = drawn(button);
        button.setText("Power");
        assertFalse(plain.sameAs(drawn(button)));
    }

    @Test
    public void keyCodeButtonMadeInCodeTakesText() {
        // This only checks that a button built in code, with no layout attributes, accepts setText
        // without throwing.
        new KeyCodeButton(activity).setText("Power");
    }

    private static Bitmap drawn(View view) {
        // The size comes from layout. A view that has not been laid out has size 0, and
        // createBitmap throws IllegalArgumentException for a 0 width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void press(View button) {
        long t = SystemClock.uptimeMillis();
        // A DOWN at (10, 10) inside the view and an UP 50 ms later make one tap. Both events share
        // the down time t.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}
