/*
 * Wraps an AlertDialog built from ota_dialog_layout that has an install-now button and an
 * install-later button; either can count down and click itself when the count reaches zero.
 * setButton calls made before show each add a DialogButton, and show starts their timers. Each
 * tick rewrites the message through mDialogMessageResId and marks the dialog as shown in
 * OtaPolicy. While onStop has set mStopped and no phone call is active, it also mirrors the count
 * in a notification. Dismissal, whether from a click or the count ending, cancels every timer
 * through the dismiss listener and finishes the host activity.
 */
package com.lenovo.row.ota.core.d.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.ota.R;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.c.ui.tool.HandlerTimer;
import com.lenovo.row.ota.core.d.notification.NotificationCenter;
import com.lenovo.row.ota.core.d.notification.NotificationCenterManager;

import java.util.ArrayList;

/**
 * AlertDialog wrapper
 */
public class CountDownDialog {
    /**
     * State for one button. Its listener is wrapped so it fires at most once, whether from a tap
     * or from performClick at count end.
     */
    static class DialogButton {
        TextView mTextView;
        String mText;
        boolean isCountDown = false;
        int mCountDown = -1;
        int mButtonType = DialogInterface.BUTTON_NEGATIVE;
        View.OnClickListener mOnClickListener;
        HandlerTimer mHandlerTimer;
        boolean isCanceled = false;
        CountDownDialog mParent;
        Button btnButton;

        public DialogButton(TextView btn, CountDownDialog parent, View.OnClickListener listener, String text, boolean iscountdown, int countDown, int buttonType) {
            mParent = parent;
            mTextView = btn;
            OnClickListenerOnceWrapper onClickListenerOnceWrapper = new OnClickListenerOnceWrapper(listener);
            mOnClickListener = onClickListenerOnceWrapper;
            mText = text;
            isCountDown = iscountdown;
            mCountDown = countDown;
            mButtonType = buttonType;
            // A positive button writes the starting message right away. For example, countDown 10
            // formats mDialogMessageResId with "10", and -1 is formatted as "-1". A negative
            // button only gets the listener; its text is left as the layout sets it.
            if (mButtonType == DialogInterface.BUTTON_POSITIVE) {
                mParent.mDialogMessage.setText(mParent.mActivity.getString(mParent.mDialogMessageResId,mCountDown+""));
                btn.setText(mText);
                btn.setOnClickListener(mOnClickListener);
            } else if (mButtonType == DialogInterface.BUTTON_NEGATIVE) {
                btn.setOnClickListener(onClickListenerOnceWrapper);
            }
        }

        public DialogButton(TextView btn, CountDownDialog parent, View.OnClickListener listener, String text, int countDown, int buttonType) {
            // A countdown runs only for countDown above 0, so 0 and -1 both mean a plain button.
            this(btn, parent, listener, text, countDown > 0, countDown, buttonType);
        }

        /**
         * True while the phone is off-hook or ringing; ticks during a call do not lower the count.
         */
        public static boolean isTelephonyCalling(Activity activity) {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (TelephonyManager.CALL_STATE_OFFHOOK == telephonyManager.getCallState()
                    || TelephonyManager.CALL_STATE_RINGING == telephonyManager.getCallState()) {
                return true;
            } else {
                return false;
            }
        }

        public void startCountDown() {
            if (!isCountDown || mCountDown < 0) {
                return;
            }

            // Keeps each button to one timer.
            if (mHandlerTimer != null) {
                return;
            }


            // Falls back to the dialog's own buttons when the button was built with a null view.
            if (mTextView == null) {
                if (mButtonType == DialogInterface.BUTTON_NEGATIVE) {
                    mTextView = mParent.mInstallOneHBtn;
                } else if (mButtonType == DialogInterface.BUTTON_POSITIVE) {
                    mTextView = mParent.mInstallNowBtn;
                }
            }
            // Each run of this runnable is one tick of the count.
            mHandlerTimer = new HandlerTimer(new Runnable() {
                @Override
                public void run() {
                    OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(mParent.mActivity);
                    // A tick that comes after cancel returns without touching views or policy.
                    if (isCanceled) {
                        //已经取消
                        return;
                    }else{
                        if (mCountDown > 0) {
                            otaPolicy.setIsCountDownDialogShow(true);
                            if (!isTelephonyCalling(mParent.mActivity)) {
                                // Trace for a count of 3 with no call: ticks lower it to 2, 1,
                                // then 0. The next tick takes the else branch and clicks. A call
                                // pauses the count at its current value.
                                mCountDown--;
                            }
                            mTextView.setText(mText);
                            mParent.mDialogMessage.setText(mParent.mActivity.getString(mParent.mDialogMessageResId,mCountDown+""));
                            Mylog.d("countdown: " + mCountDown + " mParent.mStopped " + mParent.mStopped);
                            // The notification appears only while the host is stopped and no call
                            // is active; otherwise every notification is cleared, so returning to
                            // the screen removes it.
                            if (mParent.mStopped && !isTelephonyCalling(mParent.mActivity)) {
                                NotificationCenterManager.getNotificationCenter(mParent.mActivity).
                                        showCountdownNotification("" + mCountDown, NotificationCenter.CHANNEL_COUNTDOWN);
                                // A cancel flag set in OtaPolicy makes the countdown close the
                                // dialog without clicking, then reset the flag and stop the timer.
                                if (otaPolicy.isCancelDialog()){
                                    NotificationCenterManager.getNotificationCenter(mParent.mActivity).cancelAllNotification();

                                    mParent.dismiss();
                                    otaPolicy.setCancelDialog(false);
                                    stopHandlerTimer();
                                    otaPolicy.setIsCountDownDialogShow(false);
                                }
                            }else{
                                NotificationCenterManager.getNotificationCenter(mParent.mActivity).cancelAllNotification();
                            }

                        } else {
                            // At zero, the wrapped listener runs and the dialog is dismissed,
                            // which also finishes the activity.
                            performClick();
                            stopHandlerTimer();
                            otaPolicy.setIsCountDownDialogShow(false);
                            NotificationCenterManager.getNotificationCenter(mParent.mActivity).cancelAllNotification();
                        }
                    }
                }
            }, 1000);
            mHandlerTimer.start();
        }


        void performClick() {
            if (mOnClickListener != null) {
                mOnClickListener.onClick(mTextView);
            }

            // Dismisses even when there is no listener, so the count always ends with the dialog
            // closed.
            mParent.dismiss();
        }

        void stopHandlerTimer() {
            if (mHandlerTimer != null) {
                mHandlerTimer.stop();
                mHandlerTimer = null;
            }
        }

        /**
         * Unlike stopHandlerTimer, this also sets isCanceled, so a tick already queued does
         * nothing.
         */
        public void cancel() {
            isCanceled = true;
            if (mHandlerTimer != null) {
                mHandlerTimer.stop();
                mHandlerTimer = null;
            }
        }
    }

    /**
     * Set through onStop and onStart; the host must forward its own lifecycle calls for
     * notifications to appear.
     */
    boolean mStopped = false;
    /**
     * Ties any dismissal to stopping every button's countdown.
     */
    DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            CountDownDialog.this.cancel();
        }
    };
    Activity mActivity;
    AlertDialog mAlertDialog;
    ArrayList<DialogButton> mButtons = new ArrayList<DialogButton>();
    /**
     * Set only in show and never cleared, so show runs once per instance and setButton calls after
     * it are ignored.
     */
    boolean isShowing = false;
    TextView mInstallNowBtn;
    TextView mInstallOneHBtn;
    TextView mDialogMessage;
    int mDialogMessageResId;
    /**
     * The first click passes through. Every later click is ignored, and the flag is set even when
     * the inner listener is null.
     */
    public static class OnClickListenerOnceWrapper implements View.OnClickListener {
        boolean isClicked = false;
        View.OnClickListener mInner;

        public OnClickListenerOnceWrapper(View.OnClickListener inner) {
            mInner = inner;
        }

        @Override
        public void onClick(View v) {
            if (isClicked) {
                return;
            }
            isClicked = true;
            if (mInner != null) {
                mInner.onClick(v);
            }
        }
    }
    public CountDownDialog(Activity activity) {
        // Style 0 uses the default dialog theme, and the negative button is shown.
        this(activity, 0,true);
    }

    public CountDownDialog(Activity activity, int style,boolean showNegativeButton) {
        mActivity = activity;
        View view = LayoutInflater.from(mActivity).inflate(R.layout.ota_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity,style);
        builder.setView(view);
        mInstallNowBtn = (TextView) (view.findViewById(R.id.dialog_intall_now_btn));
        mInstallOneHBtn = (TextView) (view.findViewById(R.id.dialog_intall_one_btn));
        View installOneHBtnDiv = view.findViewById(R.id.dialog_intall_one_btn_div);
        TextView dialogInstallWarningInfo = (TextView) (view.findViewById(R.id.dialog_intall_warning_info));
        mDialogMessage =(TextView) (view.findViewById(R.id.dialog_message_text));
        OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(activity);

        // The install warning is hidden for A/B updates.
        if (otaPolicy.isABUpdate()){
            dialogInstallWarningInfo.setVisibility(View.GONE);
        }

        mAlertDialog = builder.create();
        // Not cancelable, so the back key cannot dismiss it by default.
        mAlertDialog.setCancelable(false);
            mAlertDialog.setOnDismissListener(mOnDismissListener);
            // Without a negative button, its divider and the warning are hidden too, and no key
            // listener is installed.
            if (!showNegativeButton){
                installOneHBtnDiv.setVisibility(View.GONE);
                mInstallOneHBtn.setVisibility(View.GONE);
                dialogInstallWarningInfo.setVisibility(View.GONE);
            }else{
                mAlertDialog.setCanceledOnTouchOutside(false);   //禁止点击外部取消弹窗

                //监听按键，home和返回键时不进行操作
                mAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {//when home or back pressed ,don't dismiss
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        // Back and home key events are consumed so they do not close the dialog;
                        // other keys are handled normally.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
                            return true;
                        }
                        return false;
                    }
                });

            }

        // This default must be replaced with setDialogMessageResId before a positive button is
        // added, because the DialogButton constructor formats the message immediately.
        mDialogMessageResId = R.string.dialog_forcibly_update_message;
    }

    public void setMessage(String message) {
        // Sets the AlertDialog's own message, not the mDialogMessage view that the countdown
        // rewrites.
        mAlertDialog.setMessage(message);
    }

    public void setDialogMessageResId(int resId){
        mDialogMessageResId = resId;
    }

    public void setTitle(int resId) {
        mAlertDialog.setTitle(resId);
    }

    public void setTitle(String title) {
        mAlertDialog.setTitle(title);
    }

    public void setMessage(int message) {
        setMessage(mActivity.getResources().getString(message));
    }

    public void show() {
        if (isShowing) {
            return;
        }
        isShowing = true;
        mAlertDialog.show();
        for (int i = 0; i < mButtons.size(); i++) {
            DialogButton cur = mButtons.get(i);
            cur.startCountDown();
        }
    }

    public void dismiss() {
        // Also finishes the host activity. An exception from either call, such as a window that is
        // already gone, is only logged.
        try {
            mAlertDialog.dismiss();
            mActivity.finish();
        } catch (Exception e) {
            Mylog.d("e " + e);
        }
    }

    public void cancel() {
        for (int i = 0; i < mButtons.size(); i++) {
            DialogButton cur = mButtons.get(i);
            cur.cancel();
        }
    }

    public void onStop() {
        mStopped = true;
    }

    public void onStart() {
        mStopped = false;
    }

    /**
     * Buttons are kept in the order they were added, and show starts their countdowns in that
     * order.
     */
    public void setButton(TextView b, int whichButton, String text, View.OnClickListener listener, int countDown) {
        if (isShowing) {
            return;
        }
        DialogButton dialogbutton = new DialogButton(b, this, listener, text, countDown, whichButton);
        mButtons.add(dialogbutton);
    }

    public void setButton(int whichButton, String text, View.OnClickListener listener) {
        // Passing -1 means this button never counts down.
        setButton(mInstallNowBtn, whichButton, text, listener, -1);
    }

    public void setNegativeButton(String text, View.OnClickListener listener, int countDown) {
        setButton(mInstallOneHBtn, DialogInterface.BUTTON_NEGATIVE, text, listener, countDown);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        setButton(mInstallOneHBtn, DialogInterface.BUTTON_NEGATIVE, text, listener, -1);
    }

    public void setPositiveButton(String text, View.OnClickListener listener, int countDown) {
        setButton(mInstallNowBtn, DialogInterface.BUTTON_POSITIVE, text, listener, countDown);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        setButton(mInstallNowBtn, DialogInterface.BUTTON_POSITIVE, text, listener, -1);
    }
}
