/*
 * Provides a two-button confirmation dialog built from install_comfirm_dialog_layout, reporting
 * the user's choice to an OnCloseListener. Text set through the setters or constructors is applied
 * to the views only once, in initView during onCreate, so it must be set before the dialog is
 * first shown. setOneButton and changeWith act on views found in initView and so need onCreate to
 * have run.
 */
package com.lenovo.row.ota.core.d.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.ota.R;

public class InstallConfirmDialog extends Dialog implements View.OnClickListener {

    private View installConfirmDiv;
    private LinearLayout ll_parent;
    public Context mContext;
    private String content;
    private TextView contentTxt, submitTxt, cancelTxt;
    private String positiveName, negativeName;
    private String title;
    private InstallConfirmDialog.OnCloseListener listener;


    /**
     * Receives the dialog and true for submit or false for cancel.
     */
    public interface OnCloseListener {
        public abstract void onClick(Dialog paramDialog, boolean confirm);
    }


    /**
     * With this constructor or the title constructor, listener and content stay null, so submit
     * does nothing and cancel only dismisses.
     */
    public InstallConfirmDialog(Context context) {
        super(context);
        mContext = context;
    }

    public InstallConfirmDialog(Context context, int theme, String title) {
        super(context, theme);
        mContext = context;
        this.title = title;
    }

    /**
     * Only this constructor stores the content and listener.
     */
    public InstallConfirmDialog(Context context, int theme, String content,
                                InstallConfirmDialog.OnCloseListener listener) {
        super(context, theme);
        this.mContext = context;
        this.content = content;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.install_comfirm_dialog_layout);
        // Taps outside the dialog do not close it, so the buttons and the back key are the ways
        // out.
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {
        // The content view id comes from zui.platform.R rather than the app's own R.
        contentTxt = (TextView) findViewById(zui.platform.R.id.content);
        submitTxt = (TextView) this.findViewById(R.id.submit);
        submitTxt.setOnClickListener(this);
        cancelTxt = (TextView) this.findViewById(R.id.cancel);
        cancelTxt.setOnClickListener(this);
        ll_parent = (LinearLayout) findViewById(R.id.ll_parent);
        installConfirmDiv = findViewById(R.id.install_confirm_div);

        contentTxt.setText(content);
        // Empty or null button names keep the labels defined in the layout.
        if (!TextUtils.isEmpty(positiveName)) {
            submitTxt.setText(positiveName);
        }

        if (!TextUtils.isEmpty(negativeName)) {
            cancelTxt.setText(negativeName);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Submit does not dismiss the dialog itself; the listener has to do so if the dialog
            // should close.
            case R.id.submit:
                if (listener != null) {
                    listener.onClick(this, true);
                }
                break;
            case R.id.cancel:
                // On cancel, the listener runs before dismiss, so it still sees the dialog
                // showing.
                if (listener != null) {
                    listener.onClick(this, false);
                }
                this.dismiss();
                break;

            default:
                break;
        }

    }

    /**
     * Before onCreate the views are null and this call does nothing. It also hides the divider
     * along with the cancel button.
     */
    public void setOneButton() {
        if (cancelTxt != null) {
            cancelTxt.setVisibility(View.GONE);
        }
        if (installConfirmDiv != null) {
            installConfirmDiv.setVisibility(View.GONE);
        }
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


    /**
     * Sets the width of the root layout. It dereferences ll_parent, so calling it before onCreate
     * throws a NullPointerException.
     */
    public void changeWith(int w) {
        ViewGroup.LayoutParams mLayoutParams = ll_parent.getLayoutParams();
        mLayoutParams.width = w;
        ll_parent.setLayoutParams(mLayoutParams);
    }

    public void setPositiveName(String positiveName) {
        this.positiveName = positiveName;
    }

    public void setNegativeName(String negativeName) {
        this.negativeName = negativeName;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
