/*
 * Shows the install progress of an update package with a progress bar, and swaps the bar for a
 * reboot button once the install needs a reboot or is complete. onStart resets the view, then
 * either starts verification behind a progress dialog or rebuilds the complete, low-battery or
 * installing state from the "otaPackageBrief" shared preferences and OtaPolicy. onMyIntent keeps
 * the title, progress and buttons current from local broadcasts. The mOtaPolicy field, fetched in
 * onCreate, supplies the pause, complete and auto-update flags read across these handlers.
 */
package com.lenovo.row.ota.core.d.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.ota.R;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.notification.NotificationCenterManager;
import com.lenovo.row.ota.core.d.receiver.OtaBroadCastReceiver;
import com.lenovo.row.ota.core.d.services.ServiceController;
import com.lenovo.row.ota.utils.SysProp;

public class FragInstallAB extends BaseFragment {

	private Button mRebootBtn;
	private ProgressBar mProgressBar;
	private TextView mStartTolog;
	private TextView mNewVersionTitle;
	private TextView mNewVersionNumber;
	private TextView mNewVersionContent;
	private TextView mNewVersionText;
	/**
	 * Set in onCreate before the view exists; handlers and onStart read its pause, complete,
	 * auto-update and user-download flags.
	 */
	private OtaPolicy mOtaPolicy ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOtaPolicy=OtaPolicyManager.getOtaPolicy(getActivity());
		OtaBroadCastReceiver.bindServiceInvoked();
	}

	/**
	 * <pre>
	 * desc: override view creator
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_install_ab, container, false);
		mNewVersionTitle = (TextView) rootView.findViewById(R.id.text_new_version);
		mNewVersionNumber = (TextView) rootView.findViewById(R.id.text_new_version_number);
		mNewVersionContent = (TextView) rootView.findViewById(R.id.text_new_version_content);
		mNewVersionText = (TextView) rootView.findViewById(R.id.text_new_version_text);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.download_progressbar_Horizontal);
		mStartTolog = (TextView) rootView.findViewById(R.id.start_to_log);
		
        // The zui_text view is hidden only for the ROW region.
        if(SysProp.getRegion().equals(SysProp.Region.ROW)){
            rootView.findViewById(R.id.zui_text).setVisibility(View.GONE);
        }
		
		// The logo may be absent, hence the null check, and casting a non-animation background to
		// AnimationDrawable throws; any failure is only printed so the rest of the view still gets
		// built.
		try {
			ImageView img = (ImageView)rootView.findViewById(R.id.zui_logo);
			if(img != null) {
				img.setBackgroundResource(R.drawable.logo_anim);
				AnimationDrawable anim = (AnimationDrawable)img.getBackground();
				anim.start();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		mStartTolog.setText(getText(R.string.update_log));
		mStartTolog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				startActivity(new Intent(getActivity(), LogActivity.class));
			}
		});
		mRebootBtn = (Button) rootView.findViewById(R.id.btn_reboot);
		mRebootBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				Intent dialogIntent = new Intent(FragInstallAB.this.getActivity().getApplicationContext(), OtaDialogActivity.class);
				dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle bundle = new Bundle();
				bundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_INSTALL_WARNING_DIALOG);
				dialogIntent.putExtras(bundle);
				// Started from the fragment here, but the new task flag is still set on the
				// intent.
				FragInstallAB.this.startActivity(dialogIntent);
			}
		});
		// Installing is the initial title; onStart may replace it with the complete or low-battery
		// text.
		mNewVersionTitle.setText(R.string.Installing_text);
		mNewVersionTitle.setTextColor(getActivity().getColor(R.color.ota_dialog_title_text_color));
		showPackageInfoText(mNewVersionNumber, mNewVersionContent);
		return rootView;
	}

	@Override
	protected void registerMyListenIntent(IntentFilter intentFilter) {
		intentFilter.addAction("localintent.package.verify.success");
		intentFilter.addAction("localintent.package.verify.error");
		intentFilter.addAction("localintent.battery.low");
		intentFilter.addAction("localintent.battery.ok");
		intentFilter.addAction("localintent.install.pause");
		intentFilter.addAction("localintent.install.resume");
		intentFilter.addAction("localintent.intstall.progress");
		intentFilter.addAction("localintent.ab.install.need_reboot");
		intentFilter.addAction("localintent.ab.install.error");
		intentFilter.addAction("localintent.ab.install.one.hour");
		intentFilter.addAction("localintent.ab.install.refress.desc");
	}

	@Override
	protected void onMyIntent(Context context, Intent intent) {
		String action = intent.getAction();
		Mylog.d("action "+action);
		// Any broadcast closes the progress dialog once the stored PackageVerified flag is true,
		// even if the verify-success broadcast was missed.
		if(getActivity().getSharedPreferences("otaPackageBrief", Context.MODE_PRIVATE).getBoolean("PackageVerified", false)){
			dissmissProgressDialog();
		}
		// While the policy reports a paused install, a progress broadcast matches none of the
		// later actions and is ignored; a missing percent extra sets the bar to 0.
		if ("localintent.intstall.progress".equals(action) && !mOtaPolicy.isPauseInstall()) {
			Mylog.d("LOCAL_EVT_INSTALL_PROGRESS");
			int percent = intent.getIntExtra("extra.int.progress.percent", 0);
			mProgressBar.setProgress(percent);
		} else if ("localintent.package.verify.success".equals(action)) {
			dissmissProgressDialog();
		} else if ("localintent.package.verify.error".equals(action)) {
			DialogManager.showErrorAndFinishDialogAndBackToInit(getActivity(), R.string.text_package_verify_error);
		} else if ("localintent.battery.ok".equals(action)) {
			if(mOtaPolicy.isInstallComplete()){
				mNewVersionTitle.setText(R.string.text_install_complete_content);
			}else{
				mNewVersionTitle.setText(R.string.Installing_text);		
			}
			// Battery ok clears the pause flag and restores the stored updatePercent, so the bar
			// catches up with progress made while paused.
			mOtaPolicy.setPauseInstall(false);
			mNewVersionTitle.setTextColor(getActivity().getColor(R.color.ota_dialog_title_text_color));
			mProgressBar.setProgress(getActivity().getSharedPreferences("otaPackageBrief", Context.MODE_PRIVATE).getInt("updatePercent", 0));
		} else if ("localintent.battery.low".equals(action)) {
			// Low battery and install pause show the same red message, with the level passed as
			// the literal "30%".
			mNewVersionTitle.setText(this.getString(R.string.low_power,"30%",getString(R.string.battery_saver)));
			mNewVersionTitle.setTextColor(Color.RED);
		} else if ("localintent.install.pause".equals(action)) {
			mNewVersionTitle.setText(this.getString(R.string.low_power,"30%",getString(R.string.battery_saver)));
			mNewVersionTitle.setTextColor(Color.RED);
		} else if ("localintent.install.resume".equals(action)) {
			mNewVersionTitle.setText(R.string.Installing_text);
			mNewVersionTitle.setTextColor(getActivity().getColor(R.color.ota_dialog_title_text_color));
		}else if("localintent.ab.install.need_reboot".equals(action)){
			// The auto-update flag wins and its return skips the nightly-install check; with
			// neither flag set, only the bar and reboot button change.
			mProgressBar.setVisibility(View.GONE);
			mRebootBtn.setVisibility(View.VISIBLE);
			if(mOtaPolicy.getAutoUpdateFlag()){
				mNewVersionText.setVisibility(View.VISIBLE);
				mNewVersionTitle.setText(R.string.one_hour_later_tips);
				mNewVersionTitle.setTextColor(getActivity().getColor(R.color.ota_dialog_title_text_color));
				return;
			}
			if(mOtaPolicy.getmSettingNormalAutoInstall()){
				mNewVersionText.setVisibility(View.VISIBLE);
				mNewVersionTitle.setText(R.string.night_auto_tips);
				mNewVersionTitle.setTextColor(getActivity().getColor(R.color.ota_dialog_title_text_color));
			}
		}else if("localintent.ab.install.error".equals(action)){
			// After the error dialog, resetView shows the bar again and hides the reboot button.
			DialogManager.showErrorAndFinishDialogAndBackToInit(getActivity(), R.string.notify_install_error_text);
			resetView();
		}else if("localintent.ab.install.one.hour".equals(action)){
			// Matches the auto-update branch of need_reboot: one-hour tip, bar hidden, reboot
			// button shown.
			mNewVersionText.setVisibility(View.VISIBLE);
			mNewVersionTitle.setText(R.string.one_hour_later_tips);
			mNewVersionTitle.setTextColor(getActivity().getColor(R.color.ota_dialog_title_text_color));
			mProgressBar.setVisibility(View.GONE);
			mRebootBtn.setVisibility(View.VISIBLE);
		}else if("localintent.ab.install.refress.desc".equals(action)){
			// Only the description text changes here; bar and button stay as they are.
			mNewVersionText.setVisibility(View.VISIBLE);
			mNewVersionTitle.setText(R.string.night_auto_tips);
			mNewVersionTitle.setTextColor(getActivity().getColor(R.color.ota_dialog_title_text_color));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Mylog.d("fragment ab onStart");
		// The view goes back to the installing layout first, so a reboot button left from an
		// earlier state shows again only if the state below calls for it.
		resetView();
		ifPackageInfoIlegalStopAndReset();
		// Unlike FragInstall, the verified flag is read straight from the "otaPackageBrief"
		// preferences, the same key onMyIntent checks.
		if (!getActivity().getSharedPreferences("otaPackageBrief", Context.MODE_PRIVATE).getBoolean("PackageVerified", false)) {
			ServiceController.startVerifyPackage(getActivity());
			showProgressDialog(R.string.progress_dialog_verify_package);
		} else {
			OtaPolicy otaPolicy = OtaPolicyManager.getOtaPolicy(getActivity());
			// A completed install shows the reboot button at once, without touching battery or
			// notifications.
			if(otaPolicy.isInstallComplete()){
				mNewVersionTitle.setText(R.string.text_install_complete_content);
				mNewVersionTitle.setTextColor(getActivity().getColor(R.color.ota_dialog_title_text_color));
				mProgressBar.setVisibility(View.GONE);
				mRebootBtn.setVisibility(View.VISIBLE);
			}else{
				mProgressBar.setProgress(getActivity().getSharedPreferences("otaPackageBrief", Context.MODE_PRIVATE).getInt("updatePercent", 0));
				// The stored percent is shown first; notifications are posted only for a
				// user-started download, the pause one on low battery and the progress one
				// otherwise.
				if(!otaPolicy.isBatteryOkToInstallPackageNow(getActivity())){
					mNewVersionTitle.setText(this.getString(R.string.low_power,"30%",getString(R.string.battery_saver)));
					mNewVersionTitle.setTextColor(Color.RED);
					if(mOtaPolicy.isDownloadByUser()){
						NotificationCenterManager.getNotificationCenter(getActivity()).showABInstallPauseNofication(1);
					}
				}else{
					mNewVersionTitle.setText(R.string.Installing_text);
					mNewVersionTitle.setTextColor(getActivity().getColor(R.color.ota_dialog_title_text_color));
					if(mOtaPolicy.isDownloadByUser()){
						NotificationCenterManager.getNotificationCenter(getActivity()).showABInstallProgressNotification(1);
					}
				}
			}
		}
	}

	@Override
	public void onStop() {
		// Closes any verification dialog before the fragment stops.
		dissmissProgressDialog();
		super.onStop();
	}
	
	/**
	 * Puts the view back in its installing layout: progress bar visible, reboot button hidden.
	 */
	private void resetView(){
		mProgressBar.setVisibility(View.VISIBLE);
		mRebootBtn.setVisibility(View.GONE);
	}

}
