/*
 * Robolectric tests that call the jycv image library, the BitmapUtil helpers and
 * CameraActivity.VerificationQrCode directly, without PageHost. Frames come from the Scenes
 * helpers. Files are written under Robolectric's external storage.
 */
package com.example.jy_ewm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;

import com.jy.util.BitmapUtil;
import com.jycv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/** Public calls of com.jycv and BitmapUtil, and the code rule the specimen screens share. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Test
    public void jycvWrappersWorkOnAFrame() {
        jycv cv = new jycv();
        Bitmap frame = Scenes.specimen("A|1", "T");
        assertTrue(cv.hello_test("jy").contains("jy"));

        Bitmap grey = cv.gray(frame);
        int pixel = grey.getPixel(5, 5);
        // Equal red, green and blue at a sample pixel show that gray returns a grey image.
        assertEquals(Color.red(pixel), Color.green(pixel));
        assertEquals(Color.green(pixel), Color.blue(pixel));

        Map<String, Object> centre = cv.GetCenterRect(frame);
        // The centre rect from GetCenterRect is passed on with 3.0 and 0.07. The tag rect must lie
        // within x 300..410 and y 380..490, and the angle must be within 1 degree of 0.
        Map<String, Object> sub = cv.getQRCodeRect2R(frame, (Rect) centre.get("crect"), 3.0, 0.07);
        assertEquals("OK", sub.get("result"));
        Rect tag = (Rect) sub.get("tagrect");
        assertTrue(tag.toString(), tag.left > 300 && tag.top > 380 && tag.right < 410 && tag.bottom < 490);
        assertEquals(0.0, (double) sub.get("qrangle"), 1.0);

        // A blank white scene holds no code, so any result except "OK" passes.
        Map<String, Object> none = cv.getQRCodeRect2R(Scenes.blank(Color.WHITE), new Rect(0, 0, 10, 10), 3.0, 0.07);
        assertNotEquals("OK", none.get("result"));
    }

    @Test
    public void jycvConvertsIntsAndSavesToGallery() throws IOException {
        // The four bytes are read high byte first: 0,0,1,2 gives 1×256 + 2 = 258. The round trip
        // also holds for the negative value -7.
        assertEquals(258, jycv.byteArrayToInt(new byte[] {0, 0, 1, 2}));
        assertArrayEquals(new byte[] {0, 0, 1, 2}, jycv.intToByteArray(258));
        assertTrue(jycv.byteArrayToInt(jycv.intToByteArray(-7)) == -7);
        // A file where the gallery folder should be: the save fails and says so.
        File gallery = new File(Environment.getExternalStorageDirectory(), "dImage");
        gallery.getParentFile().mkdirs();
        assertTrue(gallery.createNewFile());
        assertEquals(-1, jycv.saveImageToGallery(Scenes.blank(Color.BLUE)));
        assertTrue(gallery.delete());
        // Once the blocking file is deleted, the save returns 0 and leaves exactly one file in the
        // new folder.
        assertEquals(0, jycv.saveImageToGallery(Scenes.blank(Color.BLUE)));
        assertEquals(1, gallery.listFiles().length);
    }

    @Test
    public void bitmapUtilWatermarksAndSaves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bitmap target = Scenes.blank(Color.WHITE);
        // The watermark keeps the width but changes the pixels.
        Bitmap marked = BitmapUtil.createWatermark(activity, target, "2026-12-17 10:00", "116.4", "39.9");
        assertEquals(target.getWidth(), marked.getWidth());
        assertFalse(marked.sameAs(target));

        // The returned path lies under PKPM_EWM/img and names a non-empty file.
        String path = BitmapUtil.serveimg(target, RuntimeEnvironment.getApplication());
        assertTrue(path, path.contains("/PKPM_EWM/img/") && new File(path).length() > 0);

        assertNull(BitmapUtil.getString(null));
        // A camera whose picture sizes are all far larger than the preview still gets one.
        Camera.Size large = Camera.open(0).new Size(4000, 3000);
        assertEquals(large, BitmapUtil.getBestPictureSize(480, 640, Collections.singletonList(large)));
    }

    @Test
    public void verificationQrCodeFollowsTheIndex() {
        // The cases fixed here: with index 0, three A codes pass, while two codes or a B among
        // them fail. With index 2, only the number 2 passes. Index 7 accepts A|9. At index 1, a B
        // prefix fails against the expected A|x.
        CameraActivity screen = new CameraActivity();
        assertTrue(screen.VerificationQrCode("A|1,A|2,A|3", "A|x", 0));
        assertFalse(screen.VerificationQrCode("A|1,A|2", "A|x", 0));
        assertFalse(screen.VerificationQrCode("A|1,B|2,A|3", "A|x", 0));
        assertTrue(screen.VerificationQrCode("A|2", "A|x", 2));
        assertFalse(screen.VerificationQrCode("A|3", "A|x", 2));
        assertTrue(screen.VerificationQrCode("A|9", "A|x", 7));
        assertFalse(screen.VerificationQrCode("B|1", "A|x", 1));
    }
}
