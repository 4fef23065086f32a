/*
 * A two-button dialog that asks whether to wait for WLAN or continue downloading. onCreate
 * inflates the layout and binds both buttons to onClick, which reports the choice through
 * OnCloseListener.
 */
package com.lenovo.row.ota.core.d.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lenovo.ota.R;

public class NetworkConfirmDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {
    public Context mContext;
    /**
     * Receives the button choice. It is null when the one-argument constructor is used, in which
     * case a tap on the wait button only dismisses.
     */
    private OnCloseListener listener;
    private String title;
    private String positiveName;
    private String negativeName;
    private String content;
    private TextView waitForWlanTxt, continueDownloadTxt, titleTxt;

    public NetworkConfirmDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public NetworkConfirmDialog(Context context, int theme, OnCloseListener listener) {
        super(context, theme);
        this.mContext = context;
        this.listener = listener;
    }

    public NetworkConfirmDialog(Context context, int theme, String content, OnCloseListener listener) {
        super(context, theme);
        this.mContext = context;
        this.content = content;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // The wait button reports false and dismisses. The continue button reports true but leaves
        // the dialog open, so the listener must dismiss it through the dialog argument if that is
        // wanted.
        switch (view.getId()) {
            case R.id.wait_for_wlan:
                if (listener != null) {
                    listener.onClick(this, false);
                }
                this.dismiss();
                break;
            case R.id.continue_download:
                if (listener != null) {
                    listener.onClick(this, true);
                }
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.network_comfirm_dialog_layout);
        // Touching outside does not cancel, so the dialog closes only through a button or the back
        // key.
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {
        waitForWlanTxt = (TextView) findViewById(R.id.wait_for_wlan);
        waitForWlanTxt.setOnClickListener(this);
        continueDownloadTxt = (TextView) findViewById(R.id.continue_download);
        continueDownloadTxt.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void show() {
        super.show();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * Callback for the choice: confirm is true for continue download and false for wait for WLAN.
     */
    public interface OnCloseListener {
        public void onClick(Dialog dialog, boolean confirm);
    }
}
