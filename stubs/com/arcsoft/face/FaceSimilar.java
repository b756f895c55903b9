// Stand-in for the ArcSoft face SDK (not available here): the score of a comparison.
package com.arcsoft.face;

public class FaceSimilar {
    float score;

    public float getScore() {
        return score;
    }
}
