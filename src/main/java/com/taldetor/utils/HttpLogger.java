/*
 * Sends OkHttp logging-interceptor lines to LogUtils at info level.
 */
package com.taldetor.utils;

import com.apkfuns.logutils.LogUtils;

import okhttp3.logging.HttpLoggingInterceptor;

public class HttpLogger implements HttpLoggingInterceptor.Logger {
    @Override
    public void log(String message) {
        LogUtils.i(message);
    }
}
