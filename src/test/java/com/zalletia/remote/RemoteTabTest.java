package com.zalletia.remote;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.belnenex.ContextApp;
import com.xming.xmfly.R;
import com.zalletia.belnenex.MainActivity;
import com.zalletia.belnenex.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Job 5: the remote tab's keys reach the box (a test ServerSocket) as KEYEVENT messages. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTabTest {
    private final BlockingQueue<List<String>> messages = new LinkedBlockingQueue<>();
    private ServerSocket box;
    private MainActivity activity;

    @Before
    public void openRemoteTabConnectedToBox() throws IOException {
        box = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = box.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                for (List<String> m; (m = TestHost.readMessage(in)) != null; )
                    messages.add(m);
            } catch (IOException ignored) {
            }
        }).start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ContextApp) activity.getApplication()).setSocket(new Socket(box.getInetAddress(), box.getLocalPort()));
        activity.findViewById(R.id.to_remote).performClick();
        TestHost.waitFor("remote tab", 5000, () -> activity.findViewById(R.id.keybutton_up) != null);
    }

    @After
    public void closeBox() throws IOException {
        box.close();
    }

    @Test
    public void dpadKeyIsSentOnRelease() {
        press(activity.findViewById(R.id.keybutton_up));
        assertEquals(Arrays.asList("KEYEVENT", "" + KeyEvent.KEYCODE_DPAD_UP), next());
    }

    @Test
    public void keyCodeButtonSendsItsKeyThroughMainActivity() {
        press(activity.findViewById(R.id.dianyuan));
        assertEquals(Arrays.asList("KEYEVENT", "" + KeyEvent.KEYCODE_POWER), next());
    }

    private static void press(View button) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private List<String> next() {
        TestHost.waitFor("a message at the box", 5000, () -> !messages.isEmpty());
        return messages.poll();
    }
}
