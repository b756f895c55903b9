/*
 * Connects Android bitmaps to a native image library, loaded when the class is initialized, to
 * find and check QR codes and tags. Each public instance method copies the bitmap's ARGB pixels
 * into a row-major int array and passes it, with width and height, to a native call. JSON replies
 * are parsed into a Map holding "result" plus Rect or number entries; check calls return the reply
 * string, with an empty reply mapped to "OK". The fields cofficient and proportions go to the
 * native side through setqc at construction and are passed again to several native calls. Static
 * helpers save a bitmap as PNG and convert between an int and four bytes.
 */
package com;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class jycv {
    static{
        // Runs once when the class is initialized, and every native method below depends on it; if
        // the library is missing, loadLibrary throws UnsatisfiedLinkError and no instance can be
        // built.
        System.loadLibrary("jycv-android");
    }
    /**
     * Defaults sent to setqc by the no-argument constructor and passed again to qrcodeDecode1,
     * CheckTagRect1 and isQRCodeGroupVaild. Changing them after construction reaches those calls
     * but not the earlier setqc.
     */
    double cofficient=2.5;
    double proportions=0.11;
    public jycv()
    {
        super();
        // Sends the defaults to the native side before any analysis call; the string setqc returns
        // is not read.
        setqc(cofficient,proportions);
    }
    public jycv(double qrcoffic,double proports)
    {
        cofficient=qrcoffic;
        proportions=proports;
        // The caller's values are stored first, so later calls that pass the fields use the same
        // numbers sent to setqc here.
        setqc(cofficient,proportions);
    }
    /**
     * A native method that is implemented by the 'jycv-android' native library,
     * which is packaged with this application.
     */
    private native String hello(String str);
    /**
     * 设置二维码分析的参数
     */
    private native String setqc(double cof,double prop);
    public String hello_test(String text)
    {
        return hello(text);
    }
    /**
     * 位图灰度处理
     */
    private native int[] Bitmap2Grey(int[]arr,int intWidth,int intHeight);

    /**
     * 位图灰度处理
     */
    public Bitmap gray(Bitmap bmp) {
        int intWidth = bmp.getWidth();
        int intHeight = bmp.getHeight();
        int []pixels= new int[intWidth*intHeight];
        // Offset 0 and stride intWidth put pixel (x, y) at index y*intWidth+x, so a 100x50 bitmap
        // fills 5000 ints with no gaps; every method below builds its array this way.
        bmp.getPixels(pixels,0,intWidth,0,0,intWidth,intHeight);
        int []greyPixels=Bitmap2Grey(pixels,intWidth,intHeight);
        // The result goes into a new ARGB_8888 bitmap of the same size, and the input bitmap is
        // left unchanged.
        Bitmap newBmp = Bitmap.createBitmap(intWidth, intHeight,
                Bitmap.Config.ARGB_8888);
        newBmp.setPixels(greyPixels,0,intWidth,0,0,intWidth,intHeight);
        return newBmp;
    }
    /**
     * 在彩色的位图中，获取二维码
     */
    private native String getQrCode(int [] arr, int intWidth, int intHeight);

    /**
     * 在彩色的位图中，获取二维码数据
     */
    private native String getQrCode1(int [] arr, int intWidth, int intHeight);

    /**
     * 图像二维码，获取二维码数据
     */
    public Map<String, Object> getQRCode(Bitmap bmp) {
        Map<String, Object> rlt = new HashMap<String, Object>();
        int intWidth = bmp.getWidth();
        int intHeight = bmp.getHeight();
        int []pixels= new int[intWidth*intHeight];
        bmp.getPixels(pixels,0,intWidth,0,0,intWidth,intHeight);
        String reply=getQrCode1(pixels,intWidth,intHeight);
        try {
            // If the reply is not a JSON object, control lands in the catch, which stores "ERR:"
            // plus the parser message and no qrcode key.
            JSONObject json = new JSONObject(reply);
            String result=json.optString("result");
            // optString yields "" for a missing key, so a reply without "result" counts as
            // success, and a missing "qrcode" is stored as "".
            if(result.isEmpty())result="OK";
            String qrcode=json.optString("qrcode");
            rlt.put("result",result);
            rlt.put("qrcode",qrcode);
        }catch (JSONException e){
            rlt.put("result","ERR:"+e.getMessage());
        }
        // The raw reply is logged after both the success path and the error path.
        Log.d("getQR", reply);
        return rlt;
    }

    /**
     * 在彩色图像中，获取二维码的位置信息
     */
    private native String qrcodeDecode1(int[] arr,int intWidth,int intHeight,double cof,double prop);

    /**
     * 在彩色图像中，获取二维码的位置信息
     */
    public Map<String,Object> getQRCodeRect1(Bitmap bmp){
        Map<String,Object> rlt = new HashMap<String, Object>();
        int intWidth = bmp.getWidth();
        int intHeight = bmp.getHeight();
        int []pixels= new int[intWidth*intHeight];
        bmp.getPixels(pixels,0,intWidth,0,0,intWidth,intHeight);
        String reply=qrcodeDecode1(pixels,intWidth,intHeight,cofficient,proportions);
        try {
            JSONObject json = new JSONObject(reply);
            String result=json.optString("result");
            if (result.isEmpty())result="OK";
            rlt.put("result",result);
            if(result.equals("OK")){

                // qrcode and both rectangles are added only when the result is "OK"; any other
                // result returns a map holding just that result string.
                rlt.put("qrcode",json.optString("qrcode"));
                JSONArray qrrect=json.optJSONArray("qrrect");
                // The native side reports x, y, width and height, but Rect takes left, top, right
                // and bottom, so width and height are added to x and y; for example [10, 20, 30,
                // 40] becomes Rect(10, 20, 40, 60).
                rlt.put("qrrect" ,new Rect((Integer) qrrect.get(0),(Integer)qrrect.get(1),
                        (Integer) qrrect.get(2)+(Integer) qrrect.get(0),(Integer) qrrect.get(3)+(Integer) qrrect.get(1)));
                JSONArray tagrect=json.optJSONArray("tagrect");
                rlt.put("tagrect",new Rect((Integer) tagrect.get(0),(Integer) tagrect.get(1),
                        (Integer) tagrect.get(2)+(Integer) tagrect.get(0),(Integer) tagrect.get(3)+(Integer) tagrect.get(1)));
            }
        }catch (JSONException e){
            // put replaces the earlier "result" entry, so if reading an array fails after qrcode
            // was stored, the map holds "ERR:..." together with that qrcode.
            rlt.put("result","ERR:"+e.getMessage());
        }
        Log.d("getQR", reply);
        return rlt;
    }

    /**
     * 在彩色图像中，对比目的图像的valg上的Tag
     */
    private native String CheckTagRect1(int[] valg,int intWidth,int intHeight,String Tagvalg,
                                        int x,int y,int w,int h,int x1,int y1,int w1,int h1,double cof,double prop);

    /**
     * 在彩色图像中，对比目的图像的valg上的Tag
     */
    public String CheckTagRect1(Bitmap valg,String Tagvalg,Rect rc,Rect rc1){
        int intWidth = valg.getWidth();
        int intHeight = valg.getHeight();
        int []pixels= new int[intWidth*intHeight];
        valg.getPixels(pixels,0,intWidth,0,0,intWidth,intHeight);
        // Both Rects are turned back into x, y, width and height, the inverse of the conversion in
        // getQRCodeRect1, so Rect(10, 20, 40, 60) is sent as 10, 20, 30, 40.
        String reply=CheckTagRect1(pixels,intWidth,intHeight,Tagvalg,rc.left,rc.top,rc.right-rc.left,rc.bottom-rc.top,
                rc1.left,rc1.top,rc1.right-rc1.left,rc1.bottom-rc1.top,cofficient,proportions);
        // An empty reply becomes "OK"; any other reply is returned unchanged for the caller to
        // inspect.
        if(reply.isEmpty())reply="OK";
        return reply;
    }
    /**
     * 获取图像的中心区域
     */
    private native String GetCenterRect(int[]arr,int width,int height);

    /**
     * 在彩色图像中，获取中心区域
     */
    public Map<String,Object> GetCenterRect(Bitmap bmp){
        Map<String,Object> rlt = new HashMap<String, Object>();
        int intWidth = bmp.getWidth();
        int intHeight = bmp.getHeight();
        int []pixels= new int[intWidth*intHeight];
        bmp.getPixels(pixels,0,intWidth,0,0,intWidth,intHeight);
        String reply=GetCenterRect(pixels,intWidth,intHeight);
        try {
            JSONObject json = new JSONObject(reply);
            String result=json.optString("result");
            // Unlike the other parsers, an empty or missing result is not turned into "OK", so
            // only an explicit "OK" adds a rectangle.
            rlt.put("result",result);
            if(result.equals("OK")){
                JSONArray qrrect=json.optJSONArray("qrrect");
                // Read from the reply's "qrrect" array but stored under "crect", using the same x,
                // y, width, height to Rect conversion; this is the form getQRCodeRect2 and
                // getQRCodeRect2R take as crect.
                rlt.put("crect" ,new Rect((Integer) qrrect.get(0),(Integer)qrrect.get(1),
                        (Integer) qrrect.get(2)+(Integer) qrrect.get(0),(Integer) qrrect.get(3)+(Integer) qrrect.get(1)));
            }
        }catch (JSONException e){
            rlt.put("result","ERR:"+e.getMessage());
        }
        Log.d("getQR", reply);
        return rlt;
    }
    /*
        在彩色图像中，根据中心区域获取二维码的位置信息
     */
    private native String qrcodeDecode2(int[]arr,int width,int height,int x,int y,int w,int h);
    public Map<String,Object> getQRCodeRect2(Bitmap bmp,Rect crect) {
        Map<String,Object> rlt = new HashMap<String, Object>();
        int intWidth = bmp.getWidth();
        int intHeight = bmp.getHeight();
        int []pixels= new int[intWidth*intHeight];
        bmp.getPixels(pixels,0,intWidth,0,0,intWidth,intHeight);
        // crect is sent as x, y, width and height, reversing the conversion done when
        // GetCenterRect built it.
        String reply=qrcodeDecode2(pixels,intWidth,intHeight,crect.left,crect.top,crect.right-crect.left,crect.bottom-crect.top);
        try {
            JSONObject json = new JSONObject(reply);
            String result=json.optString("result");
            if (result.isEmpty())result="OK";
            rlt.put("result",result);
            if(result.equals("OK")){
                JSONArray tagrect=json.optJSONArray("tagrect");
                rlt.put("tagrect",new Rect((Integer) tagrect.get(0),(Integer) tagrect.get(1),
                        (Integer) tagrect.get(2)+(Integer) tagrect.get(0),(Integer) tagrect.get(3)+(Integer) tagrect.get(1)));
                // optDouble returns NaN for a missing key, so an absent angle or distance appears
                // in the map as NaN instead of raising an error.
                rlt.put("qrangle",json.optDouble("qrangle"));
                rlt.put("tagangle",json.optDouble("tagangle"));
                rlt.put("distance",json.optDouble("distance"));
            }
        }catch (JSONException e){
            rlt.put("result","ERR:"+e.getMessage());
        }
        Log.d("getQR", reply);
        return rlt;
    }
    /**
     * 在彩色图像中，根据已经确定的二维码位置，对比目的图像的valg上的Tag
     */
    private native String CheckTagRect2(int []valg,int width,int height,String tag,double angle,
            int qx,int qy,int qw,int qh,int tx,int ty,int tw,int th);
    /**
     * 在彩色图像中，根据已经确定的二维码位置，对比目的图像的valg上的Tag
     */
    public String CheckTagRect2(Bitmap bmp,String tag,double angle,Rect qrect,Rect trect){
        int intWidth = bmp.getWidth();
        int intHeight = bmp.getHeight();
        int []pixels= new int[intWidth*intHeight];
        bmp.getPixels(pixels,0,intWidth,0,0,intWidth,intHeight);
        // angle is passed through unchanged, and both Rects are sent as x, y, width and height.
        String reply=CheckTagRect2(pixels,intWidth,intHeight,tag,angle,qrect.left,qrect.top,qrect.right-qrect.left,qrect.bottom-qrect.top,
                trect.left,trect.top,trect.right-trect.left,trect.bottom-trect.top);
        if(reply.isEmpty())reply="OK";
        return reply;
    }

    /*
    * 在中心区域获取二维码的位置信息
    */
    private native String qrcodeDecode2R(int []arr,int width,int height,double qrc,double keep,int x,int y,int w,int h);
    public Map<String,Object> getQRCodeRect2R(Bitmap bmp,Rect crect,double qrc,double keeps) {
        Map<String,Object> rlt = new HashMap<String, Object>();
        int intWidth = bmp.getWidth();
        int intHeight = bmp.getHeight();
        int []pixels= new int[intWidth*intHeight];
        bmp.getPixels(pixels,0,intWidth,0,0,intWidth,intHeight);
        // Uses the caller's qrc and keeps rather than the instance fields, so this call does not
        // depend on the values given to setqc.
        String reply=qrcodeDecode2R(pixels,intWidth,intHeight,qrc,keeps,
                crect.left,crect.top,crect.right-crect.left,crect.bottom-crect.top);
        try {
            JSONObject json = new JSONObject(reply);
            String result=json.optString("result");
            if (result.isEmpty())result="OK";
            rlt.put("result",result);
            // On "OK" only tagrect and qrangle are added; the tagangle and distance entries of
            // getQRCodeRect2 are not produced here.
            if(result.equals("OK")){
                JSONArray tagrect=json.optJSONArray("tagrect");
                rlt.put("tagrect",new Rect((Integer) tagrect.get(0),(Integer) tagrect.get(1),
                        (Integer) tagrect.get(2)+(Integer) tagrect.get(0),(Integer) tagrect.get(3)+(Integer) tagrect.get(1)));
                rlt.put("qrangle",json.optDouble("qrangle"));
            }
        }catch (JSONException e){
            rlt.put("result","ERR:"+e.getMessage());
        }
        Log.d("getQR", reply);
        return rlt;
    }

    /*
        在彩色图像中，根据二维码的位置信息，对比目的图像的valg上的Tag
        */
    private native String CheckTagRect3(int []valg,int width,int height,String tag);
    public String CheckTagRect3(Bitmap bmp,String tag){
        int intWidth = bmp.getWidth();
        int intHeight = bmp.getHeight();
        int []pixels= new int[intWidth*intHeight];
        bmp.getPixels(pixels,0,intWidth,0,0,intWidth,intHeight);
        // Only the pixels and the tag are sent; no rectangle or instance field is passed.
        String reply=CheckTagRect3(pixels,intWidth,intHeight,tag);
        if(reply.isEmpty())reply="OK";
        return reply;
    }
    /*
       确认图像中的二维码信息，即，对比图像中的二维码
       */
    private native String isQRCodeGroupVaild(int []arr,int intWidth,int intHeight,double cof,double prop);
    public String isQRCodeGroupVaild(Bitmap bmp){
        int intWidth = bmp.getWidth();
        int intHeight = bmp.getHeight();
        int []pixels= new int[intWidth*intHeight];
        bmp.getPixels(pixels,0,intWidth,0,0,intWidth,intHeight);
        // Passes the instance fields, and an empty reply becomes "OK" as in the other check
        // methods.
        String reply= isQRCodeGroupVaild(pixels,intWidth,intHeight,cofficient,proportions);
        if(reply.isEmpty())reply="OK";
        return reply;
    }
    /**
     * 保存位图到图库
     */
    public static int saveImageToGallery(Bitmap bitmap) {
        Log.d("file","saveImageToGallery:");
        File file;
        // Writes into a "dImage" folder under the external storage root and creates it when
        // absent. The result of mkdirs is not checked, so a failure shows up as the
        // FileNotFoundException below.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();

            File dirs = new File(path, "dImage");
            if (!dirs.exists()) {
                dirs.mkdirs();
            }
            Log.d("file",dirs.getAbsolutePath()+"OKdImage");
        long current= System.currentTimeMillis();
        // The name has one-second resolution, so two saves in the same second get the same name
        // and the second write replaces the first file.
        String name=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(current))+".png";

        file = new File(dirs, name);
        Log.d("file",file.getAbsolutePath()+"/"+name);
        // try-with-resources closes the stream on every path. PNG is lossless, so the quality
        // value 100 does not change the output.
        try (FileOutputStream fout = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                fout.flush();
            Log.d("file","OK");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return -1;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        // 0 when the picture is saved, -1 when it could not be written.
        return 0;
    }
    /**
     * byte数组（4个byte）数据转int
     * */
    public static int byteArrayToInt(byte[] b) {
        // Big-endian: b[0] is the most significant byte. Masking with 0xFF keeps negative bytes
        // from sign-extending, so {0, 0, 1, (byte) 0xFF} gives 511 rather than -1. Only the first
        // four bytes are read.
        return   b[3] & 0xFF |
                (b[2] & 0xFF) << 8 |
                (b[1] & 0xFF) << 16 |
                (b[0] & 0xFF) << 24;
    }
    /**
     * int数据转4字节byte数组
     * */
    public static byte[] intToByteArray(int a) {
        // The inverse of byteArrayToInt, most significant byte first, so 511 gives {0, 0, 1,
        // (byte) 0xFF} and round-trips. Negative values keep all 32 bits; for example -1 gives
        // four 0xFF bytes.
        return new byte[] {
                (byte) ((a >> 24) & 0xFF),
                (byte) ((a >> 16) & 0xFF),
                (byte) ((a >> 8) & 0xFF),
                (byte) (a & 0xFF)
        };
    }
}
