// Stand-in for the ArcSoft face SDK (not available here).
package com.arcsoft.face.enums;

public enum DetectFaceOrientPriority {
    ASF_OP_0_ONLY
}
