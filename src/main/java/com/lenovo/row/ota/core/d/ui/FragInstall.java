/*
 * Runs the install screen for a downloaded update package. onCreateView wires the install and
 * backup buttons. onStart then either starts package verification behind a progress dialog with
 * install disabled, or goes straight to a battery check. onMyIntent reacts to the resulting local
 * broadcasts: a verified package leads to a battery check, and the battery result enables or
 * disables install and sets the warning text. The isRow field is set once in onCreateView and read
 * later by the backup button's click handler.
 */
package com.lenovo.row.ota.core.d.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.ota.R;
import com.lenovo.row.ota.core.a.android.MySystemProp;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.c.ui.tool.UiStringUtil;
import com.lenovo.row.ota.core.d.services.ServiceController;
import com.lenovo.row.ota.utils.SysProp;

public class FragInstall extends BaseFragment {

	private Button mButtonInstall;
	private Button mButtonBackup;
	private TextView mTextNewVersionNumber;
	private TextView mTextNewVersionContent;
	private TextView mInstallTextWarning;
	private TextView mNewVersionTitle;
	ProgressDialog mCheckingProgressDialog;
	private ImageView mDivideImg;
	/**
	 * True for a "row" region, or for no region and a product name without "prc"; the backup click
	 * handler reads it, so onCreateView must set it before any click.
	 */
	private boolean isRow = false;

	/**
	 * <pre>
	 * desc: override view creator
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_install, container, false);
		mButtonInstall = (Button) rootView.findViewById(R.id.install_btnInstall);
		mButtonBackup = (Button) rootView.findViewById(R.id.backup_btnBackup);

		mTextNewVersionNumber = (TextView) rootView.findViewById(R.id.text_new_version_number);
		mTextNewVersionContent = (TextView) rootView.findViewById(R.id.text_new_version_content);

		mInstallTextWarning = (TextView) rootView.findViewById(R.id.install_textWarning);
		
		mNewVersionTitle = (TextView) rootView.findViewById(R.id.text_new_version);
		OtaPolicy mOtaPolicy=OtaPolicyManager.getOtaPolicy(getActivity());
		// Only a high-level package replaces the title; otherwise the layout's own title text
		// stays.
		if(mOtaPolicy.isHigLevelOtaPackage()){
			mNewVersionTitle.setText(R.string.text_new_important_version);
		}
		
		mDivideImg = (ImageView) rootView.findViewById(R.id.backup_install_divide);
		OtaPolicy policy = OtaPolicyManager.getOtaPolicy(getActivity());
		// Whether the cloud sync app is available, which decides backup-button visibility for
		// non-ROW devices.
		boolean backupInstalled = policy.isPackageAvilible(getActivity(), "com.lenovo.leos.cloud.sync");

		// without a region property, fall back to the build product name
		String region = MySystemProp.getInstance().getProperty("ro.odm.lenovo.region", "none");
		// A region of "none" means the property is absent; for example a product "abc_prc" gives
		// isRow false and "abc" gives true, while a set region is ROW only when it is exactly
		// "row".
		if (region.equals("none")) {
			if (SysProp.get("ro.build.product", "none").contains("prc")) {
				isRow = false;
			} else {
				isRow = true;
			}
		}else{
			if (region.equals("row")) {
				isRow = true;
			} else {
				isRow = false;
			}
		}
		// Hidden only when both are false; ROW devices keep the button because it opens the system
		// backup settings rather than the sync app.
		if (!backupInstalled && !isRow) {
			mButtonBackup.setVisibility(View.GONE);
			mDivideImg.setVisibility(View.GONE);
		}

		mButtonBackup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View buttonView) {
				Intent intent = new Intent();
				// ROW targets a settings activity by explicit class name; otherwise the sync app
				// is reached by its launch action.
				if (isRow) {
					intent.setClassName("com.android.settings", "com.android.settings.Settings$PrivacySettingsActivity");
				} else {
					intent.setAction("com.lenovo.leos.cloud.sync.intent.action.LAUNCH");
				}
				startActivity(intent);
			}
		});

		mButtonInstall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View buttonView) {
				Intent dialogIntent = new Intent(FragInstall.this.getActivity().getApplicationContext(), OtaDialogActivity.class);
				// The activity is started from the application context, not an activity, so
				// Android requires a new task flag.
				dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle bundle = new Bundle();
				// FragInstallAB's reboot button sends the same dialog kind to the same activity.
				bundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_INSTALL_WARNING_DIALOG);
				dialogIntent.putExtras(bundle);
				FragInstall.this.getActivity().getApplicationContext().startActivity(dialogIntent);

			}
		});
		return rootView;
	}

	@Override
	protected void registerMyListenIntent(IntentFilter intentFilter) {
		intentFilter.addAction("localintent.package.verify.success");
		intentFilter.addAction("localintent.package.verify.error");
		intentFilter.addAction("localintent.battery.low");
		intentFilter.addAction("localintent.battery.ok");
		intentFilter.addAction("localintent.package.reboot.install");
		intentFilter.addAction("localintent.package.reboot.install.error");
	}

	@Override
	protected void onMyIntent(Context context, Intent intent) {
		String action = intent.getAction();
		// Verification success closes the dialog and starts the battery check, whose ok or low
		// broadcast then sets the install button's state.
		if ("localintent.package.verify.success".equals(action)) {
			dissmissProgressDialog();
			ServiceController.startCheckBattery(getActivity());
		} else if ("localintent.package.verify.error".equals(action)) {
			DialogManager.showErrorAndFinishDialogAndBackToInit(getActivity(), R.string.text_package_verify_error);
		} else if ("localintent.battery.ok".equals(action)) {
			// Install is enabled only after a battery-ok result; a package that needs a backup
			// gets the wipe-data warning in red.
			mButtonInstall.setEnabled(true);
			if (OtaPackageManager.getLastSavedPackageInfo(getActivity()).getNeedBackup()) {
				mInstallTextWarning.setText(R.string.text_wipedata_warning);
				mInstallTextWarning.setTextColor(Color.RED);
			} else {
				mInstallTextWarning.setText(R.string.text_install_warning);
			}
		} else if ("localintent.battery.low".equals(action)) {
			mButtonInstall.setEnabled(false);
			// The required level comes from the policy and is formatted as a percent string under
			// the low-battery title.
			int requiredBattery = OtaPolicyManager.getOtaPolicy(getActivity()).requriedBattery();
			UiStringUtil string = new UiStringUtil(getActivity());
			mInstallTextWarning.setText(getString(R.string.text_install_battery_low_title)+"\n"+getString(R.string.text_install_lowbattery, string.getPercentString(requiredBattery)));
		} else if ("localintent.package.reboot.install.error".equals(action)) {
			DialogManager.showErrorAndFinishDialogAndBackToInit(getActivity(), R.string.text_update_package_file_error);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Package info is validated before its verified flag is read below.
		ifPackageInfoIlegalStopAndReset();
		if (!OtaPackageManager.getLastSavedPackageInfo(getActivity()).ismPackageVerified()) {
			ServiceController.startVerifyPackage(getActivity());
			showProgressDialog(R.string.progress_dialog_verify_package);
			// Stays disabled until a battery-ok broadcast arrives after verification.
			mButtonInstall.setEnabled(false);
		} else {
			ServiceController.startCheckBattery(getActivity());
		}
		// Package text is shown in both branches, whether or not verification is pending.
		showPackageInfoText(mTextNewVersionNumber, mTextNewVersionContent);
	}

	/**
	 * <pre>
	 * desc: when this fragment stops
	 */
	@Override
	public void onStop() {
		// The progress dialog is dismissed before the fragment stops, so it is not left on screen.
		dissmissProgressDialog();
		super.onStop();
	}

}
