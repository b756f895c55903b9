/*
 * Runs a portrait camera screen that checks a QR code and a printed tag on a specimen and returns
 * a frame once both match. surfaceCreated opens the back camera found in onCreate, and
 * surfaceChanged picks the preview size, starts the preview and computes the green guide box. Each
 * preview frame starts a ProcessWithAsyncTask unless one is already running. That task converts
 * the frame to RGB, crops it to the box and runs jycv: it first locates and validates the code and
 * stores or reloads its rectangles in the "qrcode" preferences, and on later frames it checks the
 * tag against those rectangles. A passing tag check opens ShowPictureActivity, and the capture
 * button hands over the last good frame through ConfigUtil.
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
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CameraExtActivity extends Activity implements SurfaceHolder.Callback {
    public static final String TAG = "CameraExtActivity";

    private Bitmap mBitmap = null;

    /**
     * Text that jycv decoded from the last matched frame. It is the key for the cached rectangles
     * in the "qrcode" preferences and is passed to CheckTagRect1.
     */
    private String mQrCode;
    /**
     * Expected code from the intent's "qrcode" extra; VerificationQrCode compares only the part
     * before its first '|'.
     */
    private String mScanQrCode;

    private Rect mPictureGreenRect;
    /**
     * Crop box in the rotated, portrait frame's pixels, set in surfaceChanged; every decode task
     * crops to it.
     */
    private Rect mGreenRect;
    /**
     * The detected code and tag rectangles, shifted from crop coordinates into whole-frame
     * coordinates. Null means no code has matched yet, so the next frame runs detection rather
     * than the tag check.
     */
    private Rect mMainRect = null;
    private Rect mSubRect = null;
    private Camera.Size mPreviewSize;
    /**
     * The same rectangles relative to the crop, in the form CheckTagRect1 receives.
     */
    private Rect mOriginalMainRect = null;
    private Rect mOriginalSubRect = null;

    private TextView mTipsView;

    private SurfaceView mSurfaceView;
    private Camera mCamera = null;
    private ImageView mCaptureButton;
    private ImageView mFlashButton;
    private DrawImageView mMainView;
    private DrawImageView mSubView;
    private DrawImageView mGreenView;

    private RenderScript rs;
    private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;

    /**
     * Torch state flipped by lightOn().
     */
    private boolean isOpen;
    /**
     * Specimen size, 100, 150 or 200, taken from the "size" extra and changed by the spinner.
     */
    private int mSize;
    /**
     * Selects the rule used in VerificationQrCode; 0 expects a three-part code.
     */
    private int mIndex;

    private Spinner mSizeSpinner;
    private ArrayAdapter mSizeAdapter;

    private jycv mJyCv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // findBackCamera also leaves cindex at the chosen camera, and surfaceCreated opens that
        // index.
        int cameraId = findBackCamera();

        // finish() only schedules the close, so the rest of onCreate still runs after this toast.
        if (cameraId == -1) {
            ToastUtils.show(this,"该机型不支持拍照，请更换推荐机型");
            finish();
        }

        mScanQrCode = getIntent().getStringExtra("qrcode");
        mSize = getIntent().getIntExtra("size", 0);
        mIndex = getIntent().getIntExtra("index", 0);

        Log.e(TAG, "mScanQrCode:" + mScanQrCode + ",  mSize:" + mSize + ",  mIndex:" + mIndex);

        if (mSize == 0) {
            ToastUtils.show(this,"获取试块大小失败");
            finish();
        }

        mSizeSpinner = findViewById(R.id.sizespinner);
        mSizeAdapter = ArrayAdapter.createFromResource(this, R.array.concretesize, R.layout.spinner_item);
        mSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSizeSpinner.setAdapter(mSizeAdapter);

        // Spinner position follows the order of R.array.concretesize; any other size leaves the
        // spinner's default selection.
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

        // Any selection restarts detection: the overlays are hidden, the rectangles are cleared
        // and the tag-check phase ends.
        mSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.e("scanlog", "onItemSelected:" + position + ", current:" + mSizeSpinner.getSelectedItemPosition());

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
                // The second argument scales with the specimen size; for example, 150 gives 11/150
                // ≈ 0.0733.
                mJyCv = new jycv(3.0, 11.0 / (double)mSize);

                SharedPreferences sp = getSharedPreferences("qrcode", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();

                // This blanks the rectangles cached for the decoded code, so the next match
                // recomputes them at the new size.
                edit.putString(mQrCode, "");
                edit.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.e("scanlog", "onNothingSelected");
            }
        });

        mJyCv = new jycv(3.0, 11.0 / (double)mSize);

        mSurfaceView = findViewById(R.id.surfaceView);
        mSubView = findViewById(R.id.sub);
        mMainView = findViewById(R.id.main);
        mTipsView = findViewById(R.id.tips_view);

        // The holder callbacks tie the camera's lifetime to the preview surface.
        SurfaceHolder holder = mSurfaceView.getHolder();               //获取holder
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // One RenderScript context and one YUV-to-RGB intrinsic serve every decode task; onDestroy
        // destroys them.
        rs = RenderScript.create(this);
        yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));

        mCaptureButton = findViewById(R.id.capture);

        mCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One capture at a time: the camera refuses a second one until the first is done.
                mCaptureButton.setEnabled(false);
                // get an image from the camera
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
     * The most recent decode task; the preview callback uses its status to keep at most one
     * running.
     */
    private ProcessWithAsyncTask mDecodeTask = null;

    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback(){

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // A running task causes this frame to be dropped. A task that has not started is
            // cancelled and replaced by this frame, and a finished one is simply replaced.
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
     * Turns one raw preview frame into a cropped bitmap, then runs detection or the tag check
     * depending on whether mMainRect is set. It returns "OK", "CodeErr", jycv's own result text,
     * or null on any exception.
     */
    private class ProcessWithAsyncTask extends AsyncTask<Void, Void, String> {
        private final static String TAG = "ProcessWithAsyncTask";

        private byte[] mData;
        private Camera mCamera;
        // This task's frame; the screen holds it only once the result is known.
        private Bitmap mFrame;

        public ProcessWithAsyncTask(byte[] data, Camera camera) {
            mData = data;
            mCamera = camera;
        }

        @Override
        protected String doInBackground(Void... params) {

            String result = "";

            Log.e(TAG, "Previewsize(" + mPreviewSize.width + ", " + mPreviewSize.height + ")");

            try {
                // Input is a one-dimensional byte allocation the size of the raw buffer; output is
                // a two-dimensional RGBA allocation of preview width by height, in the sensor's
                // landscape layout.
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

                // Called with the dimensions swapped and 90.0f. The crop that follows uses
                // mGreenRect, whose x runs up to the preview height, so it treats this result as
                // portrait.
                mFrame = BitmapUtil.CompressBitmap(mFrame, mPreviewSize.height, mPreviewSize.width, 90.0f);

                // A box that reaches past the bitmap makes createBitmap throw, and the catch below
                // turns that into a null result.
                mFrame = Bitmap.createBitmap(mFrame, mGreenRect.left, mGreenRect.top, mGreenRect.right - mGreenRect.left, mGreenRect.bottom - mGreenRect.top);

                Log.e(TAG, "bitmap size(" + mFrame.getWidth() + ", " + mFrame.getHeight() + ")");

                if (mMainRect == null) {

                    // The keys read from the returned map are "result", "qrcode", "qrrect" and
                    // "tagrect".
                    Map map = mJyCv.getQRCodeRect1(mFrame);
                    Log.e(TAG, "result:" + map.toString());

                    result = (String)map.get("result");

                    if ("OK".equals(result)) {
                        mQrCode = (String)map.get("qrcode");
                        Log.e(TAG, "mQrCode:" + mQrCode);

                        // Returning before mMainRect is set keeps the next frame in the detection
                        // phase.
                        if (!VerificationQrCode(mQrCode, mScanQrCode, mIndex)) {
                            return "CodeErr";
                        }

                        SharedPreferences sp = getSharedPreferences("qrcode", Context.MODE_PRIVATE);
                        // An empty string means nothing is cached for this code, which is also the
                        // case after the spinner blanks the entry.
                        String current_map = sp.getString(mQrCode, "");
                        Log.e(TAG, "sp result:" + current_map);

                        if ("".equals(current_map)) {
                            // Gson writes each Rect with its left, top, right and bottom fields,
                            // and the else branch reads those same names back.
                            setHashMapData(mQrCode, map);

                            mOriginalMainRect = (Rect) map.get("qrrect");

                            // For example, with mGreenRect.left 50, mGreenRect.top 384 and a
                            // qrrect of (100,120,400,420), mMainRect becomes (150,504,450,804).
                            mMainRect = new Rect(mGreenRect.left + mOriginalMainRect.left, mGreenRect.top + mOriginalMainRect.top,
                                    mGreenRect.left + mOriginalMainRect.right, mGreenRect.top + mOriginalMainRect.bottom);

                            mOriginalSubRect = (Rect) map.get("tagrect");

                            mSubRect = new Rect(mGreenRect.left + mOriginalSubRect.left, mGreenRect.top + mOriginalSubRect.top,
                                    mGreenRect.left + mOriginalSubRect.right, mGreenRect.top + mOriginalSubRect.bottom);
                        } else {
                            // A cached code reuses its stored rectangles instead of those found in
                            // this frame, so the same code keeps the same boxes from scan to scan.
                            JSONObject temp = new JSONObject(current_map);

                            JSONObject sub = new JSONObject(temp.getString("tagrect"));
                            JSONObject pos = new JSONObject(temp.getString("qrrect"));

                            mOriginalMainRect = new Rect(pos.getInt("left"), pos.getInt("top"), pos.getInt("right"), pos.getInt("bottom"));

                            mMainRect = new Rect(mGreenRect.left + mOriginalMainRect.left, mGreenRect.top + mOriginalMainRect.top,
                                    mGreenRect.left + mOriginalMainRect.right, mGreenRect.top + mOriginalMainRect.bottom);

                            mOriginalSubRect = new Rect(sub.getInt("left"), sub.getInt("top"), sub.getInt("right"), sub.getInt("bottom"));

                            mSubRect = new Rect(mGreenRect.left + mOriginalSubRect.left, mGreenRect.top + mOriginalSubRect.top,
                                    mGreenRect.left + mOriginalSubRect.right, mGreenRect.top + mOriginalSubRect.bottom);
                        }

                        return "OK";
                    } else {
                        return result;
                    }
                } else {
                    // Set on the background thread and read in onPostExecute to decide whether an
                    // "OK" is a detection or a passed tag check.
                    mIsCheckSub = true;

                    Log.e(TAG, "Check Sub Code-----------------------------------------");

                    result = mJyCv.CheckTagRect1(mFrame, mQrCode, mOriginalMainRect, mOriginalSubRect);

                    return result;
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure in conversion, cropping, parsing or jycv ends here, and
                // onPostExecute treats the null as an error.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String code) {
            Log.e("scanlog", "result:" + code + ", mIsCheckSub:" + mIsCheckSub);
            // The frame is kept before branching, and the error branches clear it, so the capture
            // button only ever sees a frame from the latest successful result.
            mBitmap = mFrame;

            if ("CodeErr".equals(code)) {
                mBitmap = null;
                mCaptureButton.setVisibility(View.INVISIBLE);
                mTipsView.setTextColor(Color.RED);
                mTipsView.setText("请使用编号为" + mScanQrCode + "的二维码");
            } else if ("OK".equals(code)) {
                if (mIsCheckSub) {
                    if (mBitmap != null) {
                        // isOK blocks a second launch while later frames keep passing;
                        // onActivityResult clears it on cancel.
                        if (isOK) {
                            return;
                        }
                        // serveimg's returned path travels as the "bitmap" extra; request code 1
                        // comes back in onActivityResult.
                        String path= BitmapUtil.serveimg(mBitmap,CameraExtActivity.this);
                        isOK = true;
                        Intent intent = new Intent(CameraExtActivity.this, ShowPictureActivity.class);
                        intent.putExtra("bitmap",path);
                        startActivityForResult(intent,1);
                    }
                } else {
                    mTipsView.setTextColor(Color.GREEN);
                    mTipsView.setText("请保持这个距离");
                    // A spinner change on the main thread can clear the rectangles after the task
                    // has set them.
                    if (mMainRect == null) {
                        return;
                    }
                    mMainView.setVisibility(View.VISIBLE);
                    mMainView.setRect(mMainRect);
                    mMainView.setColor(Color.YELLOW);
                    mMainView.onDraw(new Canvas());

                    if (mSubRect == null) {
                        return;
                    }
                    mSubView.setVisibility(View.VISIBLE);
                    mSubView.setRect(mSubRect);
                    mSubView.setColor(Color.RED);
                    mSubView.onDraw(new Canvas());
                }
            } else {
                mBitmap = null;
                mCaptureButton.setVisibility(View.INVISIBLE);
                mTipsView.setTextColor(Color.RED);
                mTipsView.setText(code);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acceptance is passed on to this activity's caller. Cancelling lets a later passing frame
        // open the preview again, because isOK is reset and the frame is dropped.
        if(resultCode==RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
        if(resultCode == RESULT_CANCELED){
            isOK = false;
            mBitmap = null;
        }
    }
    /**
     * 开关闪光灯
     */
    public void lightOn(boolean status) {
        if (mCamera==null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        // A camera without a torch refuses the mode.
        if (parameters.getSupportedFlashModes() == null || !parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return;
        }
        if(status) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(parameters);
        }else {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameters);
        }
    }
    /**
     * 开关闪光灯
     */
    private void lightOn() {
        // Flips isOpen and the icon even when lightOn(boolean) returned without changing the
        // camera.
        if (isOpen == false) {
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
        ToastUtils.cancel();
    }

    @Override
    protected void onDestroy() {
        // The camera itself is released in surfaceDestroyed, not here.
        rs.destroy();
        yuvToRgbIntrinsic.destroy();
        mSurfaceView.getHolder().removeCallback(this);
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mDecodeTask != null)
            mDecodeTask.cancel(true);
        ToastUtils.cancel();
        super.onDestroy();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The callback is removed before stopPreview so that no frame arrives during release; the
        // null lets lightOn skip a closed camera.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Uses cindex from findBackCamera in onCreate.
        mCamera = Camera.open(cindex);

        try {
            mCamera.setPreviewCallback(mPreviewCallback);
            mCamera.setPreviewDisplay(holder);
        } catch (IOException exception) {
            // After a failure mCamera is null, so surfaceChanged fails inside its try and closes
            // the activity with a toast.
            mCamera.release();
            mCamera = null;
        }

    }

    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            // The JPEG bytes are ignored; the image handed over is always the last good
            // preview-derived frame in mBitmap.
            if (mBitmap == null) {
                ToastUtils.show(CameraExtActivity.this, "未获取到有效帧,请重新拍照");
                // Taking the picture stopped the preview.
                camera.startPreview();
                mCaptureButton.setEnabled(true);
                return;
            }

            // This path sets no result code, so the image reaches the caller only through the
            // static ConfigUtil.image_base64.
            ConfigUtil.image_base64 = BitmapUtil.getString(mBitmap);
            finish();
        }
    };

    /**
     * Loop index of findBackCamera; it stops at the first back camera, or equals the camera count
     * when none is found.
     */
    private int cindex = -1;

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        Log.e(TAG, "SurfaceSize(" + width + ", " + height + ")");

        try {
            // Order matters: orientation first, then size and focus, applied in one setParameters
            // call before the preview starts. A focus mode the camera rejects throws here and
            // closes the activity.
            setCameraDisplayOrientation(this, cindex, mCamera);
            Camera.Parameters params = mCamera.getParameters();
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            mPreviewSize = BitmapUtil.getBestPreviewSize(width, height, sizes);
            params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(params);
            mCamera.startPreview();
        } catch (Exception e) {
            ToastUtils.show(this, "该机型不支持预览，请更换推荐机型");
            finish();
            return;
        }

        // Width and height are swapped so the surface buffer is portrait, matching the 90° display
        // orientation.
        holder.setFixedSize(mPreviewSize.height, mPreviewSize.width);

        Log.e(TAG, "PreviewSize(" + mPreviewSize.width + ", " + mPreviewSize.height + ")");

        int offsetx = 50;
        int offsety = (int)(mPreviewSize.width * 0.2);

        // The box is a square with a side of previewHeight − 100, set 50 px in from the sides and
        // 20% of the preview width down. For a 1920×1080 preview it is (50,384,1030,1364).
        mGreenRect = new Rect(offsetx, offsety, mPreviewSize.height - offsetx, mPreviewSize.height + offsety - offsetx * 2);
        mGreenView = findViewById(R.id.green);
        mGreenView.setRect(mGreenRect);

        float scale = CameraExtActivity.this.getResources().getDisplayMetrics().density;
        // Converts 18 dp to pixels, rounding; at density 3.0 this gives 54.
        int fontsize = (int)(18 * scale + 0.5f);

        mGreenView.setTextSize(fontsize);
        mGreenView.setText("请将二维码和副码置入绿色矩形框内");
        mGreenView.setFlag(true);
        mGreenView.onDraw(new Canvas());

        // Places the tips 5 px below the box, using preview pixels as view coordinates.
        mTipsView.setY(mGreenRect.bottom + 5);
    }

    /**
     * Computes the preview rotation from the sensor mounting and the screen rotation. For a back
     * camera mounted at 90° on an unrotated screen the result is 90. A front camera at 270 gives
     * (360−270)%360 = 90, which undoes the mirroring.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId,
                                                   android.hardware.Camera camera) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        System.out.println("info=="+info);
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        System.out.println("rotation="+rotation);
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
            int rotpresult=(info.orientation+degrees)%360;
            System.out.println("info.orientation="+info.orientation+"degree="+degrees);
            result = (360 - rotpresult) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * Returns the index of the first back-facing camera, or −1 when there is none.
     */
    private int findBackCamera() {
        int cameraId = -1;
        //Search for the back facing camera
        //get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Log.e("BackCameraOpen", "cameraCount:" + numberOfCameras);

        //for every camera check
        for (cindex = 0; cindex < numberOfCameras; cindex++) {
            Camera.getCameraInfo(cindex, cameraInfo);
            Log.d("BackCameraOpen", "cameraInfo.facing:" + cameraInfo.facing);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = cindex;
                break;
            }
        }

        return cameraId;

    }

    /**
     * A null map writes nothing. commit() writes synchronously, so the entry is stored before the
     * next frame reads it.
     */
    public <K, V> void setHashMapData(String key, Map<K, V> map) {

        if (map == null) {
            return;
        }

        SharedPreferences sp = getSharedPreferences("qrcode", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(map);
        SharedPreferences.Editor edit = sp.edit();

        edit.putString(key, json);
        edit.commit();
    }
    /**
     * Returns an empty map when the key is missing or blanked. Every top-level value must be a
     * JSON object, since each one is cast to JsonObject before being converted to tClass.
     */
    public <V> Map<String, V> getHashMapData(String key, Class<V> tClass) {
        SharedPreferences sp = getSharedPreferences("qrcode", Context.MODE_PRIVATE);
        Map<String, V> map = new HashMap<>();

        String json = sp.getString(key, "");
        if ("".equals(json)) {
            return map;
        }
        Gson gson = new Gson();
        JsonParser parser = new JsonParser();
        JsonObject obj = parser.parse(json).getAsJsonObject();

        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            map.put(entry.getKey(), gson.fromJson((JsonObject) entry.getValue(), tClass));
        }

        return map;
    }

    /**
     * True once the task is in the tag-check phase; the spinner resets it.
     */
    private boolean mIsCheckSub = false;

    /**
     * A null expected code makes sqrf empty. For index 0 the decoded text must have exactly three
     * comma-separated parts, each with sqrf before its first '|'; for example, sqr "A12|x" accepts
     * "A12|1,A12|2,A12|3".
     */
    public boolean VerificationQrCode(String str, String sqr, int index) {
        Log.d(TAG, "str:" + str + "  sqr:" + sqr + "  index:" + index);
        String sqrf = "";

        if (sqr != null) {
            String[] ss = sqr.split("\\|");
            sqrf = ss[0];
        }

        Log.d(TAG, "sqrf:" + sqrf);

        if (index == 0) {
            String[] strs = str.split(",");
            if (strs.length != 3) {
                return false;
            }

            boolean find = true;

            for (int i = 0; i < strs.length; i++) {
                String[] ss = strs[i].split("\\|");

                Log.d(TAG, "ss:" + ss[0]);

                if (ss[0].equals(sqrf)) {
                    continue;
                } else {
                    find = false;
                    break;
                }
            }

            if (!find) {
                Log.d(TAG, "VerificationQrCode false");
                return false;
            }
        } else {

            // Any other index needs text shaped like "n|q". Without a '|', strs[1] throws and
            // doInBackground returns null.
            String[] strs = str.split("\\|");
            String n = strs[0];
            String q = strs[1];

            if (!n.equals(sqrf)) {
                return false;
            }

            // Indexes 1 to 3 also require q to equal the index digit; a higher index checks only
            // the prefix.
            if (index == 1) {
                if (!q.equals("1")) {
                    return false;
                }
            } else if (index == 2) {
                if (!q.equals("2")) {
                    return false;
                }
            } else if (index == 3) {
                if (!q.equals("3")) {
                    return false;
                }
            }

        }

        Log.d(TAG, "VerificationQrCode true");
        return true;
    }

    /**
     * True once a passing frame has opened ShowPictureActivity and until that activity is
     * cancelled.
     */
    private boolean isOK;
}
