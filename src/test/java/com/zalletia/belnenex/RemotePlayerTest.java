/*
 * Checks RemotePlayer against a BoxControl peer that reports a playback status line. One test
 * waits for the reported duration, 125000 ms shown as 02:05. It then checks that pause, play and a
 * seek-bar drag send MediaControl messages and that polls during the drag leave the thumb where it
 * was dragged. One checks that a status with position -2 leaves the player open, and one checks
 * that polling goes on after the box hangs up.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.SeekBar;

import com.belnenex.ContextApp;
import com.xming.xmfly.R;
import com.zalletia.push.FileBrowserFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class RemotePlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsBoxDurationAndSendsPlayPauseAndSeek() throws Exception {
        // A static field keeps its value between tests in the same class loader, so it is set here
        // explicitly.
        FileBrowserFragment.imageMode = false;
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        app.setCurrentFile(folder.newFile("song.mp3"));
        String status = "CurrentPosition:5000 MediaDuration:125000 CurrentVolume:6/15";
        try (BoxControl box = BoxControl.playing(status)) {
            app.setSocket(new Socket("127.0.0.1", box.port()));
            RemotePlayer player = Robolectric.buildActivity(RemotePlayer.class).setup().get();

            // 125000 ms is 125 s, shown as minutes and seconds: 02:05.
            TestHost.waitFor("the box's duration", 10000, () -> player.totalTimeView.getText().toString().equals("02:05"));
            player.findViewById(R.id.pause).performClick();
            box.next("MediaControl", "pause");
            player.findViewById(R.id.play).performClick();
            box.next("MediaControl", "play");
            // The listener is taken from the shadow, so the drag is simulated by calling its
            // callbacks directly.
            SeekBar.OnSeekBarChangeListener seek = shadowOf(player.progressSeekBar).getOnSeekBarChangeListener();
            seek.onStartTrackingTouch(player.progressSeekBar);
            box.next("MediaControl", "getMediaDuration");
            box.next("MediaControl", "getMediaDuration"); // asked after the drag began
            shadowOf(Looper.getMainLooper()).idle();
            // Sets the dragged position between start and stop; the polls that follow report
            // position 5000, and the thumb must still be at 60000 afterwards.
            player.progressSeekBar.setProgress(60000);
            box.next("MediaControl", "getMediaDuration");
            box.next("MediaControl", "getMediaDuration"); // the reply before it is handled
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("a poll moved the dragged thumb", 60000, player.progressSeekBar.getProgress());
            seek.onStopTrackingTouch(player.progressSeekBar);
            // Releasing the thumb must send a seek to the dragged value, 60000.
            assertEquals("seekTo 60000", box.next("MediaControl", "seekTo").get(1));
            player.finish();
        }
    }

    @Test
    public void videoThatEndsLeavesThePlayerOpen() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        app.setCurrentFile(folder.newFile("clip.mp4"));
        String status = "CurrentPosition:-2 MediaDuration:125000 CurrentVolume:6/15"; // -2: the track ended
        try (BoxControl box = BoxControl.playing(status)) {
            app.setSocket(new Socket("127.0.0.1", box.port()));
            RemotePlayer player = Robolectric.buildActivity(RemotePlayer.class).setup().get();

            TestHost.waitFor("the box's duration", 10000, () -> player.totalTimeView.getText().toString().equals("02:05"));
            // Once the duration is shown, the ended track must not have finished the activity.
            assertFalse(player.isFinishing());
            player.finish();
        }
    }

    @Test
    public void pollGoesOnAfterTheBoxClosesTheConnection() throws Exception {
        FileBrowserFragment.imageMode = false;
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        app.setCurrentFile(folder.newFile("song.mp3"));
        try (BoxControl box = new BoxControl()) {
            app.setSocket(new Socket("127.0.0.1", box.port()));
            // The box hangs up before the activity is built; a serverinfo message and a
            // getMediaDuration poll are still expected from the player afterwards.
            box.hangUp();
            RemotePlayer player = Robolectric.buildActivity(RemotePlayer.class).setup().get();

            box.next("serverinfo", "serverinfo");
            box.next("MediaControl", "getMediaDuration");
            player.finish();
        }
    }
}
