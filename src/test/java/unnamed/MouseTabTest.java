/*
 * Robolectric tests of the mouse tab. Each test opens MainActivity with its socket connected to a
 * local BoxControl, switches tabs, waits until the pad has a width, then dispatches single
 * ACTION_DOWN events and reads the resulting messages from the box. The expected positions assume
 * each touched view maps linearly onto a 1280x720 screen: a point at a given fraction of the
 * view's size gives the same fraction of 1280 and 720, multiplied by 1.5 for the pad. The last
 * test checks that the images added as touch feedback are later removed from their layouts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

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

import java.io.IOException;
import java.net.Socket;
import java.util.List;

/**
 * The mouse tab's pad and edge panels reach the box (a test ServerSocket), with positions
 * scaled from the touched view to the box's 1280x720 screen (the pad with base scale 1.5).
 */
@RunWith(RobolectricTestRunner.class)
public class MouseTabTest {
    private BoxControl box;
    private MainActivity activity;

    @Before
    public void openMouseTabConnectedToBox() throws IOException {
        box = new BoxControl();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ContextApp) activity.getApplication()).setSocket(new Socket("127.0.0.1", box.port()));
        activity.findViewById(R.id.to_mouse).performClick();
        // The wait is for a nonzero width, not just for the view to exist, because the expected
        // positions are fractions of the view's size, and that size is 0 before layout.
        TestHost.waitFor("mouse tab laid out", 5000, () -> activity.findViewById(R.id.touch_pad) != null
                && activity.findViewById(R.id.touch_pad).getWidth() > 0);
    }

    @After
    public void closeBox() throws IOException {
        box.close();
    }

    @Test
    public void padTouchIsSentScaledToTheBoxScreen() {
        View pad = activity.findViewById(R.id.touch_pad);
        // The touch is at half the width and a quarter of the height: 0.5 x 1280 = 640 and 0.25 x
        // 720 = 180, each multiplied by the pad's 1.5, giving 960 and 270.
        touch(pad, pad.getWidth() / 2f, pad.getHeight() / 4f);
        List<String> m = box.next();
        // Field 1 is the action as a number, which is 0 for ACTION_DOWN.
        assertEquals("TOUCHEVENT", m.get(0));
        assertEquals("" + MotionEvent.ACTION_DOWN, m.get(1));
        assertPosition(1.5 * 640, 1.5 * 180, m.get(2));
    }

    @Test
    public void bottomAndRightPanelsSendSlidesOfTheirType() {
        View bottom = activity.findViewById(R.id.bottom_panel);
        touch(bottom, bottom.getWidth() / 4f, bottom.getHeight() / 2f);
        List<String> m = box.next();
        // The second field tells the panels apart (0 for the bottom panel, 1 for the right panel),
        // and the third field is 0 for both.
        assertEquals("SLIDEEVENT 0 0", String.join(" ", m.subList(0, 3)));
        // The touch is at a quarter of the width and half the height: 0.25 x 1280 = 320 and 0.5 x
        // 720 = 360, with no extra scale for panels.
        assertPosition(320, 360, m.get(3));

        View right = activity.findViewById(R.id.right_panel);
        touch(right, right.getWidth() / 2f, right.getHeight() / 4f);
        m = box.next();
        assertEquals("SLIDEEVENT 1 0", String.join(" ", m.subList(0, 3)));
        assertPosition(640, 180, m.get(3));
    }

    @Test
    public void panelTrailsAndTouchBallsLeaveTheLayoutWhenTheyFade() {
        ViewGroup bottomLayout = activity.findViewById(R.id.bottom_layout);
        ViewGroup rightLayout = activity.findViewById(R.id.right_layout);
        int bottomViews = bottomLayout.getChildCount();
        int rightViews = rightLayout.getChildCount();
        View bottom = activity.findViewById(R.id.bottom_panel);
        touch(bottom, bottom.getWidth() / 4f, bottom.getHeight() / 2f);
        View right = activity.findViewById(R.id.right_panel);
        touch(right, right.getWidth() / 2f, right.getHeight() / 4f);
        View pad = activity.findViewById(R.id.touch_pad);
        touch(pad, pad.getWidth() / 2f, pad.getHeight() / 4f);
        // The counts only hold if the bottom touch adds one image to the bottom layout, and the
        // right-panel touch and the pad touch together add two images to the right layout.
        assertEquals(bottomViews + 1, bottomLayout.getChildCount());
        assertEquals(rightViews + 2, rightLayout.getChildCount());

        // Within 5 seconds, every added image must be removed, so each layout returns to its count
        // from before the touches.
        TestHost.waitFor("faded images gone", 5000, () -> bottomLayout.getChildCount() == bottomViews
                && rightLayout.getChildCount() == rightViews);
    }

    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Only a DOWN is sent and no UP follows, so each message checked is the one for the press
        // itself.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** "[={x,y}]", one pointer. */
    private static void assertPosition(double x, double y, String field) {
        assertTrue(field, field.startsWith("[={") && field.endsWith("}]"));
        // For "[={960.0,270.0}]", cutting three characters from the front and two from the end
        // leaves "960.0,270.0", which is split at the comma into x and y. The 0.01 tolerance
        // absorbs float rounding.
        String[] xy = field.substring(3, field.length() - 2).split(",");
        assertEquals(field, x, Double.parseDouble(xy[0]), 0.01);
        assertEquals(field, y, Double.parseDouble(xy[1]), 0.01);
    }
}
