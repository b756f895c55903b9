// Stand-in for the ArcSoft face SDK (not available here). No face recognition: an image of one
// colour holds no face, any other holds one face covering it; the feature is a grey thumbnail and
// two features are as similar as their thumbnails.
package com.arcsoft.face;

import android.content.Context;
import android.graphics.Rect;

import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;

import java.util.List;

public class FaceEngine {
    public static final int CP_PAF_BGR24 = 513;
    private static final int THUMB = 16;

    /**
     * Ignores every argument and always returns MOK; the ArcSoft engine checks its arguments and
     * fails, for example, when the SDK has not been activated.
     */
    public int init(Context context, DetectMode mode, DetectFaceOrientPriority orient, int scale,
                    int maxFaceNum, int combinedMask) {
        return ErrorInfo.MOK;
    }

    public int unInit() {
        return ErrorInfo.MOK;
    }

    /**
     * Writes a fixed text instead of the version the SDK actually reports.
     */
    public static int getVersion(VersionInfo versionInfo) {
        versionInfo.version = "stand-in 1.0";
        return ErrorInfo.MOK;
    }

    public int detectFaces(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList) {
        if (!valid(data, width, height, format) || faceInfoList == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        for (int i = 3; i < data.length; i++) {
            if (data[i] != data[i % 3]) {
                faceInfoList.add(new FaceInfo(new Rect(0, 0, width, height)));
                break;
            }
        }
        return ErrorInfo.MOK;
    }

    public int extractFaceFeature(byte[] data, int width, int height, int format, FaceInfo faceInfo,
                                  FaceFeature feature) {
        if (!valid(data, width, height, format) || faceInfo == null || feature == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        Rect r = faceInfo.rect;
        byte[] thumb = new byte[THUMB * THUMB];
        for (int ty = 0; ty < THUMB; ty++) {
            for (int tx = 0; tx < THUMB; tx++) {
                int x0 = r.left + r.width() * tx / THUMB, x1 = r.left + r.width() * (tx + 1) / THUMB;
                int y0 = r.top + r.height() * ty / THUMB, y1 = r.top + r.height() * (ty + 1) / THUMB;
                long sum = 0;
                int n = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        int i = (y * width + x) * 3;
                        sum += (114 * (data[i] & 0xFF) + 587 * (data[i + 1] & 0xFF) + 299 * (data[i + 2] & 0xFF)) / 1000;
                        n++;
                    }
                }
                thumb[ty * THUMB + tx] = (byte) (n == 0 ? 0 : sum / n);
            }
        }
        feature.featureData = thumb;
        return ErrorInfo.MOK;
    }

    public int compareFaceFeature(FaceFeature feature1, FaceFeature feature2, FaceSimilar faceSimilar) {
        if (feature1 == null || feature2 == null || faceSimilar == null || feature1.featureData == null
                || feature2.featureData == null || feature1.featureData.length != feature2.featureData.length) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        long diff = 0;
        for (int i = 0; i < feature1.featureData.length; i++) {
            diff += Math.abs((feature1.featureData[i] & 0xFF) - (feature2.featureData[i] & 0xFF));
        }
        faceSimilar.score = 1f - diff / (255f * feature1.featureData.length);
        return ErrorInfo.MOK;
    }

    private static boolean valid(byte[] data, int width, int height, int format) {
        return format == CP_PAF_BGR24 && data != null && width > 0 && height > 0 && data.length == width * height * 3;
    }
}
