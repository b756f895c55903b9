// Stand-in for the ArcSoft face SDK (not available here): one detected face.
package com.arcsoft.face;

import android.graphics.Rect;

public class FaceInfo {
    final Rect rect;

    FaceInfo(Rect rect) {
        this.rect = rect;
    }

    @Override
    public String toString() {
        return "FaceInfo{rect=" + rect.toShortString() + "}";
    }
}
