/*
 * Overlay for the camera preview that strokes mRect in mColor. When mFlag is set and text exists,
 * it also writes mText just above the rect's top-left corner. Each setter stores its value and
 * calls invalidate so the next onDraw uses it; nothing is drawn until a rect is set.
 */
package com.example.jy_ewm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Drawn over the camera preview: a rect in its colour and, with the flag set, a text just above it.
 */
public class DrawImageView extends ImageView {
    /**
     * A single paint serves both frame and text, so onDraw sets its style, colour and size anew on
     * each pass.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect mRect;
    private int mColor = Color.GREEN;
    private String mText;
    /**
     * Stays 0 until setTextSize is called, so text drawn before then has no usable size.
     */
    private float mTextSize;
    private boolean mFlag;

    public DrawImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRect(Rect rect) {
        mRect = rect;
        invalidate();
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    public void setTextSize(float size) {
        mTextSize = size;
        invalidate();
    }

    public void setFlag(boolean flag) {
        mFlag = flag;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRect == null) {
            return;
        }
        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.STROKE);
        // A 5-pixel outline.
        mPaint.setStrokeWidth(5);
        canvas.drawRect(mRect, mPaint);
        if (mFlag && mText != null) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setTextSize(mTextSize);
            // The text baseline sits 10 pixels above the rect: for a top of 100 the text is drawn
            // at y 90, starting at the rect's left edge.
            canvas.drawText(mText, mRect.left, mRect.top - 10, mPaint);
        }
    }
}
