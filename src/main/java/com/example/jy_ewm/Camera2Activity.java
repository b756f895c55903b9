/*
 * Runs a back-camera preview that guides the user to hold a QR-tagged test block inside an
 * on-screen frame, checks preview frames with the jycv recognizer, and hands the last processed
 * frame back as Base64. Each preview frame starts a ProcessWithAsyncTask unless one is running.
 * The task converts the YUV bytes to RGBA with RenderScript, crops them to the guide frame and
 * advances a three-stage state kept in mMainRect, mSubRect and mIsCheckSub. onPostExecute draws
 * the boxes and tips, and shows the capture button only after the final stage succeeds. The
 * surface callbacks own the camera: surfaceCreated opens it, surfaceChanged sizes the preview and
 * guide frame, and surfaceDestroyed releases it.
 */
package com.example.jy_ewm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import java.util.Set;

public class Camera2Activity extends Activity implements SurfaceHolder.Callback {

    public static final String TAG = "Camera2Activity"; // TAG标签

    private SurfaceView mSurfaceView;
    private DrawImageView mGreenView;  // 黄色框（标准）
    private DrawImageView mMainView;   // 黄色框
    private DrawImageView mSubView;    // 红色框
    private TextView mTipsView;        // 界面提示
    private Spinner mSizeSpinner;
    /**
     * Latest frame handed over by onPostExecute. The picture callback encodes this instead of the
     * photo bytes, and onDestroy recycles it.
     */
    private Bitmap mBitmap = null;
    private Camera mCamera = null;
    private Camera.Size mPreviewSize; // 相机预览大小

    private ImageView mCaptureButton;
    private ImageView mFlashButton;

    /**
     * RenderScript context and intrinsic are created once in onCreate, shared by every decode task
     * and destroyed in onDestroy.
     */
    private RenderScript rs;
    private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;

    private int mSize; // 参数：试块大小(100, 150, 200)
    private int mIndex; // 参数：序号
    private String mScanQrCode; // 参数：二维码
    private ArrayAdapter mSizeAdapter;

    /**
     * Recognizer whose second argument is 11 divided by the block size. It is rebuilt whenever the
     * size changes, so 150 gives about 0.0733.
     */
    private jycv mJyCv;
    private String mQrCode; // 二维码
    private double mQrangle; // 校正角度
    private Rect mGreenRect;  // 黄色框位置(标准)，相对于预览画面左上角的位置
    private Rect mMainRect;  // 黄色框位置
    private Rect mSubRect;   // 红色框位置
    private Rect mPictureGreenRect;
    /**
     * These two rects come from jycv relative to the cropped frame and are passed back to it
     * unchanged; the screen rects add mGreenRect's offset.
     */
    private Rect mOriginalMainRect; // 黄色框位置(原图)
    private Rect mOriginalSubRect;  // 红色框位置(原图)

    /**
     * Holds the newest task; onPreviewFrame uses its status so that at most one analysis runs at a
     * time.
     */
    private ProcessWithAsyncTask mDecodeTask = null;
    // 处理图像任务
    private class ProcessWithAsyncTask extends AsyncTask<Void, Void, String> {

        private static final String TAG = "ProcessWithAsyncTask";

        /**
         * Raw bytes of the single preview frame this task analyses.
         */
        private byte[] mData;
        private Camera mCamera;
        // This task's frame; the screen holds it only once the result is known.
        private Bitmap mFrame;
        public ProcessWithAsyncTask(byte[] data, Camera camera) {
            mData = data;
            mCamera = camera;

        }

        /**
         * Returns "OK", a jycv result string, "CodeErr", or null when anything throws. Which stage
         * runs depends on the fields: with no main rect it locates the main tag; with a main rect
         * but no sub rect it locates the sub tag and reads and verifies the QR code; with both set
         * it runs the final tag check.
         */
        @Override
        protected String doInBackground(Void... params) {
            Log.e(TAG, "Previewsize(" + mPreviewSize.width + ", " + mPreviewSize.height + ")");
            try {
                // 生成位图
                Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs)).setX(mData.length);
                // The input is a flat U8 buffer as long as the byte array; the intrinsic reads it
                // as YUV and writes RGBA at the preview width × height.
                Allocation inAllocation = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);
                Type rgbType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(mPreviewSize.width).setY(mPreviewSize.height).create();
                Allocation outAllocation = Allocation.createTyped(rs, rgbType, Allocation.USAGE_SCRIPT);
                // The frame is copied in before setInput and forEach, so the intrinsic converts
                // this frame and not stale data.
                inAllocation.copyFrom(mData);
                yuvToRgbIntrinsic.setInput(inAllocation);
                yuvToRgbIntrinsic.forEach(outAllocation);
                // The bitmap must match outAllocation's dimensions for copyTo to succeed.
                mFrame = Bitmap.createBitmap(mPreviewSize.width, mPreviewSize.height, Bitmap.Config.ARGB_8888);
                outAllocation.copyTo(mFrame);
                inAllocation.destroy();
                outAllocation.destroy();

                // 图片压缩，因为预览回来的是宽*高，正常的是 高*宽
                mFrame = BitmapUtil.CompressBitmap(mFrame, mPreviewSize.height, mPreviewSize.width, 90F);

                // 裁剪成绿色框内容
                mFrame = Bitmap.createBitmap(mFrame, mGreenRect.left, mGreenRect.top,
                        mGreenRect.right - mGreenRect.left, mGreenRect.bottom - mGreenRect.top);

                // From here on mFrame holds only the guide-frame area, so every rect jycv returns
                // is relative to mGreenRect's top-left corner.
                Log.e(TAG, "bitmap size(" + mFrame.getWidth() + ", " + mFrame.getHeight() + ")");
                // 开始处理 ---------------------------------------------------------------------
                // 获取主标签坐标
                if (mMainRect == null) {
                    // First stage: a result other than "OK" is returned as the tip text and leaves
                    // mMainRect null, so the next frame tries again.
                    Map<String, Object> ret = mJyCv.GetCenterRect(mFrame); // 获取中心坐标
                    Log.e(TAG, "GetCenterRect:" + ret.toString());
                    String res = (String) ret.get("result");
                    if (!"OK".equals(res)) {
                        return res;
                    }

                    // The crop-relative rect is kept for the later getQRCodeRect2 and
                    // CheckTagRect2 calls.
                    mOriginalMainRect = (Rect) ret.get("crect");

                    // Shifts the rect into preview coordinates: a crect left of 100 with a guide
                    // left of 50 gives 150.
                    mMainRect = new Rect(mGreenRect.left + mOriginalMainRect.left,
                            mGreenRect.top + mOriginalMainRect.top,
                            mGreenRect.left + mOriginalMainRect.right,
                            mGreenRect.top + mOriginalMainRect.bottom);

                } else {
                    // 获取副标签坐标
                    if (mSubRect != null) {
                        // Third stage. The flag makes onPostExecute treat "OK" as permission to
                        // shoot; only the spinner listener clears it.
                        mIsCheckSub = true;
                        Log.e(TAG, "Check Sub Code-----------------------------------------");
                        // CheckTagRect2's string is passed straight through as the task result.
                        return mJyCv.CheckTagRect2(mFrame, mQrCode, mQrangle, mOriginalMainRect, mOriginalSubRect);
                    }

                    // Second stage: the sub tag is searched for relative to the main tag's crop
                    // rect.
                    Map<String, Object> ret = mJyCv.getQRCodeRect2(mFrame, mOriginalMainRect); // 获取副标签坐标
                    Log.e(TAG, "getQRCodeRect2:" + ret.toString());
                    String res = (String) ret.get("result");
                    if (!"OK".equals(res)) {
                        return res;
                    }

                    mOriginalSubRect = (Rect) ret.get("tagrect");
                    mQrangle = (double) ret.get("qrangle");
                    // Same offset as the main rect: guide-frame coordinates plus mGreenRect's left
                    // and top.
                    mSubRect = new Rect(mGreenRect.left + mOriginalSubRect.left,
                            mGreenRect.top + mOriginalSubRect.top,
                            mGreenRect.left + mOriginalSubRect.right,
                            mGreenRect.top + mOriginalSubRect.bottom);


                    // The QR code is read from the same frame. On failure mSubRect is cleared so
                    // the next frame repeats this stage instead of moving on to the third.
                    Map<String, Object> qr = mJyCv.getQRCode(mFrame);
                    String result = (String) qr.get("result");
                    if (!"OK".equals(result)) {
                        mSubRect = null;
                        return result;
                    }
                    mQrCode = (String) qr.get("qrcode");
                    // A code that fails verification also clears mSubRect; "CodeErr" gets its own
                    // message in onPostExecute.
                    if (!VerificationQrCode(mQrCode, mScanQrCode, mIndex)) {
                        mSubRect = null;
                        return "CodeErr";
                    }

                }
                // 处理结束 ---------------------------------------------------------------------
                return "OK";
            } catch (Exception e) {
                // Any exception falls through to return null, which onPostExecute handles in its
                // error branch.
                e.printStackTrace();
            }


            return null;
        }

        /**
         * Runs on the UI thread, so the view changes and the mBitmap handover happen here rather
         * than in doInBackground.
         */
        @Override
        protected void onPostExecute(String s) {
            Log.e("devuser", "result:" + s + ", mIsCheckSub:" + mIsCheckSub);
            // Every result, errors included, replaces mBitmap, so a capture always uses the most
            // recently processed frame.
            mBitmap = mFrame;
            // A wrong code hides the capture button and names the code expected from the intent
            // extra.
            if ("CodeErr".equals(s)) {
                mCaptureButton.setVisibility(View.INVISIBLE);
                mTipsView.setTextColor(Color.RED);
                mTipsView.setText("请使用编号为" + mScanQrCode + "的二维码");
                return;
            }

            if ("OK".equals(s)) {
                // 核对角度
                if (mIsCheckSub) {
                    // A successful final stage is the only path that makes the capture button
                    // visible.
                    mTipsView.setTextColor(Color.GREEN);
                    mTipsView.setText("请拍照");
                    mCaptureButton.setVisibility(View.VISIBLE);

                    return;
                }

                // A successful first or second stage asks the user to hold the distance while the
                // boxes are drawn.
                mTipsView.setTextColor(Color.GREEN);
                mTipsView.setText("请保持这个距离");

                // 显示黄色框
                if (mMainRect == null) {
                    return;
                }
                // After the first stage only the yellow box appears; the red box follows once the
                // second stage sets mSubRect.
                mMainView.setVisibility(View.VISIBLE);
                mMainView.setRect(mMainRect);
                mMainView.setColor(Color.YELLOW);
                mMainView.onDraw(new Canvas());

                // 显示红色框
                if (mSubRect == null) {
                    return;
                }
                mSubView.setVisibility(View.VISIBLE);
                mSubView.setRect(mSubRect);
                mSubView.setColor(Color.RED);
                mSubView.onDraw(new Canvas());

            } else {
                // 显示错误
                mCaptureButton.setVisibility(View.INVISIBLE);

                // Non-OK strings from jycv, or null after an exception, are shown in red as the
                // tip.
                mTipsView.setTextColor(Color.RED);
                mTipsView.setText(s);

            }

        }
    }


    /**
     * Reads the qrcode, size and index extras, then sets up the spinner, overlay views,
     * RenderScript and buttons; the camera itself is opened later in surfaceCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // findBackCamera also stores the chosen camera id in cindex, which surfaceCreated and
        // surfaceChanged use.
        if (findBackCamera() == -1) {
            ToastUtils.show(this, "该机型不支持拍照，请更换推荐机型");
            finish();
        }
        mScanQrCode = getIntent().getStringExtra("qrcode");
        mSize = getIntent().getIntExtra("size", 0);
        mIndex = getIntent().getIntExtra("index", 0);
        Log.e(TAG, "mScanQrCode:" + mScanQrCode + ",  mSize:" + mSize + ",  mIndex:" + mIndex);
        // A size of 0 means the extra was absent; jycv needs the size for its divisor.
        if (mSize == 0) {
            ToastUtils.show(this, "获取试块大小失败");
            finish();
        }
        mSizeSpinner = findViewById(R.id.sizespinner);
        mSizeAdapter = ArrayAdapter.createFromResource(this, R.array.concretesize, R.layout.spinner_item);
        mSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSizeSpinner.setAdapter(mSizeAdapter);
        // Maps 100, 150 and 200 to positions 0, 1 and 2, the same mapping the listener reverses;
        // any other size leaves the spinner's default selection.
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
        }
        mSizeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.e("devuser", "onItemSelected:" + position + ", current:" + mSizeSpinner.getSelectedItemPosition());

                // Clearing both rects and mIsCheckSub sends the next frame back to the first stage
                // with the boxes and button hidden.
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
                }
                // The integer 11 is divided by the size as a double, so 200 gives 0.055.
                mJyCv = new jycv(3, 11 / (double)mSize);
                // Stores an empty string under the scanned code in the "qrcode" preferences, the
                // same store getHashMapData reads, which then returns an empty map for that key.
                SharedPreferences pref = getSharedPreferences("qrcode", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(mScanQrCode, "");
                editor.commit();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.e("devuser", "onNothingSelected");
            }
        });

        // Initial recognizer for the size taken from the intent.
        mJyCv = new jycv(3, 11 / (double)mSize);
        mSurfaceView = findViewById(R.id.surfaceView);
        mSubView = findViewById(R.id.sub);
        mMainView = findViewById(R.id.main);
        mTipsView = findViewById(R.id.tips_view);
        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        rs = RenderScript.create(this);
        // The U8_4 output element matches the RGBA_8888 allocations built for each frame.
        yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));

        mCaptureButton = findViewById(R.id.capture);
        mCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One capture at a time: the camera refuses a second one until the first is done.
                mCaptureButton.setEnabled(false);
                // The photo bytes are not used; pictureCallback encodes mBitmap instead.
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

    /**
     * Toggle state of the flash button, flipped on every click.
     */
    private boolean isOpen;
    /**
     * Sets the torch on or off on the open camera; does nothing when no camera is open.
     */
    public void lightOn(boolean bChecked)
    {
        Camera.Parameters tempParameters;
        if(mCamera==null){ return ;}
        tempParameters = mCamera.getParameters();
        // A camera without a torch refuses the mode.
        if (tempParameters.getSupportedFlashModes() == null || !tempParameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return;
        }
        if(bChecked==true)
        {
            tempParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(tempParameters);

        }
        else {
            tempParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(tempParameters);
        }

    }
    /**
     * Alternates between torch on and off, updating the icon to match.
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

    /**
     * Frees the RenderScript objects and the last frame and cancels a pending or running task with
     * interruption; the camera is released in surfaceDestroyed.
     */
    @Override
    protected void onDestroy() {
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

    /**
     * The preview callback is cleared before stopPreview and release, so no further frames start
     * tasks on a released camera.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Opens the camera chosen by findBackCamera. If setting the display fails, the camera is
     * released and left null, and surfaceChanged then throws on it, shows a toast and finishes.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // 打开相机，并设置回调
        mCamera = Camera.open(cindex);
        try {
            mCamera.setPreviewCallback(mPreviewCallback);
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            mCamera.release();
            mCamera = null;
        }

    }

    /**
     * Sets the orientation, picks a preview size through BitmapUtil, turns on continuous focus and
     * starts the preview; any exception shows a toast and finishes the activity.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e(TAG, "SurfaceSize(" + width + ", " + height + ")");
        try {
            setCameraDisplayOrientation(this, cindex, mCamera);
            Camera.Parameters parameters = mCamera.getParameters();
            // 获取预览大小
            mPreviewSize = BitmapUtil.getBestPreviewSize(width, height, parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE); // 连续对焦功能
            mCamera.setParameters(parameters);
            mCamera.startPreview();

        } catch (Exception e) {
            ToastUtils.show(this, "该机型不支持预览，请更换推荐机型");
            finish();
            return;
        }

        // Re-reads the size the camera actually applied, which every later calculation uses.
        mPreviewSize = mCamera.getParameters().getPreviewSize();
        // Width and height are swapped so the surface matches the rotated display, where the
        // frame's height becomes the on-screen width.
        holder.setFixedSize(mPreviewSize.height, mPreviewSize.width);
        Log.e(TAG, "PreviewSize(" + mPreviewSize.width + ", " + mPreviewSize.height + ")");


        // 设置绿色框
        int top = (int)(mPreviewSize.width * 0.2);
        // The guide frame is a square in rotated coordinates: 50 px in from each side, its top at
        // 20% of the preview width, its side height − 100. A 1920×1080 preview gives top 384 and
        // the rect (50, 384, 1030, 1364).
        mGreenRect = new Rect(50, top, mPreviewSize.height - 50, top+mPreviewSize.height -100);

        mGreenView = findViewById(R.id.green);
        mGreenView.setRect(mGreenRect);
        // Converts 18 dp to pixels with rounding: density 3 gives 18 × 3 + 0.5 = 54.5, truncated
        // to 54.
        final float scale = getResources().getDisplayMetrics().density;
        int textSize = (int) (18 * scale + 0.5f);
        mGreenView.setTextSize(textSize);
        mGreenView.setText("请将二维码置入黄色方框内");
        mGreenView.setFlag(true);
        mGreenView.onDraw(new Canvas());

        // The tip text sits 5 px below the guide frame.
        mTipsView.setY(mGreenRect.bottom + 5);




    }

    /**
     * Picks the supported size whose long/short ratio is closest to the target's. The first size
     * seeds minDiff, and a tie keeps the earlier size. For a 2340×1080 target (2.167), 1920×1080
     * (1.778) beats 1280×960 (1.333). Needs an open camera.
     */
    private Camera.Size getBestPreviewSize(int width, int height) {
        Camera.Parameters parameters = mCamera.getParameters();
        final float targetRatio = (float) Math.max(width, height) / Math.min(width, height);
        Camera.Size bestSize = null;
        float minDiff = -1;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            float ratio = (float) Math.max(size.width, size.height) / Math.min(size.width, size.height);
            float diff = Math.abs(ratio - targetRatio);
            if (minDiff < 0) {
                bestSize = size;
                minDiff = diff;
            }
            if (diff < minDiff) {
                bestSize = size;
                minDiff = diff;
            }
        }
        return bestSize;
    }

    /**
     * Combines the sensor orientation with the display rotation. For a back camera the result is
     * (orientation − degrees + 360) % 360, so a 90° sensor at ROTATION_0 gives 90. For a front
     * camera the sum is mirrored: 270 + 0 = 270, then (360 − 270) % 360 = 90.
     */
    public static void setCameraDisplayOrientation(Activity activity,
                                                   int cameraId, android.hardware.Camera camera) {
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        System.out.println("info=="+info);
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
            // 前置摄像头
            result = (info.orientation + degrees) % 360;
            System.out.println("info.orientation=" + info.orientation
                    + "degree=" + degrees);
            result = (360 - result) % 360; // 图像左右镜像的解决
        } else {
            // 后置摄像头
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * Written directly by findBackCamera's loop, so with no back camera it ends equal to the
     * camera count while the method returns -1.
     */
    private int cindex = -1;

    /**
     * Returns the id of the first back-facing camera, or -1 if there is none.
     */
    private int findBackCamera() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras(); // get cameras number

        Log.e("BackCameraOpen", "cameraCount:" + cameraCount);
        for (cindex = 0; cindex < cameraCount; cindex++) {
            Camera.getCameraInfo(cindex, cameraInfo); // get camerainfo
            Log.d("BackCameraOpen", "cameraInfo.facing:" + cameraInfo.facing);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return cindex; // 此处返回Back摄像头的ID

            }

        }
        return -1;
    }


    // 图片回调处理
    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        // Encodes mBitmap, the cropped last preview frame, into ConfigUtil.image_base64 and closes
        // the activity. With no frame yet it restarts the preview and re-enables the button so the
        // user can try again.
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            //获取照片
            if (mBitmap == null) {
                ToastUtils.show(Camera2Activity.this, "未获取到有效帧,请重新拍照");
                // Taking the picture stopped the preview.
                camera.startPreview();
                mCaptureButton.setEnabled(true);
                return;
            }
            ConfigUtil.image_base64 = BitmapUtil.getString(mBitmap);
            Camera2Activity.this.finish();

        }
    };

    /**
     * Set when the final stage runs and cleared only by the spinner listener.
     */
    private boolean mIsCheckSub = false;

    // 视频回调处理
    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {

        // Runs for every preview frame. A RUNNING task means this frame is dropped; a PENDING task
        // is cancelled and replaced; a finished task is simply replaced.
        @SuppressLint("NewApi")
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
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

    /**
     * Serializes the map to JSON with Gson under the key in the "qrcode" preferences; a null map
     * writes nothing.
     */
    public <K, V> void setHashMapData(String key, Map<K, V> datas) {
        if (datas == null) {
            return;
        }
        //使用SharedPreferences保存数据
        SharedPreferences pref = getSharedPreferences("qrcode", Context.MODE_PRIVATE);
        //使用Gson解析数据
        Gson gson = new Gson();
        String JSONObjData = gson.toJson(datas);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, JSONObjData);
        editor.commit();
    }

    /**
     * Reads the JSON written by setHashMapData and rebuilds each value as cls. A missing or empty
     * entry, including the empty string stored by the spinner listener, yields an empty map. Each
     * value must be a JSON object because of the JsonObject cast.
     */
    public <V> Map<String, V> getHashMapData(String key, Class<V> cls) {
        //使用SharedPreferences读取数据
        SharedPreferences pref = getSharedPreferences("qrcode", Context.MODE_PRIVATE);
        Map<String, V> datas = new HashMap<String, V>();
        //使用Gson解析数据
        String result = pref.getString(key, "");
        if ("".equals(result)) {
            return datas;
        }
        Gson gson = new Gson();
        //拿到数据的JsonObject字符串
        JsonObject asJsonObject = new JsonParser().parse(result).getAsJsonObject();
        //使用Map接收
        Set<Map.Entry<String, JsonElement>> entries = asJsonObject.entrySet();
        //遍历Map
        for (Map.Entry<String, JsonElement> entry : entries) {
            datas.put(entry.getKey(), gson.fromJson((JsonObject) entry.getValue(), cls));
        }
        return datas;
    }



    /**
     * Compares the decoded code with the scanned one using only the text before the first '|'. For
     * index 0, str needs exactly three comma-separated parts, each with a matching prefix. For
     * indexes 1 to 3, the prefix must match and the text after the first '|' must equal the index.
     * Other indexes check only the prefix. With sqr "A|x" and index 2, "A|2" passes and "A|1"
     * fails.
     */
    public boolean VerificationQrCode(String str, String sqr, int index) {
        String ss = "";
        Log.d(TAG, "str:" + str+"  sqr:"+sqr+"  index:"+index);
        String sqrf = "";
        if(sqr!=null){
            // split takes a regex, so the pipe is escaped; an unescaped '|' would match the empty
            // string everywhere.
            String[] sss =  sqr.split("\\|");
            sqrf = sss[0];
        }
        Log.d(TAG, "sqrf:" + sqrf);
        if(index==0)
        {
            // Index 0 expects a combined code such as "A|1,A|2,A|3"; with the scanned prefix "A",
            // all three parts pass.
            String[] s = str.split(",");
            boolean SqCodeOk = true;
            if (s.length != 3)
                return false;
            for (int i = 0; i < 3; i++) {
                ss = s[i].split("\\|")[0];
                Log.d(TAG, "ss:" + ss);
                if (ss.equals(sqrf)) {
                } else {
                    SqCodeOk = false;
                    break;
                }
            }

            if(SqCodeOk==false)
            {
                Log.d(TAG, "VerificationQrCode false");
                return false;
            }
        }
        else {
            // A str without '|' throws on the [1] access, and doInBackground's catch then ends
            // that frame with a null result.
            String ss0 = str.split("\\|")[0];
            String ss1 = str.split("\\|")[1];
            if (ss0.equals(sqrf)) {
            }
            else return false;

            if(index==1)
            {
                if(!ss1.equals("1"))
                {

                    return false;
                }
            }
            if(index==2)
            {
                if(!ss1.equals("2"))
                {

                    return false;
                }
            }
            if(index==3)
            {
                if(!ss1.equals("3"))
                {

                    return false;
                }
            }
        }
        Log.d(TAG, "VerificationQrCode true");
        return true;
    }

}
