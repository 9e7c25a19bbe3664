/*
 * Tests ImageUtils under Robolectric. It checks sample sizes for a 1920x1080 target using hand-set
 * decode bounds, and the out-of-bounds check on real JPEGs in a TemporaryFolder cleared after each
 * test.
 */
package com.norletor.wallpaper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sets only the decoded bounds, so no image is needed.
     */
    private static int sampleSize(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return ImageUtils.calculateInSampleSize(options, 1920, 1080);
    }

    private File jpeg(int width, int height) throws IOException {
        File file = folder.newFile(width + "x" + height + ".jpg");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    @Test
    public void sampleSizeKeepsBothSidesAtLeastTheRequestedSize() {
        assertEquals(1, sampleSize(1920, 1080));
        // Negative sizes, as a failed decode reports, still give 1.
        assertEquals(1, sampleSize(-1, -1));
        // Halving 3840x2160 once gives exactly 1920x1080, so 2 is expected.
        assertEquals(2, sampleSize(3840, 2160));
        // The 1000 height is already under 1080, so the width alone gives no reduction.
        assertEquals(1, sampleSize(4000, 1000));
    }

    @Test
    public void outOfBoundsMeansLargerThan1920x1080() throws IOException {
        assertFalse(ImageUtils.isOutOfBounds(jpeg(1920, 1080).getPath()));
        assertTrue(ImageUtils.isOutOfBounds(jpeg(1921, 100).getPath()));
        assertTrue(ImageUtils.isOutOfBounds(jpeg(100, 1081).getPath()));
        // An empty file cannot be decoded and is expected not to count as out of bounds.
        assertFalse(ImageUtils.isOutOfBounds(folder.newFile("broken.jpg").getPath()));
    }
}
