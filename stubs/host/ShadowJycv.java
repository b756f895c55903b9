// Stand-in for the native library jycv-android (not in the project, and no native code runs on
// this host): a Robolectric shadow of com.jycv that skips loading the library and answers its
// native methods. A frame's codes are the QR codes zxing finds in its pixels; the main code is the
// largest, the sub-code (副码, the tag) the next largest. Replies have the JSON shapes jycv parses.
package host;

import android.graphics.Rect;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.qrcode.QRCodeReader;
import com.jycv;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@Implements(jycv.class)
public class ShadowJycv {
    static final String NO_CODE = "未识别到二维码";
    static final String NO_TAG = "未识别到副码";
    static final String WRONG_CODE = "二维码编号不符";
    static final String CODE_MOVED = "二维码位置不符";
    static final String TAG_MOVED = "副码位置不符";
    static final String WRONG_ANGLE = "二维码角度不符";
    static final String FEW_CODES = "二维码数量不足";
    static final String MIXED_GROUP = "二维码不属于同一试块";
    private static final double MAX_ANGLE = 10;
    private static final Map<DecodeHintType, Object> HINTS =
            Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);

    private double cof;
    private double prop;

    /** A QR code found in a frame: its text, the box around its result points, its top edge's angle. */
    static final class Code {
        final String text;
        final Rect rect;
        final double angle;

        Code(Result result) {
            text = result.getText();
            ResultPoint[] points = result.getResultPoints();
            float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -1, bottom = -1;
            for (ResultPoint p : points) {
                left = Math.min(left, p.getX());
                top = Math.min(top, p.getY());
                right = Math.max(right, p.getX());
                bottom = Math.max(bottom, p.getY());
            }
            rect = new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
            // QR result points are bottom-left, top-left, top-right finder centres.
            angle = Math.toDegrees(Math.atan2(points[2].getY() - points[1].getY(), points[2].getX() - points[1].getX()));
        }

        int area() {
            return rect.width() * rect.height();
        }
    }

    /**
     * Robolectric runs this method in place of jycv's whole static initializer, so any other
     * static setup that class does at load time is skipped here as well, not only the library
     * load.
     */
    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary("jycv-android") is skipped: the shadow answers instead.
    }

    @Implementation
    protected String hello(String str) {
        return "Hello " + str + " from jycv-android";
    }

    @Implementation
    protected String setqc(double cof, double prop) {
        this.cof = cof;
        this.prop = prop;
        return "";
    }

    @Implementation
    protected int[] Bitmap2Grey(int[] arr, int width, int height) {
        int[] grey = new int[width * height];
        for (int i = 0; i < grey.length; i++) {
            int p = arr[i];
            int g = (299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000;
            grey[i] = (p & 0xFF000000) | g << 16 | g << 8 | g;
        }
        return grey;
    }

    @Implementation
    protected String getQrCode1(int[] arr, int width, int height) throws JSONException {
        List<Code> codes = codes(arr, width, height);
        if (codes.isEmpty()) {
            return error(NO_CODE);
        }
        return new JSONObject().put("result", "").put("qrcode", codes.get(0).text).toString();
    }

    @Implementation
    protected String qrcodeDecode1(int[] arr, int width, int height, double cof, double prop) throws JSONException {
        List<Code> codes = codes(arr, width, height);
        if (codes.size() < 2) {
            return error(codes.isEmpty() ? NO_CODE : NO_TAG);
        }
        return new JSONObject().put("result", "").put("qrcode", codes.get(0).text)
                .put("qrrect", array(codes.get(0).rect)).put("tagrect", array(codes.get(1).rect)).toString();
    }

    @Implementation
    protected String CheckTagRect1(int[] valg, int width, int height, String tag, int x, int y, int w, int h,
                                   int x1, int y1, int w1, int h1, double cof, double prop) {
        return checkTag(codes(valg, width, height), tag, new Rect(x, y, x + w, y + h), new Rect(x1, y1, x1 + w1, y1 + h1));
    }

    @Implementation
    protected String GetCenterRect(int[] arr, int width, int height) throws JSONException {
        List<Code> codes = codes(arr, width, height);
        if (codes.isEmpty()) {
            return error(NO_CODE);
        }
        return new JSONObject().put("result", "OK").put("qrrect", array(codes.get(0).rect)).toString();
    }

    @Implementation
    protected String qrcodeDecode2(int[] arr, int width, int height, int x, int y, int w, int h) throws JSONException {
        List<Code> codes = codes(arr, width, height);
        Rect crect = new Rect(x, y, x + w, y + h);
        Code main = on(codes, crect);
        Code tag = outside(codes, crect);
        if (main == null || tag == null) {
            return error(main == null ? NO_CODE : NO_TAG);
        }
        double distance = Math.hypot(main.rect.exactCenterX() - tag.rect.exactCenterX(),
                main.rect.exactCenterY() - tag.rect.exactCenterY());
        return new JSONObject().put("result", "").put("tagrect", array(tag.rect)).put("qrangle", main.angle)
                .put("tagangle", tag.angle).put("distance", distance).toString();
    }

    @Implementation
    protected String CheckTagRect2(int[] valg, int width, int height, String tag, double angle,
                                   int qx, int qy, int qw, int qh, int tx, int ty, int tw, int th) {
        List<Code> codes = codes(valg, width, height);
        String result = checkTag(codes, tag, new Rect(qx, qy, qx + qw, qy + qh), new Rect(tx, ty, tx + tw, ty + th));
        if (!result.isEmpty()) {
            return result;
        }
        double turn = Math.abs(codes.get(0).angle - angle) % 360;
        return Math.min(turn, 360 - turn) <= MAX_ANGLE ? "" : WRONG_ANGLE;
    }

    @Implementation
    protected String qrcodeDecode2R(int[] arr, int width, int height, double qrc, double keep,
                                    int x, int y, int w, int h) throws JSONException {
        JSONObject reply = new JSONObject(qrcodeDecode2(arr, width, height, x, y, w, h));
        reply.remove("tagangle");
        reply.remove("distance");
        return reply.toString();
    }

    @Implementation
    protected String CheckTagRect3(int[] valg, int width, int height, String tag) {
        List<Code> codes = codes(valg, width, height);
        if (codes.isEmpty()) {
            return NO_CODE;
        }
        if (!codes.get(0).text.equals(tag)) {
            return WRONG_CODE;
        }
        return codes.size() < 2 ? NO_TAG : "";
    }

    @Implementation
    protected String isQRCodeGroupVaild(int[] arr, int width, int height, double cof, double prop) {
        List<Code> codes = codes(arr, width, height);
        if (codes.size() < 2) {
            return FEW_CODES;
        }
        String specimen = codes.get(0).text.split("\\|")[0];
        for (Code code : codes) {
            if (!code.text.split("\\|")[0].equals(specimen)) {
                return MIXED_GROUP;
            }
        }
        return "";
    }

    /** All QR codes in the ARGB pixels, largest first. */
    static List<Code> codes(int[] argb, int width, int height) {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, argb)));
        List<Code> codes = new ArrayList<>();
        try {
            for (Result result : new GenericMultipleBarcodeReader(new QRCodeReader()).decodeMultiple(bitmap, HINTS)) {
                codes.add(new Code(result));
            }
        } catch (NotFoundException e) {
            return codes;
        }
        codes.sort((a, b) -> Integer.compare(b.area(), a.area()));
        return codes;
    }

    /** "" when the main code reads tag and lies on qrrect, and a sub-code lies on tagrect. */
    private static String checkTag(List<Code> codes, String tag, Rect qrrect, Rect tagrect) {
        if (codes.isEmpty()) {
            return NO_CODE;
        }
        Code main = codes.get(0);
        if (!main.text.equals(tag)) {
            return WRONG_CODE;
        }
        if (!overlaps(main.rect, qrrect)) {
            return CODE_MOVED;
        }
        if (codes.size() < 2) {
            return NO_TAG;
        }
        return on(codes.subList(1, codes.size()), tagrect) != null ? "" : TAG_MOVED;
    }

    /** Whether the two boxes share at least half of each one's area. */
    static boolean overlaps(Rect a, Rect b) {
        Rect common = new Rect();
        if (!common.setIntersect(a, b)) {
            return false;
        }
        long shared = 2L * common.width() * common.height();
        return shared >= (long) a.width() * a.height() && shared >= (long) b.width() * b.height();
    }

    private static Code on(List<Code> codes, Rect rect) {
        for (Code code : codes) {
            if (overlaps(code.rect, rect)) {
                return code;
            }
        }
        return null;
    }

    private static Code outside(List<Code> codes, Rect rect) {
        for (Code code : codes) {
            if (!overlaps(code.rect, rect)) {
                return code;
            }
        }
        return null;
    }

    private static JSONArray array(Rect r) {
        return new JSONArray(Arrays.asList(r.left, r.top, r.width(), r.height()));
    }

    private static String error(String result) {
        return "{\"result\":" + JSONObject.quote(result) + "}";
    }
}
