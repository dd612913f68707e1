/*
 * Tests ImageConvertor under Robolectric with native graphics, so Bitmap really encodes and
 * decodes. Each test writes PNG sources into a temporary folder and calls Convert or Resize. It
 * then reads the target's header through bounds() and compares the events that the overriding Form
 * kept. JUnit makes a new instance for each test, so every test starts with an empty events list.
 * The loops take events off the front with remove(0), so each case checks only the event its own
 * call raised.
 */
package uk.co.dradeza.imageconvertor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Form;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageConvertorTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    // The screen as an app has it: each event it receives is kept, its name first.
    private final List<List<Object>> events = new ArrayList<>();
    private final ImageConvertor convertor = new ImageConvertor(new Form() {
        @Override
        public void dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
            List<Object> event = new ArrayList<>();
            event.add(eventName);
            event.addAll(Arrays.asList(args));
            events.add(event);
        }
    });

    /**
     * The fixed seed gives the same pixels, and so the same file, on every run. OR-ing in
     * 0xff000000 makes each random 24-bit colour fully opaque. newFile throws if the name already
     * exists, so each case needs its own name.
     */
    private String png(String name, int width, int height) throws Exception {
        int[] pixels = new int[width * height];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Only builds the path and creates nothing, so tests can check that a refused call left no
     * file behind.
     */
    private String target(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    /**
     * Reads only the header into outWidth, outHeight and outMimeType, without decoding pixels.
     */
    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    @Test
    public void convertWritesTheTargetFormatAndRaisesAfterConvertImage() throws Exception {
        String source = png("photo.png", 120, 90);
        // Measured once, before any case. The last case writes onto the source's own path, yet its
        // event must still carry this first size.
        String startSize = String.valueOf(new File(source).length());
        String[][] cases = {{"photo.jpg", "image/jpeg"}, {"photo.webp", "image/webp"},
                {"photo.png", "image/png"}};
        for (String[] c : cases) {
            String target = target(c[0]);
            convertor.Convert(source, 80, target);

            BitmapFactory.Options options = bounds(target);
            assertEquals(c[1], options.outMimeType);
            assertEquals(120, options.outWidth);
            assertEquals(90, options.outHeight);
            long size = new File(target).length();
            // For example, a 2560-byte file gives 2560 / 1024.0 = 2.5 and so "2.5 KB"; "0.0" keeps
            // one decimal place.
            String formatted = new DecimalFormat("0.0").format(size / 1024.0) + " KB";
            assertEquals(Arrays.asList("AfterConvertImage", target, String.valueOf(size), formatted, startSize),
                    events.remove(0));
        }
    }

    @Test
    public void resizeScalesTheLongestSideAndRaisesAfterResizeImage() throws Exception {
        // Each case is source width, source height, expected width and expected height. Size 100
        // becomes the longest side: 400x300 gives 100x75 (300 * 100 / 400), 300x400 gives 75x100,
        // and 60x40 is kept, since it is never enlarged.
        int[][] cases = {{400, 300, 100, 75}, {300, 400, 75, 100}, {60, 40, 60, 40}};
        for (int[] c : cases) {
            String source = png("in" + c[0] + "x" + c[1] + ".png", c[0], c[1]);
            String target = target("out" + c[0] + "x" + c[1] + ".png");
            convertor.Resize(source, 100, 90, target);

            BitmapFactory.Options options = bounds(target);
            assertEquals("image/png", options.outMimeType);
            assertEquals(c[2], options.outWidth);
            assertEquals(c[3], options.outHeight);
            // Index 3, the formatted size, is not checked here; index 4 is the source's size.
            List<Object> event = events.remove(0);
            assertEquals(Arrays.asList("AfterResizeImage", target, String.valueOf(new File(target).length())),
                    event.subList(0, 3));
            assertEquals(String.valueOf(new File(source).length()), event.get(4));
        }
    }

    @Test
    public void aTargetWithoutADotIsRefusedAndNotCreated() throws Exception {
        String source = png("photo.png", 20, 20);
        String target = target("photo");
        // Neither call may create the file or raise an event when the target name has no
        // extension.
        assertThrows(FileNotFoundException.class, () -> convertor.Convert(source, 80, target));
        assertThrows(FileNotFoundException.class, () -> convertor.Resize(source, 10, 80, target));
        assertFalse(new File(target).exists());
        assertEquals(0, events.size());
    }

    @Test
    public void onlyPngJpgAndWebpSourcesAreAccepted() throws Exception {
        // Each name is refused, one for an extension that is not accepted and one for having none.
        // Both files are empty.
        for (String name : new String[]{"photo.gif", "photo"}) {
            String source = folder.newFile(name).getPath();
            assertThrows(FileNotFoundException.class, () -> convertor.Convert(source, 80, target("out.png")));
            assertThrows(FileNotFoundException.class, () -> convertor.Resize(source, 10, 80, target("out.png")));
        }
        assertEquals(0, events.size());
    }

    @Test
    public void aSourceThatCannotBeDecodedLeavesTheTargetAsItWas() throws Exception {
        String source = target("missing.png");
        File target = folder.newFile("old.png");
        // Fills the target first, so the test can see that a failed decode never opened it for
        // writing.
        Files.write(target.toPath(), "old".getBytes());
        assertThrows(FileNotFoundException.class, () -> convertor.Convert(source, 80, target.getPath()));
        assertThrows(FileNotFoundException.class, () -> convertor.Resize(source, 10, 80, target.getPath()));
        assertEquals("old", new String(Files.readAllBytes(target.toPath())));
        assertEquals(0, events.size());
    }

    @Test
    public void convertRefusesAnUnknownTargetExtension() throws Exception {
        String source = png("photo.png", 20, 20);
        String target = target("photo.jpeg");
        // ".jpeg" has a dot but is not jpg, webp or png. Convert throws IllegalStateException
        // here, not the FileNotFoundException it gives for a missing dot.
        assertThrows(IllegalStateException.class, () -> convertor.Convert(source, 80, target));
        assertFalse(new File(target).exists());
    }

    @Test
    public void resizeRefusesAnotherExtension() throws Exception {
        String source = png("photo.png", 20, 20);
        // The target's extension differs from the PNG source's, and Resize refuses that.
        assertThrows(FileNotFoundException.class, () -> convertor.Resize(source, 10, 80, target("photo.jpg")));
        assertEquals(0, events.size());
    }
}
