/*
 * Shows a dialog anchored to the bottom of the screen with take-photo, choose-photo and cancel
 * buttons, and forwards each tap to a listener the caller supplies. The caller constructs it,
 * registers an OnClickBottomListener through the chainable setter, then calls show. onCreate
 * inflates the layout, sizes it, pins the window to the bottom and wires the three buttons. The
 * button handlers only call the listener and never dismiss the dialog themselves, so the listener
 * has to do that.
 */
package com.taldetor.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldetor.paotui.R;

public class BottomDialog extends Dialog {
    /**
     * Kept so that onCreate, which runs after the constructor has returned, can inflate the layout
     * and read display metrics.
     */
    private Context mContext;

    /**
     * Callbacks for the three buttons; each one fires only if a listener is set at the moment of
     * the tap.
     */
    public interface OnClickBottomListener {
        void onTakePhotoClick();

        void onChoosePhotoClick();

        void onCancelClick();
    }

    private TextView takePhoto, choosePhoto, cancel;
    public OnClickBottomListener onClickBottomListener;

    /**
     * Returns this so the call can be chained, e.g. new
     * BottomDialog(ctx).setOnClickBottomListener(l).show().
     */
    public BottomDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    @Override
    public void show() {
        super.show();
    }

    public BottomDialog(Context context) {
        super(context, R.style.BottomDialog);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(mContext).inflate(R.layout.bottom_dialog, null, false);
        setContentView(view);

        // The cast assumes that setContentView left margin-capable params on the view; the width
        // example is a 1080px screen at density 3, which gives 1080 - 48 = 1032px.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.width = mContext.getResources().getDisplayMetrics().widthPixels - ToolsUtil.dp2px(mContext, 16);
        lp.bottomMargin = ToolsUtil.dp2px(mContext, 8);
        view.setLayoutParams(lp);

        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        // Touching outside the dialog does not close it, so it goes away only when code calls
        // dismiss or through the system's other cancel paths.
        setCanceledOnTouchOutside(false);
        // Views are looked up only after setContentView, because findViewById would return null
        // before the content exists.
        initView();
        initEvent();
    }

    private void initView() {
        takePhoto = findViewById(R.id.takePhoto);
        choosePhoto = findViewById(R.id.choosePhoto);
        cancel = findViewById(R.id.cancel);
    }

    private void initEvent() {
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickBottomListener != null) {
                    onClickBottomListener.onTakePhotoClick();
                }
            }
        });

        choosePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickBottomListener != null) {
                    onClickBottomListener.onChoosePhotoClick();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onClickBottomListener != null) {
                    onClickBottomListener.onCancelClick();
                }
            }
        });
    }
}
