/*
 * Holds one websocket to the backend's /ws endpoint and turns each text frame into a notification
 * plus a launcher badge count. onCreate prepares the notification manager and channel, the first
 * start intent supplies the credentials for connect, and OkHttp's listener forwards open, message,
 * close and failure to this service's IReceiveMessage methods. noticeNum is shared by onMessage
 * and the binder: each message raises it, and a bound client can reset it or cancel the shown
 * notifications.
 */
package com.taldetor.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.apkfuns.logutils.LogUtils;
import com.taldetor.paotui.R;
import com.taldetor.utils.BadgeUtils;
import com.taldetor.utils.IReceiveMessage;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Keeps the rider's notice connection to the backend and shows each notice as a notification,
 * with the count on the launcher badge.
 */
public class BackService extends Service implements IReceiveMessage {
    private static final String CHANNEL_ID = "notice";

    private String accessToken;
    private String BdToken;
    private String uniacid;
    private String acid;
    private WebSocket webSocket;
    private NotificationManager notificationManager;
    /**
     * Doubles as notification id and shown number, so each message gets its own entry: the third
     * message since a reset posts id 3 with number 3.
     */
    private int noticeNum = 0;

    private final NoticeBinder binder = new NoticeBinder();

    public class NoticeBinder extends Binder implements IService {
        @Override
        public void initNoticeNum() {
            noticeNum = 0;
        }

        @Override
        public void clearNotice() {
            // Cancels everything this app has posted but leaves noticeNum and the badge as they
            // are.
            notificationManager.cancelAll();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "订单通知", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a start with an intent and no socket connects; while webSocket is set, later starts
        // keep the current connection and ignore their extras.
        if (intent != null && webSocket == null) {
            accessToken = intent.getStringExtra("accessToken");
            BdToken = intent.getStringExtra("BdToken");
            uniacid = intent.getStringExtra("uniacid");
            acid = intent.getStringExtra("acid");
            connect();
        }
        // START_STICKY asks the system to recreate the service after it is killed; such a restart
        // can deliver a null intent, which the check above skips.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void connect() {
        // R.string.url must be a host without scheme; addQueryParameter percent-encodes the
        // values.
        HttpUrl url = HttpUrl.get("https://" + getString(R.string.url) + "/ws").newBuilder()
                .addQueryParameter("accessToken", accessToken)
                .addQueryParameter("uniacid", uniacid)
                .addQueryParameter("acid", acid)
                .build();
        webSocket = new OkHttpClient().newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
                onConnectSuccess();
            }

            @Override
            public void onMessage(@NonNull WebSocket webSocket, @NonNull String text) {
                // The qualifier is required: inside the listener the name onMessage resolves to
                // the listener's own overloads, which take a WebSocket first.
                BackService.this.onMessage(text);
            }

            @Override
            public void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
                onClose();
            }

            @Override
            public void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable t, Response response) {
                LogUtils.e(t);
                onConnectFailed();
            }
        });
    }

    @Override
    public void onMessage(String message) {
        noticeNum++;
        notificationManager.notify(noticeNum, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setNumber(noticeNum)
                .setAutoCancel(true)
                .build());
        BadgeUtils.setCount(noticeNum, this);
    }

    @Override
    public void onConnectSuccess() {
        LogUtils.i("notice connection open");
    }

    @Override
    public void onConnectFailed() {
        LogUtils.e("notice connection failed");
    }

    @Override
    public void onClose() {
        LogUtils.i("notice connection closed");
    }

    @Override
    public void onDestroy() {
        if (webSocket != null) {
            webSocket.close(1000, "service destroyed");
            webSocket = null;
        }
        super.onDestroy();
    }
}
