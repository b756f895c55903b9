/*
 * Shows a camera preview for the camera whose facing is passed in the "index" extra and takes one
 * full picture. surfaceCreated opens that camera, surfaceChanged sets orientation, preview and
 * picture sizes and starts the preview, and the capture button triggers takePicture. The JPEG is
 * decoded, rotated by 90 or 270 degrees depending on the facing, and passed to onPicture, which
 * stores it as Base64 in ConfigUtil.image_base64 and closes the screen.
 */
package com.example.jy_ewm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.jy.util.BitmapUtil;
import com.jy.util.ConfigUtil;
import com.jy.util.ToastUtils;

import java.io.IOException;

//普通相机
@SuppressLint("NewApi") public class GeneralCameraActity extends Activity implements SurfaceHolder.Callback {
	public static final String TAG = "GeneralCameraActity";
	// bitmap
	private Bitmap mBitmap = null;
	// camera
	protected Camera mCamera = null;
	// preview size
	private Size mPreviewSize;
	// surfaceview
	private SurfaceView mSurfaceView;

	private ImageView mCaptureButton;


	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_general_camera);
		// The extra is compared with CameraInfo facing values; the default of -1 matches no
		// camera, so the screen closes.
		int cameraIndex = getIntent().getIntExtra("index", -1);
		Log.e(TAG, "cameraIndex:"+cameraIndex);
		//后置摄像头查找
		if(findCamera(cameraIndex)==-1){
			ToastUtils.show(this, "该机型没有后摄像头，请更换推荐机型");
			finish();
		}

		// 实例化surfaceview
		mSurfaceView = findViewById(R.id.surfaceView);

		// 设置surfaceview不需要自我管理的缓冲区
		SurfaceHolder holder = mSurfaceView.getHolder();
		// The camera is opened and released from the surface callbacks, not from onResume or
		// onPause.
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// set click event listener for captureButton, invoke the function
		// takePicture()
		mCaptureButton = findViewById(R.id.capture);
		// The button is disabled for the capture, since the camera accepts only one takePicture at
		// a time.
		mCaptureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCaptureButton.setEnabled(false);
				// 拍照
				mCamera.takePicture(null, null, pictureCallback);
			}
		});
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
		// Releases only what the activity holds; the camera itself is released in
		// surfaceDestroyed.
		mSurfaceView.getHolder().removeCallback(this);
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		ToastUtils.cancel();
		super.onDestroy();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Opens the camera found by findCamera in onCreate.
		mCamera = Camera.open(cindex);
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException exception) {
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.e(TAG, "SurfaceSize(" + width + ", " + height + ")");

		try{
			setCameraDisplayOrientation(this, cindex, mCamera);
			// set preview size
			Camera.Parameters parameters = mCamera.getParameters();
			mPreviewSize = BitmapUtil.getBestPreviewSize(width, height, parameters.getSupportedPreviewSizes());
			// Chosen from the supported list to suit the surface size; the picture size below is
			// derived from it.
			parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
			// set FocusMode
			if(getIntent().getIntExtra("index", -1)==Camera.CameraInfo.CAMERA_FACING_BACK){
				parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				// A camera without a flash refuses the mode.
				if(parameters.getSupportedFlashModes()!=null && parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO)){
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				}
			}
			// set CameraPictureSize
			Camera.Size size = BitmapUtil.getBestPictureSize(mPreviewSize.height,mPreviewSize.width, parameters.getSupportedPictureSizes());
			// The preview size is passed with width and height swapped to getBestPictureSize.
			parameters.setPictureSize(size.width, size.height);
			mCamera.setParameters(parameters);
			Log.e(TAG, "PreviewSize("+mPreviewSize.width+", "+mPreviewSize.height+")");
			Log.e(TAG, "PictureSize("+size.width+", "+size.height+")");
			// start preview
			mCamera.startPreview();
		}catch(Exception e){
			Log.e(TAG, e.toString());
			ToastUtils.show(this, "该机型不支持预览，请更换推荐机型");
			finish();
		}
	}

	/**
	 * Turns the display rotation into the preview angle; for example, a back camera with
	 * orientation 90 on an unrotated display gives 90, and a front camera with orientation 270
	 * gives 270, mirrored to 90.
	 */
	public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		System.out.println("info==" + info);
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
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
			System.out.println("info.orientation=" + info.orientation + "degree=" + degrees);
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}

	//按朝向查找摄像头
	private int cindex = -1;
	/**
	 * Returns the id of the first camera with the given facing, or -1. cindex holds that id
	 * for later calls and ends at the camera count when nothing matches.
	 */
	private int findCamera(int facing) {
		// Compares each camera's facing with the requested value, not its id, so the returned id
		// can differ from the extra.
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		Log.e("BackCameraOpen", "cameraCount:"+cameraCount);
		for (cindex = 0; cindex < cameraCount; cindex++) {
			Camera.getCameraInfo(cindex, cameraInfo);
			Log.d("BackCameraOpen", "cameraInfo.facing:" + cameraInfo.facing+", index:"+facing+", cindex:"+cindex);
			if (cameraInfo.facing == facing) {
				return cindex;
			}
		}
		return -1;
	}

	//获取picture回调
	public PictureCallback pictureCallback = new PictureCallback() {
		@SuppressLint("NewApi")
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Decodes the JPEG bytes into a bitmap at the configured picture size.
			mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			Log.e(TAG, "pictureSize("+mBitmap.getWidth()+", "+mBitmap.getHeight()+")");
			// The preview size, swapped, is passed with the picture to CompressBitmap.
			Size size = mCamera.getParameters().getPreviewSize();
			// A back camera's picture is turned by 90 degrees, any other by 270.
			if(getIntent().getIntExtra("index", -1)==Camera.CameraInfo.CAMERA_FACING_BACK){
				mBitmap = BitmapUtil.CompressBitmap(mBitmap, size.height, size.width, 90);
			}else{
				mBitmap = BitmapUtil.CompressBitmap(mBitmap, size.height, size.width, 270);
			}
			// onPicture is protected, so a subclass can handle the rotated picture differently.
			onPicture(mBitmap);
		}
	};

	// The picture, upright, becomes the screen's result.
	protected void onPicture(Bitmap picture) {
		// Hands the picture back through a static field as Base64, then closes the screen.
		ConfigUtil.image_base64 = BitmapUtil.getString(picture);
		finish();
	}
}
