/*
 * Setters only store values and return the dialog for chaining; refreshView copies them into the
 * layout once, from onCreate, which runs on the first show(), so everything must be set before
 * showing. The button listeners forward clicks to onClickBottomListener without dismissing,
 * leaving dismissal to the caller.
 */
package com.taldetor.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taldetor.paotui.R;

/**
 * Title, message and one or two buttons. In privacy mode it asks to accept the user agreement and
 * the privacy terms.
 */
public class CommonDialog extends Dialog {
    private static final String PRIVACY_TITLE = "用户协议和隐私条款";
    private static final String PRIVACY_MESSAGE = "请您务必仔细阅读《用户协议》和《隐私条款》，点击“同意”即表示您已阅读并同意全部条款。";

    public interface OnClickBottomListener {
        void onPositiveClick();

        void onNegativeClick();
    }

    private TextView titleTv, messageTv, positiveBn, negativeBn;
    private String title;
    private String message;
    private String positive;
    private String negative;
    private boolean isSingle = false;
    private boolean showPrivacy = false;
    /**
     * Null by default, in which case both buttons do nothing.
     */
    public OnClickBottomListener onClickBottomListener;

    public CommonDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_dialog);
        // Outside touches no longer dismiss it; the back key still cancels, as cancelability is
        // left unchanged.
        setCanceledOnTouchOutside(false);
        titleTv = findViewById(R.id.title);
        messageTv = findViewById(R.id.message);
        positiveBn = findViewById(R.id.positive);
        negativeBn = findViewById(R.id.negative);

        positiveBn.setOnClickListener(view -> {
            if (onClickBottomListener != null) {
                onClickBottomListener.onPositiveClick();
            }
        });
        negativeBn.setOnClickListener(view -> {
            if (onClickBottomListener != null) {
                onClickBottomListener.onNegativeClick();
            }
        });
        refreshView();
    }

    private void refreshView() {
        // Privacy mode replaces the title and message but not the button labels, e.g.
        // setShowPrivacy(true).setPositive("同意") shows the fixed texts with 同意 and the default 取消.
        titleTv.setText(showPrivacy ? PRIVACY_TITLE : title);
        // Outside privacy mode a null title hides the title view instead of showing it empty.
        titleTv.setVisibility(showPrivacy || title != null ? View.VISIBLE : View.GONE);
        messageTv.setText(showPrivacy ? PRIVACY_MESSAGE : message);
        positiveBn.setText(positive != null ? positive : "确定");
        negativeBn.setText(negative != null ? negative : "取消");
        // isSingle hides the negative button, so only onPositiveClick can fire.
        negativeBn.setVisibility(isSingle ? View.GONE : View.VISIBLE);
    }

    /**
     * Overloads Dialog.setTitle(CharSequence); a String argument binds to this version, which
     * fills the custom title view rather than the window title.
     */
    public CommonDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public CommonDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public CommonDialog setPositive(String positive) {
        this.positive = positive;
        return this;
    }

    public CommonDialog setNegative(String negative) {
        this.negative = negative;
        return this;
    }

    public CommonDialog setSingle(boolean single) {
        this.isSingle = single;
        return this;
    }

    public CommonDialog setShowPrivacy(boolean showPrivacy) {
        this.showPrivacy = showPrivacy;
        return this;
    }

    public CommonDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }
}
