/*
 * Robolectric tests of the specimen screens, each opened through the page's scan call with
 * expected code "A|x", index 1 and size 150. The prj value chooses the screen: 1 for
 * CameraActivity, 2 for Camera2Activity, 3 for Camera3Activity, 10 for GroupCheckActivity, 11 for
 * CameraExtActivity. Each test sets a scene, feeds preview frames and reads the tips, toasts,
 * screen changes and page messages that PageHost logs. assertSentPhoto checks that the last page
 * message is a scan reply carrying a photo.
 */
package com.example.jy_ewm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import host.PageHost;
import host.ShadowCameraDevice;

/** The specimen screens, each started through the page's scan call. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private PageHost host;

    @Before
    public void startApp() {
        host = new PageHost();
        host.start();
    }

    private void scene(Bitmap scene) throws Exception {
        host.run("scene " + Scenes.save(scene));
    }

    private void scan(String prj) {
        // Size 150 is also the spinner's starting selection, as sizeSpinnerStartsLocatingAgain
        // checks.
        host.run(Scenes.call("scan", "prj", prj, "qrcode", "A|x", "index", 1, "size", 150));
    }

    private void assertSentPhoto() throws Exception {
        // The host's whole output is the failure message, so a failing run shows what the screens
        // logged.
        assertTrue(host.out.toString(), host.messages.get(host.messages.size() - 1).startsWith("{\"func\":\"scan\",\"imageb64\""));
        assertNotNull(Scenes.image(host));
    }

    @Test
    public void prj1LocatesChecksAndCaptures() throws Exception {
        // A|1 shares its prefix with A|x and is accepted; two frames bring up the prompt to shoot.
        scene(Scenes.specimen("A|1", "T"));
        scan("1");
        host.run("frames 2");
        assertTrue(host.out.contains("tips: 请拍照"));
        host.run("click capture");
        // The screen closes with RESULT_CANCELED even though a photo is sent, so the result code
        // alone does not tell whether a photo went out.
        assertTrue(host.out.contains("screen closed: CameraActivity with RESULT_CANCELED"));
        assertSentPhoto();
    }

    @Test
    public void prj1RefusesAnotherSpecimensCode() throws Exception {
        // B|1 has a different prefix from A|x, so the tip names the expected code and capture
        // stays disabled.
        scene(Scenes.specimen("B|1", "T"));
        scan("1");
        host.run("frames 1");
        assertTrue(host.out.contains("tips: 请使用编号为A|x的二维码"));
        host.run("click capture");
        assertTrue(host.out.contains("(capture is not shown or not enabled on CameraActivity)"));
    }

    @Test
    public void prj2RefusesAnotherSpecimensCode() throws Exception {
        scene(Scenes.specimen("P|2", "T"));
        scan("2");
        // Even after three frames prj 2 keeps refusing, and no message reaches the page.
        host.run("frames 3");
        assertEquals("tips: 请使用编号为A|x的二维码", last(host.out));
        host.run("click capture");
        assertTrue(host.out.contains("(capture is not shown or not enabled on Camera2Activity)"));
        assertTrue(host.messages.isEmpty());
    }

    @Test
    public void prj1ReusesTheRectsCachedForTheCode() throws Exception {
        scene(Scenes.specimen("A|1", "T"));
        scan("1");
        // One frame is enough to store the rects for A|1 in the "qrcode" preferences, keyed by the
        // code itself.
        host.run("frames 1");
        host.run("back");
        String cached = host.top().getSharedPreferences("qrcode", 0).getString("A|1", "");
        assertTrue(cached, cached.contains("qrrect"));

        // The same code elsewhere in the square is checked against the cached place.
        scene(moved(Scenes.specimen("A|1", "T")));
        scan("1");
        host.run("frames 2");
        // moved() shifts the scene 30 pixels left, so the position cached for A|1 no longer
        // matches.
        assertEquals("tips: 副码位置不符", last(host.out));
    }

    @Test
    public void sizeSpinnerStartsLocatingAgain() throws Exception {
        scene(Scenes.specimen("A|1", "T"));
        scan("1");
        host.run("frames 2");
        Spinner sizes = host.top().findViewById(R.id.sizespinner);
        assertEquals("150", sizes.getSelectedItem());
        // Choosing another size disables capture, and the next frame restarts locating with the
        // hold-this-distance tip.
        sizes.setSelection(2);
        host.run("click capture");
        assertTrue(host.out.contains("(capture is not shown or not enabled on CameraActivity)"));
        host.run("frames 1");
        assertEquals("tips: 请保持这个距离", last(host.out));
    }

    @Test
    public void flashSwitchesTorchAndIcon() throws Exception {
        scene(Scenes.specimen("A|1", "T"));
        scan("1");
        ImageView flash = host.top().findViewById(R.id.flash);
        // Each tap toggles between torch and off, and the icon follows the mode.
        host.run("click flash");
        Camera camera = ShadowCameraDevice.current;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_on_black_24dp, shadowOf(flash.getDrawable()).getCreatedFromResId());
        host.run("click flash");
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_off_black_24dp, shadowOf(flash.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void flashWithoutTorchLeavesTheCameraAsItIs() throws Exception {
        // The back camera is given no flash, so the tap must not switch on the torch.
        ShadowCameraDevice.backFlash = false;
        scene(Scenes.specimen("A|1", "T"));
        scan("1");
        host.run("click flash");
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, ShadowCameraDevice.current.getParameters().getFlashMode());
    }

    @Test
    public void prj1ShutterWithoutCheckedFrameKeepsThePreview() throws Exception {
        scene(Scenes.specimen("A|1", "T"));
        scan("1");
        // The shutter answers before any frame has been checked.
        ShadowCameraDevice.current.takePicture(null, null, ((CameraActivity) host.top()).pictureCallback);
        host.run("frames 2");
        // The early picture is refused with a toast, yet two more frames bring back the prompt to
        // shoot, so the preview keeps running.
        assertTrue(host.out.contains("toast: 未获取到有效帧,请重新拍照"));
        assertEquals("tips: 请拍照", last(host.out));
    }

    @Test
    public void sceneWithoutCodeShowsErrorAndNoCapture() throws Exception {
        scene(Scenes.blank(android.graphics.Color.WHITE));
        scan("1");
        host.run("frames 1");
        // With no code in view the tip reports it, and capture stays disabled.
        assertEquals("tips: 未识别到二维码", last(host.out));
        host.run("click capture");
        assertTrue(host.out.contains("(capture is not shown or not enabled on CameraActivity)"));
    }

    @Test
    public void prj11SavesFrameAndConfirmsIt() throws Exception {
        scene(Scenes.specimen("A|1", "T"));
        scan("11");
        // prj 11 opens the review screen after two frames without a capture tap. Confirm then
        // closes CameraExtActivity with RESULT_OK and the photo is sent.
        host.run("frames 2");
        assertTrue(host.out.contains("screen opened: ShowPictureActivity"));
        host.run("click confirm");
        assertTrue(host.out.contains("screen closed: CameraExtActivity with RESULT_OK"));
        assertSentPhoto();
    }

    @Test
    public void prj11RetakeScansAgain() throws Exception {
        scene(Scenes.specimen("A|1", "T"));
        scan("11");
        host.run("frames 2");
        // After retake CameraExtActivity is on top again, and a single frame reopens the review;
        // nothing has been sent.
        host.run("click retake");
        assertTrue(host.out.contains("screen closed: ShowPictureActivity with RESULT_CANCELED"));
        assertEquals(CameraExtActivity.class, host.top().getClass());
        host.run("frames 1");
        assertEquals("screen opened: ShowPictureActivity", last(host.out));
        assertTrue(host.messages.isEmpty());
    }

    @Test
    public void prj11SizeChangeLocatesTheCodeAfresh() throws Exception {
        scene(Scenes.specimen("A|1", "T"));
        scan("11");
        host.run("frames 1");
        Spinner sizes = host.top().findViewById(R.id.sizespinner);
        // After a size change the moved code is located afresh rather than compared with its
        // earlier place, so two frames reach the review.
        sizes.setSelection(2);
        scene(moved(Scenes.specimen("A|1", "T")));
        host.run("frames 2");
        assertEquals("screen opened: ShowPictureActivity", last(host.out));
    }

    @Test
    public void prj2FindsCentreSubCodeAndAngle() throws Exception {
        scene(Scenes.specimen("A|1", "T"));
        scan("2");
        // prj 2 needs three frames before the prompt to shoot appears.
        host.run("frames 3");
        assertTrue(host.out.contains("tips: 请拍照"));
        host.run("click capture");
        assertSentPhoto();
    }

    @Test
    public void prj3ChecksTagAndShowsPicture() throws Exception {
        scene(Scenes.specimen("A|1", "T"));
        scan("3");
        // prj 3 goes through the review screen, and confirm closes Camera3Activity with RESULT_OK.
        host.run("frames 2");
        host.run("click confirm");
        assertTrue(host.out.contains("screen closed: Camera3Activity with RESULT_OK"));
        assertSentPhoto();
    }

    @Test
    public void prj10ChecksGroupOfCodes() throws Exception {
        // B|3 in the group is refused. Once all three codes share A, a single frame allows
        // capture.
        scene(Scenes.group("A|1", "A|2", "B|3"));
        scan("10");
        host.run("frames 1");
        assertEquals("tips: 二维码不属于同一试块", last(host.out));
        scene(Scenes.group("A|1", "A|2", "A|3"));
        host.run("frames 1");
        host.run("click capture");
        assertTrue(host.out.contains("screen closed: GroupCheckActivity with RESULT_CANCELED"));
        assertSentPhoto();
    }

    @Test
    public void prj30CapturesWhenCodeReadable() throws Exception {
        // The specimen has no tag here; a readable code alone is enough for prj 30 to prompt a
        // shot.
        scene(Scenes.specimen("A|1", null));
        scan("30");
        host.run("frames 1");
        assertEquals("tips: 请拍照", last(host.out));
        host.run("click capture");
        assertSentPhoto();
    }

    /**
     * The scene is drawn 30 pixels to the left on a blank white canvas, so the strip uncovered on
     * the right stays white.
     */
    private static Bitmap moved(Bitmap scene) {
        Bitmap moved = Scenes.blank(android.graphics.Color.WHITE);
        new android.graphics.Canvas(moved).drawBitmap(scene, -30, 0, null);
        return moved;
    }

    /**
     * Most assertions compare with the latest logged line, so earlier tips do not count.
     */
    private static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }
}
