package com.taldetor.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The agreement ("agreement") and privacy ("privacy") texts fetched at login, read by PrivacyActivity.
 */
public class AgreementDetails {
    private static final Map<String, String> details = new HashMap<>();

    public static synchronized void setDetail(String type, String content) {
        details.put(type, content);
    }

    public static synchronized String getDetail(String type) {
        return details.get(type);
    }
}
