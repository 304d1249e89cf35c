/*
 * Checks ImageControl, the on-screen image controller, against a BoxControl socket peer, and
 * checks BitmapHelper's small decode. The first test writes three JPEGs and makes the middle one
 * current. It expects an "Open" message that names that file with its neighbours, a rotate message
 * for the right button, and, for the play button, an "Open" of the last file with only its
 * previous neighbour. The second test writes a 4x4 PNG and expects decodeSmall, run under native
 * graphics, to return a bitmap.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageControlTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void selectionAndSlideshowOpenImagesWithNeighboursAndRotateIsSent() throws Exception {
        for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(folder.newFile(name))) {
                // A 4x4 bitmap compressed as JPEG gives each file real image content that a
                // decoder can read.
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
        }
        File[] listed = folder.getRoot().listFiles(); // the gallery keeps the folder's order
        FileBrowserFragment.imageMode = false;         // opened outside the image tab: the folder is the list
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        app.setCurrentFile(listed[1]);
        // The box gets the reply "none" for the "ImageControl imagecurrentpos" message before the
        // screen is built.
        try (BoxControl box = new BoxControl().answer("ImageControl imagecurrentpos", "none")) {
            app.setSocket(new Socket("127.0.0.1", box.port()));
            ImageControl screen = Robolectric.buildActivity(ImageControl.class).setup().get();

            List<String> open = box.next("Openfile", "Open ");
            // Words of the Open message: 1 is the URL-encoded current path, 2 its MIME type, 3 and
            // 4 the encoded previous and next paths; with listed[1] current, word 3 is listed[0]
            // and word 4 is listed[2].
            String[] words = open.get(1).split(" ");
            assertEquals(listed[1].getPath(), URLDecoder.decode(words[1], "UTF-8"));
            assertEquals("image/jpeg", words[2]);
            assertEquals(listed[0].getPath(), URLDecoder.decode(words[3], "UTF-8"));
            assertEquals(listed[2].getPath(), URLDecoder.decode(words[4], "UTF-8"));

            screen.findViewById(R.id.l_right).performClick();
            assertEquals("rotate 90", box.next("ImageControl", "rotate").get(1));

            screen.findViewById(R.id.l_play).performClick(); // the slideshow opens the last image, with no next
            words = box.next("Openfile", "Open ").get(1).split(" ");
            assertEquals(listed[2].getPath(), URLDecoder.decode(words[1], "UTF-8"));
            // In the slideshow's Open, the previous path, word 3, is listed[1], the file before
            // the last one.
            assertEquals(listed[1].getPath(), URLDecoder.decode(words[3], "UTF-8"));
            // Four words rather than five confirm that nothing follows the previous path.
            assertEquals(4, words.length);
            screen.finish();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a phone does: a bounds-only pass gives no bitmap
    public void smallImageIsDecodedForItsCachedCopies() throws Exception {
        File photo = folder.newFile("small.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // decodeSmall must return a bitmap for the file path, not null.
        assertNotNull(BitmapHelper.getInstance().decodeSmall(photo.getPath()));
    }
}
