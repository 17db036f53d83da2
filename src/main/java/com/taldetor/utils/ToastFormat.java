/*
 * Keeps one Toast created by InitToast, so setText, setGravity and show reuse it rather than
 * making a new toast per message; InitToast must run before the other methods.
 */
package com.taldetor.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastFormat {
    private final Context mContext;
    private Toast toast;

    public ToastFormat(Context context) {
        mContext = context;
    }

    public void InitToast() {
        toast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
    }

    public void setGravity(int gravity) {
        toast.setGravity(gravity, 0, 0);
    }

    public void setText(String text) {
        toast.setText(text);
    }

    public void show() {
        toast.show();
    }
}
