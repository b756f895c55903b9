// Stand-in for the ArcSoft face SDK (not available here): a face's feature, here a grey thumbnail.
package com.arcsoft.face;

public class FaceFeature {
    byte[] featureData;
}
