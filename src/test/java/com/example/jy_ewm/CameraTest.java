/*
 * Robolectric tests that drive the app through PageHost. Its run commands set the camera scene,
 * call page functions, feed preview frames and tap buttons. Its messages list records what the
 * page received, and its out list records the tips, toasts and screen changes the app showed.
 * startApp starts a fresh host before each test, which then checks the QR scan, photo, face-check
 * and video screens.
 */
package com.example.jy_ewm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.jy.util.ConfigUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.PageHost;
import host.ShadowCameraDevice;

/** The QR scanner, the plain cameras, the face check and the video. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private PageHost host;

    @Before
    public void startApp() {
        host = new PageHost();
        host.start();
    }

    @Test
    public void prj0ReturnsTheCodesText() throws Exception {
        // With prj 0 a single frame is enough, and the reply carries only the decoded text.
        host.run("scene " + Scenes.save(Scenes.specimen("JY-2024-0815", null)));
        host.run(Scenes.call("scan", "prj", "0"));
        host.run("frames 1");
        assertEquals("{\"func\":\"scan\",\"qrcode\":\"JY-2024-0815\"}", host.messages.get(0));
    }

    @Test
    public void takephotoAndPrj21ReturnUprightScene() throws Exception {
        Bitmap scene = Scenes.blank(Color.WHITE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // A red block in the top-left corner of a white scene shows whether the photo comes back
        // upright.
        new Canvas(scene).drawRect(0, 0, 240, 200, red);
        host.run("scene " + Scenes.save(scene));
        for (String call : new String[] {Scenes.call("takephoto"), Scenes.call("scan", "prj", "21")}) {
            host.run(call);
            host.run("click capture");
            Bitmap photo = Scenes.image(host);
            assertEquals(480, photo.getWidth());
            assertEquals(640, photo.getHeight());
            // Pixel (60,60) must still be red and (420,580) white in the 480×640 photo; a rotated
            // or mirrored picture would move the red block away from the top-left.
            assertTrue(Color.green(photo.getPixel(60, 60)) < 80 && Color.red(photo.getPixel(60, 60)) > 180);
            assertTrue(Color.green(photo.getPixel(420, 580)) > 180);
        }
        // Each of the two calls sends exactly one message to the page.
        assertTrue(host.out.contains("screen opened: GeneralCameraActity"));
        assertEquals(2, host.messages.size());
    }

    @Test
    public void takephotoOnBackCameraWithoutFlash() throws Exception {
        // The back camera is given no flash, and taking a photo must still succeed.
        ShadowCameraDevice.backFlash = false;
        host.run("scene " + Scenes.save(Scenes.blank(Color.WHITE)));
        host.run(Scenes.call("takephoto"));
        host.run("click capture");
        assertEquals(480, Scenes.image(host).getWidth());
    }

    @Test
    public void facecheckAcceptsRegisteredFaceOnly() throws Exception {
        // face(60) is registered. face(200) is then refused and PreviewActivity stays on top.
        // face(60) passes, and its reply is message 1 because facereg's own reply is message 0.
        host.run(Scenes.call("facereg", "image", MainActivityTest.base64(Scenes.face(60))));
        host.run(Scenes.call("facecheck"));
        host.run("scene " + Scenes.save(Scenes.face(200)));
        host.run("click capture");
        assertTrue(host.out.contains("toast: 人脸比对失败，请重新拍照"));
        assertEquals(PreviewActivity.class, host.top().getClass());
        host.run("scene " + Scenes.save(Scenes.face(60)));
        host.run("click capture");
        assertTrue(host.messages.get(1).startsWith("{\"func\":\"facecheck\",\"imageb64\""));
    }

    @Test
    public void facecheckWithoutRegisteredFaceSendsNothing() {
        // Cleared explicitly because the static feature would otherwise carry over from an earlier
        // test in the same JVM.
        ConfigUtil.faceFeature = null;
        host.run(Scenes.call("facecheck"));
        // PreviewActivity closes at once, the empty-photo toast is shown and no message reaches
        // the page.
        assertTrue(host.out.contains("toast: 照片数据为空！"));
        assertTrue(host.messages.isEmpty());
    }

    @Test
    public void recordSetsVideoPathOnSecondTap() throws Exception {
        host.run("scene " + Scenes.save(Scenes.face(60)));
        host.run(Scenes.call("record"));
        // The first tap starts recording; the second stops it and publishes the path.
        host.run("click capture");
        host.run("click capture");
        assertTrue(ConfigUtil.video_path, ConfigUtil.video_path.contains("PKPM_EWM/video/"));
        host.run(Scenes.call("record"));
        // Leaving a second visit with back never sets the path, which onCreate had reset to empty.
        host.run("back");
        assertEquals("", ConfigUtil.video_path);
        assertTrue(host.out.contains("toast: 视频没有拍摄成功！"));
    }
}
