/*
 * Sends the badge-count broadcast with the count and this package's name, for launchers that
 * listen for it.
 */
package com.taldetor.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Puts a count on the launcher icon through the launcher badge broadcast.
 */
public class BadgeUtils {
    public static void setCount(int count, Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        // getLaunchIntentForPackage returns null when the package has no launcher activity; the
        // class-name extra is then left out.
        if (launchIntent != null && launchIntent.getComponent() != null) {
            intent.putExtra("badge_count_class_name", launchIntent.getComponent().getClassName());
        }
        context.sendBroadcast(intent);
    }
}
