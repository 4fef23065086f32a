/*
 * A confirm/cancel dialog that shows a caller-supplied message. onCreate inflates the layout, and
 * initView fills the text from the stored fields and routes both buttons to onClick, which passes
 * the choice to OnCloseListener.
 */
package com.lenovo.row.ota.core.d.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lenovo.ota.R;

public class NightConfrimDialog extends Dialog implements View.OnClickListener{
    public Context mContext;
    private OnCloseListener listener;
    private String title;
    private String positiveName;
    private String negativeName;
    private String content;
    private TextView titleTxt ,contentTxt , submitTxt , cancelTxt;

    /**
     * Keeps only the context. The int and string arguments are not stored and no listener is set,
     * so only cancel has an effect, by dismissing.
     */
    public NightConfrimDialog(Context context, int unmatchedPwdFail , String id) {
        super(context);
        this.mContext = context;
    }

    public NightConfrimDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public NightConfrimDialog(Context context, int theme , String content , OnCloseListener listener) {
        super(context, theme);
        this.mContext = context;
        this.content = content;
        this.listener = listener ;
    }

    @Override
    public void onClick(View view) {
        // Cancel reports false and dismisses; submit reports true and leaves closing the dialog to
        // the listener.
        switch (view.getId()){
            case R.id.cancel:
                if(listener != null){
                    listener.onClick(this, false);
                }
                this.dismiss();
                break;
            case R.id.submit:
                if(listener != null){
                    listener.onClick(this, true);
                }
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_show_layout);
        // A touch outside cancels this dialog, unlike the network and permission dialogs.
        setCanceledOnTouchOutside(true);
        initView();
    }

    private void initView(){
        // The content and title views come from zui.platform resources rather than the app's own
        // R. With the shorter constructors, content stays null and the view shows empty text.
        contentTxt = (TextView)findViewById(zui.platform.R.id.content);
        submitTxt = (TextView)findViewById(R.id.submit);
        submitTxt.setOnClickListener(this);
        cancelTxt = (TextView)findViewById(R.id.cancel);
        cancelTxt.setOnClickListener(this);
        contentTxt.setText(content);
        if(!TextUtils.isEmpty(positiveName)){
            submitTxt.setText(positiveName);
        }
        if(!TextUtils.isEmpty(negativeName)){
            cancelTxt.setText(negativeName);
        }
        // The title is applied only if setTitle was called before the dialog first builds its
        // views, since initView runs once, from onCreate.
        titleTxt = (TextView)findViewById(zui.platform.R.id.title);
        if(!TextUtils.isEmpty(title)){
            titleTxt.setText(title);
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

    public void setTitle(String title) {
        this.title = title;
    }

    public interface OnCloseListener{
        public void onClick(Dialog dialog, boolean confirm);
    }
}
