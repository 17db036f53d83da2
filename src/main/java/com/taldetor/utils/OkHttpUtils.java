/*
 * Each instance builds and runs one GET: builder fixes the base URL, url, customBaseUrl and
 * addParam describe the target, get() turns them into the request, and one of the async methods
 * sends it. Every instance shares one OkHttpClient, created on the first construction under a
 * class lock and logging full bodies through HttpLogger.
 */
package com.taldetor.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.alibaba.fastjson2.JSONObject;
import com.taldetor.paotui.R;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * GET requests to the backend (https://R.string.url before the path) or to a whole URL. A failed
 * request answers {"code":0,"msg":error}, so callers always get a JSON object.
 */
public class OkHttpUtils {
    private static OkHttpClient okHttpClient;

    private final String baseUrl;
    private boolean customBaseUrl = false;
    private String url;
    private final Map<String, String> params = new LinkedHashMap<>();
    private Request request;

    public interface ICallBack {
        void onSuccessful(Call call, String responseBody);

        void onFailure(Call call, String errMsg);
    }

    private OkHttpUtils(Context context) {
        baseUrl = "https://" + context.getString(R.string.url);
        synchronized (OkHttpUtils.class) {
            if (okHttpClient == null) {
                HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLogger());
                logging.setLevel(HttpLoggingInterceptor.Level.BODY);
                okHttpClient = new OkHttpClient.Builder().addInterceptor(logging).build();
            }
        }
    }

    public static OkHttpUtils builder(Context context) {
        return new OkHttpUtils(context);
    }

    public OkHttpUtils customBaseUrl(boolean customBaseUrl) {
        this.customBaseUrl = customBaseUrl;
        return this;
    }

    public OkHttpUtils url(String url) {
        this.url = url;
        return this;
    }

    public OkHttpUtils addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public OkHttpUtils get() {
        HttpUrl.Builder urlBuilder = HttpUrl.get(customBaseUrl ? url : baseUrl + url).newBuilder();
        // LinkedHashMap keeps parameters in insertion order; adding a key twice keeps only the
        // last value.
        for (Map.Entry<String, String> param : params.entrySet()) {
            urlBuilder.addQueryParameter(param.getKey(), param.getValue());
        }
        // Either async method must follow get(), since both send this request.
        request = new Request.Builder().url(urlBuilder.build()).get().build();
        return this;
    }

    /**
     * Runs the request off the calling thread and waits for its body.
     */
    public String async() {
        // The network call runs on a new thread, but task.get() blocks the caller until it
        // finishes.
        FutureTask<String> task = new FutureTask<>(() -> {
            try (Response response = okHttpClient.newCall(request).execute()) {
                // Any HTTP status returns its body unchanged; only an IOException becomes the
                // failure JSON.
                return response.body().string();
            } catch (IOException e) {
                return failure(e.getMessage());
            }
        });
        new Thread(task).start();
        try {
            return task.get();
        } catch (InterruptedException | ExecutionException e) {
            return failure(e.getMessage());
        }
    }

    public void async(ICallBack callBack) {
        // enqueue returns at once; both callbacks run on OkHttp's dispatcher thread, not the main
        // thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callBack.onFailure(call, e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                callBack.onSuccessful(call, response.body().string());
            }
        });
    }

    /**
     * failure("timeout") gives {"code":0,"msg":"timeout"}.
     */
    private static String failure(String msg) {
        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("msg", msg);
        return result.toJSONString();
    }
}
