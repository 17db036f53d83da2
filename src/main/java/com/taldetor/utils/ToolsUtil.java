/*
 * Static helpers: an APK download-and-install flow, Base64 image decoding with an in-memory LRU
 * cache, dp conversion, installed-package checks, launching an external map app for navigation,
 * phone-number validation, and an SMS verification-code request with a 60-second button countdown.
 * The download flow keeps its state in static fields. showDownloadDialog stores the context, URL
 * and file name, shows a progress dialog and calls downloadApk. downloadApk's worker thread posts
 * progress and finish messages to mUpdateProgressHandler, which updates the views and, on finish,
 * dismisses the dialog and calls installApk. These fields hold one download at a time, and a later
 * showDownloadDialog call replaces them.
 */
package com.taldetor.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.apkfuns.logutils.LogUtils;
import com.taldetor.paotui.R;
import com.tencent.smtt.sdk.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToolsUtil {

    /**
     * Set by showDownloadDialog and read later by the worker thread and by installApk.
     */
    static Context mContext;
    static ProgressBar mProgressBar;//更新进度条
    static Dialog mDownloadDialog;
    static int mProgress;
    /**
     * Cancel flag; each showDownloadDialog call replaces it with a new instance.
     */
    static AtomicBoolean mIsCancel = new AtomicBoolean();
    static String apkUrl;
    /**
     * File name inside the app's external files directory, used both for writing the download and
     * for installing it.
     */
    static String subPath;

    /**
     * Created on the first base64ToPicture call; the keys are the full Base64 strings.
     */
    static private LruCache<String, Bitmap> mMemoryCache = null;
    /**
     * Cache capacity in kilobytes; 0 means it has not been computed yet.
     */
    static private Integer cacheSize = 0;
    static TextView progressText;

    private static final String TENCENT_PACKAGENAME = "com.tencent.map";//腾讯地图包名

    private static final String BAIDU_PACKAGENAME = "com.baidu.BaiduMap";//百度包名

    private static final String GAODE_PACKAGENAME = "com.autonavi.minimap";//高德包名


    /**
     * 下载中
     */
    private static final int DOWNLOADING = 1;
    /**
     * 下载完成
     */
    private static final int DOWNLOAD_FINISH = 2;

    /**
     * 下载进度
     */
    private static final Handler mUpdateProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            LogUtils.e(String.valueOf(message.what));
            // DOWNLOADING copies mProgress into the bar and the percentage text, and
            // DOWNLOAD_FINISH closes the dialog and then starts installation; the worker thread
            // reaches the views only through these messages.
            switch (message.what) {
                case DOWNLOADING:
                    mProgressBar.setProgress(mProgress);
                    progressText.setText(mProgress + "%");
                    break;
                case DOWNLOAD_FINISH:
                    mDownloadDialog.dismiss();
                    installApk();
                    break;
            }

        }
    };

    public static boolean isDownloadImage(int type,String url) {
        if ((type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
                && (
                url.matches("^(((ht|f)tps?):\\/\\/)?(static\\d|static)\\.+([\\w.,@?^=%&:/~+#-]*[\\w@?^=%&/~+#-])?$")
                        || url.contains("data:image")
                        || url.contains("mass.alipay.com")
        )
        ) {
            return true;
        }

        return false;
    }

    /**
     * The parameters go into static fields first because downloadApk and installApk read them
     * instead of taking arguments.
     */
    public static void showDownloadDialog(Context context, String apkPath, String subpath) {
        mContext = context;
        apkUrl = apkPath;
        subPath = subpath;
        // A fresh flag keeps a cancel from an earlier dialog from stopping this download.
        mIsCancel = new AtomicBoolean();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("下载提示");

        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_progress, null);

        mProgressBar = view.findViewById(R.id.id_progress);
        progressText = view.findViewById(R.id.progress_text);
        builder.setView(view);

        // Cancel only sets the flag; the worker stops at its next loop check, and the partly
        // written file is not deleted.
        builder.setNegativeButton("取消", (DialogInterface dialog, int which) -> {
            dialog.dismiss();
            mIsCancel.set(true);
        });
        mDownloadDialog = builder.create();
        // Blocks dismissal by an outside touch, which would hide the dialog without setting the
        // cancel flag.
        mDownloadDialog.setCanceledOnTouchOutside(false);
        mDownloadDialog.show();
        downloadApk();
    }

    /**
     * Opens the saved file with a VIEW intent, exposing it through a FileProvider whose authority
     * is the package name plus ".fileprovider"; getUriForFile throws unless that provider is
     * declared with a path covering this directory.
     */
    private static void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        File dir = mContext.getExternalFilesDir(null);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File apkFile = new File(dir, ToolsUtil.subPath);
        // NEW_TASK allows starting from a context that is not an activity, and the read grant lets
        // the installer open the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apkFile),
                "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }

    public static void downloadApk() {
        // Captured in a local so the thread checks the flag of the run that started it, even after
        // showDownloadDialog swaps mIsCancel.
        AtomicBoolean isCancel = mIsCancel;
        Thread thread = new Thread(() -> {
            try {
                File dir = mContext.getExternalFilesDir(null);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                URL url = new URL(apkUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream in = connection.getInputStream();
                // Total size in bytes, used as the denominator for the progress percentage.
                int length = connection.getContentLength();

                File apkFile = new File(dir, ToolsUtil.subPath);
                FileOutputStream out = new FileOutputStream(apkFile);

                int count = 0;
                // The stream is copied in 1 KB chunks, and a DOWNLOADING message is posted after
                // every read.
                byte[] buffer = new byte[1024];
                while (!isCancel.get()) {
                    int numRead = in.read(buffer);

                    count += numRead;

                    // Float division avoids integer truncation: 512000 of 1024000 bytes gives 0.5
                    // * 100 = 50.
                    mProgress = (int) (((float) count / length) * 100);

                    mUpdateProgressHandler.sendEmptyMessage(DOWNLOADING);
                    // read returns -1 at end of stream, which posts the finish message and leaves
                    // the loop.
                    if (numRead < 0) {
                        mUpdateProgressHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                        break;
                    }
                    out.write(buffer, 0, numRead);
                }
                out.close();
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
        thread.start();
    }

    /**
     * Decodes a Base64 image into a Bitmap and returns the cached bitmap when the same string was
     * decoded before; any exception during lookup or decoding is caught and null is returned.
     */
    public static Bitmap base64ToPicture(Context context, String str) {
        LogUtils.e(str);

        //缓存大小取最大内存的1/8
        if (cacheSize == 0) {
            // One eighth of the heap limit in KB; e.g. 256 MB gives 262144 / 8 = 32768 KB.
            cacheSize = Math.toIntExact(Runtime.getRuntime().maxMemory() / 1024 / 8);
        }
        if (mMemoryCache == null) {
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Measured in KB so it matches the capacity unit.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
        Bitmap bitmap = null;
        try {
            bitmap = mMemoryCache.get(str);
            if (bitmap == null) {
                byte[] decode = Base64.decode(str, Base64.DEFAULT);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // A 5 MB scratch buffer for the decoder; equal input and target densities mean no
                // density scaling.
                options.inTempStorage = new byte[5 * 1024 * 1024];
                options.inDensity = context.getResources().getDisplayMetrics().densityDpi;
                options.inTargetDensity = options.inDensity;
                InputStream inputStream = new ByteArrayInputStream(decode);
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                mMemoryCache.put(str, bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }


    public static int dp2px(Context context, float dpValue) {
        // The result is truncated by the cast; e.g. 16dp at density 3.0 gives 48px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }


    /**
     * 检查 包名所在的应用是否存在
     */
    public static boolean isAvailable(Context context, String packageName) {
        // Collects every installed package name and tests for an exact match.
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        if (pinfo != null) {
            for (int j = 0; j < pinfo.size(); j++) {
                String pn = pinfo.get(j).packageName;
                pName.add(pn);
            }
        }
        LogUtils.e(pName);
        return pName.contains(packageName);
    }

    /**
     * Last openMap result passed to onResult: 0 means no map app is installed, 1 means the intent
     * started, and -1 means startActivity threw or the dialog was cancelled.
     */
    static Integer mapRes = 0;

    /**
     * If none of the three map packages is installed, it reports 0 at once and shows no dialog;
     * otherwise it lists all three, marks the missing ones, and reports the result of the user's
     * choice.
     */
    public static void openMap(Context context, JSONObject mapInfo, ValueCallback<Integer> onResult) {
        boolean gaodeExist = isAvailable(context, GAODE_PACKAGENAME);
        boolean baiduExist = isAvailable(context, BAIDU_PACKAGENAME);
        boolean tencentExist = isAvailable(context, TENCENT_PACKAGENAME);

        if (!gaodeExist && !baiduExist && !tencentExist) {
            mapRes = 0;
            onResult.onReceiveValue(mapRes);
        } else {
            String[] mapName = {"高德地图", "百度地图", "腾讯地图"};
            if (!gaodeExist) mapName[0] = "高德地图(未安装)";
            if (!baiduExist) mapName[1] = "百度地图(未安装)";
            if (!tencentExist) mapName[2] = "腾讯地图(未安装)";
            androidx.appcompat.app.AlertDialog chooseDLg = new androidx.appcompat.app.AlertDialog.Builder(context)
                    .setItems(mapName, (dialog, which) -> {
                        // url stays empty when the chosen entry's app is not installed.
                        String url = "";
                        switch (which) {
                            case 0:
                                if (gaodeExist) {
                                    // lat and lng go in as they are, and the name is URL-encoded,
                                    // so "A B" becomes "A%20B".
                                    url = String.format("amapuri://route/plan/?dlat=%s&dlon=%s&dname=%s&dev=0&t=0", mapInfo.get("lat"), mapInfo.get("lng"), Uri.encode(mapInfo.getString("name")));
                                }
                                break;
                            case 1:
                                if (baiduExist) {
                                    url = String.format("baidumap://map/navi?location=%s,%s&coord_type=gcj02&query=%s&type=DEFAULT&src=%s", mapInfo.get("lat"), mapInfo.get("lng"), Uri.encode(mapInfo.getString("name")), context.getPackageName());
                                }
                                break;
                            case 2:
                                if (tencentExist) {
                                    url = String.format("qqmap://map/routeplan?type=bike&fromcoord=CurrentLocation&tocoord=%s,%s&to=%s&referer=YOUR_TENCENT_MAP_KEY", mapInfo.get("lat"), mapInfo.get("lng"), Uri.encode(mapInfo.getString("name")));
                                }
                                break;
                        }
                        try {
                            Intent intent = new Intent();
                            intent.setData(Uri.parse(url));
                            context.startActivity(intent);
                            mapRes = 1;
                        } catch (Exception e) {
                            mapRes = -1;
                            e.printStackTrace();
                        }
                        onResult.onReceiveValue(mapRes);
                    })
                    .setOnCancelListener(dialog -> {
                        mapRes = -1;
                        onResult.onReceiveValue(mapRes);
                    })
                    .create();
            chooseDLg.show();
        }
    }

    /**
     * 验证手机号格式
     */
    public static boolean checkPhoneNum(String phoneNum) {
        // Accepts exactly 11 digits: a three-digit prefix from the listed ranges followed by 8
        // digits; 13812345678 matches and 12012345678 does not.
        Pattern pattern = Pattern.compile("^(13[0-9]|14[01456879]|15[0-35-9]|16[2567]|17[0-8]|18[0-9]|19[0-35-9])\\d{8}$");
        Matcher matcher = pattern.matcher(phoneNum);
        return matcher.matches();
    }

    /**
     * True while a countdown runs; it blocks new requests until TimeCount.onFinish resets it, and
     * being static it is shared by every caller.
     */
    static Boolean startVerifyInterval = false;

    /**
     * Asks the server to send a code to phoneNum and starts the countdown on textView only when
     * the reply's code is 1; the reply's msg is shown as a centred toast whether or not the
     * request succeeded.
     */
    public static void getVerifyCode(Context context, String phoneNum, TextView textView) {
        if (startVerifyInterval) {
            return;
        }
        String verifyCodeUrl = "/addons/sd_135K/core/api.php?s=user/send_sms&phone=" + phoneNum;
        // The response body is parsed as a JSON object, and code is read as an Integer, so a
        // missing code leaves the countdown off.
        Map verifyCodeRes = JSON.parseObject(OkHttpUtils.builder(context).url(verifyCodeUrl).get().async());

        Integer verifyCode = (Integer) verifyCodeRes.get("code");
        String msg = (String) verifyCodeRes.get("msg");

        if (verifyCode != null
                && verifyCode == 1
        ) {
            startVerifyInterval = true;
            verifyCodeInterval(textView);
        }
        ToastFormat toast = new ToastFormat(context);
        toast.InitToast();
        toast.setGravity(Gravity.CENTER);
        toast.setText(msg);
        toast.show();
    }

    private static void verifyCodeInterval(TextView textView) {
        //总倒计时60s，每隔1s执行一次onTick()
        TimeCount time = new TimeCount(60000, 1000, textView);
        time.start();
    }


    /**
     * Writes the remaining seconds into the button on each tick and, when done, restores the label
     * and clears startVerifyInterval.
     */
    static class TimeCount extends CountDownTimer {
        private final TextView verifyButton;

        public TimeCount(long millisInFuture, long countDownInterval, TextView verifyButton) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
            this.verifyButton = verifyButton;
        }

        @Override
        public void onFinish() {//计时完毕时触发
            startVerifyInterval = false;
            verifyButton.setText("获取短信验证码");
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Integer division truncates, so 59400 ms left shows "59s".
            verifyButton.setText(millisUntilFinished / 1000 + "s");
        }
    }
}
