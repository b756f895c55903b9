/*
 * Paints the 480x640 pictures the tests show the camera: QR codes from zxing's encoder on white,
 * or an oval on grey. Every code goes through draw, which sets one black pixel per set bit of the
 * BitMatrix. save writes a scene to a temporary PNG whose path a script's scene line can load.
 * call builds the JSON text of a page line, and image decodes the picture carried by the last
 * message PageHost recorded.
 */
package com.example.jy_ewm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import host.PageHost;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

/** Pictures the tests put in front of the camera: portrait 480x640, codes inside the green square. */
final class Scenes {
    static final int WIDTH = 480;
    static final int HEIGHT = 640;

    /** A main code and, when sub is not null, a smaller sub-code below it. */
    static Bitmap specimen(String main, String sub) {
        Bitmap scene = blank(Color.WHITE);
        Canvas canvas = new Canvas(scene);
        // The main code covers x 90..290 and y 150..350, or more if zxing needs a larger matrix;
        // the sub-code at 300,380 of size 110 ends at 410,490, below and to the right of it.
        draw(canvas, main, 90, 150, 200);
        if (sub != null) {
            draw(canvas, sub, 300, 380, 110);
        }
        return scene;
    }

    /** Three codes side by side. */
    static Bitmap group(String first, String second, String third) {
        Bitmap scene = blank(Color.WHITE);
        Canvas canvas = new Canvas(scene);
        // The first and second codes share the row from y 160 to 330, at x 60..230 and 250..420;
        // the third starts at y 340, below them, at x 150..320.
        draw(canvas, first, 60, 160, 170);
        draw(canvas, second, 250, 160, 170);
        draw(canvas, third, 150, 340, 170);
        return scene;
    }

    /** A picture with shapes in it, standing in for a face; the shade sets it apart from others. */
    static Bitmap face(int shade) {
        Bitmap scene = blank(Color.rgb(shade, shade, shade));
        Canvas canvas = new Canvas(scene);
        Paint paint = new Paint();
        // The oval's colour (255-shade, 200, 255-shade) can never match the grey background, since
        // that would need shade to be both 200 and 127.5; shade 40 gives (215,200,215) on
        // (40,40,40). So in this picture's pixels the face engine's detectFaces finds a face,
        // which it never does in a single-colour picture.
        paint.setColor(Color.rgb(255 - shade, 200, 255 - shade));
        canvas.drawOval(120, 140, 360, 460, paint);
        return scene;
    }

    static Bitmap blank(int color) {
        Bitmap scene = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        scene.eraseColor(color);
        return scene;
    }

    /** The page's call: {"function":function,"params":"{key:value,...}"}. */
    static String call(String function, Object... keysAndValues) {
        try {
            JSONObject params = new JSONObject();
            // Arguments alternate key, value: an odd count throws ArrayIndexOutOfBoundsException,
            // and a key that is not a String throws ClassCastException.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                params.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            // params goes in as its JSON text, so call("f", "a", 1) stores params as the quoted
            // string {"a":1} rather than as a nested object.
            return new JSONObject().put("function", function).put("params", params.toString()).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The picture the page got in the last message's imageb64. */
    static Bitmap image(PageHost host) throws JSONException {
        // Throws IndexOutOfBoundsException when no message has arrived yet, and JSONException when
        // the last message has no imageb64.
        String json = host.messages.get(host.messages.size() - 1);
        byte[] jpeg = Base64.decode(new JSONObject(json).getString("imageb64"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    static String save(Bitmap scene) throws IOException {
        File file = File.createTempFile("scene", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            scene.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private static void draw(Canvas canvas, String text, int left, int top, int size) {
        BitMatrix matrix;
        try {
            // The matrix is size by size with a one-module quiet zone, unless the code needs more
            // pixels than that, in which case zxing returns a larger matrix.
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                    Collections.singletonMap(EncodeHintType.MARGIN, 1));
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    canvas.drawRect(left + x, top + y, left + x + 1, top + y + 1, black);
                }
            }
        }
    }
}
