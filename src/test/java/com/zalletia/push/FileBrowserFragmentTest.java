/*
 * Builds MainActivity over a temporary storage root that holds a pics folder with two images and a
 * music folder with one mp3. It gives the app a socket to a BoxControl and waits for the file tab
 * to scan the three files. Tests then tap the grid, the tab switch, list items and the back key,
 * letting the main looper run with idle. They check displayedFiles, the views, the box's next
 * message and the activities started.
 */
package com.zalletia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.belnenex.ContextApp;
import com.xming.xmfly.R;
import com.zalletia.belnenex.BoxControl;
import com.zalletia.belnenex.MainActivity;
import com.zalletia.belnenex.RemotePlayer;
import com.zalletia.belnenex.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/** The file tab inside MainActivity over a temporary storage root, with the box's side on a ServerSocket. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BoxControl box;
    private MainActivity activity;
    private FileBrowserFragment browser;
    private File pics;
    private File song;

    @Before
    public void openFileTab() throws Exception {
        // Two images in one folder and one audio file in another: the three files the scan must
        // find.
        pics = tmp.newFolder("pics");
        Files.write(new File(pics, "a.jpg").toPath(), new byte[] {1});
        Files.write(new File(pics, "b.jpg").toPath(), new byte[] {2});
        song = new File(tmp.newFolder("music"), "my song.mp3");
        Files.write(song.toPath(), new byte[] {3});
        // Storage state and root are set before the activity is built, so the scan walks the temp
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath());

        box = new BoxControl();

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ContextApp) activity.getApplication()).setSocket(new Socket("127.0.0.1", box.port()));
        browser = (FileBrowserFragment) activity.getFragmentManager().findFragmentById(R.id.id_content);
        // scannedFiles reaching 3 means both images and the song were found.
        TestHost.waitFor("the storage scan", 5000, () -> browser.scannedFiles.size() == 3);
        // the tab's first rebuild runs a second after it opens
        idle(1000);
    }

    @After
    public void closeBox() throws IOException {
        box.close();
    }

    @Test
    public void listsImageFolderInGridAndAudioFileInAudioTab() {
        // The image view lists folders, not files: one entry, for pics.
        assertEquals(Arrays.asList(pics), browser.displayedFiles);
        assertEquals(View.VISIBLE, browser.gridView.getVisibility());

        // The layout_image0 click switches the tab to the audio file, shown in the list view.
        activity.findViewById(R.id.layout_image0).performClick();
        idle(100);

        assertEquals(Arrays.asList(song), browser.displayedFiles);
        assertEquals(View.VISIBLE, browser.fileList.getVisibility());
        assertEquals(1, browser.fileList.getCount());
    }

    @Test
    public void imageFolderTapListsItsImagesAndBackShowsTheFoldersAgain() {
        // Position 0 is the pics folder, the grid's only entry.
        browser.gridView.performItemClick(null, 0, 0);
        idle(3000); // the tab's pending rebuild does not take the open folder back to the grid
        // Compared as sets, so the order of the two images is left unchecked.
        assertEquals(new HashSet<>(Arrays.asList(new File(pics, "a.jpg"), new File(pics, "b.jpg"))),
                new HashSet<>(browser.displayedFiles));
        assertEquals(2, browser.gridView.getCount());

        // Back goes up from the open folder to the folder grid.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(100);

        assertEquals(Arrays.asList(pics), browser.displayedFiles);
        assertEquals(1, browser.gridView.getCount());
    }

    @Test
    public void imageFolderListsNewestFirstWhenPhotosShareTimes() throws Exception {
        // 62 more photos make 64 in all.
        for (int i = 0; i < 62; i++)
            Files.write(new File(pics, "p" + i + ".jpg").toPath(), new byte[] {4});
        File[] listed = pics.listFiles(); // 64 photos from three days, in the folder's own order
        // i % 3 times one day in milliseconds gives three distinct times, shared by 22, 21 and 21
        // files; for example, the file at i = 3 gets the base time again.
        for (int i = 0; i < listed.length; i++)
            listed[i].setLastModified(1600000000000L + i % 3 * 86400000L);

        // No idle follows: the listing must already be in displayedFiles when the click returns.
        browser.gridView.performItemClick(null, 0, 0);

        assertEquals(64, browser.displayedFiles.size());
        // Checks each neighbouring pair is non-increasing by lastModified; files with equal times
        // may come in any order.
        for (int i = 1; i < 64; i++)
            assertTrue("position " + i, browser.displayedFiles.get(i - 1).lastModified()
                    >= browser.displayedFiles.get(i).lastModified());
    }

    @Test
    public void tapOnAudioFileSendsOpenfileAndStartsPlayer() throws Exception {
        activity.findViewById(R.id.layout_image0).performClick();
        idle(100);

        // Opening the song sends Openfile at once, with the space in its name as '+' and the type
        // taken from the extension.
        browser.fileList.performItemClick(null, 0, 0);

        assertEquals(Arrays.asList("Openfile", "Open " + song.getParent() + "/my+song.mp3 audio/mpeg"),
                box.next());
        started(RemotePlayer.class);
    }

    @Test
    public void longPressSendsSavefileAndOpensCopyScreen() throws Exception {
        activity.findViewById(R.id.layout_image0).performClick();
        idle(100);

        // The long-press listener is called directly, then the dialog's positive button confirms
        // the action.
        browser.fileList.getOnItemLongClickListener().onItemLongClick(browser.fileList, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);

        assertEquals(Arrays.asList("Savefile", "Save " + song.getParent() + "/my+song.mp3 audio/mpeg"),
                box.next());
        // The copy screen gets the plain file path, not the encoded one.
        assertEquals(song.getPath(), started(CopyFileActivity.class).getStringExtra("saveFile"));
    }

    /** Runs the main looper with its clock moved on, so that delayed messages and layout passes run. */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The started activity of that type, passing over the others (the device picker). */
    private Intent started(Class<? extends Activity> type) {
        // Each getNextStartedActivity call removes the intent it returns, so intents passed over
        // here are gone for later calls.
        Intent intent;
        // Intents with no component are skipped along with those of other types; running out ends
        // in the AssertionError.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName()))
                return intent;
        throw new AssertionError(type.getSimpleName() + " was not started");
    }
}
