/*
 * Runs the update screen: it shows one of four cached fragments that matches the current update
 * workflow state, and offers a menu for settings, the update log, feedback and a hidden
 * local-package install. onStart registers a local broadcast receiver, requests the workflow state
 * and shows the matching fragment; onStop tells the service side the screen went to the
 * background, unregisters the receiver and removes every cached fragment so the next onStart adds
 * them again. On the first launch, onCreate copies the setup wizard's auto-update choices into the
 * OTA policy.
 */
package com.lenovo.row.ota.core.d.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.ota.R;
import com.lenovo.row.ota.core.a.android.MultiUser;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.device.DeviceInfo;
import com.lenovo.row.ota.core.a.device.DeviceInfoManager;
import com.lenovo.row.ota.core.a.workflow.WorkFlow;
import com.lenovo.row.ota.core.a.workflow.WorkFlowManager;
import com.lenovo.row.ota.core.c.policy.OtaPolicy;
import com.lenovo.row.ota.core.c.policy.OtaPolicyManager;
import com.lenovo.row.ota.core.d.receiver.SendBroadcastHelper;
import com.lenovo.row.ota.core.d.services.ServiceController;
import com.lenovo.row.ota.extra.plugins.avatar.AvatarPlugin;
import com.lenovo.row.ota.utils.SysProp;

import java.io.File;

public class MainActivity extends BaseActivity {
	public static final String UPDATE_SET = "update_set";
	public static final String DEEP_NIGHT_SET = "deep_night_set";

	private FragCheckingServer mFragCheckingServer;
	private FragNewVersionFound mFragNewVersionFound;
	private FragDownloading mFragDownloading;
	private BaseFragment mFragInstall;
	/**
	 * True when the workflow is waiting for a reboot to install; set on each
	 * checkWorkFlowAndShowFrag call and read through getRebootInstallMode.
	 */
	private boolean mIsRebootInstallMode = false;
	/**
	 * Taps counted by clickCountCallBack; at six or more the next menu preparation reveals local
	 * install and resets this to zero.
	 */
	private int mCount = 0;
	LocalBroadcastManager mLocalBroadcastManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Mylog.setAppBaseContext(getApplicationContext());
		Mylog.d("called");
		Mylog.d("smallestScreenWidthDp: " +
				getResources().getConfiguration().smallestScreenWidthDp);
		setTheme(R.style.settingTheme);
		setActionBar();
		// Launches that arrive with this action get an up arrow, which onOptionsItemSelected
		// handles by finishing the activity.
		if("com.lenovo.intent.LenovoOtaClient".equals(this.getIntent().getAction())) {
			ActionBar actionBar = this.getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setContentView(R.layout.activity_main);
		// The secure flag marks that the setup wizard choices have been applied, so this block
		// runs once per device and then writes 1.
		int settingOobe = Settings.Secure.getInt(getContentResolver(), "OTA_OOBE_SET", 0);
		if(settingOobe == 0) {
			// Both settings default to 1 (allowed), so only an explicit non-1 value turns the
			// matching automatic behaviour off.
			int otaWifi = Settings.Global.getInt(getContentResolver(), "setup_wizard_privacy_auto_update", 1);
			int otaKey = Settings.Global.getInt(getContentResolver(), "setup_wizard_privacy_ota_key", 1);
			OtaPolicy policy = OtaPolicyManager.getOtaPolicy(this);
			if(otaWifi != 1) {
				policy.setmSettingNormalAutoDownload(false);
				SendBroadcastHelper.sendBroadcast(this, "com.lenovo.ota.change.wifi.auto", false);
			}
			if(otaKey != 1) {
				policy.setmSettingNormalAutoInstall(false);
				SendBroadcastHelper.sendBroadcast(this, "com.lenovo.ota.change.night.auto", false);
			}
			Settings.Secure.putInt(getContentResolver(), "OTA_OOBE_SET", 1);
		}
	}

	private void checkPermission() {
		// The prompt opens only in the PRC region, when the policy does not force automatic reboot
		// and install, and when the system setting does not yet record a granted permission (1).
		// Because onResume calls this, the check repeats on every return to the screen.
		if(SysProp.getRegion().equals(SysProp.Region.PRC)
				&& !OtaPolicyManager.getOtaPolicy(this).forceAutoRebootAndInstall()
				&& Settings.System.getInt(getContentResolver(), "ota_network_permission", 0) != 1) {
			Intent intent = new Intent(this, OtaDialogActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt(OtaPolicy.MODEM_DIALOG_KEY, OtaPolicy.MODEM_PERMISSION);
            intent.putExtras(bundle);
            // A new-task flag is set because the dialog activity is started as its own task entry.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
		}
	}
	private void setActionBar() {
		Window window = this.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		ActionBar actionBar = this.getActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.menu_back_bg);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setElevation(0);
		actionBar.setTitle(zui.platform.R.string.app_name);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		AvatarPlugin avatarPlugin = new AvatarPlugin(getApplicationContext());
		avatarPlugin.zup101();
		Mylog.d("===============onMenuOpened============="+"called"+menu);
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Mylog.d("===============onPrepareOptionsMenu============="+"called"+menu);
		MenuItem localInstallItem = menu.findItem(R.id.memu_localInstall);
		MenuItem feedbackItem = menu.findItem(R.id.memu_feedback);
		DeviceInfo deviceInfo =DeviceInfoManager.getDeviceInfo(this);
		if (deviceInfo != null){
			String model = deviceInfo.getmOtaModel();
			Mylog.d(model);
			// The feedback entry is hidden only for models whose name contains that code and only
			// in the PRC region.
			if(!TextUtils.isEmpty(model) && model.contains("TB360ZU") && SysProp.getRegion().equals(SysProp.Region.PRC)){
				feedbackItem.setVisible(false);
			}
		}

		if(localInstallItem != null) {
			WorkFlow currentStat = WorkFlowManager.getCurrentStat(this);
			// Local install is offered only when the workflow is idle or checking. For example,
			// six clickCountCallBack calls in the INIT state make the item visible once. The count
			// is then reset, so the item is hidden again at the next preparation unless six more
			// taps arrive.
			if(mCount >= 6 && (currentStat == WorkFlow.INIT || currentStat == WorkFlow.CHECKING_NEW_VERSION )){
				localInstallItem.setVisible(true);
				mCount = 0;
			} else {
				localInstallItem.setVisible(false);
			}
		}
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Mylog.d("===============onNewIntent============="+"called");
		// Extra value 1 refreshes the screen after closing any dialog still on show; value 2 only
		// calls the plugin; any other value, including a missing extra (0), does nothing.
		int key = intent.getIntExtra("ota_notify", 0);
		if(key == 1) {
			Mylog.d("===============onNewIntent========2222====="+"called");
			AlertDialog dialog = DialogManager.getLastShowDialog();
			if(dialog != null) {
				dialog.dismiss();
			}
			checkWorkFlowAndShowFrag();
		}
		if(key == 2){
			AvatarPlugin plugin = new AvatarPlugin(this);
			plugin.zup106();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Mylog.d("===============onCreateOptionsMenu============="+"called");
		getMenuInflater().inflate(R.menu.ota_setting_menu, menu);
		MenuItem logItem = menu.findItem(R.id.memu_update_log);
		// The resource title has its '>' characters removed before it is shown as a menu title.
		logItem.setTitle(this.getString(R.string.update_log).replace(">",""));
		setMenuBackground();
		// Local install always starts hidden; only onPrepareOptionsMenu can reveal it.
		menu.findItem(R.id.memu_localInstall).setVisible(false);
		return true;
	}
	protected void setMenuBackground(){
		// The factory intercepts inflation of the platform's icon menu item view only; returning
		// null for any other name leaves those views to the default inflater.
		getLayoutInflater().setFactory( new LayoutInflater.Factory() {

			@Override
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				if ( name.equalsIgnoreCase( "com.android.internal.view.menu.IconMenuItemView" ) ) {
					try {
						LayoutInflater inflater = getLayoutInflater();
						final View view = inflater.createView( name, null, attrs );

						// The background colour is applied in a posted message, so it runs after
						// the view has been returned and attached rather than during inflation.
						new Handler().post( new Runnable() {
							@Override
							public void run() {
								view.setBackgroundColor(
										getResources().getColor(R.color.menu_background));
							}
						} );
						return view;
					}
					catch ( InflateException e ) {
						e.printStackTrace();
					}
					catch ( ClassNotFoundException e ) {
						e.printStackTrace();
					}
				}
				return null;
			}
		} );
	}

	/**
	 * Opens the settings screen with the given set_type key, clearing the task it lands in.
	 */
	public void startActivity(String typekey) {
		Intent intent = new Intent();
		intent.setClass(getBaseContext(), MenuSettingsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("set_type", typekey);
		startActivity(intent);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.update_settings:
				AvatarPlugin avatarPlugin = new AvatarPlugin(getApplicationContext());
				avatarPlugin.zup102(0x1);
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), MenuSettingsActivity.class);
				intent.putExtra("set_type", UPDATE_SET);
				startActivity(intent);
				break;
			case R.id.memu_localInstall:
				checkLocalOtaPackageFile();
				break;
			case R.id.memu_update_log:
				AvatarPlugin plugin =  new AvatarPlugin(getApplicationContext());
				plugin.zup102(0x2);
				startActivity(new Intent(this,LogActivity.class));
				break;
			case R.id.memu_feedback:
				// The feedback action may have no handler on the device; the try block catches a
				// failed launch, and the plugin call then runs only after a successful launch.
				try {
					startActivity(new Intent("com.tblenovo.center.action.feedback"));
					AvatarPlugin feedbackPlugin = new AvatarPlugin(getApplicationContext());
					feedbackPlugin.zup102(0x3);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case android.R.id.home: {
				MainActivity.this.finish();
				// Returning false here skips the superclass handling after the activity has been
				// asked to finish.
				return false;
			}
		}

		return super.onOptionsItemSelected(item);
	}
	private void checkLocalOtaPackageFile() {
		File sdcardDir = Environment.getExternalStorageDirectory();
		// Local install looks only for a file named ota.zip at the root of external storage; if it
		// is present, the A/B local install service is started.
		File file = new File(sdcardDir, "ota.zip");
		if(!file.exists()) {
			DialogManager.showNotifyNoExistInstallFileWarningMessage(this);
		} else {
			ServiceController.startABLocalInstalling(this);
		}
	}

	void checkWorkFlowAndShowFrag() {
		WorkFlow stat = WorkFlowManager.getCurrentStat(this);
		Mylog.d("checkWorkFlowAndShowFrag() stat " + stat);
		OtaPolicy policy = OtaPolicyManager.getOtaPolicy(getApplicationContext());
		// Reboot-install mode is stored before the fragment is swapped, so getRebootInstallMode
		// already matches the new state while that fragment transaction runs.
		if (stat == WorkFlow.REBOOT_INSTALL || (stat == WorkFlow.AB_COMPLETE  && !policy.isInstallComplete())) {
			mIsRebootInstallMode = true;
		} else {
			mIsRebootInstallMode = false;
		}
		// Fragment chosen per state: DOWNLOADING shows downloading; VERIFY_PACKAGE, CHECK_BATTERY,
		// AB_INSTALLING, or AB_COMPLETE with install complete show install. Every other state
		// shows the checking screen, including REBOOT_INSTALL and AB_COMPLETE with install not yet
		// complete.
		if(stat == WorkFlow.DOWNLOADING) {
			showDownloadingFrag();
		} else if(stat == WorkFlow.VERIFY_PACKAGE || stat == WorkFlow.CHECK_BATTERY || stat == WorkFlow.AB_INSTALLING
				||(stat == WorkFlow.AB_COMPLETE && policy.isInstallComplete())) {
			showInstallFrag();
		} else {
			showFragCheckingNewVersion();
		}
	}
	boolean getRebootInstallMode() {
		return mIsRebootInstallMode;
	}
	void clickCountCallBack(){
		mCount++;
	}
	void showFragNewVersionFound() {
		Mylog.d("showFragNewVersionFound");
		// Each show method creates its fragment once and reuses it. It commits with state loss
		// allowed, so broadcasts can switch screens even after the activity state has been saved.
		if(mFragNewVersionFound == null) {
			mFragNewVersionFound = new FragNewVersionFound();
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.fragementContainer, mFragNewVersionFound);
		ft.commitAllowingStateLoss();
	}
	void showFragCheckingNewVersion() {
		Mylog.d("showFragCheckingNewVersion");
		if(mFragCheckingServer == null) {
			mFragCheckingServer = new FragCheckingServer();
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.fragementContainer, mFragCheckingServer);
		ft.commitAllowingStateLoss();
	}
	void showDownloadingFrag() {
		Mylog.d("showDownloadingFrag");
		if(mFragDownloading == null) {
			mFragDownloading = new FragDownloading();
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.fragementContainer, mFragDownloading);
		ft.commitAllowingStateLoss();
	}
	void showInstallFrag() {
		Mylog.d("showInstallFrag");
		if(mFragInstall == null) {
            // The A/B or classic install fragment is chosen only when first created; later policy
            // changes do not swap the cached instance.
            OtaPolicy policy = OtaPolicyManager.getOtaPolicy(MainActivity.this.getApplication());
			if(policy.isABUpdate()) {
				mFragInstall = new FragInstallAB();
			} else {
				mFragInstall = new FragInstall();
			}
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.fragementContainer, mFragInstall);
		ft.commitAllowingStateLoss();
	}

	@Override
	protected void onDestroy() {
		Mylog.d("called");
		super.onDestroy();
		// The null check covers a destroy without any earlier onStart, when the manager was never
		// fetched.
		if (mLocalBroadcastManager != null) {
			mLocalBroadcastManager.unregisterReceiver(mReceiver);
		}
	}

	/**
	 * A single receiver instance is registered in onStart and unregistered in onStop, so the two
	 * calls must stay paired.
	 */
	BroadcastReceiver mReceiver = new MyLocalBroadcastReceiver();
	@Override
	protected void onStart() {
		Mylog.d("called");
		// A secondary user gets finish() called, but the rest of onStart still runs, including
		// receiver registration, so onStop can still unregister it.
		if(!MultiUser.isUnderPrimaryUser(this)) {
			Mylog.w("Not primary user, exit!!!");
			this.finish();
		}
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction("otaintent.check.workflow.and.showfrag");
		filter.addAction("localintent.finish.activity");

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		// The receiver is registered before the state request below, so a refresh broadcast sent
		// in reply to that request can reach this screen.
		mLocalBroadcastManager.registerReceiver(mReceiver, filter);

		SendBroadcastHelper.sendBroadcast(this, "com.lenovo.ota.get.workflow");
		checkWorkFlowAndShowFrag();
		// Paired with the background notification sent in onStop.
		SendBroadcastHelper.sendBroadcast(this, "com.lenovo.ota.notify.foreground");
	}

	@Override
	protected void onPause() {
		Mylog.d("called");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Mylog.d("called");
		super.onResume();
		checkPermission();
	}

	@Override
	protected void onStop() {
		Mylog.d("called");
		SendBroadcastHelper.sendBroadcast(this, "com.lenovo.ota.notify.background");
		mLocalBroadcastManager.unregisterReceiver(mReceiver);
		// Removing every cached fragment lets the next onStart add the correct one again from the
		// current workflow state; the instances stay in their fields for reuse.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if(mFragCheckingServer != null) {
			ft.remove(mFragCheckingServer);
		}
		if(mFragNewVersionFound != null) {
			ft.remove(mFragNewVersionFound);
		}
		if(mFragDownloading != null) {
			ft.remove(mFragDownloading);
		}
		if(mFragInstall != null) {
			ft.remove(mFragInstall);
		}
		ft.commitAllowingStateLoss();
		super.onStop();
	}

	/**
	 * Handles two local actions: one re-runs the state-to-fragment mapping, the other closes the
	 * screen.
	 */
	class MyLocalBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Mylog.d(action);
			if("otaintent.check.workflow.and.showfrag".equals(action)) {
				checkWorkFlowAndShowFrag();
			}
			if("localintent.finish.activity".equals(action)) {
				MainActivity.this.finish();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only the night bits of uiMode are checked. A change to day or night sets the app-wide
		// default mode and recreates the activity; an undefined night mode leaves it unchanged.
		switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
			case Configuration.UI_MODE_NIGHT_NO:
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
				recreate();
				break;
			case Configuration.UI_MODE_NIGHT_YES:
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
				recreate();
				break;
			default:
				break;
		}
	}
}
