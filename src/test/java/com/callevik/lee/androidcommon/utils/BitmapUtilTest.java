/*
 * Checks BitmapUtil's scaling, quality stepping and EXIF rotation on a generated JPEG. Random
 * pixel noise keeps the full-quality file above 100 KB, so the size-limit test has something to
 * compress. As asserted, images are fitted inside the target box with their aspect ratio kept, and
 * a rotated EXIF orientation swaps width and height. Input that is not an image yields null and
 * leaves no temp files.
 */
package com.callevik.lee.androidcommon.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes a noisy 1000x500 JPEG at full quality. */
    private File writeJpeg() throws Exception {
        // A fixed seed makes the noise, and so the JPEG size, the same on every run.
        Random random = new Random(1);
        Bitmap bitmap = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 500; y++) {
            for (int x = 0; x < 1000; x++) {
                // ORing in 0xff000000 makes each pixel opaque, while the random 24-bit value fills
                // the RGB channels.
                bitmap.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
            }
        }
        File file = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    @Test
    public void compressImageFitsTheSizeKeepingTheAspect() throws Exception {
        String path = BitmapUtil.compressImage(writeJpeg().getPath(), 300, 300);

        Bitmap result = BitmapFactory.decodeFile(path);
        // Fitting 1000x500 into 300x300 is limited by the width: the scale is 0.3, which gives
        // 300x150.
        assertEquals(300, result.getWidth());
        assertEquals(150, result.getHeight());
    }

    @Test
    public void compressImageStepsTheQualityDownToTheLimit() throws Exception {
        File source = writeJpeg();
        assertTrue(source.length() / 1024 > 100);

        // A 1000x1000 box does not shrink the 1000-wide image, so the 100 KB limit can only be met
        // by lowering JPEG quality.
        File result = new File(BitmapUtil.compressImage(source, 1000, 1000, 100));

        assertTrue(result.length() / 1024 <= 100);
        assertEquals(1000, BitmapFactory.decodeFile(result.getPath()).getWidth());
    }

    @Test
    public void decodeScaledBitmapTurnsByExifAndNonImagesGiveNull() throws Exception {
        File source = writeJpeg();
        ExifInterface exif = new ExifInterface(source.getPath());
        // With ROTATE_90 the 1000x500 image is scaled to 300x150 and then turned, which gives
        // 150x300.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        Bitmap turned = BitmapUtil.decodeScaledBitmap(source, 300, 300);
        assertEquals(150, turned.getWidth());
        assertEquals(300, turned.getHeight());

        File text = folder.newFile("notes.txt");
        Files.writeString(text.toPath(), "not an image");
        assertNull(BitmapUtil.decodeScaledBitmap(text.getPath(), 300, 300));
        File tempDir = new File(System.getProperty("java.io.tmpdir"));
        // The count of temp_notes files before and after must match, showing that the failed
        // compressions left no temp copies behind.
        int temps = tempDir.list((dir, name) -> name.startsWith("temp_notes")).length;
        assertNull(BitmapUtil.compressImage(text.getPath(), 300, 300));
        assertNull(BitmapUtil.compressImage(text, 300, 300, 100));
        assertEquals(temps, tempDir.list((dir, name) -> name.startsWith("temp_notes")).length);
    }
}
