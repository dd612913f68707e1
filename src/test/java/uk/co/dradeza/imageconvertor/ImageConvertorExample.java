/*
 * Runs one Convert or Resize call from the command line and prints whatever event it raises. The
 * words of the args property are passed to the call in order, and the anonymous Form prints the
 * event.
 */
package uk.co.dradeza.imageconvertor;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Form;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Does App Inventor's part: a screen whose event blocks print each event, with the extension on it, and
 * Convert or Resize called with the values of -Dargs. Started by surefire, see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageConvertorExample {

    @Test
    public void run() throws Exception {
        // With no -Dargs the property is empty and splits to one empty word, so args[0] still
        // exists and the run ends in the exception below rather than an index error.
        String[] args = System.getProperty("args", "").trim().split("\\s+");
        ImageConvertor convertor = new ImageConvertor(new Form() {
            @Override
            public void dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... values) {
                // Expects at least four values, in the order path, end size, formatted end size
                // and start size; both events give them so.
                System.out.println(eventName + ": path=" + values[0] + " endSize=" + values[1]
                        + " formattedEndSize=" + values[2] + " startSize=" + values[3]);
            }
        });
        // The word count picks the call, for example -Dargs="Resize a.png 100 90 b.png" gives
        // Resize("a.png", 100, 90, "b.png"). A word that is not a number makes parseInt throw.
        if (args[0].equals("Convert") && args.length == 4) {
            convertor.Convert(args[1], Integer.parseInt(args[2]), args[3]);
        } else if (args[0].equals("Resize") && args.length == 5) {
            convertor.Resize(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]), args[4]);
        } else {
            throw new IllegalArgumentException("-Dargs=\"Convert path quality targetPath\" or -Dargs=\"Resize path size quality targetPath\"");
        }
    }
}
