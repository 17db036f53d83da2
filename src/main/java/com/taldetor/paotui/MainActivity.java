/*
 * Hosts the main screen: a web view loads the h5 page built from the url resource and exposes
 * named bridge handlers that let the page log out, place calls, open maps, check permissions and
 * start the background service. Native actions go through checkPermission, which returns true when
 * everything is already granted or shows an explanatory dialog and returns false;
 * onRequestPermissionsResult then resumes the action using fields set beforehand, such as
 * storageFlag, downloadType, extra and phoneNumber. Image uploads keep the page's chooser callback
 * in uploadMessageAboveL until a camera, gallery, cancel or denial path hands it a value. After a
 * token request the background service is started and bound, and the lifecycle hooks reset its
 * notice count through iService.
 */
package com.taldetor.paotui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.apkfuns.logutils.LogUtils;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.taldetor.service.BackService;
import com.taldetor.service.IService;
import com.taldetor.utils.BadgeUtils;
import com.taldetor.utils.BottomDialog;
import com.taldetor.utils.CommonDialog;
import com.taldetor.utils.OkHttpUtils;
import com.taldetor.utils.ToolsUtil;
import com.taldetor.utils.X5WebView;
import com.taldetor.webviewjsbridgex5.WVJBWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Single activity that owns the web view, the permission flow, downloads and the service binding;
 * its fields carry state between a request and the callback that completes it.
 */
public class MainActivity extends BaseActivity {
    /**
     * Request codes matched in onActivityResult: the first for the gallery chooser, the second for
     * the camera capture.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;
    private static final int FILE_CHOOSE_CAMERA_RESULT_CODE = 10001;

    X5WebView webView;
    /**
     * Built in onCreate as https, the url string resource, then /h5/.
     */
    String mUrl = null;
    /**
     * File name of the current save or download, rebuilt with a timestamp or version for each one.
     */
    private String subPath;
    /**
     * The versionShort value from the update response, used to name the downloaded APK.
     */
    private String version;
    private DownloadManager downloadManager;
    /**
     * ID returned by DownloadManager.enqueue for the latest image download; each receiver keeps
     * its own copy.
     */
    private long lastDownloadId = 0;
    private LruCache<String, Bitmap> mMemoryCache = null;
    private Integer cacheSize = 0;
    /**
     * Read from the cached login data and passed to the background service as an extra.
     */
    private String accessToken = null;
    /**
     * Stays null unless the token request answers with code 1; the service is started either way.
     */
    private String BdToken = null;
    private String uniacid = null;
    private String acid = null;
    /**
     * Set only when the bound service connects, so the lifecycle hooks check it for null before
     * calling it.
     */
    private IService iService = null;
    /**
     * Current binding; replaced on each startBackService call and released in onDestroy.
     */
    private backServiceConnection conn = null;
    private JSONObject loginJson;
    private BottomDialog bottomDialog;
    /**
     * Either apk or image; selects the branch in downloadFile and whether getDownloadPath deletes
     * an existing file.
     */
    private String downloadType;
    /**
     * Pending result callback from the web view's file chooser; each path that answers it, except
     * the cancel button, sets it back to null.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private ValueCallback<Uri> uploadMessage;
    /**
     * Content URI that the camera writes into, handed back to the page when capture succeeds.
     */
    private Uri fileUri;
    private File cameraOut;
    private String cameraName;
    /**
     * Kept so a call can still be placed after the call permission is granted later.
     */
    private String phoneNumber;
    /**
     * Shared by two flows: the update check stores the install URL here and a long press stores
     * the pressed image URL, and a storage grant downloads whichever was written last.
     */
    private String extra;
    private int versionCode;
    private ProgressDialog progressDialog;
    private static final String TAG = "MainActivity";

    /**
     * Request codes for checkPermission; each also picks the dialog text and the branch in
     * onRequestPermissionsResult.
     */
    private final Integer LOCATION_CODE = 1234;
    private final Integer STORAGE_CODE = 1235;
    private final Integer CALL_CODE = 1236;
    private final Integer CAMERA_CODE = 1237;
    /**
     * Tells onRequestPermissionsResult what to resume after a storage grant: a download or the
     * gallery picker.
     */
    private String storageFlag = "download";
    private boolean serviceStarted = false;

    /**
     * Map app package names; a map URL is handled natively only if at least one of these is
     * installed.
     */
    public static final String TENCENT_PACKAGENAME = "com.tencent.map";
    public static final String BAIDU_PACKAGENAME = "com.baidu.BaiduMap";
    public static final String GAODE_PACKAGENAME = "com.autonavi.minimap";

    @RequiresApi(api = Build.VERSION_CODES.M)
    @SuppressLint({"WrongConstant", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mUrl = "https://" + getResources().getString(R.string.url) + "/h5/";
        // Expects login data cached under loginData before this screen opens, because access_token
        // is read from the parsed object directly.
        String loginData = mCache.getAsString("loginData");
        loginJson = JSON.parseObject(loginData);
        accessToken = loginJson.getString("access_token");
        uniacid = getResources().getString(R.string.uniacid);
        acid = getResources().getString(R.string.uniacid);
        // The page starts loading before the update check, which can show a dialog over it.
        initWebView();
        // 检测更新
        try {
            // A missing package entry for this app is rethrown unchecked, which ends onCreate.
            checkUpdate();
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        // Runs on each create; the system asks for the battery exemption if the intent resolves.
        isIgnoringBatteryOptimizations();
    }

    @Override
    protected void onResume() {
        // Runs only once the service is bound; resets the notice count and clears shown notices
        // while the user is on this screen.
        if (iService != null) {
            iService.initNoticeNum();
            iService.clearNotice();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (iService != null) {
            // Leaving the screen also zeroes the launcher badge before the service counters are
            // reset.
            BadgeUtils.setCount(0, MainActivity.this);
            iService.initNoticeNum();
            iService.clearNotice();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (iService != null) {
            BadgeUtils.setCount(0, MainActivity.this);
            iService.initNoticeNum();
            iService.clearNotice();
        }
        // Unbinding before stopService lets the service shut down; conn is nulled so a later
        // unbind is not attempted with it.
        if (conn != null) {
            unbindService(conn);
            conn = null;
        }
        stopService(new Intent(MainActivity.this, BackService.class));
        super.onDestroy();
    }

    /*
     * 获取定位权限
     * */
    private boolean getLocationPermission() {

        // On Android 12 and above the Bluetooth connect and scan permissions are requested with
        // location; true comes back only when all are already granted, otherwise the outcome
        // arrives in onRequestPermissionsResult under LOCATION_CODE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String[] watchServicePermissions = {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
            };
            return checkPermission(watchServicePermissions, LOCATION_CODE);
        } else {
            String[] watchServicePermissions = {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
            return checkPermission(watchServicePermissions, LOCATION_CODE);
        }
    }

    /*
     * 启动后台服务
     * */
    private void startBackService() {
        // 开启服务
        Intent intent = new Intent(this, BackService.class);
        // BdToken may still be null here if the token request did not succeed.
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("BdToken", BdToken);
        intent.putExtra("uniacid", uniacid);
        intent.putExtra("acid", acid);
        // Started as well as bound, so the service can keep running without the binding.
        startService(intent);
        // A previous binding is released first so repeated starts leave only one connection.
        if (conn != null) {
            unbindService(conn);
        }
        conn = new backServiceConnection();
        // 绑定服务
        bindService(intent, conn, Service.BIND_AUTO_CREATE);
    }

    /*
     * 获取百度的token
     **/
    private void getBDToken() {
        // The returned string is parsed straight away, so the token is known before the service
        // starts.
        String result = OkHttpUtils.builder(this)
                .customBaseUrl(false)
                .url("/addons/sd_135K/core/api.php?s=user/getBaiduAccessToken")
                .get().async();
        Map<String, Object> jsonObject = JSON.parseObject(result);
        // The response's code field must be the integer 1; any other value or a missing field
        // leaves BdToken as it was.
        Integer code = (Integer) jsonObject.get("code");
        if (code != null && code.equals(1)) {
            BdToken = (String) jsonObject.get("data");
        }
        // The service starts whether or not a token was obtained.
        startBackService();
    }

    @SuppressLint("JavascriptInterface")
    private void initWebView() {
        webView = findViewById(R.id.web_filechooser);
        // A translucent window format is set before the page loads.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        webView.getView().setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        webView.setWebChromeClient(new myWebChromeClient());
        webView.setWebViewClient(new myWebViewClient());
        webView.setOnLongClickListener(new longClickListener());
        // Handlers are registered before loadUrl so the page can call them as soon as it runs.
        this.registerJsFun();
        webView.loadUrl(mUrl);
        // Sends the cached login object to the page's login handler; the page's reply is only
        // logged.
        webView.callHandler("login", loginJson, new WVJBWebView.WVJBResponseCallback() {
            @Override
            public void onResult(Object data) {
                LogUtils.e(data.toString());
            }
        });
    }

    @SuppressLint("ResourceType")
    private void registerJsFun() {
        //登出
        webView.registerHandler("logOut", new WVJBWebView.WVJBHandler<Object, Object>() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback<Object> callback) {
                // Removing the cached login makes the next launch of this screen need a fresh
                // login; the reply is sent before the activity finishes.
                mCache.remove("loginData");
                JSONObject ret = new JSONObject();
                ret.put("code", "1");
                ret.put("data", "");
                ret.put("msg", "登出成功");
                callback.onResult(ret);
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                MainActivity.this.startActivity(intent);
                MainActivity.this.finish();
            }
        });

        //拨打电话
        webView.registerHandler("makeCall", new WVJBWebView.WVJBHandler<Object, Object>() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback<Object> callback) {
                // The page must send JSON with a phone field; without permission the reply has
                // code 0 and the call is placed later if the grant arrives.
                JSONObject dataObj = JSON.parseObject(data.toString());
                JSONObject ret = new JSONObject();
                phoneNumber = dataObj.getString("phone");
                if (checkPermission(new String[]{Manifest.permission.CALL_PHONE}, CALL_CODE)) {
                    makeCall(phoneNumber);
                    ret.put("code", "1");
                    ret.put("msg", "拨打成功");
                } else {
                    ret.put("code", "0");
                    ret.put("msg", "未授权");
                }
                // Every reply echoes the original request data.
                ret.put("data", data.toString());
                callback.onResult(ret);
            }
        });

        //打开地图
        webView.registerHandler("openMap", new WVJBWebView.WVJBHandler<Object, Object>() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback<Object> callback) {
                JSONObject dataObj = JSON.parseObject(data.toString());
                JSONObject ret = new JSONObject();
                // The reply is sent from the openMap callback: 0 means no map app, 1 means opened,
                // any other value means failure.
                ToolsUtil.openMap(MainActivity.this, dataObj, openResult -> {
                    ret.put("code", openResult);
                    if (openResult == 0) {
                        ret.put("msg", "未安装地图");
                    } else if (openResult == 1) {
                        ret.put("msg", "打开成功");
                    } else {
                        ret.put("msg", "打开失败");
                    }
                    ret.put("data", data.toString());
                    callback.onResult(ret);
                });
            }
        });
        //申请定位权限并启动服务，结果回调给页面
        webView.registerHandler("startService", new WVJBWebView.WVJBHandler<Object, Object>() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback<Object> callback) {
                JSONObject ret = new JSONObject();
                // When permission is already held the token request and service start run now;
                // otherwise they run after all location permissions are granted.
                if (getLocationPermission()) {
                    ret.put("code", "1");
                    ret.put("msg", "授权调用成功");
                    getBDToken();
                } else {
                    ret.put("code", "0");
                    ret.put("msg", "授权调用失败");
                }
                ret.put("data", "startService: ".concat(data.toString()));
                callback.onResult(ret);
            }
        });
        // 检查权限
        webView.registerHandler("checkPermission", new WVJBWebView.WVJBHandler<Object, Object>() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback<Object> callback) {
                JSONObject ret = new JSONObject();
                String[] permissions;
                // Only checks and never requests; the Android 12+ set here holds Bluetooth scan
                // but not Bluetooth connect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissions = new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.BLUETOOTH_SCAN
                    };
                } else {
                    permissions = new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    };
                }
                // Starts as success; the first denied permission turns it into code 0 with that
                // permission name in data and stops the loop, e.g. coarse location denied gives
                // data ACCESS_COARSE_LOCATION.
                ret.put("code", "1");
                ret.put("msg", "授权成功");
                ret.put("data", "");
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, permission) == PackageManager.PERMISSION_DENIED) {
                        ret.put("code", "0");
                        ret.put("msg", "未授权");
                        ret.put("data", permission);
                        break;
                    }
                }
                callback.onResult(ret);
            }
        });
    }

    // 后台运行相关
    private void isIgnoringBatteryOptimizations() {
        // Does not ask whether the app is already exempt; it asks whenever a PowerManager is
        // available.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            requestIgnoreBatteryOptimizations();
        }
    }

    @SuppressLint("BatteryLife")
    public void requestIgnoreBatteryOptimizations() {
        try {
            // Any failure to start the settings screen, such as no activity handling the intent,
            // is caught and only printed.
            Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void makeCall(String phoneNum) {
        Intent callPhone = new Intent();
        // ACTION_CALL dials directly instead of opening the dialer, which is why CALL_PHONE is
        // needed.
        callPhone.setAction(Intent.ACTION_CALL);
        callPhone.setData(Uri.parse("tel:" + phoneNum));
        callPhone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callPhone);
    }

    /**
     * 检测升级
     *
     * @throws PackageManager.NameNotFoundException
     */
    private void checkUpdate() throws PackageManager.NameNotFoundException {
        // App id and API token come from string resources; the token goes as a query parameter.
        String appId = getResources().getString(R.string.fir_id);
        String firApiToken = getResources().getString(R.string.api_token);
        String url = "https://api.bq04.com/apps/latest/" + appId;
        String result = OkHttpUtils
                .builder(this)
                .customBaseUrl(true)
                .addParam("api_token", firApiToken)
                .url(url)
                .get()
                .async();
        Map<String, Object> jsonObject = JSON.parseObject(result);
        String build = (String) jsonObject.get("build");
        // Without a build field nothing happens; the field must be a numeric string or parseInt
        // throws.
        if (build != null) {
            int versionId = Integer.parseInt(build);
            // The install URL goes into extra so the download can resume after a storage
            // permission grant.
            extra = (String) jsonObject.get("installUrl");
            String changeLogStr = (String) jsonObject.get("changelog");
            version = (String) jsonObject.get("versionShort");
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;
            // Example: build 42 against installed versionCode 40 shows the update dialog; 40 or
            // less shows nothing.
            if (versionCode < versionId) {
                CommonDialog commonDialog = new CommonDialog(this);
                commonDialog.setMessage(changeLogStr).setTitle("有新的版本，是否下载？").setPositive("确定").setNegative("下次再说").setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
                    @Override
                    public void onPositiveClick() {
                        commonDialog.dismiss();
                        // Both flags are set before the permission check so a later grant resumes
                        // the APK download.
                        downloadType = "apk";
                        storageFlag = "download";
                        if (checkPermission(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_CODE)) {
                            downloadFile(extra);
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        commonDialog.dismiss();
                        LogUtils.e("取消更新");
                    }
                }).show();
            }
        }
    }

    /**
     * 保存图片到相册
     *
     * @param bitmap   Bitmap
     * @param fileName 文件名称
     * @throws IOException
     */
    private Boolean saveImage(Bitmap bitmap, String fileName) throws IOException {
        File appDir;
        // Saves into a folder named after the app under the public Downloads directory when
        // external storage is mounted, otherwise into the app's internal files directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getAppName(this));
        } else {
            appDir = getFilesDir();
        }
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        File file = new File(appDir, fileName);
        if (!file.exists()) {
            file.createNewFile();
        }
        FileOutputStream fos = null;
        try {
            // Opened in append mode; names carry a millisecond timestamp, so the file is normally
            // new.
            fos = new FileOutputStream(file, true);
            LogUtils.e(String.valueOf(fos));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            // Closed before the gallery insert so the whole image is on disk; the finally block
            // closes again, which a FileOutputStream tolerates.
            fos.close();
            // 插入系统图库
            try {
                // Adds a copy to the system image store; a missing file here is only printed and
                // the save still counts as successful.
                MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), fileName, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // 通知图库更新
            Uri uri = Uri.fromFile(file);
            // Asks the media scanner to index the saved file so it shows in the gallery.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when writing the file threw an IOException.
        return false;
    }

    /**
     * 保存base64图片到相册
     *
     * @param imgSrc   base64编码格式
     * @param fileName 文件名称
     */
    public Boolean saveImageToGallery(String imgSrc, String fileName) throws IOException {
        // Decodes the base64 text to a Bitmap through ToolsUtil before writing it.
        Bitmap bitmap = ToolsUtil.base64ToPicture(this, imgSrc);
        return saveImage(bitmap, fileName);
    }

    /**
     * @param url 下载路径
     */
    private void downloadFile(String url) {
        downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            // A data URL is saved locally, e.g. data:image/png;base64,AAAA gives suffix png, file
            // image_<millis>.png and payload AAAA after the comma.
            if (url.contains("base64")) {
                String suffix = url.split(";")[0].split("/")[1];
                subPath = "image_" + System.currentTimeMillis() + "." + suffix;
                String base64 = url.split(",")[1];
                String text;
                if (saveImageToGallery(base64, subPath)) {
                    text = "保存成功";
                } else {
                    text = "保存失败，请稍后重试";
                }
                toast.setText(text);
                toast.show();
            } else {
                Uri uri = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // 准备下载apk
                if (Objects.equals(downloadType, "apk")) {
                    subPath = "app_release_v" + version + ".apk";
                    ToolsUtil.showDownloadDialog(this, url, subPath);
                } else if (Objects.equals(downloadType, "image")) {
                    // URLs from that host get a fixed .png suffix; others take the text after the
                    // last dot, e.g. a URL ending b.jpg gives image_<millis>.jpg.
                    if (url.contains("mass.alipay.com")) {
                        subPath = "image_" + System.currentTimeMillis() + ".png";
                    } else {
                        String[] splits = url.split("\\.");
                        String suffix = splits[splits.length - 1];
                        subPath = "image_" + System.currentTimeMillis() + "." + suffix;
                    }
                    // Either mobile data or Wi-Fi may carry the download.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                    // 允许媒体扫描，根据下载的文件类型被加入相册、音乐等媒体库
                    request.allowScanningByMediaScanner();
                    // 下载进行时不显示通知
                    request.setShowRunningNotification(false);
                    request.setDestinationUri(getDownloadPath(this, subPath, false));
                    request.allowScanningByMediaScanner();
                    request.setVisibleInDownloadsUi(true);
                    // 将下载请求放入队列并返回下载 ID
                    lastDownloadId = downloadManager.enqueue(request);
                    IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                    registerReceiver(new DownloadManagerReceiver(lastDownloadId), filter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One-shot receiver for a single download; it reports the outcome with a toast and unregisters
     * itself.
     */
    class DownloadManagerReceiver extends BroadcastReceiver {
        private final long downloadId;

        DownloadManagerReceiver(long downloadId) {
            this.downloadId = downloadId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DownloadManager systemService = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            // Completion broadcasts for other downloads are ignored; the default of -1 does not
            // match an ID returned by enqueue.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)
                    && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId) {
                // Unregistered as soon as its download completes so it fires once.
                unregisterReceiver(this);
                Cursor cursor = systemService.query(new DownloadManager.Query().setFilterById(downloadId));
                // Success requires both a row for the ID and a successful status; a missing row
                // counts as failure.
                boolean saved = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                cursor.close();
                toast.setText(saved ? "保存成功" : "保存失败，请稍后重试");
                toast.show();
            }

        }
    }

    /**
     * 打开图片选择bottomDialog
     */
    private void openImageChooserActivity() {
        // A new dialog is created on each chooser request; each button dismisses it before acting.
        bottomDialog = new BottomDialog(this);
        bottomDialog.setOnClickBottomListener(new BottomDialog.OnClickBottomListener() {
            @Override
            public void onTakePhotoClick() {
                bottomDialog.dismiss();
                // The camera path needs no storageFlag because CAMERA_CODE has its own branch in
                // the permission result.
                if (checkPermission(new String[]{Manifest.permission.CAMERA}, CAMERA_CODE)) {
                    takePhoto();
                }
            }

            @Override
            public void onChoosePhotoClick() {
                bottomDialog.dismiss();
                // Set before the check so a later storage grant opens the picker instead of
                // downloading.
                storageFlag = "choosePhoto";
                if (checkPermission(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_CODE)) {
                    choosePhoto();
                }
            }

            @Override
            public void onCancelClick() {
                bottomDialog.dismiss();
                // Cancelling hands null to the page so its file input is not left waiting.
                if (uploadMessageAboveL != null)
                    uploadMessageAboveL.onReceiveValue(null);

            }
        });
        bottomDialog.show();
    }

    /**
     * 选择图片
     */
    private void choosePhoto() {
        // The result comes back under FILE_CHOOSER_RESULT_CODE and is read in
        // onActivityResultAboveL.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        // The photo path is a timestamped file under DCIM on external storage.
        cameraName = getFileName();
        cameraOut = new File(cameraName);
        // The authority is the package name plus .fileprovider, which must match a provider
        // declared for the app.
        fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraOut);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // Lets the camera app write through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, FILE_CHOOSE_CAMERA_RESULT_CODE);
    }

    /**
     * 获取文件名
     *
     * @return String  文件名
     */
    private String getFileName() {
        long time = System.currentTimeMillis();
        // mkdirs result is ignored; an existing folder is fine.
        String root = Environment.getExternalStorageDirectory() + "/DCIM/";
        File dir = new File(root);
        dir.mkdirs();
        return root + time + ".jpg";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Gallery results go to the newer callback when present, otherwise to the single-URI
        // callback, which gets null on cancel or missing data.
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (uploadMessage != null) {
                Uri result = data == null || resultCode != RESULT_OK ? null
                        : data.getData();
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }

        } else if (requestCode == FILE_CHOOSE_CAMERA_RESULT_CODE) {
            // The camera writes into fileUri, so the result intent is not read; OK returns that
            // URI, anything else returns null.
            if (null == uploadMessageAboveL) return;
            uploadMessageAboveL.onReceiveValue(resultCode == RESULT_OK ? new Uri[]{fileUri} : null);
            uploadMessageAboveL = null;

        } else {
            // For other codes any pending callback is released with null so the page does not
            // wait.
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            } else if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        // Ignored unless it is a gallery result with a pending callback.
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        // Results stay null on cancel or when no intent comes back.
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Multi-select results arrive as ClipData, one URI per item.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }

                // A single data string replaces the ClipData list when both are present.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // The callback is cleared after delivering, since the web view expects one answer per
        // chooser.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    //判断权限集合
    private boolean checkSelfPermission(String... permissions) {
        // Collects every permission not yet granted; an empty argument list therefore counts as
        // granted.
        List<String> denyPermissions = new ArrayList<String>();
        for (String value : permissions) {
            if (ContextCompat.checkSelfPermission(this, value) != PackageManager.PERMISSION_GRANTED) {
                // 没有授权的权限
                denyPermissions.add(value);
            }
        }
        return denyPermissions.size() <= 0;
    }

    /*
     *检测以及获取权限
     */
    public boolean checkPermission(String[] permissions, Integer code) {
        // Returns true at once when all are granted so the caller acts immediately; otherwise it
        // shows an explanation chosen by code and returns false.
        boolean flag = true;
        if (!checkSelfPermission(permissions)) {
            String msg = "";
            if (Objects.equals(code, LOCATION_CODE)) {
                msg = "为了更好的为您制定配送路线提升配送效率，请您允许“速递助手”使用位置信息权限、附近设备权限";
            } else if (Objects.equals(code, CALL_CODE)) {
                msg = "为了正常识别运营商网络，保证您正常使用拨打电话服务，请您允许“速递助手”使用电话权限";
            } else if (Objects.equals(code, STORAGE_CODE)) {
                msg = "为了能正常存储和读取图片等资源，请您允许“速递助手”使用存储空间权限";
            } else if (Objects.equals(code, CAMERA_CODE)) {
                msg = "为了保证您在使用过程中能拍摄并上传照片和视频，请您允许“速递助手”使用相机权限";
            }
            // An unknown code shows the dialog with an empty message.
            CommonDialog commonDialog = new CommonDialog(this);
            commonDialog.setMessage(msg).setTitle("权限申请").setSingle(true).setPositive("我知道了")
                    .setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
                        @Override
                        public void onPositiveClick() {
                            commonDialog.dismiss();
                            // The system request is made only after the user taps the positive
                            // button, with the same code so the result can be routed.
                            ActivityCompat.requestPermissions(MainActivity.this, permissions, code);
                        }

                        @Override
                        public void onNegativeClick() {
                            commonDialog.dismiss();
                        }
                    })
                    .show();
            flag = false;
        }
        return flag;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int code, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        LogUtils.e(String.valueOf(code));
        // The first granted storage permission resumes the pending action once, e.g. read granted
        // and write denied still resumes it.
        if (code == STORAGE_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (Objects.equals(storageFlag, "download")) {
                        downloadFile(extra);
                    } else if (Objects.equals(storageFlag, "choosePhoto")) {
                        choosePhoto();
                    }
                    // 只执行一次
                    break;
                }
            }
        } else if (code == LOCATION_CODE) {
            // Location needs every requested permission: on Android 12 with four requested and
            // three granted nothing happens.
            int pernum = 0;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    pernum++;
                }
            }
            if (pernum >= permissions.length) {
                // 给h5传一个值以识别已经开启位置权限
                webView.callHandler("refreshData", "1234", new WVJBWebView.WVJBResponseCallback() {
                    @Override
                    public void onResult(Object data) {
                        LogUtils.e(data.toString());
                    }
                });
                getBDToken();
            }
        } else if (code == CALL_CODE) {
            // Only one permission is requested for calls, so only the first result is checked; an
            // empty array means the request was interrupted.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                toast.setText("请允许拨号权限后再试");
                toast.show();
            } else {
                makeCall(phoneNumber);
            }
        } else if (code == CAMERA_CODE) {
            // On denial the pending chooser callback gets null so the page's file input is
            // released.
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            }
        }
    }

    // 获取下载文件的保存路径
    private Uri getDownloadPath(Context context, String fileName, boolean override) {
        File appDir;
        // Same folder rule as saveImage: an app-named folder under public Downloads, or the
        // internal files directory.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            appDir= new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getAppName(context));
        } else {
            appDir = getFilesDir();
        }
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        File mfile = new File(appDir, fileName);
        // Only for APK downloads without override is an existing file deleted; image names carry
        // timestamps.
        if ((Objects.equals(downloadType, "apk")) && mfile.exists() && !override) {
            mfile.delete();
        }
        return Uri.fromFile(mfile);
    }

    /*
     * 获取应用名称
     * */
    private static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // The label is turned into a String; on any failure the folder name falls back to
            // Download.
            return "" + packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .loadLabel(packageManager);
        } catch (Exception e) {
            e.printStackTrace();
            return "Download";
        }
    }

    // 监听返回键，如果是返回键就返回上一个页面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes through the page's history first and only reaches the default handling
            // when there is none.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            // Exceptions from the default handling are printed and swallowed.
            super.onConfigurationChanged(newConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private class myWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            LogUtils.e("======onReceivedError======");
            LogUtils.e(webResourceRequest.getUrl());
            LogUtils.e(webResourceError);
            LogUtils.e("======onReceivedError======");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // tel links are handled natively and return true so the web view never loads them.
            if (url.startsWith("tel:")) {
                phoneNumber = url.replace("tel:", "");
                if (checkPermission(new String[]{Manifest.permission.CALL_PHONE}, CALL_CODE)) {
                    makeCall(phoneNumber);
                }
                return true;
            } else if (url.contains("uri.amap.com")) {
                // Map links are handled only if one of the three map apps is installed; otherwise
                // the URL falls through to the checks below.
                boolean gaodeExist = ToolsUtil.isAvailable(MainActivity.this, GAODE_PACKAGENAME);
                boolean baiduExist = ToolsUtil.isAvailable(MainActivity.this, BAIDU_PACKAGENAME);
                boolean tencentExist = ToolsUtil.isAvailable(MainActivity.this,TENCENT_PACKAGENAME);
                if(gaodeExist || baiduExist || tencentExist){
                    try {
                        // Decoded first so encoded separators are split correctly; a value
                        // containing = or a parameter without a value throws and is caught.
                        String urlDecode = URLDecoder.decode(url, "UTF-8");
                        if (urlDecode.indexOf("?") > 0) {
                            String query = urlDecode.split("\\?")[1];      // 获取参数 不含url
                            String[] queryList = query.split("&"); // 分离参数列表
                            Map<String, String> paramsMap = new HashMap<>();
                            for (String param : queryList) {
                                String[] paramsValues = param.split("=");
                                paramsMap.put(paramsValues[0], paramsValues[1]);
                            }
                            String position = paramsMap.get("position");
                            // position is longitude then latitude, e.g. position=116.4,39.9 gives
                            // lng 116.4 and lat 39.9.
                            String[] points = position.split(",");
                            JSONObject map = new JSONObject();
                            map.put("lat", points[1]);
                            map.put("lng", points[0]);
                            map.put("name", paramsMap.get("name"));
                            ToolsUtil.openMap(MainActivity.this, map, result -> LogUtils.i(String.valueOf(result)));
                        }
                        // Returned even when the URL has no query, so the link is consumed without
                        // opening a map.
                        return true;
                    } catch (Exception e) {
                        // After a parse failure the URL continues to the http check below.
                        e.printStackTrace();
                        LogUtils.e(e);
                    }
                } else {
                    LogUtils.i("no map installed");
                }
            }
            // Plain http links are reloaded over https; every other scheme gets the default
            // handling.
            if (url.startsWith("http:")) {
                view.loadUrl(url.replace("http://", "https://"));
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onLoadResource(WebView webView, String s) {
            super.onLoadResource(webView, s);
        }
    }

    private class myWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, com.tencent.smtt.sdk.ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // The page's callback is held until one of the chooser paths answers it.
            uploadMessageAboveL = filePathCallback;
            openImageChooserActivity();
            // Returning true tells the web view the app will deliver the result.
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            LogUtils.e(view.getUrl());
            // Asks the window to draw system bar backgrounds each time a page title arrives.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            super.onReceivedTitle(view, title);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage msg) {
            LogUtils.e(msg.message());
            // false keeps the web view's default console handling after logging.
            return false;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {
            LogUtils.e(origin);
            // Grants geolocation to every origin that asks and asks the web view to remember the
            // grant.
            callback.invoke(origin, true, true);
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }

    private class longClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            // The hit test reports what lies under the long press, such as an image and its URL.
            WebView.HitTestResult hitTestResult = webView.getHitTestResult();
            int type = hitTestResult.getType();
            //SRC_IMAGE_ANCHOR_TYPE  8
            //IMAGE_TYPE  5
            extra = hitTestResult.getExtra();
            LogUtils.i(extra);
            if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                // Only images from these sources or inline data images offer a save prompt; others
                // return false for default handling.
                if (extra.contains("static4") || extra.contains("static5") || extra.contains("data:image") || extra.contains("mass.alipay.com")) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                    alertDialog.setTitle("提示")
                            .setMessage("是否保存图片")
                            .setPositiveButton("保存", (dialogInterface, i) -> {
                                // Set before the permission check so a later storage grant resumes
                                // this image download.
                                downloadType = "image";
                                storageFlag = "download";
                                if (checkPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_CODE)) {
                                    downloadFile(extra);
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                    // Consumes the long press so no default menu appears.
                    return true;
                }
            }
            return false;
        }
    }

    class backServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast straight to IService, so the bound service must return a binder
            // of that type.
            iService = ((IService) service);
        }

        /**
         * A disconnect leaves iService pointing to the old binder.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

}
