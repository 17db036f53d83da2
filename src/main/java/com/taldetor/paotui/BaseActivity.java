package com.taldetor.paotui;

import android.app.Activity;
import android.os.Bundle;

import com.taldetor.utils.ACache;
import com.taldetor.utils.ToastFormat;

/**
 * Gives every screen the persistent cache and the toast before the screen's own setContentView.
 */
public class BaseActivity extends Activity {

    protected ACache mCache;
    protected ToastFormat toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCache = ACache.get(this);
        toast = new ToastFormat(this);
        toast.InitToast();
    }
}
