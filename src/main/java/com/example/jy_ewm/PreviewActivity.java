/*
 * Takes a front-camera photo and passes it on to the base camera screen only when it holds exactly
 * one face matching ConfigUtil.faceFeature with a similarity of at least MIN_SCORE. onCreate
 * forces the front camera before the base class reads the intent. It closes the screen when no
 * face is registered, and otherwise starts the face engine that onDestroy releases. onPicture runs
 * the comparison through isRegisteredFace; on a mismatch it re-enables capture and restarts the
 * preview, so the user can shoot again.
 */
package com.example.jy_ewm;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;

import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.FaceSimilar;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;
import com.arcsoft.face.util.ImageUtils;
import com.jy.util.ConfigUtil;
import com.jy.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Face check: a front-camera photo is accepted only when its face matches the registered one.
 */
public class PreviewActivity extends GeneralCameraActity {
    /**
     * Lowest similarity accepted: a score of 0.79 is refused, 0.8 passes.
     */
    private static final float MIN_SCORE = 0.8f;
    private FaceEngine faceEngine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate, which reads "index" from the intent to choose the
        // camera.
        getIntent().putExtra("index", Camera.CameraInfo.CAMERA_FACING_FRONT);
        super.onCreate(savedInstanceState);
        // With no registered feature there is nothing to compare against, so the screen closes at
        // once. faceEngine then stays null, which onDestroy checks before unInit.
        if (ConfigUtil.faceFeature == null) {
            ToastUtils.show(this, "未注册人脸");
            finish();
            return;
        }
        faceEngine = new FaceEngine();
        // Image mode with upright faces only, since each call checks one still photo rather than a
        // video stream.
        faceEngine.init(this, DetectMode.ASF_DETECT_MODE_IMAGE, DetectFaceOrientPriority.ASF_OP_0_ONLY,
                16, 10, 165);
    }

    @Override
    protected void onDestroy() {
        if (faceEngine != null) {
            faceEngine.unInit();
        }
        super.onDestroy();
    }

    @Override
    protected void onPicture(Bitmap picture) {
        if (isRegisteredFace(picture)) {
            super.onPicture(picture);
            return;
        }
        // The base onPicture is skipped here, so capture and preview are restored by hand.
        ToastUtils.show(this, "人脸比对失败，请重新拍照");
        findViewById(R.id.capture).setEnabled(true);
        mCamera.startPreview();
    }

    private boolean isRegisteredFace(Bitmap picture) {
        // The copy is a mutable ARGB_8888 bitmap, aligned to the width the BGR24 conversion needs.
        // Width and height are read after alignment so they match the bytes handed to the engine.
        Bitmap bitmap = ImageUtils.alignBitmapForBgr24(picture.copy(Bitmap.Config.ARGB_8888, true));
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        byte[] bgr24 = ImageUtils.bitmapToBgr24(bitmap);
        List<FaceInfo> faceInfoList = new ArrayList<>();
        int code = faceEngine.detectFaces(bgr24, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList);
        // A detection error fails the check, and so do zero faces or a second face in the frame.
        if (code != ErrorInfo.MOK || faceInfoList.size() != 1) {
            return false;
        }
        FaceFeature feature = new FaceFeature();
        code = faceEngine.extractFaceFeature(bgr24, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList.get(0), feature);
        FaceSimilar similar = new FaceSimilar();
        // All three must hold in order: feature extraction succeeds, the comparison with the
        // registered feature succeeds, then the score reaches MIN_SCORE.
        return code == ErrorInfo.MOK
                && faceEngine.compareFaceFeature(ConfigUtil.faceFeature, feature, similar) == ErrorInfo.MOK
                && similar.getScore() >= MIN_SCORE;
    }
}
