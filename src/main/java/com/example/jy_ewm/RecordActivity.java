/*
 * Records video with the back camera from a single button; whether mRecorder is null is the only
 * state that tells the first tap from the second. startRecording unlocks the camera for
 * MediaRecorder and writes a time-named mp4 under PKPM_EWM/video on external storage.
 * releaseRecorder frees the recorder and locks the camera back for the preview.
 * ConfigUtil.video_path is cleared on entry and set only after a completed stop, so leaving any
 * other way hands back an empty path.
 */
package com.example.jy_ewm;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.jy.util.BitmapUtil;
import com.jy.util.ConfigUtil;
import com.jy.util.ToastUtils;

import java.io.File;
import java.io.IOException;

/**
 * Video with the back camera: the first tap on capture starts recording, the second stops it and
 * hands the file's path back through ConfigUtil.video_path.
 */
public class RecordActivity extends GeneralCameraActity {
    private MediaRecorder mRecorder;
    private String mPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("index", Camera.CameraInfo.CAMERA_FACING_BACK);
        super.onCreate(savedInstanceState);
        // Cleared first so a path left over from an earlier visit is never reported for this one.
        ConfigUtil.video_path = "";
        findViewById(R.id.capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRecorder == null) {
                    startRecording();
                } else {
                    // Stopping before release finalises the mp4 file, and the path is published
                    // only after that.
                    mRecorder.stop();
                    releaseRecorder();
                    ConfigUtil.video_path = mPath;
                    finish();
                }
            }
        });
    }

    private void startRecording() {
        File dir = new File(Environment.getExternalStorageDirectory(), "PKPM_EWM/video");
        dir.mkdirs();
        mPath = new File(dir, BitmapUtil.getDatetoString("yyyyMMddHHmmss") + ".mp4").getAbsolutePath();
        // MediaRecorder.setCamera needs an unlocked camera; releaseRecorder locks it again
        // afterwards.
        mCamera.unlock();
        mRecorder = new MediaRecorder();
        mRecorder.setCamera(mCamera);
        // MediaRecorder requires this order: sources, then output format, then encoders and output
        // file, and only then prepare. Another order throws IllegalStateException.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mRecorder.setOutputFile(mPath);
        mRecorder.setPreviewDisplay(((SurfaceView) findViewById(R.id.surfaceView)).getHolder().getSurface());
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, e.toString());
            releaseRecorder();
            ToastUtils.show(this, "录像启动失败");
        }
    }

    /**
     * Shared by the stop path, a failed start and onPause; every caller has already checked that
     * mRecorder is non-null.
     */
    private void releaseRecorder() {
        mRecorder.release();
        mRecorder = null;
        mCamera.lock();
    }

    @Override
    protected void onPause() {
        // Leaving while recording drops the video; video_path stays empty.
        if (mRecorder != null) {
            releaseRecorder();
        }
        super.onPause();
    }
}
