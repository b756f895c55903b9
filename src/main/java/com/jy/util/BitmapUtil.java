/*
 * Helper methods for camera photos. They scale and rotate bitmaps, turn a bitmap into an escaped
 * Base64 JPEG string and decode one back, save a JPEG with a timestamp name under external
 * storage, and draw a text watermark. They also pick camera preview and picture sizes from a list
 * of supported sizes. The watermark sizes its text by the ratio of image width to screen width,
 * using dp2px and getScreenWidth. Picture-size selection falls back to getBestPreviewSize when no
 * supported width is close enough to the request.
 */
package com.jy.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BitmapUtil {
    public static final String TAG = "BitmapUtil";

    /**
     * @param bitmap    资源图片
     * @param newWidth  新的宽度
     * @param newHeight 新的高度
     * @param degree    角度，0-360，可以不进行旋转
     */
    public static Bitmap CompressBitmap(Bitmap bitmap, double newWidth, double newHeight, float degree) {
        try {
            int oldWidth = bitmap.getWidth();
            int oldHeight = bitmap.getHeight();
            Matrix matrix = new Matrix();
            float scaleWidth, scaleHeight;
            // For a landscape source the target sides are swapped. Example: 4000x3000 with
            // newWidth 600 and newHeight 800 gives scale 800/4000 = 0.2 and 600/3000 = 0.2, so the
            // result is 800x600 before rotation.
            if (oldWidth > oldHeight) {
                // 横图时交换目标宽高
                scaleWidth = (float) (newHeight / (double) oldWidth);
                scaleHeight = (float) (newWidth / (double) oldHeight);

            } else {
                scaleWidth = (float) (newWidth / (double) oldWidth);
                scaleHeight = (float) (newHeight / (double) oldHeight);
            }
            matrix.postScale(scaleWidth, scaleHeight); // 缩放
            // The rotation is post-concatenated, so it applies after scaling, and createBitmap
            // sizes the output to the rotated bounds.
            matrix.postRotate(degree); // 旋转角度
            return Bitmap.createBitmap(bitmap, 0, 0, oldWidth, oldHeight, matrix, true);
        } catch (Exception e) {
        }
        // Any exception during scaling, for example from a null bitmap, gives null instead of
        // propagating.
        return null;
    }



    public static String getString(Bitmap bitmap) {
        String string = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // Quality 100 JPEG, so any transparency in the bitmap is not kept.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                // Base64.DEFAULT inserts line breaks in the output, and stringToJson then turns
                // each one into the two characters backslash and n.
                string = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (baos != null) {
                try {
                    baos.flush();
                    baos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // Null when the bitmap was null or compression threw.
        return string == null ? null : stringToJson(string);
    }

    /**
     * Escapes quote, slash and the b, f, n, r and t control characters for use inside a JSON
     * string, so "a/b" plus a newline becomes a\/b\n. Backslash and any other character are copied
     * unchanged.
     */
    public static String stringToJson(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\"':
                    sb.append("\\\"");
                    break;
                case '/':
                    sb.append("\\/");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    //将字符串变为bitmap
    public static Bitmap base64ToBitmap(String base64Data){
        byte[] bytes= Base64.decode(base64Data, Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
    //获取时间
    public static String getDatetoString(String time) {
        // The argument is a SimpleDateFormat pattern, not a time, and it is applied to the current
        // moment.
        SimpleDateFormat dateFormat = new SimpleDateFormat(time);
        return dateFormat.format(new Date());
    }

    //保存图片
    public static boolean saveMyBitmap(Bitmap bitmap, String filePath, String pictureName) {
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            // The directory and the name are joined with no separator, so filePath must already
            // end with one.
            String tempFileName = filePath + pictureName;
            File tempFile = new File(tempFileName);
            // Try-with-resources closes the stream even if compress throws. Any exception,
            // including failing to open the file, is logged and reported as false.
            try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tempFile))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
            }
        } catch (Exception e) {
            Log.e("文件存入异常", e.toString());
            return false;
        }
        return true;
    }
    public static String serveimg(Bitmap bitmap, Context context) {
        String imgPath = "";

        String path = Environment.getExternalStorageDirectory().toString();

        if (!"".equals(path)) {
            // The names have one-second resolution, so two saves in the same second write to the
            // same file.
            String time = getDatetoString("yyyyMMddHHmmss");
            String pictureName = time + ".jpg";
            context.getResources();
            // The trailing slashes supply the separator that saveMyBitmap needs between directory
            // and name.
            String filePath = path + "/PKPM_EWM/img//";
            boolean saved = saveMyBitmap(bitmap, filePath, pictureName);
            if (saved) {
                imgPath = filePath + pictureName;

            }
        }
        // An empty string means the path was empty or the save failed.
        return imgPath;
    }

    //照片添加水印
    public static Bitmap createWatermark(Context context, Bitmap target, String time, String lon, String lat) {
        int w = target.getWidth();
        int h = target.getHeight();
        String versionName = ConfigUtil.getVersionName(context);
        int versionCode = ConfigUtil.getVersionCode(context);
        String platform = "Android";
        String versionStr = platform + " " + versionName + "(" + versionCode + ").";
        //创建与底图相同大小的位图，ARGB_8888最接近原图
        Bitmap newMapBase = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(newMapBase);
        //在位图上绘制底图
        cv.drawBitmap(target, 0, 0, null);
        String str = "版本:" + versionStr + "\n时间:" + time + "\n经度:" + lon + " 纬度:" + lat + "\n";
        if (!TextUtils.isEmpty(str)) {
            //按图片宽度与屏幕宽度的比例换算文字大小和边距
            int screenWidth = getScreenWidth(context);
            int textSize = dp2px(context, 16);
            //水印文字字体大小
            textSize = textSize * w / screenWidth;
            //水印距离原图左边的距离和顶部的距离
            int paddingLeft = dp2px(context, 8) * w / screenWidth;
            // This top offset scales by image height over screen width, unlike the left padding,
            // which scales by image width.
            int paddingBottom = dp2px(context, 4) * h / screenWidth;
            //加入文字
            TextPaint textPaint = new TextPaint();
            Rect bounds = new Rect();
            textPaint.setTextSize(textSize);
            textPaint.setAntiAlias(true);
            textPaint.getTextBounds(str, 0, str.length(), bounds);
            //设置文字颜色
            textPaint.setColor(Color.BLUE);
            //重新定义位置，保证能够完整展示
            StaticLayout layout = new StaticLayout(str, 0,
                    str.length(), textPaint, w - textSize, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.5F, true);
            // Moves the canvas origin, so the layout draws from the padding offset rather than
            // from the image corner.
            cv.translate(paddingLeft, paddingBottom);
            layout.draw(cv);
        }
        cv.save();//保存
        cv.restore();
        return newMapBase;
    }

    //获取屏幕宽度
    private static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics display = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(display);
        // widthPixels follows the current display rotation, so portrait and landscape give
        // different scale factors in createWatermark.
        return display.widthPixels;
    }

    //dp转化为px
    private static int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to nearest. Example: 4dp at density 2.625 is 10.5, plus 0.5 gives 11.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 获取最佳的预览
     * PreviewSize
     */
    public static Camera.Size getBestPreviewSize(int surfaceWidth, int surfaceHeight, List<Camera.Size> sizes) {
        List<Camera.Size> postList = new ArrayList<>();
        // The surface sides are swapped, so a 1080x1920 portrait surface requests 1920x1080.
        int reqPreviewWidth = surfaceHeight;//请求的宽度值
        int reqPreviewHeight = surfaceWidth;//请求的高度值
        Camera.Size bestSize = null;
        int ms = Integer.MAX_VALUE;

        Log.e(TAG, "RequestSize(" + reqPreviewWidth + ", " + reqPreviewHeight + ")");
        //查找宽度相同，高度相同的尺寸PreviewSize
        for (Camera.Size s : sizes) {
            Log.d(TAG, "SupportedPreviewSize(" + s.width + ", " + s.height + ")");
            // An exact match returns at once. Sizes with the same height but a smaller width are
            // kept for the next pass.
            if (s.width == reqPreviewWidth && s.height == reqPreviewHeight) {
                bestSize = s;
                return bestSize;
                //收集高度相同、宽度较小的尺寸
            } else if (s.width < reqPreviewWidth && s.height == reqPreviewHeight) {
                postList.add(s);
            }
        }
        //在高度相同、宽度较小的尺寸中查找宽度最接近的
        for (Camera.Size ssl : postList) {
            Log.d(TAG, "SizeList(" + ssl.width + ", " + ssl.height + ")");
            //按照差值大小取值
            int delta = Math.abs(ssl.width - reqPreviewWidth);
            if (delta < ms) {
                ms = delta;
                bestSize = ssl;
            }
        }
        //如果找到最佳预览尺寸，返回
        if (bestSize != null) {
            Log.e(TAG, "bestSize(" + bestSize.width + ", " + bestSize.height + ")");
            return bestSize;
        }

        //以上都未找到时，取宽高差值之和最小的尺寸
        int diff = Integer.MAX_VALUE;
        for (Camera.Size s : sizes) {
            //宽度、高度完全相等时直接选用
            if (s.width == reqPreviewWidth && s.height == reqPreviewHeight) {
                bestSize = s;
                break;
            }
            // The last resort minimises the sum of the width and height gaps. Because the
            // comparison is strict, ties keep the earlier size in the list.
            if (diff > Math.abs(s.width - reqPreviewWidth) + Math.abs(s.height - reqPreviewHeight)) {
                diff = Math.abs(s.width - reqPreviewWidth) + Math.abs(s.height - reqPreviewHeight);
                bestSize = s;
            }
        }
        // With an empty sizes list, bestSize is still null here and this line throws
        // NullPointerException.
        Log.e(TAG, "BestPreViewSize(" + bestSize.width + ", " + bestSize.height + ")");
        return bestSize;
    }

    /**
     * 获取最佳的Picture
     * pictureSize
     */
    public static Camera.Size getBestPictureSize(int surfaceWidth, int surfaceHeight, List<Camera.Size> sizes) {

        List<Camera.Size> psl = new ArrayList<>();
        //请求的宽度值
        int reqPictureWidth = surfaceHeight;
        //请求的高度值
        int reqPictureHeight = surfaceWidth;

        float pm = Float.MAX_VALUE;//初始系数值为一个最大浮点数
        double fWs = 1.2;//宽度比值上限

        Camera.Size bestSize = null;
//首先，在将支持的PictureSize遍历出来
        Log.e(TAG, "RequestSize(" + reqPictureWidth + ", " + reqPictureHeight + ")");
        // 遍历SupportedPictureSize，宽高完全相等时直接返回
        for (Camera.Size s : sizes) {
            Log.d(TAG, "SupportedPictureSize(" + s.width + ", " + s.height + ")");
            if (s.width == reqPictureWidth && s.height == reqPictureHeight) {
                bestSize = s;//当宽度相等，高度相等时，return
                return bestSize;
            }
        }
        // Target aspect ratio. Example: 1920/1080 is about 1.778.
        float xs = (float) reqPictureWidth / (float) reqPictureHeight;//计算预设的宽高比例，即系数
        bestSize = null;
        //过滤宽度比值在0.6~1.2之间，且宽高比越来越接近预设比例xs的SupportedPictureSize
        for (Camera.Size s : sizes) {
            float f = (float) s.width / (float) reqPictureWidth;//宽度比值
            Log.d(TAG, "pp(" + s.width + ", " + s.height + "), " + reqPictureWidth + ", f:" + f);
            //过滤，宽度比值>1.2或<0.6时跳过
            if (f > fWs || f < 0.6) continue;
            //宽高比与预设比例的差值

            float m = Math.abs(xs - ((float) s.width / (float) s.height));

            // A size is added only if its aspect gap is strictly smaller than every earlier one,
            // so psl ends with the closest match. Example: for 1920x1080, 2048x1536 (gap 0.444) is
            // added and then 1600x900 (gap 0). 4000x3000 is never considered because its width
            // ratio is 2.08.
            if (m < pm) {
                pm = m;
                //差值更小时加入psl
                psl.add(s);
                bestSize = s;
                Log.e(TAG, "Add Size(" + s.width + ", " + s.height + ")");
            }
        }

        //没有宽度比值在范围内的尺寸时，取与请求尺寸最接近的
        if (bestSize == null) {
            // The original surface sides are passed on, because getBestPreviewSize does its own
            // swap.
            return getBestPreviewSize(surfaceWidth, surfaceHeight, sizes);
        }
        //在psl中取宽高比最接近预设比例的尺寸
        float rm = Float.MAX_VALUE;
        for (Camera.Size s : psl) {
            // Picks the smallest aspect gap among the collected sizes. With the strict comparison,
            // the first size at that minimum wins.
            float m = Math.abs(xs - (float) s.width / (float) s.height);
            if (m < rm) {
                rm = m;
                bestSize = s;
            }
        }
        Log.e(TAG, "BestPictureSize(" + bestSize.width + ", " + bestSize.height + ")");
        return bestSize;
    }

}
