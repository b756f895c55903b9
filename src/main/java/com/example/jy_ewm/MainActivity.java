/*
 * Hosts one WebView page and acts as its native bridge. The page calls Android.callCapture with a
 * JSON command, which can start scanner, camera, face-check or recording screens, read or write
 * the "config" preferences, or start location updates. Results go back by calling the page's
 * JavaScript BackMessage with a JSON string whose "func" field names the command being answered.
 * Camera-style screens hand their photo back through the static ConfigUtil.image_base64, which
 * this class forwards and then clears. A face image stored under "image" in "config" is turned by
 * the face engine from initEngine into ConfigUtil.faceFeature, so onCreate creates the engine
 * before the page is loaded and can call in.
 */
package com.example.jy_ewm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.VersionInfo;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;
import com.arcsoft.face.util.ImageUtils;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.google.zxing.activity.CaptureActivity;
import com.jy.util.BitmapUtil;
import com.jy.util.ConfigUtil;
import com.jy.util.GPSLocationManager;
import com.jy.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult. REQUEST_SCAN2
     * is shared by every camera-style screen whose photo comes back through
     * ConfigUtil.image_base64 rather than through the result Intent.
     */
    private static final int REQUEST_SCAN = 1;
    private static final int REQUEST_SCAN2 = 2;
    private static final int REQUEST_RECORD = 3;
    private static final int RESULT_CODE = 101;
    private static final int REQUEST_FACECHECK = 0;
    /**
     * Besides being loaded at startup, this URL's host decides in shouldOverrideUrlLoading which
     * links stay inside the WebView.
     */
    private static final String PAGE_URL = "http://webapp.example/";
    private WebView mWebview;
    /**
     * Stays -1 until initEngine stores the code returned by FaceEngine.init.
     */
    private int faceEngineCode = -1;
    private FaceEngine faceEngine;
    private LocationClient mLocClient;
    /**
     * One listener instance is kept so stopLocation can unregister the same object that
     * setLocationOption registered.
     */
    private MyLocationListenner myLocationListener = new MyLocationListenner();
    private GpsStateReceiver mGpsReceiver;
    /**
     * Used both to build the receiver's IntentFilter and to check the action again inside
     * GpsStateReceiver.
     */
    private String GPS_ACTION = LocationManager.PROVIDERS_CHANGED_ACTION;
    private GPSLocationManager mGpsLocationManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //获取设备唯一标识
        readUUID();

        //清除二维码缓存
        clearQrcodeCache();

        //百度地图
        SDKInitializer.initialize(getApplicationContext());

        // 激活引擎
        initEngine();

        //设置webview
        initWebView();

        //设置系统状态监听器
        mGpsReceiver = new GpsStateReceiver();
        // Registered for the whole activity lifetime and unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(GPS_ACTION);
        registerReceiver(mGpsReceiver, intentFilter);

    }

    private void initEngine() {
        faceEngine = new FaceEngine();
        // Image detect mode with 0-degree orientation only. The numeric arguments are passed to
        // the engine as given.
        faceEngineCode = faceEngine.init(this, DetectMode.ASF_DETECT_MODE_IMAGE, DetectFaceOrientPriority.ASF_OP_0_ONLY,
                16, 10, 165);
        VersionInfo versionInfo = new VersionInfo();
        FaceEngine.getVersion(versionInfo);
        Log.i(TAG, "initEngine:  init: " + faceEngineCode + "  version:" + versionInfo);

        // MOK leaves the engine ready. 90122 is handled as an unsupported system and closes the
        // activity. Any other code only shows R.string.init_failed with the code, and the activity
        // keeps running with that engine.
        switch (faceEngineCode){
            case ErrorInfo.MOK://成功
                break;
            case 90122://系统不支持
                ToastUtils.show(this,"不支持当前系统，请更换手机!");
                finish();
                break;
            default:
                ToastUtils.show(this,getString(R.string.init_failed, faceEngineCode));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches are chosen by requestCode alone and resultCode is never checked. A screen
        // closed without a result is still handled, and for the photo branches the empty image
        // check catches that case.
        Log.e(TAG,"requestCode:"+requestCode+", resultCode:"+resultCode+", data:"+data);

        // The face-check screen's photo is read from the shared static field, not from the Intent
        // data.
        if (requestCode == REQUEST_FACECHECK) {
            try {
                String base64_str = ConfigUtil.image_base64;
                if (base64_str == null || "".equals(base64_str)) {
                    ToastUtils.show(MainActivity.this, "照片数据为空！");
                    return;
                }
                JSONObject sendJson = new JSONObject();
                sendJson.put("func","facecheck");
                sendJson.put("imageb64", base64_str);
                Log.e("HtmlActivity","json:"+sendJson.toString());
                mWebview.loadUrl("javascript:BackMessage('"+sendJson.toString()+"')");
                // Reset so that a later result arriving without a new photo hits the empty check
                // instead of sending the old image again.
                ConfigUtil.image_base64 = "";
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                ToastUtils.show(MainActivity.this, e.toString());
            }
        }
        if (requestCode == REQUEST_SCAN) {
            try {
                // A missing Intent gives an empty qrcode. If the Intent has no "code" extra, put
                // with a null value leaves qrcode out of the JSON altogether.
                String result = "";
                if(data != null){
                    result = data.getStringExtra("code");
                }
                JSONObject sendJson = new JSONObject();
                sendJson.put("func","scan");
                sendJson.put("qrcode", result);
                Log.e("HtmlActivity","json:"+sendJson.toString());
                // 扫码内容不可信，作为转义后的JS字符串传入
                mWebview.loadUrl("javascript:BackMessage("+JSONObject.quote(sendJson.toString())+")");

            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        // Also uses func "scan", so the page tells a photo result apart from a barcode result by
        // the imageb64 key instead of qrcode.
        if (requestCode == REQUEST_SCAN2) {
            Log.e(TAG," ConfigUtil.image_base64:" + ConfigUtil.image_base64);
            try {
                String base64_str = ConfigUtil.image_base64;
                if (base64_str == null || "".equals(base64_str)) {
                    ToastUtils.show(MainActivity.this, "照片数据为空！");
                    return;
                }
                JSONObject sendJson = new JSONObject();
                sendJson.put("func","scan");
                sendJson.put("imageb64", base64_str);
                Log.e(TAG,"json:"+sendJson.toString());
                mWebview.loadUrl("javascript:BackMessage('"+sendJson.toString()+"')");
                ConfigUtil.image_base64 = "";
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                ToastUtils.show(MainActivity.this, e.toString());
            }
        }
        // Only reports a failed recording. A successful one sends nothing to the page, and
        // ConfigUtil.video_path is not cleared here.
        if (requestCode == REQUEST_RECORD) {
            Log.e(TAG,"video_path:" + ConfigUtil.video_path);
            if (ConfigUtil.video_path == null || "".equals(ConfigUtil.video_path)) {
                ToastUtils.show(MainActivity.this, "视频没有拍摄成功！");
                return;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down the WebView, stops location updates, drops the GPS receiver and releases the
        // face engine, undoing what onCreate and setLocationOption set up.
        mWebview.stopLoading();
        mWebview.removeAllViews();
        mWebview.destroy();
        mWebview = null;
        stopLocation();
        if (mGpsReceiver != null) {
            unregisterReceiver(mGpsReceiver);
        }
        faceEngine.unInit();
        ToastUtils.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e("onKeyDown", "keyCode:" + keyCode);
        // Back never walks the WebView history and is always consumed. Two presses within 3000 ms
        // exit. Example: a press at t=0 sets the counter to 1 and shows the toast, and a press at
        // t=2000 gives 2 and calls finish. If the second press comes at t=5000 instead, the gap is
        // over 3000, the counter resets and the toast shows again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long curClickTime = System.currentTimeMillis();
            if (curClickTime - lastClickTime > 3000) {
                backPressedCounter = 0;
            }
            lastClickTime = curClickTime;
            backPressedCounter++;
            if (backPressedCounter == 1) {
                ToastUtils.show(MainActivity.this, "再按一次退出APP");
            } else if (backPressedCounter == 2) {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * State for onKeyDown. lastClickTime starts at 0, so the gap on the first press is the whole
     * current time and the counter always starts from 0.
     */
    private int backPressedCounter;
    private long lastClickTime;

    /**
     * 该函数用于生成唯一识别码.
     */
    private void readUUID() {
        // Runs only while "config" has no "UUID" value, so the ID is created once per install. It
        // keeps the first 8 and the next 4 hex characters around the first hyphen. For example
        // "123e4567-e89b-…" gives "123e4567e89b". The page can read it through getconfig with key
        // "UUID".
        SharedPreferences uuid_sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        String savedUUID = uuid_sp.getString("UUID", "");
        if ("".equals(savedUUID)) {
            String preUUID = UUID.randomUUID().toString();//此为固定符号-
            String postUUID = preUUID.substring(0, 8) + preUUID.substring(9, 13);
            SharedPreferences.Editor editor = uuid_sp.edit();
            editor.putString("UUID", postUUID);
            editor.commit();
        }
    }

    private void clearQrcodeCache() {
        // Once the "qrcode" preferences hold more than 50 entries, all of them are removed at
        // once. At 50 or fewer the editor is dropped without a commit.
        SharedPreferences qrcode_sp = getSharedPreferences("qrcode", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = qrcode_sp.edit();
        Map<String, ?> map = qrcode_sp.getAll();
        int size = map.size();
        Log.e(TAG,"Qrcode Cache size:" + size);
        if (size > 50) {
            editor.clear();
            editor.commit();
        }
    }

    private void initWebView() {

        mWebview = findViewById(R.id.webView);
        // Only called for navigations the WebView routes through its client, not for the loadUrl
        // calls in this class.
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("Loading","url:"+url);
                // Only the app's own page gets the bridge: other sites open in the browser.
                if (!Uri.parse(PAGE_URL).getHost().equals(Uri.parse(url).getHost())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;
            }
        });

        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebview.loadUrl(PAGE_URL);
        // The page reaches the @JavascriptInterface methods below as Android.callScan(...) and
        // Android.callCapture(...).
        mWebview.addJavascriptInterface(new JSInterface(), "Android");
    }

    /**
     * WebView calls these methods on its own background thread. For that reason the commands that
     * call mWebview.loadUrl post their work with runOnUiThread.
     */
    private class JSInterface {
        @JavascriptInterface
        public void callScan(String arg) {
            // Only logs its argument.
            Log.e("callScan", "arg:"+arg);
        }

        @JavascriptInterface
        public void callCapture(String arg) {
            // Expects {"function": name, "params": string}, where params is itself JSON text that
            // is parsed a second time. Example:
            // {"function":"setconfig","params":"{\"key\":\"k\",\"value\":\"v\"}"}. A missing field
            // makes getString throw, which is logged by the outer catch. An unknown function name
            // does nothing.
            Log.e("callCapture", "arg:"+arg);
            try{
                JSONObject jsonObj = new JSONObject(arg);
                String function = jsonObj.getString("function");
                switch (function) {
                    case "getconfig": {
                        runOnUiThread(new Runnable() {            //使用runUiThread()方法
                            @Override
                            public void run() {
                                try {
                                    // Any failure inside this runnable is swallowed, so the page
                                    // then gets no getconfig reply.
                                    String params = jsonObj.getString("params");
                                    JSONObject obj = new JSONObject(params);
                                    String key = obj.getString("key");
                                    JSONObject sendJson = new JSONObject();
                                    sendJson.put("func","getconfig");
                                    SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
                                    // A key never stored reads as "". The key "Version" is
                                    // answered with the app version name instead of a stored
                                    // value.
                                    String value = sp.getString(key, "");
                                    if("Version".equals(key)){
                                        value = ConfigUtil.getVersionName(MainActivity.this);
                                    }
                                    // As a side effect of any config read, the face feature is
                                    // rebuilt from the stored image when ConfigUtil.faceFeature is
                                    // empty, for example after the app restarts.
                                    if(ConfigUtil.faceFeature == null){
                                        extractFaceFeature();
                                    }
                                    Log.d("getconfig","read sp: "+ key +":" + value);
                                    sendJson.put("result", value);
                                    Log.d("getconfig","sendJson:"+sendJson.toString());
                                    mWebview.loadUrl("javascript:BackMessage("+JSONObject.quote(sendJson.toString())+")");
                                } catch (Exception e) {
                                }
                            }
                        });
                        break;
                    }
                    case "setconfig": {
                        // Runs directly on the bridge thread and sends no reply. It writes any key
                        // into the same "config" file that holds "UUID" and "image", so those keys
                        // are replaced if the page sends them.
                        String params = jsonObj.getString("params");
                        JSONObject obj = new JSONObject(params);
                        SharedPreferences.Editor editor = getSharedPreferences("config", Context.MODE_PRIVATE).edit();
                        editor.putString(obj.getString("key"), obj.getString("value"));
                        editor.commit();
                        break;
                    }
                    case "facereg": {
                        runOnUiThread(new Runnable() {            //使用runUiThread()方法
                            @Override
                            public void run() {
                                try {
                                    // The image is stored before extraction, so it stays saved
                                    // even when the reply is "Err". The reply is "OK" only when
                                    // extractFaceFeature finds exactly one face and extracts its
                                    // feature.
                                    String params = jsonObj.getString("params");
                                    JSONObject obj = new JSONObject(params);
                                    String image = obj.getString("image");
                                    SharedPreferences.Editor editor = getSharedPreferences("config", Context.MODE_PRIVATE).edit();
                                    editor.putString("image", image);
                                    editor.commit();
                                    boolean success = extractFaceFeature();
                                    String result = success ? "OK" : "Err";
                                    JSONObject sendJson = new JSONObject();
                                    sendJson.put("func","facereg");
                                    sendJson.put("result", result);
                                    mWebview.loadUrl("javascript:BackMessage('"+sendJson.toString()+"')");
                                } catch (Exception e) {
                                    // Any exception, including a missing "image" param, is
                                    // answered with a fixed Err reply so the page still hears
                                    // back.
                                    mWebview.loadUrl("javascript:BackMessage('{\"func\":\"facereg\",\"result\":\"Err\"}')");
                                }
                            }
                        });
                        break;
                    }
                    case "scan": {
                        String params = jsonObj.getString("params");
                        JSONObject obj = new JSONObject(params);
                        // prj picks the screen to open. "0" is the barcode scanner, answered under
                        // REQUEST_SCAN. Every other value is answered under REQUEST_SCAN2. An
                        // unlisted prj opens nothing.
                        String project = obj.getString("prj");
                        switch (project) {
                            case "0":{
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, CaptureActivity.class);
                                startActivityForResult(intent, REQUEST_SCAN);
                                break;
                            }
                            // Cases "1", "11" and "2" require qrcode and index, and getString or
                            // getInt throws if either is missing, so nothing is launched. size
                            // defaults to 150.
                            case "1": {
                                String qrcode = obj.getString("qrcode");
                                int index = obj.getInt("index");
                                int size = obj.optInt("size",150);
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, CameraActivity.class);
                                intent.putExtra("qrcode", qrcode);
                                intent.putExtra("index", index);
                                intent.putExtra("size",size);
                                startActivityForResult(intent, REQUEST_SCAN2);
                                break;
                            }
                            case "11": {
                                String qrcode = obj.getString("qrcode");
                                int index = obj.getInt("index");
                                int size = obj.optInt("size",150);
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, CameraExtActivity.class);
                                intent.putExtra("qrcode", qrcode);
                                intent.putExtra("index", index);
                                intent.putExtra("size",size);
                                startActivityForResult(intent, REQUEST_SCAN2);
                                break;
                            }
                            case "2": {
                                String qrcode = obj.getString("qrcode");
                                int index = obj.getInt("index");
                                int size = obj.optInt("size",150);
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, Camera2Activity.class);
                                intent.putExtra("qrcode", qrcode);
                                intent.putExtra("index", index);
                                intent.putExtra("size",size);
                                startActivityForResult(intent, REQUEST_SCAN2);
                                break;
                            }
                            case "3": {
                                // Cases "3", "10" and "30" use optString, so a missing qrcode is
                                // passed as "" and the screen still opens.
                                int size = obj.optInt("size",150);
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, Camera3Activity.class);
                                intent.putExtra("qrcode", obj.optString("qrcode"));
                                intent.putExtra("size",size);
                                startActivityForResult(intent, REQUEST_SCAN2);
                                break;
                            }
                            case "10": {
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, GroupCheckActivity.class);
                                intent.putExtra("qrcode", obj.optString("qrcode"));
                                intent.putExtra("size", obj.optInt("size",150));
                                startActivityForResult(intent, REQUEST_SCAN2);
                                break;
                            }
                            // "4" and "20" open the same back-facing general camera, and "21"
                            // opens the front-facing one.
                            case "4": {
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, GeneralCameraActity.class);
                                intent.putExtra("index", Camera.CameraInfo.CAMERA_FACING_BACK);
                                startActivityForResult(intent, REQUEST_SCAN2);
                                break;
                            }
                            case "20": {
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, GeneralCameraActity.class);
                                intent.putExtra("index", Camera.CameraInfo.CAMERA_FACING_BACK);
                                startActivityForResult(intent, REQUEST_SCAN2);
                                break;
                            }
                            case "21": {
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, GeneralCameraActity.class);
                                intent.putExtra("index", Camera.CameraInfo.CAMERA_FACING_FRONT);
                                startActivityForResult(intent, REQUEST_SCAN2);
                                break;
                            }
                            case "30": {
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, CheckActivity.class);
                                intent.putExtra("qrcode", obj.optString("qrcode"));
                                intent.putExtra("size", obj.optInt("size",150));
                                startActivityForResult(intent, REQUEST_SCAN2);
                                break;
                            }
                        }
                        break;
                    }
                    case "facecheck": {
                        // The result comes back through the REQUEST_FACECHECK branch of
                        // onActivityResult as func "facecheck".
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, PreviewActivity.class);
                        startActivityForResult(intent, REQUEST_FACECHECK);
                        break;
                    }
                    case "takephoto": {
                        // Identical to scan prj "4". Its photo is reported with func "scan".
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, GeneralCameraActity.class);
                        intent.putExtra("index", Camera.CameraInfo.CAMERA_FACING_BACK);
                        startActivityForResult(intent, REQUEST_SCAN2);
                        break;
                    }
                    case "record": {
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, RecordActivity.class);
                        startActivityForResult(intent, REQUEST_RECORD);
                        break;
                    }
                    case "startlocation":{
                        Log.e("callCapture", "startlocation......");
                        // Replaces any running client. Every fix is then pushed to the page by
                        // MyLocationListenner until stoplocation or onDestroy.
                        setLocationOption();

                        break;
                    }
                    case "stoplocation":{
                        Log.e("callCapture", "stoplocation......");
                        // 停止并销毁定位
                        stopLocation();
                        break;
                    }
                }
            }catch (Exception e){
                Log.e(TAG,e.toString());
            }
        }
    }

    private void setLocationOption() {
        // Stopping first keeps repeated startlocation commands from leaving an earlier client
        // running with the same listener.
        stopLocation();
        mLocClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setAddrType("all");
        // Asks for a fix every 3000 ms, so the page gets repeated replies rather than a single
        // one.
        option.setScanSpan(3000);
        try {
            // If setting GPS-first priority throws, network-first priority is used instead.
            option.setPriority(LocationClientOption.GpsFirst);
        } catch (Exception e) {
            option.setPriority(LocationClientOption.NetWorkFirst);
        }
        mLocClient.setLocOption(option);
        mLocClient.registerLocationListener(myLocationListener);
        mLocClient.start();
    }


    private void stopLocation() {
        // Clearing mLocClient makes a second call do nothing, which is why setLocationOption can
        // call this unconditionally.
        if (mLocClient != null) {
            mLocClient.stop();
            mLocClient.unRegisterLocationListener(myLocationListener);
            mLocClient = null;
        }
    }

    /**
     *实现BDLocationListener接口,BDLocationListener为结果监听接口，异步获取定位结果
     */
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null fix is ignored. Every other fix is answered as func "startlocation" with
            // result "OK", and accuracy is taken from getRadius.
            if (location != null)
            {
                Log.i(TAG, "onReceiveLocation:(" + location.getLatitude() + ", " + location.getLongitude() + ")");
                try {
                    JSONObject sendJson = new JSONObject();
                    sendJson.put("func","startlocation");
                    sendJson.put("result", "OK");
                    sendJson.put("longitude", location.getLongitude());
                    sendJson.put("latitude", location.getLatitude());
                    sendJson.put("accuracy", location.getRadius());
                    Log.e("startlocation","sendJson:"+sendJson.toString());
                    mWebview.loadUrl("javascript:BackMessage('"+sendJson.toString()+"')");
                } catch (Exception e) {
                }
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
            // Only logs the point.
            Log.i(TAG, "onReceivePoi:(" + poiLocation.getLatitude() + ", " + poiLocation.getLongitude() + ")");
        }
    }

    /**
     * 对Gps状态进行监听
     */
    private class GpsStateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG,intent.getAction());
            // Only provider-change broadcasts pass. The dialog or the toast reflects the GPS
            // provider only, not the network provider.
            if(intent.getAction().matches(GPS_ACTION)){
                if(!isGpsOpen(MainActivity.this)){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                    dialog.setTitle("提醒");
                    dialog.setMessage("系统检测到未开启GPS定位服务,请开启");
                    dialog.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // On API 15 and below the button just closes the dialog
                                    // without opening settings.
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

                                        Intent intent = new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(intent);
                                    }
                                }
                            });
                    dialog.create();
                    dialog.show();
                }else{
                    Toast.makeText(MainActivity.this,"GPS定位服务已开启", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * 判断GPS是否开启
     *
     * @return true 表示开启
     */
    private boolean isGpsOpen(Context context) {
        // Checks the GPS provider only, so network-based location being on does not count.
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // 获取GPS地位状态
        boolean gps = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (gps) {
            return true;
        }
        return false;
    }

    private boolean extractFaceFeature() {
        // Path: the base64 "image" from "config" becomes a Bitmap, then an ARGB_8888 copy aligned
        // for BGR24, then a BGR24 byte array. Detection must find exactly one face before its
        // feature is written into ConfigUtil.faceFeature. It returns false for no stored image, an
        // undecodable image, a detect error, zero or several faces, or a failed extraction.
        SharedPreferences image_sp = getSharedPreferences("config",Context.MODE_PRIVATE);
        String faceimage = image_sp.getString("image", "");
        Log.e(TAG,"faceimage:"+faceimage);
        if("".equals(faceimage)){
            return false;
        }
        Bitmap bmp = BitmapUtil.base64ToBitmap(faceimage);

        if(bmp != null){
            Bitmap bitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
            //bitmap to bgr24
            //内存对齐
            bitmap = ImageUtils.alignBitmapForBgr24(bitmap);
            // Width and height are read after alignment so they match the bytes handed to
            // detectFaces and extractFaceFeature.
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Log.e(TAG,"bitmap width:"+width+", height:"+height);
            byte[] bgr24 = ImageUtils.bitmapToBgr24(bitmap);
            Log.e(TAG,"bgr24 length:"+bgr24.length);

            List<FaceInfo> faceInfoList = new ArrayList<>();
            int code = faceEngine.detectFaces(bgr24, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList);

            Log.e(TAG,"detectCode:"+code);
            if (code == ErrorInfo.MOK){
                Log.e(TAG,"faceInfoList size:" + faceInfoList.size());
                // With zero or several faces the previously held feature is left untouched.
                if(faceInfoList.size() == 1){
                    // An existing FaceFeature is reused and overwritten in place by the engine.
                    if(ConfigUtil.faceFeature == null){
                        ConfigUtil.faceFeature = new FaceFeature();
                    }
                    Log.e(TAG,"FaceInfo:"+faceInfoList.get(0).toString());
                    int faceCode = faceEngine.extractFaceFeature(bgr24, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList.get(0), ConfigUtil.faceFeature);
                    if(faceCode == ErrorInfo.MOK) {
                        Log.e(TAG, "extractFaceFeature success");
                        return true;
                    }else{
                        // Cleared on failure so the next getconfig call tries extraction again.
                        ConfigUtil.faceFeature = null;
                        Log.e(TAG, "extractFaceFeature failed");
                    }
                }
            }

        }
        return false;
    }

}
