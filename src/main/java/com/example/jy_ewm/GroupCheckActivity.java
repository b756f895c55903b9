package com.example.jy_ewm;

import android.graphics.Bitmap;

/**
 * CheckActivity's screen for a group of specimen codes: a frame passes when the codes in the green
 * square belong to one specimen.
 */
public class GroupCheckActivity extends CheckActivity {
    @Override
    protected String check(Bitmap frame) {
        return mJyCv.isQRCodeGroupVaild(frame);
    }
}
