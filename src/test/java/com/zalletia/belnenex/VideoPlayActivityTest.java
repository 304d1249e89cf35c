/*
 * Runs VideoPlayActivity against a BoxControl over a real loopback socket handed to the app.
 * box.next then reads the box's incoming messages in order, pinning which requests the screen
 * sends and when. The first test covers the duration shown from the box's status, play and pause,
 * and a seek drag that polls must not disturb. The second checks that polling keeps going after
 * the box drops the connection.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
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
public class VideoPlayActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsBoxDurationAndSendsPlayPauseAndSeek() throws Exception {
        // Static field, cleared so a playlist left by another test takes no part.
        FileBrowserFragment.playlist = null;
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        app.setCurrentFile(folder.newFile("clip.mp4"));
        // Times are in milliseconds: 125000 ms is 2 minutes 5 seconds, shown as "02:05".
        String status = "CurrentPosition:5000 MediaDuration:125000 CurrentVolume:6/15";
        try (BoxControl box = BoxControl.playing(status)) {
            app.setSocket(new Socket("127.0.0.1", box.port()));
            VideoPlayActivity video = Robolectric.buildActivity(VideoPlayActivity.class).setup().get();

            TestHost.waitFor("the box's duration", 10000, () -> video.maxTimeView.getText().toString().equals("02:05"));
            video.findViewById(R.id.ibutn_pause).performClick();
            box.next("MediaControl", "pause");
            video.findViewById(R.id.ibutn_play).performClick();
            box.next("MediaControl", "play");
            // The listener the activity set on the seek bar, called directly to play out a finger
            // drag.
            SeekBar.OnSeekBarChangeListener seek = shadowOf(video.progressBar).getOnSeekBarChangeListener();
            seek.onStartTrackingTouch(video.progressBar);
            box.next("MediaControl", "getMediaDuration");
            box.next("MediaControl", "getMediaDuration"); // asked after the drag began
            shadowOf(Looper.getMainLooper()).idle();
            // Sets the thumb during the drag; this is the position the seek must later send.
            video.progressBar.setProgress(60000);
            box.next("MediaControl", "getMediaDuration");
            box.next("MediaControl", "getMediaDuration"); // the reply before it is handled
            // Runs the poll replies on the main thread while the drag is still on; they must leave
            // 60000 in place.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("a poll moved the dragged thumb", 60000, video.progressBar.getProgress());
            seek.onStopTrackingTouch(video.progressBar);
            // Releasing the thumb sends the dragged position, 60000 ms.
            assertEquals("seekTo 60000", box.next("MediaControl", "seekTo").get(1));
            video.finish();
        }
    }

    @Test
    public void pollGoesOnAfterTheBoxClosesTheConnection() throws Exception {
        FileBrowserFragment.playlist = null;
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        app.setCurrentFile(folder.newFile("clip.mp4"));
        try (BoxControl box = new BoxControl()) {
            app.setSocket(new Socket("127.0.0.1", box.port()));
            // The box hangs up before the activity starts.
            box.hangUp();
            VideoPlayActivity video = Robolectric.buildActivity(VideoPlayActivity.class).setup().get();

            // serverinfo and then a poll still reach the box after the hang-up.
            box.next("serverinfo", "serverinfo");
            box.next("MediaControl", "getMediaDuration");
            video.finish();
        }
    }
}
