// Stand-in for the ArcSoft face SDK (not available here): the error codes the app reads.
package com.arcsoft.face;

public class ErrorInfo {
    public static final int MOK = 0;
    public static final int MERR_INVALID_PARAM = 2;
}
