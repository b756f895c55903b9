// Stand-in for the phone's cameras (Robolectric has no camera): a back camera (id 0, sensor at 90
// degrees) and a front camera (id 1, at 270) that see the scene PageHost sets, turned the way the
// sensor sees it; preview frames are NV21, pictures are real JPEG bytes. The back camera's flash has
// a torch (a test may take the flash away), the front camera has none; like a driver, the camera
// refuses a flash mode it lacks.
package host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
    // Kept here: ShadowCamera's setDisplayOrientation overwrites the orientation in its CameraInfo.
    private static final int[] SENSOR_ORIENTATION = {90, 270};
    static Bitmap scene;
    /** The camera the last screen opened. */
    public static Camera current;
    /** Whether the back camera has a flash. */
    public static boolean backFlash;

    @RealObject
    private Camera real;
    private int id;

    static void install() {
        ShadowCamera.clearCameraInfo();
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        scene = null;
        current = null;
        backFlash = true;
    }

    private static void addCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = SENSOR_ORIENTATION[facing];
        ShadowCamera.addCameraInfo(facing, info);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        current = ShadowCamera.open(cameraId);
        ((ShadowCameraDevice) Shadow.extract(current)).id = cameraId;
        Camera.Parameters parameters = current.getParameters();
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK && backFlash) {
            parameters.set("flash-mode-values", "off,auto,on,torch");
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else {
            parameters.remove("flash-mode-values");
            parameters.remove("flash-mode");
        }
        return current;
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        String flash = parameters.getFlashMode();
        if (flash != null && (parameters.getSupportedFlashModes() == null || !parameters.getSupportedFlashModes().contains(flash))) {
            throw new RuntimeException("setParameters failed");
        }
        super.setParameters(parameters);
    }

    /** The scene as this camera's sensor sees it, at the given size. */
    static Bitmap sensorView(int cameraId, int width, int height) {
        Matrix turn = new Matrix();
        turn.postRotate(-SENSOR_ORIENTATION[cameraId]);
        Bitmap turned = Bitmap.createBitmap(scene, 0, 0, scene.getWidth(), scene.getHeight(), turn, true);
        return Bitmap.createScaledBitmap(turned, width, height, true);
    }

    /** One preview frame of the open camera, as NV21 at its preview size. */
    static byte[] previewFrame() {
        Camera.Size size = current.getParameters().getPreviewSize();
        Bitmap view = sensorView(((ShadowCameraDevice) Shadow.extract(current)).id, size.width, size.height);
        int[] argb = new int[size.width * size.height];
        view.getPixels(argb, 0, size.width, 0, 0, size.width, size.height);
        return ShadowRsYuvToRgb.argbToNv21(argb, size.width, size.height);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        stopPreview();
        if (jpeg != null) {
            Camera.Size size = real.getParameters().getPictureSize();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            sensorView(id, size.width, size.height).compress(Bitmap.CompressFormat.JPEG, 95, bytes);
            jpeg.onPictureTaken(bytes.toByteArray(), real);
        }
    }
}
