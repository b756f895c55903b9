/*
 * Runs a live check of the back camera's preview and lets the user capture a frame only while that
 * frame passes the check. Each preview frame goes to an AsyncTask that converts it from YUV to
 * RGBA with RenderScript, rotates it, crops it to the green square and hands it to check(), whose
 * result string sets the tips text and the capture button. mPreviewSize and mGreenRect, set in
 * surfaceChanged, must exist before the first task runs. The capture callback ignores the JPEG and
 * stores the last checked crop as Base64 in ConfigUtil.image_base64, then closes.
 */
package com.example.jy_ewm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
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
import android.view.View.OnClickListener;
import android.widget.ImageView;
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
import java.util.Iterator;
import java.util.Map;

//验色秤
public class CheckActivity extends Activity implements SurfaceHolder.Callback {
    public static final String TAG = "CheckActivity";
    // bitmap
    private Bitmap mBitmap = null;
    // camera
    private Camera mCamera = null;
    // preview size
    private Size mPreviewSize;
    // surfaceview
    private SurfaceView mSurfaceView;
    //
    private Rect mMainRect = null; // main qrCode
    private Rect mSubRect = null; // sub qrCode

    /**
     * Built in onCreate from the intent's size extra and used by check() on each frame; with the
     * default size of 150 its second argument is 11.0 / 150, about 0.0733.
     */
    protected jycv mJyCv;

    private ImageView mCaptureButton;
    // original Rect
    private Rect mOriginalMainRect = null;
    private Rect mOriginalSubRect = null;


    /**
     * Shared by every decode task and destroyed in onDestroy, so one conversion script serves the
     * whole screen.
     */
    private RenderScript rs;
    private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
    /**
     * Crop area in rotated-frame pixels, set in surfaceChanged and read by every decode task.
     */
    private Rect mGreenRect;
    private DrawImageView mGreenView;
    private TextView mTipsView;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check);
        //后置摄像头查找
        if (findBackCamera() == -1) {
            ToastUtils.show(this, "该机型不支持拍照，请更换推荐机型");
            finish();
        }

        // Expected code number, shown to the user when check() reports "CodeErr".
        mScanQrCode = getIntent().getStringExtra("qrcode");
        mSize = getIntent().getIntExtra("size", 150);
        mJyCv = new jycv(3.0, 11.0 / mSize);

        // 实例化surfaceview
        mSurfaceView = findViewById(R.id.surfaceView);
        mTipsView = findViewById(R.id.tips_view);

        // 设置surfaceview不需要自我管理的缓冲区
        SurfaceHolder holder = mSurfaceView.getHolder();
        // The camera is opened and released from these surface callbacks, not from onResume or
        // onPause.
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // RGBA output of 4 unsigned bytes per pixel matches the ARGB_8888 bitmap that the
        // converted frame is copied into.
        rs = RenderScript.create(this);
        yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));

        // set click event listener for captureButton, invoke the function
        // takePicture()
        mCaptureButton = findViewById(R.id.capture);
        mCaptureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // One capture at a time: the camera refuses a second one until the first is done.
                mCaptureButton.setEnabled(false);
                // 拍照
                mCamera.takePicture(null, null, pictureCallback);
            }
        });

        // The flash button toggles the torch through the no-argument lightOn(), which tracks the
        // state in isOpen.
        mFlashButton = findViewById(R.id.flash);
        mFlashButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lightOn();
            }
        });
    }

    private ImageView mFlashButton;

    /**
     * Sets the torch on or off; does nothing if no camera is open or the torch mode is not among
     * the supported flash modes.
     */
    public void lightOn(boolean opening) {
        if (mCamera == null) {
            return;
        }

        Camera.Parameters parameters = mCamera.getParameters();
        // A camera without a torch refuses the mode.
        if (parameters.getSupportedFlashModes() == null || !parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return;
        }
        if (opening) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(parameters);
        } else {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameters);
        }
    }

    private boolean isOpen;

    /**
     * Flips the torch and swaps the button icon; isOpen starts false, so the first tap asks for
     * the torch.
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
        // Frees the RenderScript context and its script; a decode task still running would use
        // them, so it is cancelled with interrupt a few lines below.
        rs.destroy();
        yuvToRgbIntrinsic.destroy();
        mSurfaceView.getHolder().removeCallback(this);
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mDecodeTask != null) {
            mDecodeTask.cancel(true);
        }
        ToastUtils.cancel();
        super.onDestroy();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            // The preview callback is cleared before stopping so that no frame reaches a released
            // camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opens the camera chosen by findBackCamera; the preview callback starts decode tasks once
        // startPreview runs in surfaceChanged.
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
     * Keeps at most one decode task in flight: a frame that arrives while a task runs is dropped,
     * a task still pending is cancelled and replaced, and a finished task is simply replaced by a
     * new one for this frame.
     */
    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @SuppressLint("NewApi")
        public void onPreviewFrame(byte[] data, Camera camera) {
            // 设置预览图象(利用异步方式调用decode方法来解码)
            if (mDecodeTask != null) {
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

    // decode with AsyncTask
    private ProcessWithAsyncTask mDecodeTask = null;

    // decode with AsyncTask
    private class ProcessWithAsyncTask extends AsyncTask<Void, Void, String> {
        /**
         * Work done off the UI thread for one preview frame; the result string is applied in
         * onPostExecute on the UI thread.
         */
        private static final String TAG = "ProcessWithAsyncTask";
        private byte[] mData;
        private Camera mCamera;
        // This task's frame; the screen holds it only once the result is known.
        private Bitmap mFrame;

        public ProcessWithAsyncTask(byte[] data, Camera camera) {
            mData = data;
            mCamera = camera;
        }

        /**
         * The input allocation is one-dimensional and sized to the raw byte count, while the
         * output is width × height pixels of the preview size.
         */
        @SuppressLint("NewApi")
        protected String doInBackground(Void... params) {
            Log.e(TAG, "Previewsize("+mPreviewSize.width+", "+mPreviewSize.height+")");
            try {
                Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs))
                        .setX(mData.length);
                final Allocation in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);
                Type.Builder rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs))
                        .setX(mPreviewSize.width)
                        .setY(mPreviewSize.height);
                final Allocation out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);
                in.copyFrom(mData);
                yuvToRgbIntrinsic.setInput(in);
                yuvToRgbIntrinsic.forEach(out);
                mFrame = Bitmap.createBitmap(mPreviewSize.width, mPreviewSize.height, Config.ARGB_8888);
                out.copyTo(mFrame);
                in.destroy();
                out.destroy();
                // 旋转90度
                mFrame = BitmapUtil.CompressBitmap(mFrame, mPreviewSize.height, mPreviewSize.width, 90);
                // Crops the rotated frame, which is preview-height wide, to the green square; with
                // a 1280×720 preview the crop starts at (50, 256) and is 620 by 620.
                mFrame = Bitmap.createBitmap(mFrame, mGreenRect.left, mGreenRect.top, mGreenRect.right-mGreenRect.left, mGreenRect.bottom-mGreenRect.top);
                Log.e(TAG, "bitmap size("+mFrame.getWidth()+", "+mFrame.getHeight()+")");
                // The check's result drives the UI state. Any exception above returns null
                // instead.
                return check(mFrame);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(String result) {
            Log.e("tester", "result:"+result+", mIsCheckSub:"+mIsCheckSub);
            // The crop becomes the candidate for capture whatever the result, so a later tap on
            // capture submits the last checked frame.
            mBitmap = mFrame;
            // "CodeErr" and any other non-OK text hide the capture button; only "OK" shows it.
            if("CodeErr".equals(result)){
                mCaptureButton.setVisibility(View.INVISIBLE);
                mTipsView.setTextColor(Color.RED);
                mTipsView.setText("请使用编号为"+mScanQrCode+"的二维码");
            }else if("OK".equals(result)){
                mTipsView.setTextColor(Color.GREEN);
                mTipsView.setText("请拍照");
                mCaptureButton.setVisibility(View.VISIBLE);
            }else{
                mCaptureButton.setVisibility(View.INVISIBLE);
                mTipsView.setTextColor(Color.RED);
                mTipsView.setText(result);
            }
        }
    }

    // The per-frame check: "OK" while the QR code in the green square can be read.
    protected String check(Bitmap frame) {
        // Reads the "result" entry of the map that getQRCode returns; a missing entry gives null,
        // which the task treats like any other non-OK result.
        Map map = mJyCv.getQRCode(frame);
        Log.e(TAG, "getQRCode:"+map.toString());
        return (String) map.get("result");
    }

    // get a best preview size
    @SuppressLint("NewApi")
    private Size getBestPreviewSize(int width, int height) {
        Parameters params = mCamera.getParameters();
        Size resultSize = null;
        float ratio = (float) Math.max(width, height) / Math.min(width, height);
        // -1 marks that no size has been seen yet, so the first size is always taken.
        float distance = -1;

        for (Size s : params.getSupportedPreviewSizes()) {
            float tmp = Math.abs((float) Math.max(s.width, s.height)
                    / Math.min(s.width, s.height) - ratio);
            if (distance < 0) {
                distance = tmp;
                resultSize = s;
                continue;
            }
            if (tmp < distance) {
                distance = tmp;
                resultSize = s;
            }
        }
        return resultSize;
    }

    /**
     * Turns the display rotation into the angle the preview must be turned. A back camera with
     * orientation 90 on an unrotated display gives (90 - 0 + 360) % 360 = 90; a front camera with
     * orientation 270 gives 270, then (360 - 270) % 360 = 90 to undo the mirror.
     */
    public static void setCameraDisplayOrientation(Activity activity,
                                                   int cameraId, Camera camera) {
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        System.out.println("info==" + info);
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        System.out.println("rotation=" + rotation);
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            System.out.println("info.orientation=" + info.orientation
                    + "degree=" + degrees);
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    //后置摄像头查找
    private int cindex = -1;

    /**
     * Scans the cameras in id order and returns the first back-facing one; cindex keeps that id
     * for surfaceCreated.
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

    // 获取picture回调
    public PictureCallback pictureCallback = new PictureCallback() {
        @SuppressLint("NewApi")
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // mBitmap is null until a decode task has completed, so a tap before the first frame
            // is checked only restarts the preview.
            if(mBitmap==null){
                ToastUtils.show(CheckActivity.this, "未获取到有效帧,请重新拍照");
                // Taking the picture stopped the preview.
                camera.startPreview();
                mCaptureButton.setEnabled(true);
                return;
            }
            // Encodes the last checked crop, not the JPEG bytes delivered here, and hands it back
            // through a static field before closing.
            ConfigUtil.image_base64 = BitmapUtil.getString(mBitmap);
            finish();
        }
    };


    /**
     * Set from the "qrcode" intent extra in onCreate.
     */
    private String mScanQrCode;


    /**
     * Set from the "size" intent extra, 150 when the extra is absent.
     */
    private int mSize;


    /**
     * Configures the camera for the surface size, then sizes the surface and green square from the
     * preview size the camera reports.
     */
    @SuppressLint("NewApi")
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e(TAG, "SurfaceSize(" + width + ", " + height + ")");

        // Any failure while setting orientation, preview size or focus mode closes the screen
        // before the green square is built.
        try{
            setCameraDisplayOrientation(this, cindex, mCamera);
            // set preview size
            Camera.Parameters parameters = mCamera.getParameters();
            mPreviewSize = BitmapUtil.getBestPreviewSize(width, height, parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(parameters);

            // start preview
            mCamera.startPreview();
        }catch(Exception e){
            ToastUtils.show(this, "该机型不支持预览，请更换推荐机型");
            finish();
            return;
        }

        // Reads back the size the camera applied, so mPreviewSize matches the frames the decode
        // tasks receive.
        mPreviewSize = mCamera.getParameters().getPreviewSize();
        // Width and height are swapped because the preview is shown turned by the display
        // orientation.
        holder.setFixedSize(mPreviewSize.height, mPreviewSize.width);
        Log.e(TAG, "PreviewSize("+mPreviewSize.width+", "+mPreviewSize.height+")");
        // The green square starts 20% of the preview width down, is inset 50 pixels on each side
        // and is square: its side is the preview height minus 100.
        int startHeight = (int) (mPreviewSize.width * 0.2);
        mGreenRect = new Rect(50, startHeight, mPreviewSize.height - 50, startHeight + mPreviewSize.height - 100);
        mGreenView = findViewById(R.id.green);
        mGreenView.setRect(mGreenRect);
        // 获取字体像素
        int px = (int) (18 * getResources().getDisplayMetrics().density + 0.5f);
        // 18 dp in pixels, rounded; at density 3 this is 54.5, truncated to 54.
        mGreenView.setTextSize(px);
        mGreenView.setText("请将试块放入绿色方框内");
        mGreenView.setFlag(true);

        mGreenView.onDraw(new Canvas());

        // Places the tips text 5 pixels below the green square.
        mTipsView.setY(mGreenRect.bottom+5);
    }

    private String mQrCode;
    private boolean mIsCheckSub = false;
    private double mQrangle = 0;

    /**
     * 使用sharedpreferences保存map
     *
     * @param tag
     *         保存map的标签
     * @param map
     *         要保存的map
     */
    public <K, V> void setHashMapData(String tag, Map<K, V> map) {
        // A null map writes nothing; otherwise the whole map is stored as one JSON string under
        // the tag, and commit writes it before returning.
        if (map == null) {
            return;
        }
        SharedPreferences sp = getSharedPreferences("qrcode", Context.MODE_PRIVATE);
        //创建json对象
        Gson gson = new Gson();
        String json = gson.toJson(map);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(tag, json);
        editor.commit();
    }

    /**
     * 这个方法的作用是从缓存中读取map
     *
     * @param tag
     *         保存map的标签
     */
    public <V> Map<String, V> getHashMapData(String tag, Class<V> clazz) {
        // Returns an empty map when nothing is stored under the tag.
        SharedPreferences sp = getSharedPreferences("qrcode", Context.MODE_PRIVATE);
        Map<String, V> map = new HashMap<String, V>();
        String json = sp.getString(tag, "");
        if ("".equals(json)) {
            return map;
        }
        Gson gson = new Gson();
        JsonParser parser = new JsonParser();
        JsonElement el = parser.parse(json);
        JsonObject jobj = el.getAsJsonObject();
        Iterator it = jobj.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // Each value must be a JSON object, since it is cast to JsonObject before being turned
            // into an instance of clazz.
            map.put((String) entry.getKey(), gson.fromJson((JsonObject) entry.getValue(), clazz));
        }
        return map;
    }

}
