/*
 * Robolectric tests for MainActivity, run against StubServer, a local HTTPS server. setUp starts
 * that server, registers a rider and logs in through OkHttpUtils, so ACache holds loginData before
 * any activity is built. launch() builds the activity and fires onPageFinished by hand.
 * callFromPage imitates the page calling a native handler over the bridge and returns the script
 * sent back in reply. StubServer keeps riders, tokens, releases and sockets in static maps, so
 * what one test publishes stays visible to later tests in the same JVM.
 */
package com.taldetor.paotui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson2.JSON;
import com.taldetor.service.BackService;
import com.taldetor.stub.StubServer;
import com.taldetor.utils.ACache;
import com.taldetor.utils.OkHttpUtils;
import com.taldetor.utils.X5WebView;
import com.taldetor.webviewjsbridgex5.WVJBWebView;
import com.tencent.smtt.sdk.QbSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView page;
    private ShadowWebView shadowPage;

    @Before
    public void setUp() throws Exception {
        // start() returns at once when the server already exists, so only the first test of the
        // JVM opens port 443; the static maps are not cleared between tests.
        StubServer.start();
        // Forces the X5 SDK to use the system WebView, so launch() can cast the X5 view's inner
        // view to android.webkit.WebView and Robolectric can shadow it.
        QbSdk.forceSysWebView();
        // androidx FileProvider caches its roots statically, while each test has a new data dir
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The field is found by its private name, so if androidx renames sCache, getDeclaredField
        // throws NoSuchFieldException and every test fails in setUp.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();

        // addRider replaces any earlier entry for this phone with a new Rider, so each test's
        // login gets a fresh id and a fresh token.
        StubServer.addRider("13900139000", "rider");
        // The stub's user/app_login_pass answer carries code, msg and data. Only its data object
        // (access_token, id, phone, nickname) is cached, and mainScreenLoadsPageAndHandsOverLogin
        // checks that its access_token reaches the page.
        String login = OkHttpUtils.builder(app).url("/addons/sd_135K/core/api.php?s=user/app_login_pass")
                .addParam("phone", "13900139000").addParam("pass", "rider").get().async();
        ACache.get(app).put("loginData", JSON.parseObject(login).getString("data"));
    }

    private void launch() {
        // setup() runs create, start, resume and visible, so the activity's startup work,
        // including the login handover and any update check, runs here.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = (WebView) ((X5WebView) activity.findViewById(R.id.web_filechooser)).getView();
        shadowPage = shadowOf(page);
        // Robolectric's WebView loads nothing and never reports a finished page, so the client's
        // callback is called by hand; the handover script checked in
        // mainScreenLoadsPageAndHandsOverLogin comes out of this call.
        shadowPage.getWebViewClient().onPageFinished(page, "https://localhost/h5/");
    }

    /** The page calls a native handler through the bridge; returns the script that answers it. */
    private String callFromPage(String handler, String data) {
        ((WVJBWebView.BridgeInterface) shadowPage.getJavascriptInterface(WVJBWebView.INTERFACE_NAME))
                .callHandler(handler, data, "cb1");
        // Runs work posted to the main looper, so a reply the handler posts there has been
        // evaluated before it is read. Only the last evaluated script is returned, so if a handler
        // evaluates several, the earlier ones are not seen.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowPage.getLastEvaluatedJavascript();
    }

    /**
     * Polls for up to 200 rounds of 50 ms, about 10 seconds, idling the main looper each round so
     * work posted by background threads (socket, download) runs. The assignment inside the loop
     * condition keeps the last result, and assertTrue fails the test on timeout.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        boolean met = false;
        for (int i = 0; i < 200 && !(met = condition.getAsBoolean()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(met);
    }

    @Test
    public void mainScreenLoadsPageAndHandsOverLogin() {
        launch();
        assertEquals("https://localhost/h5/", shadowPage.getLastLoadedUrl());
        String js = shadowPage.getLastEvaluatedJavascript();
        assertTrue(js.startsWith("WVJBridge._handleMessageFromNative(\"login\""));
        assertTrue(js.contains(JSON.parseObject(ACache.get(app).getAsString("loginData")).getString("access_token")));
        // launch() always queues this battery-optimization intent first, which is why several
        // tests pop one started activity before checking their own.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pageCallsAreAnswered() {
        launch();
        // The reply is the _handleResponseFromNative script for callback id cb1, with the
        // handler's JSON inside it.
        assertTrue(callFromPage("checkPermission", "{}").contains("\"code\":\"0\""));
        assertEquals("WVJBridge._handleResponseFromNative(\"cb1\", null);", callFromPage("noSuchHandler", "{}"));
        // No map app is installed yet, so the page is told that no map is installed.
        assertTrue(callFromPage("openMap", "{\"lat\":\"30.1\",\"lng\":\"120.2\",\"name\":\"店\"}").contains("未安装地图"));

        // CALL_PHONE is not granted, so the page hears "not authorized" and a dialog is shown; its
        // positive button asks for the permission.
        assertTrue(callFromPage("makeCall", "{\"phone\":\"10086\"}").contains("未授权"));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Pops the battery-optimization intent from launch(), so the next pop returns the call
        // intent.
        shadowOf(activity).getNextStartedActivity();
        // Grant result 0 is PERMISSION_GRANTED; 1236 is the request code this test hands back for
        // the call permission.
        activity.onRequestPermissionsResult(1236, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());

        // with a map app the page hears the outcome of the user's choice
        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        // Registering the package name in the shadow PackageManager is enough for MainActivity to
        // offer that map app in a list dialog.
        shadowOf(app.getPackageManager()).installPackage(amap);
        callFromPage("openMap", "{\"lat\":\"30.1\",\"lng\":\"120.2\",\"name\":\"店\"}");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertTrue(shadowPage.getLastEvaluatedJavascript().contains("打开成功"));
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("amapuri://route/plan/?dlat=30.1"));

        // Logging out is expected to drop loginData, start LoginActivity and finish this activity.
        assertTrue(callFromPage("logOut", "{}").contains("登出成功"));
        assertNull(ACache.get(app).getAsString("loginData"));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Drives the startService handler through the permission flow and connects the service by
     * hand. It returns the controller so the caller can destroy the service.
     */
    private ServiceController<BackService> startServiceFromPage() {
        launch();
        // The permissions are not granted yet, so the first call fails with "authorization call
        // failed" and a dialog offers to ask for them.
        assertTrue(callFromPage("startService", "{}").contains("授权调用失败"));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        String[] location = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The permissions are granted in the shadow application as well, so later permission
        // checks pass; the result array alone would not do that.
        shadowOf(app).grantPermissions(location);
        // new int[n] is filled with 0, PERMISSION_GRANTED, so every requested permission counts as
        // granted; for two permissions it is {0, 0}.
        activity.onRequestPermissionsResult(1234, location, new int[location.length]);
        assertTrue(shadowPage.getLastEvaluatedJavascript().contains("\"refreshData\", \"1234\""));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackService.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getStringExtra("BdToken"));
        // Takes the first bound connection; startServiceStartsAndBindsNoticeService checks that
        // the activity binds exactly one.
        ServiceConnection conn = shadowOf(app).getBoundServiceConnections().get(0);
        // Android's part: create the service from the intent and hand its binder to the connection
        ServiceController<BackService> service = Robolectric.buildService(BackService.class, started).create().startCommand(0, 1);
        conn.onServiceConnected(started.getComponent(), service.get().onBind(started));
        return service;
    }

    @Test
    public void startServiceStartsAndBindsNoticeService() {
        ServiceController<BackService> service = startServiceFromPage();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        service.destroy();
    }

    @Test
    public void noticesBecomeNotificationsUntilResume() throws InterruptedException {
        ServiceController<BackService> service = startServiceFromPage();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // pushNotice returns 0 and sends nothing while BackService's socket is still connecting,
        // so the notice is delivered only once, on the poll that reaches exactly one socket. A
        // socket left open by another test would make the count 2 and keep this waiting.
        waitFor(() -> StubServer.pushNotice("您有新的订单") == 1);
        waitFor(() -> shadowOf(notifications).size() == 1);
        assertEquals("您有新的订单", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        // The unread count is also broadcast as a badge_count extra; the wait ends when one such
        // broadcast carries 1.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(badge -> badge.getIntExtra("badge_count", 0) == 1));

        // Returning to the activity clears the notifications the service posted.
        controller.pause().resume();
        assertEquals(0, shadowOf(notifications).size());
        service.destroy();
    }

    @Test
    public void newerBuildIsDownloadedAndInstalled() throws InterruptedException {
        // Publishes build 2 (version 1.1) under the app id MainActivity queries, so launch() finds
        // a newer release and shows the update dialog.
        StubServer.publishRelease("fir_app_id", "2", "1.1", "修复已知问题");
        shadowOf(app).grantPermissions(STORAGE);
        try {
            launch();
            // a cancelled download doesn't stop the next one
            ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Thread.sleep(500);
            // Lets main-looper work left by the cancelled download run before the second launch.
            shadowOf(Looper.getMainLooper()).idle();
            // Drops intents from the first launch so the pops below see only the second
            // activity's.
            shadowOf(activity).clearNextStartedActivities();
            // Replaces controller and activity with a second activity; the first one is left as it
            // is.
            launch();
        } finally {
            // Republishes build 1 even when the steps above throw, so later tests in this JVM no
            // longer see a newer release.
            StubServer.publishRelease("fir_app_id", "1", "1.0", "");
        }
        assertTrue(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString().contains("有新的版本"));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.id_progress));
        // Pops the second launch's battery-optimization intent, so the wait below ends only on the
        // install intent.
        shadowOf(activity).getNextStartedActivity();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file name carries versionShort 1.1, and the URI goes through the FileProvider whose
        // cache setUp clears.
        assertEquals("content://com.taldetor.paotui.fileprovider/files/app_release_v1.1.apk", install.getDataString());
    }

    @Test
    public void longPressSavesImage() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        launch();
        // Robolectric's WebView drops setOnLongClickListener (a device's WebView keeps it): long-press through
        // the listener MainActivity sets
        Constructor<?> constructor = Class.forName(MainActivity.class.getName() + "$longClickListener").getDeclaredConstructor(MainActivity.class);
        constructor.setAccessible(true);
        View.OnLongClickListener listener = (View.OnLongClickListener) constructor.newInstance(activity);

        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
        // An inline data: URL image is decoded and written to a file rather than downloaded.
        shadowPage.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "data:image/png;base64," + png));
        assertTrue(listener.onLongClick(page));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the picture is written (no external storage here: to the app's files); the gallery insert after it
        // needs graphics that Robolectric's default mode lacks
        assertTrue(app.getFilesDir().list()[0].matches("image_\\d+\\.png"));

        // An https image goes to DownloadManager instead, the first request recorded there.
        shadowPage.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://localhost/static4/a.jpg"));
        assertTrue(listener.onLongClick(page));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(Uri.parse("https://localhost/static4/a.jpg"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
    }

    @Test
    public void fileInputChoosesPhoto() {
        shadowOf(app).grantPermissions(STORAGE);
        launch();
        // Pops the battery-optimization intent from launch().
        shadowOf(activity).getNextStartedActivity();
        Uri[][] answer = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> answer[0] = value;

        shadowPage.getWebChromeClient().onShowFileChooser(page, callback, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        // Cancelling the chooser dialog answers the page's callback with null.
        assertNull(answer[0]);

        // camera permission denied: no camera, the page hears no file
        answer[0] = new Uri[0];
        shadowPage.getWebChromeClient().onShowFileChooser(page, callback, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.takePhoto).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        // Pops whatever the permission prompt started, so the assertNull below concerns only what
        // follows the denial.
        shadowOf(activity).getNextStartedActivity();
        // Grant result -1 is PERMISSION_DENIED, so no camera intent is started and the callback
        // gets null.
        activity.onRequestPermissionsResult(1237, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(answer[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The sentinel is reset, because the cancelled capture below must again set it to null.
        answer[0] = new Uri[0];
        shadowPage.getWebChromeClient().onShowFileChooser(page, callback, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.takePhoto).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written to a FileProvider content URI, not a file path.
        assertEquals("com.taldetor.paotui.fileprovider", photo.getAuthority());
        // the capture cancelled: no file for the page
        shadowOf(activity).receiveResult(camera, android.app.Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);

        // No reset is needed here: answer[0] is null and must become the chosen URI.
        shadowPage.getWebChromeClient().onShowFileChooser(page, callback, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.choosePhoto).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The gallery pick is wrapped in a chooser, so the ACTION_GET_CONTENT intent sits in
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(Uri.parse("content://media/1"), answer[0][0]);
    }

    @Test
    public void pageLinksAndBackKey() {
        launch();
        // tel: links are handled natively; without CALL_PHONE a dialog mentioning the phone
        // permission appears.
        assertTrue(shadowPage.getWebViewClient().shouldOverrideUrlLoading(page, "tel:10010"));
        assertTrue(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString().contains("电话权限"));

        // An http link to the page is expected to be reloaded over https.
        assertTrue(shadowPage.getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost/h5/order"));
        assertEquals("https://localhost/h5/order", shadowPage.getLastLoadedUrl());

        shadowPage.setCanGoBack(true);
        // With history available, the back key goes back in the page once and the event is
        // consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowPage.getGoBackInvocations());
    }
}
