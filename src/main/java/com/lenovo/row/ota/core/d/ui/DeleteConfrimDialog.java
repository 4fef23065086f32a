/*
 * Shows a delete confirmation dialog with a delete button and a cancel button. The choice is
 * reported to an optional OnCloseListener as true or false. Constructors only store the context,
 * content and listener; views are bound in onCreate.
 */
package com.lenovo.row.ota.core.d.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lenovo.ota.R;

/**
 * @describe : 删除确认dialog
 */
public class DeleteConfrimDialog extends Dialog implements View.OnClickListener {

    private OnCloseListener listener;
    private String title, content, negativeName, positiveName;
    private TextView cancelTxt, titleTxt, deleteTxt;
    public Context mContext;

    public DeleteConfrimDialog(Context context) {
        super(context);
        mContext = context;
    }

    public DeleteConfrimDialog(Context context, int theme, String title) {
        super(context);
        mContext = context;
    }

    public DeleteConfrimDialog(Context context, int theme, String content, OnCloseListener listener) {
        super(context, theme);
        mContext = context;
        this.content = content;
        this.listener = listener;
    }

    public DeleteConfrimDialog(Context context, int theme, OnCloseListener listener) {
        super(context, theme);
        this.listener = listener;
    }


    @Override
    public void onClick(View view) {
        // Delete reports true and leaves the dialog open, so the listener must dismiss it. Cancel
        // reports false and then dismisses.
        switch (view.getId()) {
            case R.id.delete:
                if (listener != null) {
                    listener.onClick(this, true);
                }
                break;
            case R.id.cancel_delete:
                if (listener != null) {
                    listener.onClick(this, false);
                }
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_comfirm_dialog_layout);
        // Outside taps are ignored, but the back key can still cancel the dialog without calling
        // the listener.
        setCanceledOnTouchOutside(false);
        initView();
    }

    private void initView() {
        deleteTxt = findViewById(R.id.delete);
        deleteTxt.setOnClickListener(this);
        cancelTxt = findViewById(R.id.cancel_delete);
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

    /**
     * Overloads Dialog.setTitle(CharSequence). A String argument only stores the value; the shown
     * window title is unchanged.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * confirm is true for the delete button and false for the cancel button.
     */
    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }

}
