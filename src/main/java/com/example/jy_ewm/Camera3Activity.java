/*
 * Runs a back-camera preview that turns each preview frame from YUV into RGBA with a RenderScript
 * intrinsic, rotates it, crops it to an on-screen green square and hands the crop to a jycv
 * instance. Frames are processed by an AsyncTask that the preview callback starts only when no
 * earlier task is running, and the tips view reacts to each task's result string. The first OK
 * from getQRCode stores the decoded code in mQrCode; later frames are checked against it with
 * CheckTagRect3, and an OK there saves the frame and opens ShowPictureActivity for a result. The
 * size spinner sets the ratio given to jycv, and the shutter callback turns the last processed
 * crop into base64 in ConfigUtil before finishing.
 */
package com.example.jy_ewm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.jy_ewm.view.DrawImageView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jy.util.BitmapUtil;
import com.jy.util.ConfigUtil;
import com.jy.util.ToastUtils;
import com.jycv;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Camera3Activity extends Activity implements
        SurfaceHolder.Callback {
    public static final String TAG = "Camera3Activity";
    private SurfaceView mSurfaceView;
    /**
     * Latest crop from a finished decode task; the shutter callback and onDestroy read it, and a
     * cancelled result screen clears it.
     */
    private Bitmap mBitmap = null;
    private TextView mTipsView;
    private Camera mCamera = null;
    /**
     * Rebuilt whenever mSize changes, with 11.0 / mSize as its second argument; for example, size
     * 150 gives about 0.0733.
     */
    private jycv mJyCv;
    private Camera.Size mPreviewSize;
    private DrawImageView mMainView, mSubView, mGreenView;
    private Rect mMainRect = null, mSubRect = null;
    private Rect mOriginalMainRect = null, mOriginalSubRect = null;
    /**
     * At most one task runs at a time, because the preview callback checks this task's status
     * before starting another.
     */
    private ProcessWithAsyncTask mDecodeTask = null;
    /**
     * Empty until a getQRCode result is OK; once set, it sends every later frame to CheckTagRect3.
     */
    private String mQrCode = "";
    private ImageView mCaptureButton, mFlashButton;
    private Rect mGreenRect, mPictureGreenRect;
    private RenderScript rs;
    private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
    /**
     * Expected code from the calling Intent, used as a preferences key and in the mismatch tip.
     */
    private String mScanQrCode;
    private int mSize, mIndex;
    private Spinner mSizeSpinner;
    private ArrayAdapter mSizeAdapter;

    /**
     * Torch state as last requested by the flash button.
     */
    private boolean isOpen;
    /**
     * Set when ShowPictureActivity is launched so that later OK frames don't launch it again; a
     * cancelled result clears it.
     */
    private boolean isOK;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);


        // findBackCamera also leaves cindex at the back camera's index, which surfaceCreated
        // opens.
        if (-1 == findBackCamera()) {
            ToastUtils.show(this, "该机型不支持拍照，请更换推荐机型");
            finish();
        }
        mScanQrCode = getIntent().getStringExtra("qrcode");
        mSize = getIntent().getIntExtra("size", 0);

        Log.e(TAG, "mScanQrCode:" + mScanQrCode + ",  mSize:" + mSize + ",  mIndex:" + mIndex);
        // A missing size extra reads as 0.
        if (mSize == 0) {
            ToastUtils.show(this, "获取试块大小失败");
            finish();
        }

        // 下拉框预设值
        mSizeSpinner = findViewById(R.id.sizespinner);
        mSizeAdapter = ArrayAdapter.createFromResource(this, R.array.concretesize, R.layout.spinner_item);
        mSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSizeSpinner.setAdapter(mSizeAdapter);
        // Uses the same position-to-size mapping as onItemSelected, in reverse; any other size
        // keeps the spinner's default selection.
        switch (mSize) {
            case 100:
                mSizeSpinner.setSelection(0);
                break;
            case 150:
                mSizeSpinner.setSelection(1);
                break;
            case 200:
                mSizeSpinner.setSelection(2);
                break;
            default:
                break;
        }
        mSizeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.e("hechao", "onItemSelected:" + position + ", current:" + mSizeSpinner.getSelectedItemPosition());
                mMainView.setVisibility(View.INVISIBLE);
                mSubView.setVisibility(View.INVISIBLE);
                mCaptureButton.setVisibility(View.INVISIBLE);
                mMainRect = null;
                mSubRect = null;
                mIsCheckSub = false;
                switch (position) {
                    case 0:
                        mSize = 100;
                        break;
                    case 1:
                        mSize = 150;
                        break;
                    case 2:
                        mSize = 200;
                        break;
                    default:
                        break;
                }

                mJyCv = new jycv(3, 11.0 / (double) mSize);

                // Writes an empty string under the scanned code in the qrcode file, the same file
                // that setHashMapData and getHashMapData use; getHashMapData reads that empty
                // value as an empty map.
                SharedPreferences sp = getSharedPreferences("qrcode", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putString(mScanQrCode, "");
                ed.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.e("hechao", "onNothingSelected");
            }
        });

        mJyCv = new jycv(3, 11.0 / (double) mSize);
        mSurfaceView = findViewById(R.id.surfaceView);
        mSubView = findViewById(R.id.sub);
        mMainView = findViewById(R.id.main);
        mTipsView = findViewById(R.id.tips_view);

        // The holder callbacks drive the camera: surfaceCreated opens it, surfaceChanged
        // configures it and starts the preview, and surfaceDestroyed releases it.
        SurfaceHolder mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Created once, shared by every decode task and destroyed in onDestroy.
        rs = RenderScript.create(this);
        yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));

        mCaptureButton = findViewById(R.id.capture);
        mCaptureButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // One capture at a time: the camera refuses a second one until the first is done.
                mCaptureButton.setEnabled(false);
                // Only the JPEG callback is given, and it ignores the JPEG bytes and uses the last
                // processed preview crop instead.
                mCamera.takePicture(null, null, pictureCallback);
            }
        });


        mFlashButton = findViewById(R.id.flash);
        mFlashButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                lightOn();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so any OK result is passed on to this activity's caller. A
        // cancel clears isOK and mBitmap so that the next OK check can open the result screen
        // again.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 验证通过，设置返回值
            setResult(RESULT_OK);
            // 当前Activity结束
            finish();
        }
        if (resultCode == RESULT_CANCELED) {
            isOK = false;
            mBitmap = null;
        }
    }

    /**
     * Does nothing when mCamera is null, which is the case before surfaceCreated and after
     * surfaceDestroyed.
     */
    public void lightOn(boolean s) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        // A camera without a torch refuses the mode.
        if (parameters.getSupportedFlashModes() == null || !parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return;
        }
        if (s) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(parameters);
        } else {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameters);
        }
    }

    /**
     * The icon and isOpen change even when lightOn(boolean) returns early because the camera has
     * no torch.
     */
    private void lightOn() {
        if (!isOpen) {
            lightOn(true);
            mFlashButton.setImageResource(R.drawable.ic_flash_on_black_24dp);
            isOpen = true;
        } else {
            lightOn(false);
            mFlashButton.setImageResource(R.drawable.ic_flash_off_black_24dp);
            isOpen = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        rs.destroy();
        yuvToRgbIntrinsic.destroy();
        mSurfaceView.getHolder().removeCallback(this);
        if (null != mBitmap) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (null != mDecodeTask) {
            // cancel(true) interrupts a running task, so its onPostExecute does not run.
            mDecodeTask.cancel(true);
        }
        ToastUtils.cancel();
        super.onDestroy();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            // Removing the callback first keeps frames from reaching mPreviewCallback while the
            // camera is being released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opens the index left by findBackCamera. The preview is not started here; surfaceChanged
        // starts it once the size is known.
        mCamera = Camera.open(cindex);
        try {
            mCamera.setPreviewCallback(mPreviewCallback);
            mCamera.setPreviewDisplay(holder);
        } catch (IOException exception) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * A frame that arrives while a task is RUNNING is dropped. A PENDING task is cancelled and
     * replaced, and a FINISHED one is simply replaced.
     */
    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (null != mDecodeTask) {
                switch (mDecodeTask.getStatus()) {
                    case RUNNING:
                        Log.d(TAG, "---RUNNING");
                        return;
                    case PENDING:
                        Log.d(TAG, "+++PENDING");
                        mDecodeTask.cancel(false);
                        break;
                }
            }
            mDecodeTask = new ProcessWithAsyncTask(data, camera);
            mDecodeTask.execute();
        }
    };

    /**
     * Set only as a side effect of findBackCamera's loop; if there is no back camera it ends equal
     * to the camera count.
     */
    private int cindex = -1;

    @SuppressWarnings("deprecation")
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.e(TAG, "SurfaceSize(" + width + ", " + height + ")");
        //根据surfaceView的宽高，设置相机的预览大小和surfaceView大小保持一致
        try {
            // Any exception in this block ends the activity, including a null mCamera left by a
            // failed surfaceCreated.
            setCameraDisplayOrientation(this, cindex, mCamera);
            Camera.Parameters parameter = mCamera.getParameters();
            // The camera may adjust the requested size, so the size actually used is read back
            // after setParameters.
            mPreviewSize = BitmapUtil.getBestPreviewSize(width, height, parameter.getSupportedPreviewSizes());
            parameter.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            parameter.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(parameter);
            mCamera.startPreview();
        } catch (Exception e) {
            ToastUtils.show(this, "该机型不支持预览，请更换推荐机型");
            finish();
            return;
        }
        //这里参数宽高是反的，相机默认是横向显示的
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mPreviewSize = size;
        // The camera frame is landscape, so the surface is fixed at height by width; for example,
        // a 1920x1080 preview gives a 1080x1920 surface.
        holder.setFixedSize(size.height, size.width);
        Log.e(TAG, "PreviewSize(" + mPreviewSize.width + ", " + mPreviewSize.height + ")");

        int top = (int) (0.2 * mPreviewSize.width);

        // The green frame is a square of side height - 100, inset 50 px on each side, with its top
        // at 20% of the preview width. Example: preview 1920x1080 gives top = 384 and Rect(50, 384,
        // 1030, 1364). The crop in doInBackground needs the bottom inside the rotated bitmap, so
        // 0.2 * width + height - 100 must not exceed width.
        mGreenRect = new Rect(50, top,
                mPreviewSize.height - 50, top + mPreviewSize.height - 100);
        mGreenView = findViewById(R.id.green);

        mGreenView.setRect(mGreenRect);
        // Converts 18 dp to pixels and rounds; at density 3 this gives 54.
        int textSize = (int) (18 * getResources().getDisplayMetrics().density + 0.5f);
        mGreenView.setTextSize(textSize);
        mGreenView.setText("请将二维码和副码置入绿色矩形框内");
        mGreenView.setFlag(true);
        mGreenView.onDraw(new Canvas());

        // Places the tips 5 px below the frame; with a 1920x1080 preview that is y = 1369.
        mTipsView.setY(mGreenRect.bottom + 5);
    }

    @SuppressWarnings("deprecation")
    private Camera.Size getBestPreviewSize(int width, int height) {
        float min = -1;
        Camera.Size rtSize = null;

        Camera.Parameters parameter = mCamera.getParameters();

        float surface = (float) Math.max(width, height) / Math.min(width, height);
        for (Camera.Size size : parameter.getSupportedPreviewSizes()) {
            float now = Math.abs((float) Math.max(size.width, size.height)
                    / Math.min(size.width, size.height) - surface);
            if (min < 0) {
                min = now;
                rtSize = size;
            }
            if (now < min) {
                min = now;
                rtSize = size;
            }
        }
        return rtSize;
    }

    /**
     * Combines the sensor mounting angle with the display rotation. A back camera at 90 with
     * rotation 0 gives 90. A front camera at 270 with rotation 0 gives 270, then (360 - 270) % 360
     * = 90.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        System.out.println("info==" + info);
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        System.out.println("rotation=" + rotation);
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: {
                degrees = 0;
            }
            break;
            case Surface.ROTATION_90: {
                degrees = 90;
            }
            break;
            case Surface.ROTATION_180: {
                degrees = 180;
            }
            break;
            case Surface.ROTATION_270: {
                degrees = 270;
            }
            break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            System.out.println("info.orientation=" + info.orientation + "degree=" + degrees);
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * Returns the first back-facing camera's index and writes it to cindex; returns -1 when none
     * exists.
     */
    private int findBackCamera() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        Log.e("BackCameraOpen", "cameraCount:" + cameraCount);

        for (cindex = 0; cindex < cameraCount; cindex++) {
            Camera.getCameraInfo(cindex, cameraInfo);
            Log.d("BackCameraOpen", "cameraInfo.facing:" + cameraInfo.facing);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return cindex;
            }
        }
        return -1;
    }

    /**
     * Handles one preview frame off the main thread and reports a status string back to
     * onPostExecute.
     */
    private class ProcessWithAsyncTask extends AsyncTask<Void, Void, String> {
        private static final String TAG = "ProcessWithAsyncTask";
        private byte[] mData;
        private Camera mCamera;
        // This task's frame; the screen holds it only once the result is known.
        private Bitmap mFrame;

        public ProcessWithAsyncTask(byte[] data, Camera camera) {
            this.mData = data;
            this.mCamera = camera;
        }

        @Override
        protected String doInBackground(Void... voids) {
            Log.e(TAG, "Previewsize(" + mPreviewSize.width + ", " + mPreviewSize.height + ")");
            try {
                // The input is a flat byte allocation the length of the frame, which the intrinsic
                // reads in the camera's default NV21 layout and writes out as width by height RGBA
                // pixels.
                Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs)).setX(mData.length);
                Allocation in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);
                Type.Builder rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(mPreviewSize.width).setY(mPreviewSize.height);
                Allocation out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);
                in.copyFrom(mData);
                yuvToRgbIntrinsic.setInput(in);
                yuvToRgbIntrinsic.forEach(out);

                mFrame = Bitmap.createBitmap(mPreviewSize.width, mPreviewSize.height, Bitmap.Config.ARGB_8888);
                out.copyTo(mFrame);
                in.destroy();
                out.destroy();

                //旋转90度
                mFrame = BitmapUtil.CompressBitmap(mFrame, mPreviewSize.height, mPreviewSize.width, 90);
                mFrame = Bitmap.createBitmap(mFrame, mGreenRect.left, mGreenRect.top, mGreenRect.right - mGreenRect.left, mGreenRect.bottom - mGreenRect.top);
                Log.e(TAG, "bitmap size(" + mFrame.getWidth() + ", " + mFrame.getHeight() + ")");
                // Detection phase: the map's result entry is returned, and the qrcode entry is
                // kept only when the result is OK.
                if ("".equals(mQrCode)) {
                    Map<String, String> strMap = (Map) mJyCv.getQRCode(mFrame);
                    Log.e(TAG, "getQRCode:" + strMap.toString());
                    String str = strMap.get("result");
                    if ("OK".equals(str)) {
                        mQrCode = strMap.get("qrcode");
                        return "OK";
                    } else {
                        return str;
                    }
                } else {
                    // Set on the background thread and read in onPostExecute, where it marks a
                    // result that came from CheckTagRect3.
                    mIsCheckSub = true;
                    return mJyCv.CheckTagRect3(mFrame, mQrCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String str) {
            Log.e("hechao", "result:" + str + ", mIsCheckSub:" + mIsCheckSub);
            mBitmap = mFrame;
            if ("CodeErr".equals(str)) {
                mCaptureButton.setVisibility(View.INVISIBLE);
                mTipsView.setTextColor(Color.RED);
                mTipsView.setText("请使用编号为" + mScanQrCode + "的二维码");
            } else if ("OK".equals(str)) {
                if (mIsCheckSub) {
                    if (null != mBitmap) {
                        // OK frames keep arriving while the result screen is open, so only the
                        // first one launches it.
                        if (isOK) {
                            return;
                        }
                        // serveimg's returned path is passed as the bitmap extra, and request code
                        // 1 comes back through onActivityResult.
                        String imagePath = BitmapUtil.serveimg(mBitmap,Camera3Activity.this);
                        isOK = true;
                        Intent intent = new Intent(Camera3Activity.this, ShowPictureActivity.class);//新建意图
                        intent.putExtra("bitmap", imagePath);
                        startActivityForResult(intent, 1);
                    }
                } else {
                    mTipsView.setTextColor(Color.GREEN);
                    mTipsView.setText("请保持这个距离");
                }
            } else {
                mCaptureButton.setVisibility(View.INVISIBLE);
                mTipsView.setTextColor(Color.RED);
                mTipsView.setText(str);
            }
        }
    }

    private boolean mIsCheckSub = false;

    /**
     * Stores the crop from the last finished decode task, not the captured JPEG.
     */
    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // mBitmap is null before any task has finished and after the result screen was
            // cancelled.
            if (mBitmap == null) {
                ToastUtils.show(Camera3Activity.this, "未获取到有效帧,请重新拍照");
                // Taking the picture stopped the preview.
                camera.startPreview();
                mCaptureButton.setEnabled(true);
                return;
            }
            // The result goes out through this static field rather than through an Intent.
            ConfigUtil.image_base64=BitmapUtil.getString(mBitmap);
            finish();
        }
    };

    /**
     * Stores the map as a Gson JSON string under key in the qrcode preferences; a null map leaves
     * any existing value in place.
     */
    public <K, V> void setHashMapData(String key, Map<K, V> value) {
        if (value == null) {
            return;
        }
        SharedPreferences sp = getSharedPreferences("qrcode", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(value);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, json);
        editor.commit();
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    public <V> Map<String, V> getHashMapData(String key, Class<V> cls) {
        Map<String, V> datas = new HashMap<String, V>();
        SharedPreferences sp = getSharedPreferences("qrcode", Context.MODE_PRIVATE);
        String json = sp.getString(key, "");
        Gson gson = new Gson();
        JsonParser jsonParser = new JsonParser();
        // A missing key gives "" and an empty map. Every stored value must be a JSON object
        // because of the cast.
        if ("".equals(json)) {
            return datas;
        }
        JsonObject jsonObject = jsonParser.parse(json).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            datas.put(entry.getKey(), gson.fromJson((JsonObject) entry.getValue(), cls));
        }
        return datas;
    }

    /**
     * The expected code is the part of sqr before the first pipe; a null sqr makes it empty.
     */
    public boolean VerificationQrCode(String str, String sqr, int index) {
        Log.d(TAG, "str:" + str + "  sqr:" + sqr + "  index:" + index);
        String sqrf = "";
        if (sqr != null) {
            String[] parts = sqr.split("\\|");
            sqrf = parts[0];
        }
        Log.d(TAG, "sqrf:" + sqrf);
        // Index 0 needs exactly three comma-separated entries whose prefixes all match. With sqr
        // "A|x", the string "A|1,A|2,A|3" passes and "A|1,B|2,A|3" fails.
        if (index == 0) {
            String[] strs = str.split(",");
            if (strs.length != 3) {
                return false;
            }
            for (int i = 0; i < strs.length; i++) {
                String entry = strs[i];
                String[] parts = entry.split("\\|");
                String ss = parts[0];
                Log.d(TAG, "ss:" + ss);
                if (!ss.equals(sqrf)) {
                    Log.d(TAG, "VerificationQrCode false");
                    return false;
                }
            }
        } else {
            // Indexes 1 to 3 need the part after the pipe to equal the index, so "A|2" passes for
            // index 2 and fails for index 1. Any other index fails, and a str with no pipe makes
            // parts[1] throw.
            String[] parts = str.split("\\|");
            String code = parts[0];
            String codeIndex = parts[1];
            boolean flag = code.equals(sqrf);
            if (!flag) {
                return false;
            }

            switch (index) {
                case 1:
                    flag = !codeIndex.equals("1");
                    break;
                case 2:
                    flag = !codeIndex.equals("2");
                    break;
                case 3:
                    flag = !codeIndex.equals("3");
                    break;
                default:
                    flag = false;
                    break;
            }
            if (flag) {
                return false;
            }
        }

        Log.d(TAG, "VerificationQrCode true");

        return true;
    }
}
