// Stands in for the paotui backend (PHP API, notice socket, rider H5 page) and for fir.im's update API.
package com.taldetor.stub;

import com.alibaba.fastjson2.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class StubServer {
    private static final String API = "/addons/sd_135K/core/api.php";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Map<String, Rider> RIDERS = new ConcurrentHashMap<>();
    private static final Map<String, String> SMS_CODES = new ConcurrentHashMap<>();
    private static final Map<String, Rider> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> LATEST = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> APKS = new ConcurrentHashMap<>();
    private static final Map<String, String[]> ARTICLES = new ConcurrentHashMap<>();
    private static final Set<WebSocket> SOCKETS = ConcurrentHashMap.newKeySet();
    private static MockWebServer server;

    static {
        ARTICLES.put("2", new String[]{"隐私条款", "<h3>隐私条款</h3><p>我们仅收集为您派单、导航和结算所需的手机号与位置信息，不会向第三方出售。</p>"});
        ARTICLES.put("4", new String[]{"用户协议", "<h3>用户协议</h3><p>骑手应如实接单、按时配送，并遵守平台的配送规范。</p>"});
    }

    private static class Rider {
        final int id = NEXT_ID.getAndIncrement();
        final String phone;
        volatile String pass;

        Rider(String phone, String pass) {
            this.phone = phone;
            this.pass = pass;
        }
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            String path = System.getProperty("javax.net.ssl.trustStore");
            char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(path)) {
                keyStore.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, pass);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), null, null);
            MockWebServer s = new MockWebServer();
            s.useHttps(sslContext.getSocketFactory(), false);
            s.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    try {
                        String host = request.getHeader("Host"); // HTTP/1.1; HTTP/2 sends :authority
                        return route(request.getRequestUrl(), host != null ? host : request.getHeader(":authority"));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
                    }
                }
            });
            s.start(InetAddress.getLoopbackAddress(), 443);
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        if (args.length >= 2) {
            addRider(args[0], args[1]);
            System.out.println("rider " + args[0] + " added");
        }
        System.out.println("StubServer listening on https://localhost:443 (also api.bq04.com)");
        new CountDownLatch(1).await();
    }

    public static void addRider(String phone, String pass) {
        RIDERS.put(phone, new Rider(phone, pass));
    }

    public static String smsCode(String phone) {
        return SMS_CODES.get(phone);
    }

    public static void publishRelease(String appId, String build, String versionShort, String changelog) {
        byte[] apk = new byte[64 * 1024];
        new Random(build.hashCode()).nextBytes(apk);
        APKS.put(appId + "/" + build, apk);
        LATEST.put(appId, JSONObject.of("name", "跑腿", "version", build, "build", build,
                "versionShort", versionShort, "changelog", changelog));
    }

    public static int pushNotice(String text) {
        int reached = 0;
        for (WebSocket socket : SOCKETS) {
            if (socket.send(text)) {
                reached++;
            }
        }
        return reached;
    }

    private static MockResponse route(HttpUrl url, String host) {
        String path = url.encodedPath();
        if (path.equals(API)) {
            return api(url);
        }
        if (path.startsWith("/apps/latest/")) {
            String appId = path.substring("/apps/latest/".length());
            // Any non-empty api_token passes here; fir.im rejects tokens it did not issue.
            if (param(url, "api_token").isEmpty()) {
                return json(401, JSONObject.of("code", 100020, "message", "api_token 无效"));
            }
            JSONObject release = LATEST.get(appId);
            if (release == null) {
                return json(404, JSONObject.of("code", 100020, "message", "应用不存在"));
            }
            JSONObject body = new JSONObject(release);
            // installUrl points back at this server's /stub/apk path, whereas fir.im gives a
            // download address on its own hosts.
            body.put("installUrl", "https://" + (host != null ? host : url.host())
                    + "/stub/apk/" + appId + "/" + release.getString("build"));
            return json(200, body);
        }
        if (path.startsWith("/stub/apk/")) {
            byte[] apk = APKS.get(path.substring("/stub/apk/".length()));
            if (apk == null) {
                return new MockResponse().setResponseCode(404);
            }
            return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(new Buffer().write(apk));
        }
        if (path.equals("/stub/rider")) {
            addRider(param(url, "phone"), param(url, "pass"));
            return answer(1, "添加成功", RIDERS.get(param(url, "phone")).id);
        }
        if (path.equals("/stub/release")) {
            publishRelease(param(url, "app"), param(url, "build"), param(url, "versionShort"), param(url, "changelog"));
            return answer(1, "发布成功", null);
        }
        if (path.equals("/stub/notice")) {
            return answer(1, "推送成功", pushNotice(param(url, "text")));
        }
        if (path.equals("/ws")) {
            if (!TOKENS.containsKey(param(url, "accessToken"))) {
                return new MockResponse().setResponseCode(401);
            }
            return new MockResponse().withWebSocketUpgrade(new NoticeListener());
        }
        if (path.startsWith("/h5")) {
            return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                    .setBody("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>跑腿</title></head>"
                            + "<body><p>骑手工作台：暂无新订单</p></body></html>");
        }
        return new MockResponse().setResponseCode(404);
    }

    private static MockResponse api(HttpUrl url) {
        String phone = param(url, "phone");
        Rider rider = RIDERS.get(phone);
        String code = param(url, "code");
        boolean codeOk = !code.isEmpty() && code.equals(SMS_CODES.get(phone));
        switch (param(url, "s")) {
            case "user/send_sms":
                if (!phone.matches("^1\\d{10}$")) {
                    return answer(0, "手机号格式错误", null);
                }
                String sms = String.format("%06d", RANDOM.nextInt(1000000));
                SMS_CODES.put(phone, sms);
                System.out.println("[sms] " + phone + " " + sms);
                return answer(1, "发送成功", null);
            case "article/details":
                String type = param(url, "type");
                String[] article = ARTICLES.get(type);
                if (article == null) {
                    return answer(0, "文章不存在", null);
                }
                return answer(1, "获取成功", JSONObject.of("type", type, "title", article[0], "content", article[1]));
            case "user/app_login_pass":
                if (rider == null || !rider.pass.equals(param(url, "pass"))) {
                    return answer(0, "账号或密码错误", null);
                }
                return login(rider);
            case "user/app_login":
                if (!codeOk) {
                    return answer(0, "验证码错误", null);
                }
                return rider == null ? answer(0, "账号不存在", null) : login(rider);
            case "user/edit_pass":
                String pass = param(url, "pass");
                if (!codeOk) {
                    return answer(0, "验证码错误", null);
                } else if (pass.isEmpty()) {
                    return answer(0, "请输入密码", null);
                } else if (!pass.equals(param(url, "new_pass"))) {
                    return answer(0, "两次密码不一致", null);
                } else if (rider == null) {
                    return answer(0, "账号不存在", null);
                }
                rider.pass = pass;
                return answer(1, "修改成功", null);
            case "user/getBaiduAccessToken":
                return answer(1, "获取成功", newToken());
            default:
                return answer(0, "接口不存在", null);
        }
    }

    private static MockResponse login(Rider rider) {
        String token = newToken();
        TOKENS.put(token, rider);
        return answer(1, "登录成功", JSONObject.of("access_token", token, "id", rider.id,
                "phone", rider.phone, "nickname", "骑手" + rider.phone.substring(Math.max(0, rider.phone.length() - 4))));
    }

    private static class NoticeListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            SOCKETS.add(webSocket);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            SOCKETS.remove(webSocket);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            SOCKETS.remove(webSocket);
        }
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String param(HttpUrl url, String name) {
        String value = url.queryParameter(name);
        return value == null ? "" : value;
    }

    private static MockResponse answer(int code, String msg, Object data) {
        return json(200, JSONObject.of("code", code, "msg", msg, "data", data));
    }

    private static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toJSONString());
    }
}
