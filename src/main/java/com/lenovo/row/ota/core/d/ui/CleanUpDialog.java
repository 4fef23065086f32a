/*
 * Shows a clean-up dialog with a fixed message and a single button whose clicks go to an optional
 * OnClickListener. Constructors only store the context and, in two of them, the listener and
 * theme. The layout and views are built later in onCreate.
 */
package com.lenovo.row.ota.core.d.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lenovo.ota.R;

/***
 * 强制清理界面dialog
 */
public class CleanUpDialog extends Dialog implements View.OnClickListener {

    private OnClickListener listener;
    private String title, content;
    private TextView cleanUpButton;
    public Context mContext;
    private TextView cleanUpContent;


    /**
     * Receives the dialog itself, because clicking does not dismiss it; the callback must close it
     * if needed.
     */
    public interface OnClickListener {
        void onClick(Dialog dialog);
    }

    public CleanUpDialog(Context context) {
        super(context);
        mContext = context;
    }

    public CleanUpDialog(Context context, int theme, String title) {
        super(context);
        mContext = context;
    }

    /**
     * Only the constructors that take a listener also pass the theme on to Dialog.
     */
    public CleanUpDialog(Context context, int theme, String content, OnClickListener listener) {
        super(context, theme);
        mContext =  context;
        this.content = content;
        this.listener = listener;
    }

    public CleanUpDialog(Context context, int theme, OnClickListener listener) {
        super(context, theme);
        this.listener = listener;
        mContext = context;
    }

    /**
     * Every click is forwarded, with no once-only guard. A listener is set only by the
     * constructors that take one; without one a click does nothing.
     */
    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onClick(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clean_up_dialog_layout);
        // Outside taps cannot close the dialog, but setCancelable is not called, so the back key
        // can still cancel it without reaching the listener.
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {
        cleanUpContent = findViewById(R.id.clean_up_content);
        // The string resource is formatted with "12G" as its argument, whatever content was passed
        // in.
        cleanUpContent.setText(mContext.getString(R.string.clean_up_force , "12G"));
        cleanUpButton = findViewById(R.id.clean_up_button);
        cleanUpButton.setOnClickListener(this);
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
     * Overloads Dialog.setTitle(CharSequence). A String argument selects this version, which only
     * stores the value and does not change the window title.
     */
    public void setTitle(String title) {
        this.title = title;
    }



}
