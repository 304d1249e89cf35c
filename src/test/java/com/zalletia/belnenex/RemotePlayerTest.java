package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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

@RunWith(RobolectricTestRunner.class)
public class RemotePlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsBoxDurationAndSendsPlayPauseAndSeek() throws Exception {
        FileBrowserFragment.imageMode = false;
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        app.setCurrentFile(folder.newFile("song.mp3"));
        try (FakeBox box = new FakeBox()) {
            app.setSocket(box.connect());
            RemotePlayer player = Robolectric.buildActivity(RemotePlayer.class).setup().get();

            TestHost.waitFor("the box's duration", 10000, () -> player.totalTimeView.getText().toString().equals("02:05"));
            player.findViewById(R.id.pause).performClick();
            box.next("MediaControl", "pause");
            player.findViewById(R.id.play).performClick();
            box.next("MediaControl", "play");
            SeekBar.OnSeekBarChangeListener seek = shadowOf(player.progressSeekBar).getOnSeekBarChangeListener();
            seek.onStartTrackingTouch(player.progressSeekBar);
            player.progressSeekBar.setProgress(60000);
            seek.onStopTrackingTouch(player.progressSeekBar);
            assertEquals("seekTo 60000", box.next("MediaControl", "seekTo").get(1));
            player.finish();
        }
    }
}
