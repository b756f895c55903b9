// Stand-in for the ArcSoft face SDK (not available here).
package com.arcsoft.face.enums;

public enum DetectMode {
    ASF_DETECT_MODE_IMAGE
}
