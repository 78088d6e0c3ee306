/*
 * Drives JPEGLibEncoder through its real native code and decodes the file it writes. The encoder
 * reports each failure as a message string: write and release return null on success, and handle
 * is null when the output file could not be opened. Each test checks both the success and the
 * error strings, including what release says when it has nothing left to release.
 */
package org.tormevex.turbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.File;

/**
 * The JPEG encoder through its native library (the libjpeg stand-in that the build makes from
 * stubs/jni). Robolectric would turn its native methods into empty ones, so its package is left
 * uninstrumented here.
 */
@RunWith(JPEGLibEncoderTest.NativeRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JPEGLibEncoderTest {

    public static class NativeRunner extends RobolectricTestRunner {
        public NativeRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Keeps the default configuration and adds one exclusion, so only org.tormevex.turbo
            // keeps its real native methods.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotInstrumentPackage("org.tormevex.turbo")
                    .build();
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aBitmapIsEncodedToAJpegFile() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                // The left half is red and the right half is blue, so the decoded image can be
                // checked for where the colours are, not just for its size.
                bitmap.setPixel(x, y, x < 20 ? Color.RED : Color.BLUE);
            }
        }
        File file = new File(folder.getRoot(), "out.jpg");
        JPEGLibEncoder encoder = new JPEGLibEncoder(file.getPath(), 40, 30);
        assertNotNull(encoder.handle);
        // write takes the handle explicitly, and a null result means no error.
        assertNull(encoder.write(encoder.handle, bitmap));
        assertNull(encoder.release());
        // A second release after a successful one reports the missing handle, so release can be
        // done only once per encoder.
        assertEquals("Null _handler", encoder.release());

        Bitmap decoded = BitmapFactory.decodeFile(file.getPath());
        assertEquals(40, decoded.getWidth());
        assertEquals(30, decoded.getHeight());
        // The samples at x=5 and x=35 lie well inside each half, away from the edge at x=20 where
        // JPEG blurs the colours; the loose thresholds (above 200, below 50) allow for lossy
        // compression.
        int left = decoded.getPixel(5, 15);
        int right = decoded.getPixel(35, 15);
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 50);
        assertTrue(Color.blue(right) > 200 && Color.red(right) < 50);
    }

    @Test
    public void aBitmapOfAnotherSizeOrAFileThatCantBeMadeIsRefused() throws Exception {
        File file = new File(folder.getRoot(), "small.jpg");
        JPEGLibEncoder encoder = new JPEGLibEncoder(file.getPath(), 10, 10);
        // A 40x30 bitmap written to a 10x10 file is refused with a message naming both sizes, and
        // release then reports the image as incomplete.
        String error = encoder.write(encoder.handle, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        assertEquals("Bitmap is 40x30, the file 10x10", error);
        assertEquals("Image not complete", encoder.release());

        // The folder no/such does not exist, so opening fails and handle stays null; release then
        // gives the same message as a second release.
        JPEGLibEncoder nowhere = new JPEGLibEncoder(new File(folder.getRoot(), "no/such/dir.jpg").getPath(), 10, 10);
        assertNull(nowhere.handle);
        assertEquals("Null _handler", nowhere.release());
    }
}
