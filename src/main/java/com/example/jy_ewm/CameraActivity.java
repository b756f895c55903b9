/*
 * Guides the user to place a QR code and a second tag inside a green square over the back-camera
 * preview, then returns one cropped frame as base64. Each preview frame goes through an AsyncTask
 * that converts it from YUV to RGB with RenderScript, crops it to the green square and passes it
 * to jycv. The first pass finds the QR code and tag rectangles, checks the code against the one
 * from the launching intent, and caches the result in the "qrcode" preferences under the decoded
 * code. Once rectangles exist, each later frame only checks the tag. onPostExecute keeps the frame
 * in mBitmap only for an "OK" result, and the capture callback hands that frame to
 * ConfigUtil.image_base64 and finishes.
 */
package com.example.jy_ewm;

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

import org.json.JSONObject;

public class CameraActivity extends Activity implements SurfaceHolder.Callback {
    public static final String TAG = "CameraActivity";
    private SurfaceView mSurfaceView;
    private DrawImageView mSubView;
    private DrawImageView mMainView;
    private DrawImageView mGreenView;
    private TextView mTipsView;
    private Bitmap mBitmap = null;
    private Camera mCamera = null;
    private Camera.Size mPreviewSize;
    private ImageView mCaptureButton;
    private Rect mMainRect = null;
    private Rect mSubRect = null;
    /**
     * The original rects are in the coordinates of the cropped frame that jycv sees, while
     * mMainRect and mSubRect hold the same rects moved by the green square's top-left corner for
     * drawing on screen. For example, with the green square at left 50, top 384, an original rect
     * (10,20,110,120) becomes (60,404,160,504).
     */
    private Rect mOriginalMainRect = null;
    private Rect mOriginalSubRect = null;
    /**
     * Set in surfaceChanged and used as the crop rectangle for every frame, so no frame can be
     * processed correctly before the surface has been sized.
     */
    private Rect mGreenRect;
    private Rect mPictureGreenRect;

    private Spinner mSizeSpinner;
    private ArrayAdapter mSizeAdapter;
    /**
     * At most one decode task is RUNNING at a time, because the preview callback drops frames
     * while one runs.
     */
    private ProcessWithAsyncTask mDecodeTask = null;
    private RenderScript rs;
    private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
    /**
     * Decoded text from the current frame; it is also the key of the cached rects in the "qrcode"
     * preferences. mScanQrCode is the expected code passed in by the intent.
     */
    private String mQrCode;
    private int mSize;
    private int mIndex;
    private String mScanQrCode;
    private jycv mJyCv;
    private ImageView mFlashButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // findBackCamera also leaves the chosen index in cindex, which surfaceCreated later opens.
        if (findBackCamera() == -1) {
            ToastUtils.show(this, "该机型不支持拍照，请更换推荐机型");
            finish();
        }
        mScanQrCode = getIntent().getStringExtra("qrcode");
        mSize = getIntent().getIntExtra("size", 0);
        mIndex = getIntent().getIntExtra("index", 0);
        Log.e(TAG, "mScanQrCode:" + mScanQrCode + ",  mSize:" + mSize + ",  mIndex:" + mIndex);
        // 0 is the default when the "size" extra is absent.
        if (mSize == 0) {
            ToastUtils.show(this, "获取试块大小失败");
            finish();
        }

        mSizeSpinner = findViewById(R.id.sizespinner);
        mSizeAdapter = ArrayAdapter.createFromResource(this,
                R.array.concretesize, R.layout.spinner_item);
        mSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSizeSpinner.setAdapter(mSizeAdapter);
        // Maps the block size to the spinner position in R.array.concretesize; any other size
        // leaves the spinner's default selection.
        switch (mSize) {
            case 100: {
                mSizeSpinner.setSelection(0);
                break;
            }
            case 150: {
                mSizeSpinner.setSelection(1);
                break;
            }

            case 200: {
                mSizeSpinner.setSelection(2);
                break;
            }
        }
        mSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.e("jdoe", "onItemSelected:" + position + ", current:" + mSizeSpinner.getSelectedItemPosition());
                // Hiding the overlays and clearing the rects sends the next frame back to the
                // first detection stage.
                mMainView.setVisibility(View.INVISIBLE);
                mSubView.setVisibility(View.INVISIBLE);
                mCaptureButton.setVisibility(View.INVISIBLE);
                mMainRect = null;
                mSubRect = null;
                mIsCheckSub = false;
                switch (position) {
                    case 0: {
                        mSize = 100;
                        break;
                    }
                    case 1: {
                        mSize = 150;
                        break;
                    }
                    case 2: {
                        mSize = 200;
                        break;
                    }
                }
                // The second argument depends on the size, for example 11/200 = 0.055, so a new
                // jycv is needed whenever the size changes.
                mJyCv = new jycv(3.0, 11.0f / (double) mSize);
                // The rects cached for the code were found at the old size.
                SharedPreferences.Editor editor = getSharedPreferences("qrcode", Context.MODE_PRIVATE).edit();
                editor.remove(mQrCode);
                editor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.e("jdoe", "onNothingSelected");
            }
        });
        mJyCv = new jycv(3.0, 11.0f / (double) mSize);

        mSurfaceView = findViewById(R.id.surfaceView);
        mSubView = findViewById(R.id.sub);
        mMainView = findViewById(R.id.main);
        mTipsView = findViewById(R.id.tips_view);
        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // One RenderScript context and YUV-to-RGB intrinsic are shared by all decode tasks and
        // destroyed in onDestroy.
        rs = RenderScript.create(this);
        yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));

        mCaptureButton = findViewById(R.id.capture);
        mCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One capture at a time: the camera refuses a second one until the first is done.
                mCaptureButton.setEnabled(false);
                mCamera.takePicture(null, null, pictureCallback);
            }
        });
        mFlashButton = findViewById(R.id.flash);
        mFlashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lightOn();
            }
        });
    }





    /**
     * Turns the torch on or off for the open camera; it does nothing before surfaceCreated or
     * after surfaceDestroyed, while mCamera is null.
     */
    public void lightOn(boolean flag) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        // A camera without a torch refuses the mode.
        if (parameters.getSupportedFlashModes() == null || !parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return;
        }
        if (flag) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(parameters);
        } else {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameters);
        }
    }

    private boolean isOpen;
    /**
     * Toggles the torch, with isOpen tracking which state and icon were last chosen.
     */
    private void lightOn() {
        if(!isOpen){
            lightOn(true);
            mFlashButton.setImageResource(R.drawable.ic_flash_on_black_24dp);
            isOpen = true;
        }else {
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
        rs.destroy();
        yuvToRgbIntrinsic.destroy();
        mSurfaceView.getHolder().removeCallback(this);
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mDecodeTask != null){
            // cancel(true) interrupts a running decode so it does not touch the destroyed
            // RenderScript objects.
            mDecodeTask.cancel(true);
        }
        ToastUtils.cancel();
        super.onDestroy();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            // The callback is cleared before release so no further frame is delivered to a camera
            // that has been freed.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mCamera = Camera.open(cindex);
        try {
            mCamera.setPreviewCallback(mPreviewCallback);
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // If this fails, mCamera stays null, and surfaceChanged then throws inside its try
            // block, shows the toast and finishes.
            mCamera.release();
            mCamera = null;
        }
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.e(TAG, "SurfaceSize(" + w + ", " + h + ")");
        try {
            setCameraDisplayOrientation(CameraActivity.this, cindex, mCamera);
            Camera.Parameters parameters = mCamera.getParameters();
            // BitmapUtil picks the preview size from the supported list based on the surface size.
            // The result is kept in mPreviewSize because the decode tasks size their buffers from
            // it.
            parameters.setPreviewSize((mPreviewSize = BitmapUtil.getBestPreviewSize(w, h, parameters.getSupportedPreviewSizes())).width, mPreviewSize.height);
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(parameters);
            mCamera.startPreview();
        } catch (Exception e) {
            ToastUtils.show(this, "该机型不支持预览，请更换推荐机型");
            finish();
            return;
        }
        // Width and height are swapped so the surface matches the rotated, portrait-shaped
        // preview.
        holder.setFixedSize(mPreviewSize.height, mPreviewSize.width);
        Log.e(TAG, "PreviewSize(" + mPreviewSize.width + ", " + mPreviewSize.height + ")");
        // The square sits 50 px from each side and starts at 20% of the preview's long side. For a
        // 1920x1080 preview: left 50, top 384, right 1030, bottom 384+980=1364, giving a 980x980
        // square.
        mGreenRect = new Rect(50, (int)(mPreviewSize.width * 0.2), mPreviewSize.height - 50, (int)(mPreviewSize.width * 0.2) + mPreviewSize.height - 100);

        mGreenView = findViewById(R.id.green);
        mGreenView.setRect(mGreenRect);
        // Converts 18 density-independent units to pixels with rounding; at density 3.0 this is
        // 54.
        int textSize = (int) (18 * getResources().getDisplayMetrics().density + 0.5f);
        mGreenView.setTextSize(textSize);
        mGreenView.setText("请将二维码和副码置入绿色矩形框内");
        mGreenView.setFlag(true);
        mGreenView.onDraw(new Canvas());
        // Places the tips text just below the green square.
        mTipsView.setY(mGreenRect.bottom + 5);
    }

    /**
     * Computes the clockwise rotation that makes the preview upright for the current display
     * rotation. For a back camera with orientation 90 on an unrotated display: (90-0+360)%360 =
     * 90. A front camera with orientation 270 gives 270, then (360-270)%360 = 90 to undo the
     * mirroring.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, android.hardware.Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        System.out.println("info==" + info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        System.out.println("rotation=" + rotation);
        int degree = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degree = 0; break;
            case Surface.ROTATION_90: degree = 90; break;
            case Surface.ROTATION_180: degree = 180; break;
            case Surface.ROTATION_270: degree = 270; break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degree) % 360;
            System.out.println("info.orientation="+info.orientation+"degree="+degree);
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degree + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    private int cindex = -1;

    /**
     * Uses the field cindex as the loop counter, so the returned index is also left in cindex.
     * When no back camera exists, it returns -1 and cindex ends equal to the camera count.
     */
    private int findBackCamera() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        Log.e("BackCameraOpen","cameraCount:"+cameraCount);
        for (cindex = 0; cindex < cameraCount; cindex++) {
            Camera.getCameraInfo(cindex, cameraInfo);
            Log.d("BackCameraOpen", "cameraInfo.facing:" + cameraInfo.facing);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return cindex;
            }
        }
        return -1;
    }

    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // A RUNNING task makes this frame get dropped. A PENDING one is cancelled and replaced
            // with this newer frame. A FINISHED one is simply replaced.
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

    private class ProcessWithAsyncTask extends AsyncTask<Void, Void, String> {
        private static final String TAG = "ProcessWithAsyncTask";
        private byte[] mData;
        private Camera mCamera;
        // This task's frame; the screen holds it only once the result is known.
        private Bitmap mFrame;

        public ProcessWithAsyncTask(byte[] data, Camera camera) {
            mData = data;
            mCamera = camera;
        }

        @Override
        protected String doInBackground(Void... voids) {
            Log.e(TAG, "Previewsize(" + mPreviewSize.width + ", " + mPreviewSize.height + ")");
            try {

                // The input is the raw preview byte array (NV21 by default, which the intrinsic
                // expects), and the output is an RGBA image of preview width by height.
                Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs))
                        .setX(mData.length);
                Allocation in = Allocation.createTyped(rs, yuvType.create(),
                        Allocation.USAGE_SCRIPT);
                Type.Builder rgbType = new Type.Builder(rs, Element.RGBA_8888(rs))
                        .setX(mPreviewSize.width)
                        .setY(mPreviewSize.height);
                Allocation out = Allocation.createTyped(rs, rgbType.create(),
                        Allocation.USAGE_SCRIPT);

                in.copyFrom(mData);
                yuvToRgbIntrinsic.setInput(in);
                yuvToRgbIntrinsic.forEach(out);

                mFrame = Bitmap.createBitmap(mPreviewSize.width, mPreviewSize.height, Bitmap.Config.ARGB_8888);
                out.copyTo(mFrame);
                in.destroy();
                out.destroy();
                // CompressBitmap is given the preview height and width swapped and 90, so the crop
                // below can use mGreenRect's portrait coordinates.
                mFrame = BitmapUtil.CompressBitmap(mFrame, mPreviewSize.height, mPreviewSize.width, 90);
                // If the square does not fit inside the bitmap, createBitmap throws; the catch
                // below then returns null.
                mFrame = Bitmap.createBitmap(mFrame, mGreenRect.left, mGreenRect.top, mGreenRect.right - mGreenRect.left, mGreenRect.bottom - mGreenRect.top);
                Log.e(TAG, "bitmap size(" + mFrame.getWidth() + ", " + mFrame.getHeight() + ")");
                // Once a main rect exists, only the tag is checked, against the rects found
                // earlier. mIsCheckSub is set here so onPostExecute knows which stage produced the
                // result.
                if (mMainRect != null) {
                    mIsCheckSub = true;
                    Log.e(TAG, "Check Sub Code-----------------------------------------");
                    return mJyCv.CheckTagRect1(mFrame, mQrCode, mOriginalMainRect, mOriginalSubRect);
                } else {
                    Map<String, Object> data = mJyCv.getQRCodeRect1(mFrame);

                    Log.e(TAG, "result:" + data.toString());
                    String result = (String) data.get("result");
                    if ("OK".equals(result)) {
                        mQrCode = (String)data.get("qrcode");
                        Log.e(TAG, "mQrCode:" + mQrCode);
                        // A code that does not belong to the intent's code yields "CodeErr", and
                        // no rects are stored.
                        if (!VerificationQrCode(mQrCode, mScanQrCode, mIndex)){
                            return "CodeErr";
                        }
                        SharedPreferences sharedPreferences = getSharedPreferences("qrcode", Context.MODE_PRIVATE);
                        // An empty string means nothing is cached yet for this code, so the
                        // freshly detected rects are stored and used.
                        String qrcode = sharedPreferences.getString(mQrCode, "");
                        Log.e(TAG, "sp result:" + qrcode);
                        if ("".equals(qrcode)) {
                            // Gson writes the whole detection map, including each Rect as an
                            // object with left, top, right and bottom fields, which the branch
                            // below reads back.
                            setHashMapData(mQrCode, data);
                            mOriginalMainRect = (Rect) data.get("qrrect");
                            mMainRect = new Rect(mGreenRect.left + mOriginalMainRect.left, mGreenRect.top + mOriginalMainRect.top,
                                    mGreenRect.left + mOriginalMainRect.right, mGreenRect.top + mOriginalMainRect.bottom);
                            mOriginalSubRect = (Rect) data.get("tagrect");
                            mSubRect = new Rect(mGreenRect.left + mOriginalSubRect.left, mGreenRect.top + mOriginalSubRect.top,
                                    mGreenRect.left + mOriginalSubRect.right, mGreenRect.top + mOriginalSubRect.bottom);
                        } else {
                            // getString on a nested object returns its JSON text, which is parsed
                            // again to read the four edges.
                            JSONObject sp = new JSONObject(qrcode);
                            JSONObject tagrect = new JSONObject(sp.getString("tagrect"));
                            JSONObject qrrect = new JSONObject(sp.getString("qrrect"));
                            mOriginalMainRect = new Rect(qrrect.getInt("left"), qrrect.getInt("top"), qrrect.getInt("right"), qrrect.getInt("bottom"));
                            mMainRect = new Rect(mGreenRect.left + mOriginalMainRect.left, mGreenRect.top + mOriginalMainRect.top,
                                    mGreenRect.left + mOriginalMainRect.right, mGreenRect.top + mOriginalMainRect.bottom);
                            mOriginalSubRect = new Rect(tagrect.getInt("left"), tagrect.getInt("top"), tagrect.getInt("right"), tagrect.getInt("bottom"));
                            mSubRect = new Rect(mGreenRect.left + mOriginalSubRect.left, mGreenRect.top + mOriginalSubRect.top,
                                    mGreenRect.left + mOriginalSubRect.right, mGreenRect.top + mOriginalSubRect.bottom);
                        }
                        return "OK";
                    } else {
                        return result;
                    }
                }
            } catch (Exception e) {
                // Any failure in conversion, cropping, detection or verification ends as a null
                // result, which onPostExecute treats as a failure.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("jdoe", "result:" + result + ", mIsCheckSub:" + mIsCheckSub);
            // The frame is stored first and cleared again in every branch except "OK", so mBitmap
            // holds only a frame that passed detection.
            mBitmap = mFrame;
            if ("CodeErr".equals(result)){
                mBitmap = null;
                mCaptureButton.setVisibility(View.INVISIBLE);
                mTipsView.setTextColor(Color.RED);
                mTipsView.setText("请使用编号为" + mScanQrCode + "的二维码");
            }else if ("OK".equals(result)){
                // The tag check passed, so the capture button is shown.
                if(mIsCheckSub){
                    mTipsView.setTextColor(Color.GREEN);
                    mTipsView.setText("请拍照");
                    mCaptureButton.setVisibility(View.VISIBLE);
                }else {
                    mTipsView.setTextColor(Color.GREEN);
                    mTipsView.setText("请保持这个距离");
                    // The first stage succeeded; the main and sub rects are drawn so the user
                    // keeps the camera at this distance.
                    if (mMainRect == null){
                        return;
                    }
                    mMainView.setVisibility(View.VISIBLE);
                    mMainView.setRect(mMainRect);
                    mMainView.setColor(Color.YELLOW);
                    mMainView.onDraw(new Canvas());
                    if (mSubRect == null){
                        return;
                    }
                    mSubView.setVisibility(View.VISIBLE);
                    mSubView.setRect(mSubRect);
                    mSubView.setColor(Color.RED);
                    mSubView.onDraw(new Canvas());

                }
            }else {
                // Covers jycv error strings and a null result; the result text is shown as a red
                // tip.
                mBitmap = null;
                mCaptureButton.setVisibility(View.INVISIBLE);
                mTipsView.setTextColor(Color.RED);
                mTipsView.setText(result);
            }

        }
    }

    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            // mBitmap is null when the latest processed frame did not pass, so the user must try
            // again.
            if (mBitmap == null) {
                ToastUtils.show(CameraActivity.this, "未获取到有效帧,请重新拍照");
                // Taking the picture stopped the preview.
                camera.startPreview();
                mCaptureButton.setEnabled(true);
                return;
            }
            // The handed-back image is the last accepted preview crop, encoded as a string by
            // BitmapUtil.
            ConfigUtil.image_base64 = BitmapUtil.getString(mBitmap);
            finish();
        }
    };
    private boolean mIsCheckSub = false;
    /**
     * Saves a map as JSON in the "qrcode" preferences under the given key; commit writes it
     * synchronously. A null map is ignored.
     */
    public <K, V> void setHashMapData(String key, Map<K, V> Data) {
        if (Data == null) {
            return;
        }
        SharedPreferences myhashmap = getSharedPreferences("qrcode", MODE_PRIVATE);
        String json = new Gson().toJson(Data);
        SharedPreferences.Editor edit = myhashmap.edit();
        edit.putString(key, json);
        edit.commit();
    }

    /**
     * Reads the JSON stored by setHashMapData and converts each value to cls. It returns an empty
     * map when the key is absent, and each value must be a JSON object.
     */
    public <V> Map<String, V> getHashMapData(String key, Class<V> cls) {
        SharedPreferences myhashmap = getSharedPreferences("qrcode", MODE_PRIVATE);
        Map<String, V> map = new HashMap<>();
        String json = myhashmap.getString(key, "");
        if ("".equals(json)) {
            return map;
        }
        Gson gson = new Gson();
        JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
        Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
        for (Map.Entry<String, JsonElement> entry : entrySet) {
            map.put(entry.getKey(), gson.fromJson((JsonObject) entry.getValue(), cls));
        }
        return map;
    }
    // Index 0 expects three comma-separated codes all matching the scanned code;
    // indexes 1-3 expect a single code whose suffix after '|' equals the index.
    public boolean VerificationQrCode(String qr, String sqr, int index){
        Log.d(TAG, "str:" + qr + "  sqr:" + sqr + "  index:" + index);
        String ssq = "";
        if (sqr != null){
            // Only the part before the first '|' is compared. A null expected code becomes the
            // empty string.
            ssq = sqr.split("\\|")[0];
        }
        Log.d(TAG, "sqrf:" + ssq);
        // For example, with expected "A12|0", the code "A12|1,A12|2,A12|3" passes, while two parts
        // or any part with a different prefix fails.
        if (index == 0){
            boolean matched = false;
            String[] ss = qr.split(",");
            if (ss.length != 3){
                return matched;
            }
            for (int i = 0; i < ss.length; i++){
                String s = ss[i].split("\\|")[0];
                Log.d(TAG, "ss:" + s);
                if (!s.equals(ssq)){
                    matched = false;
                    break;
                }
                matched = true;
            }
            if (!matched){
                Log.d(TAG, "VerificationQrCode false");
                return matched;
            }
        }else {
            // For example, "A12|2" passes for index 2 when the expected prefix is "A12". A code
            // without '|' makes split return one element, so reading index 1 throws, and
            // doInBackground catches it.
            String code = qr.split("\\|")[0];
            String codeIndex = qr.split("\\|")[1];
            boolean r = code.equals(ssq);
            if (!r){
                return r;
            }
            switch (index){
                case 1:{
                    r = codeIndex.equals("1");
                    break;
                }
                case 2:{
                    r = codeIndex.equals("2");
                    break;
                }
                case 3:{
                    r = codeIndex.equals("3");
                    break;
                }
                // Any other index checks only the prefix.
                default:{
                    break;
                }
            }
            if (!r){
                return r;
            }
        }
        Log.d(TAG, "VerificationQrCode true");
        return true;

    }
}
