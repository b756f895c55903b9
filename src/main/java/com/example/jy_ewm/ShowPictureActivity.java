/*
 * Shows a picture decoded from the file path in the "bitmap" extra, for the user to accept or
 * retake. Confirm stores it as base64 in ConfigUtil.image_base64 and finishes with RESULT_OK.
 * Retake finishes with RESULT_CANCELED, which is also what the back key leaves.
 */
package com.example.jy_ewm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.jy.util.BitmapUtil;
import com.jy.util.ConfigUtil;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Shows the saved picture (path in the extra "bitmap"). 确定 makes it the result for the page,
 * 重拍 and back cancel so the caller scans again.
 */
public class ShowPictureActivity extends Activity {
    private Bitmap mPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_picture);
        // Try-with-resources closes the stream. A missing or unreadable file leaves mPicture null
        // and the image view empty.
        try (FileInputStream in = new FileInputStream(getIntent().getStringExtra("bitmap"))) {
            mPicture = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            mPicture = null;
        }
        ((ImageView) findViewById(R.id.picture)).setImageBitmap(mPicture);
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no picture, confirm finishes without setting a result, so the caller sees
                // RESULT_CANCELED just as with retake.
                if (mPicture != null) {
                    ConfigUtil.image_base64 = BitmapUtil.getString(mPicture);
                    setResult(RESULT_OK);
                }
                finish();
            }
        });
        findViewById(R.id.retake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
