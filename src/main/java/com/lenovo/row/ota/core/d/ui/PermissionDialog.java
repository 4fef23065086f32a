/*
 * A permission prompt with submit and cancel buttons whose taps are reported through
 * OnCloseListener. onCreate inflates the layout, and initView binds both buttons to onClick.
 */
package com.lenovo.row.ota.core.d.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lenovo.ota.R;

public class PermissionDialog extends Dialog implements View.OnClickListener{
    public Context mContext;
    private OnCloseListener listener;
    private String title;
    private String positiveName;
    private String negativeName;
    private String content;
    private TextView titleTxt , submitTxt , cancelTxt;

    /**
     * Stores only the context. With no listener, submit does nothing and cancel just dismisses.
     */
    public PermissionDialog(Context context, int unmatchedPwdFail , String id) {
        super(context);
        this.mContext = context;
    }

    public PermissionDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public PermissionDialog(Context context, int theme , String content , OnCloseListener listener) {
        super(context, theme);
        this.mContext = context;
        this.content = content;
        this.listener = listener ;
    }

    /**
     * Keeps only the context and the listener, leaving content unset.
     */
    public PermissionDialog(Context context, int theme , OnCloseListener listener) {
        super(context, theme);
        this.mContext = context;
        this.listener = listener ;
    }

    @Override
    public void onClick(View view) {
        // Cancel reports false and then dismisses; submit reports true and leaves dismissal to the
        // listener.
        int viewId = view.getId();
        if(viewId == R.id.permission_cancel){
                if(listener != null){
                    listener.onClick(this, false);
                }
                this.dismiss();
        }else if(viewId == R.id.permission_submit){
                if(listener != null){
                    listener.onClick(this, true);
                }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_permission_layout);
        // Outside touches do not close the prompt, so the user must pick a button or press back.
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView(){
        submitTxt = (TextView)findViewById(R.id.permission_submit);
        submitTxt.setOnClickListener(this);
        cancelTxt = (TextView)findViewById(R.id.permission_cancel);
        cancelTxt.setOnClickListener(this);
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

    /**
     * confirm is true for the submit button and false for cancel.
     */
    public interface OnCloseListener{
        void onClick(Dialog dialog, boolean confirm);
    }
}
