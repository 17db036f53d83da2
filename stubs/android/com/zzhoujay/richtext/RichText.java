// Stands in for the com.zzhoujay.richtext library: renders HTML with android.text.Html.
package com.zzhoujay.richtext;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;

public class RichText {
    private final String html;

    private RichText(String html) {
        this.html = html;
    }

    public static void initCacheDir(Context context) {
        // No images are loaded, so there is no cache to set up.
    }

    public static void clear(Object tag) {
        // Nothing is cached per bound object, so there is nothing to release.
    }

    public static RichText fromHtml(String html) {
        return new RichText(html);
    }

    public RichText bind(Object tag) {
        return this;
    }

    public RichText showBorder(boolean show) {
        return this;
    }

    public RichText size(int width, int height) {
        return this;
    }

    public void into(TextView textView) {
        textView.setText(Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY));
    }
}
