/*
 * Drives start-up from the license check to the next screen. onPostCreate either skips licensing
 * or runs LicenseChecker, whose callbacks choose between the company splash (initialize), company
 * registration, device-unlink dialogs or exiting the process. On the splash, the continue button
 * leads to askForPermissions, then onRequestPermissionsResult, then start, which may first offer a
 * pending backup restore before CheckFilesActivity opens. The fields companyImage, company and
 * selectedDevice are filled along this path and read by later callbacks.
 */
package de.calvania.specialpro.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.check.CheckFilesActivity;
import de.calvania.specialpro.application.BaseActivity;
import de.calvania.specialpro.backup.BackupUtils;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.dialogs.LicenseExpiredDialog;
import de.calvania.specialpro.dialogs.RestoreDialog;
import de.calvania.specialpro.dialogs.RestoreErrorDialog;
import de.calvania.specialpro.models.Company;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.Module;
import de.calvania.specialpro.utils.license.License;
import de.calvania.specialpro.utils.license.LicenseChecker;
import de.calvania.specialpro.utils.license.Response;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 *	Entry activity: checks the license, shows the company splash screen,
 *	asks for the required permissions and continues to the next activity.
 *
 */
public final class LauncherActivity extends BaseActivity implements LicenseChecker.OnLicensingListener, View.OnClickListener, RestoreDialog.RestoreBackupListener, RestoreErrorDialog.RestoreErrorListener {

	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult inspects the grant
	 * results only when this code comes back.
	 */
	private static final int PERMISSION_REQUEST_ID = 0x7F000001;       // Just some magic number

	private ImageView companyImage;
	private Company company;
	/**
	 * Device chosen in the quota dialog. The empty string means nothing was chosen, and both the
	 * unlink button and the retry in onUnlinkFail branch on that. It keeps its value across
	 * dialogs for the life of the activity.
	 */
	private String selectedDevice = "";
	private final String[] permissions = {
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.WAKE_LOCK,
			Manifest.permission.INTERNET,
			Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.ACCESS_FINE_LOCATION
	};
	/**
	 * Entries of the array above that are not yet granted. It is rebuilt on each askForPermissions
	 * call and guarded by its own monitor, which the result callback also takes.
	 */
	private final LinkedList<String> missingPermissions = new LinkedList<String>();
	private final Logger log = Logger.getLogger(this.getClass());

	@Override
	protected void onPostCreate(Bundle savedInstanceState){
		super.onPostCreate(savedInstanceState);
        // With licensing off, the check is skipped and onValidLicense runs at once. Otherwise a
        // license is generated if none is available, or loaded, and LicenseChecker reports back
        // through the listener methods below.
        if(!Module.isLicenseEnabled()) {
            onValidLicense(LicenseChecker.LicenseAction.CHECK);
        } else {
            License lic = License.getInstance(this);
            if (!lic.licenseAvailable()) {
                lic.generate(new License.LicenseListener() {
                    @Override
                    public void onLicenseGenerated(License l) {
                        new LicenseChecker(l, LauncherActivity.this, LicenseChecker.LicenseAction.CHECK).execute();
                    }
                });
            } else {
                lic.load();
                new LicenseChecker(lic, LauncherActivity.this, LicenseChecker.LicenseAction.CHECK).execute();
            }
        }
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		log.info("Activity Started");
	}
	
	/**
	 * Shows the company splash screen and loads the stored company.
	 */
	private void initialize(){
		setContentView(R.layout.activity_company_splash);
		findViewById(R.id.btn_continue).setOnClickListener(this);
		companyImage = (ImageView) findViewById(R.id.icon);
		companyImage.setOnClickListener(this);

		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			companyImage.setImageBitmap(Company.loadImg(Company.LANDSCAPE, this));
		else
			companyImage.setImageBitmap(Company.loadImg(Company.PORTRAIT, this));

		findViewById(R.id.imageLayout).setBackgroundColor(Settings.getInstance().getBackgroundColor());
		// The loaded company is what showAd reads when the image is tapped.
		company = VTMLocalDataSource.getInstance().loadCompany();
	}

	@SuppressLint("NewApi")
	public void askForPermissions() {
		synchronized(missingPermissions) {
			// Runtime permissions exist from API 23. Below that, missingPermissions stays empty
			// and start runs directly; above it, start waits for onRequestPermissionsResult
			// whenever something was requested.
			if (Build.VERSION.SDK_INT >= 23) {
				missingPermissions.clear();
				for (String permission : permissions) {
					if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
						missingPermissions.add(permission);
						Log.d("MissingPermission", permission);
					}
				}

				if (!missingPermissions.isEmpty()) {
					requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), PERMISSION_REQUEST_ID);
				}
			}

			if (missingPermissions.isEmpty())
				start();
		}
	}

	/**
	 * Called once all permissions are granted. Handles a pending backup
	 * restoration and then starts the next activity.
	 */
	private void start(){
		Settings set = Settings.getInstance();

		// A pending backup with a backup on hand opens RestoreDialog, whose callbacks continue the
		// flow. Without a backup, onIgnoreRestoration clears the flag and start-up goes on.
		if(set.getBackupIsPending()) {

			if (BackupUtils.hasBackup())
				new RestoreDialog(this, this).show();
			else
				onIgnoreRestoration();

		} else {

			// onRestoreBackup sets the performed flag just before restarting. This branch
			// therefore runs once on the next launch: it reports success and resets the flag, and
			// it disables updates unless an update setting was already made.
			if(set.getBackupPerformed()) {
				set.setBackupPerformed(false);
				if(!set.getUpdatesSet()){
					set.setUpdatesDisabled();
				}
				set.save();
				Toast.makeText(this, R.string.success_to_restore_backup, Toast.LENGTH_LONG).show();
			}

			continueNextActivity();

		}
	}

	private void continueNextActivity() {
		startActivity(new Intent(this, CheckFilesActivity.class));
		// Finishing removes the launcher from the back stack, so pressing back in
		// CheckFilesActivity does not return here.
		finish();
	}

	@Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
		synchronized(missingPermissions) {
			// isGranted starts true, so a different request code or an empty result array leads to
			// start. A single denial turns it false: results [GRANTED, DENIED] give true & false =
			// false, so only a toast is shown and the user stays on the splash to press continue
			// again.
			boolean isGranted = true;
			if (requestCode == PERMISSION_REQUEST_ID) {
				for (int i = 0; i < grantResults.length; i++) {
					isGranted &= (grantResults[i] == PackageManager.PERMISSION_GRANTED);
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
						Log.d("MissingPermissionResult", permissions[i]);
				}
			}

			if (isGranted)
				start();
			else
				Toast.makeText(this, R.string.no_permissions, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override public void onConfigurationChanged(Configuration config){
		super.onConfigurationChanged(config);

		// companyImage is null until initialize has run, for example during the license check, so
		// the NullPointerException is caught and logged.
		try{
			if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				companyImage.setImageBitmap(Company.loadImg(Company.LANDSCAPE, this));
			else
				companyImage.setImageBitmap(Company.loadImg(Company.PORTRAIT, this));
		} catch(NullPointerException e){
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// No menu is inflated here.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/*
		license listeners
	 */


	@Override public void onValidLicense(@NonNull LicenseChecker.LicenseAction action) {
		android.util.Log.d("license", "onValidLicense");
		// Shows the splash if the company is configured; otherwise it hands over to
		// CompanyRegisterActivity and closes. onError and onInternalServerError also route failed
		// CHECKs here.
		if(Settings.getInstance().getCompanyIsConfigured()) {
			Log.i("LauncherActivity", "initialize");
			initialize();
		} else {
			Log.i("LauncherActivity", "CompanyRegisterActivity");
			startActivity(new Intent(this, CompanyRegisterActivity.class));
			finish();
		}
	}

	@Override public void onLicenseQuoteOver(@NonNull final Response response, @NonNull final License license) {
		android.util.Log.d("license", "onLicenseQuoteOver");
		try {
			// Each entry of the server's device array adds its device field, or an empty string
			// when that field is absent, as a choice in the dialog.
			final List<String> devicesList = new ArrayList<>();
			JSONArray devicesFromServer = response.getDevices();

			for (int i = 0; i < devicesFromServer.length(); i++)
				devicesList.add(devicesFromServer.getJSONObject(i).optString("device", ""));

			// invalidate runs every time this dialog is built, including the reopen from the
			// unlink button.
			license.invalidate();
			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(R.string.license_exhausted)
					.setSingleChoiceItems(devicesList.toArray(new String[devicesList.size()]), -1, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedDevice = devicesList.get(which);
						}
					})
					.setNeutralButton(R.string.contact_support, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("message/rfc822");
							intent.putExtra(Intent.EXTRA_EMAIL,   new String[]{"support@mail.example"});
							intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.licensing));
							startActivity(Intent.createChooser(intent, getString(R.string.send_to_email)));
						}
					})
					.setPositiveButton(R.string.opt_unlink, new OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, int which) {
							// Pressing unlink with no device selected reopens this same dialog
							// with the same response, so the user stays here until they pick a
							// device or cancel. A pick starts an UNLINK check for that device.
							if (!selectedDevice.equals("")) {
								new LicenseChecker(license, LauncherActivity.this, LicenseChecker.LicenseAction.UNLINK, selectedDevice).execute();
							} else {
								onLicenseQuoteOver(response, license);
							}
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.opt_cancel, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Cancel ends the whole process, not just this activity.
							System.exit(0);
						}
					})
					.show();
		} catch(JSONException e){
			e.printStackTrace();
		}
	}

    @Override
    public void onDemoTimeExpired() {

    }

    @Override public void onUnlinkFail(Response response, final License lic) {
		android.util.Log.d("license", "onUnlinkFail");
		// Retry repeats the unlink while a device is still selected, otherwise it falls back to a
		// plain CHECK. Cancel shows a second dialog whose OK ends the process.
		AlertDialog.Builder alert = alertDialog(getString(R.string.try_check_again));

		alert.setPositiveButton(R.string.btn_retry, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!selectedDevice.equals("")) {
					new LicenseChecker(lic, LauncherActivity.this, LicenseChecker.LicenseAction.UNLINK, selectedDevice).execute();
				} else {
					new LicenseChecker(lic, LauncherActivity.this, LicenseChecker.LicenseAction.CHECK).execute();
				}
				dialog.dismiss();
			}
		});

		alert.setNegativeButton(R.string.cancel, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog(getString(R.string.only_start_with_licence))
						.setPositiveButton(R.string.ok, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								System.exit(0);
							}
						})
						.show();
			}
		});

		alert.show();
		// The license is invalidated right after the dialog is shown. The dialog is not
		// cancelable, so one of its buttons must be used.
		lic.invalidate();
	}

	@Override public void onError(Response response, License license){
		android.util.Log.d("license", "onMalformedUrl");
		errorToast();

		// Errors are handled per action. A failed UNLINK goes to the unlink failure dialog; a
		// failed CHECK is treated as valid so start-up continues; an LTL change discards the
		// license and passes License.getInstance(this) to onLTLError.
		switch(response.getAction()){

			case UNLINK:
				license.invalidate();
				onUnlinkFail(response, license);
				break;

			case CHECK:
				onValidLicense(response.getAction());
                break;

			case ENABLE_LTL:
			case DISABLE_LTL:
				license.discard();
				onLTLError(response, License.getInstance(this));
                break;

            default:
                break;

		}
	}

	@Override public void onInternalServerError(LicenseChecker.LicenseAction action, License license) {
		android.util.Log.d("license", "onInternalServerError");
		errorToast();

		// Only UNLINK gets a dialog, and it receives a null response here; any other action
		// continues as a valid CHECK.
		if(action == LicenseChecker.LicenseAction.UNLINK){
			onUnlinkFail(null, license);
			license.invalidate();
		} else
			onValidLicense(LicenseChecker.LicenseAction.CHECK);
	}

	@Override public void onMaxUnlinksReached() {
		android.util.Log.d("license", "onMaxUnlinksReached");
		// OK only finishes this activity; no further license check follows.
		alertDialog(getString(R.string.max_unlinks_reached))
				.setPositiveButton(R.string.ok, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}

				})
				.show();
	}

	@Override
	public void onLicenseExpired(Response response, License license) {
		new LicenseExpiredDialog(this).show();
	}

	@Override public void onLTLError(Response response, License license) {

	}

	public void errorToast(){
		Toast.makeText(this, R.string.connectivity_error, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shared builder for license messages: titled and non-cancelable, with the buttons and the
	 * show() call left to the caller.
	 */
	public AlertDialog.Builder alertDialog(String msg){
		return new AlertDialog.Builder(this)
				.setTitle(R.string.licensing)
				.setMessage(msg)
				.setCancelable(false);
	}
	
	private void showAd() {
		// Hands the company URL to an ACTION_VIEW intent and closes the launcher, so the
		// permission step is not reached.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(company.getUrl())));
		finish();
	}

	@Override public void onClick(View v) {
		switch(v.getId()){
			// Continue starts the permission step; tapping the company image opens the company
			// link instead.
			case R.id.btn_continue:
				askForPermissions();
				break;
			case R.id.icon:
				showAd();
				break;
		}
	}

	/*
		Listeners for restore server backup dialog
	 */

	@Override public void onRestoreBackup() {
		// On success the pending flag is cleared and the performed flag set, so the relaunch
		// reports success in start. The launch activity is then started as a new task and the
		// process ends. On failure, RestoreErrorDialog offers retry or ignore, and both are routed
		// back to this class.
		BackupUtils.restoreData(this, new BackupUtils.ThreadListener() {
			@Override public void onBackupEnded(boolean success) {
				if(success) {
					Settings sett = Settings.getInstance();
					sett.setBackupIsPending(false);
					sett.setBackupPerformed(true);
					// The restore replaced the settings file. Reloading it first makes the save
					// keep the restored settings beside the flags.
					getSharedPreferences("Calvania", MODE_MULTI_PROCESS).getAll();
					sett.save();

					// Restart the app
					Intent mStartActivity = Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());
					startActivity(mStartActivity);
					System.exit(0);
				} else {
					new RestoreErrorDialog(LauncherActivity.this, LauncherActivity.this).show();
					// The toast is guarded so an exception while showing it does not escape the
					// restore callback.
					try {
						Toast.makeText(LauncherActivity.this, R.string.failed_to_restore_backup, Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override public void onBackUpDiscarded() {
		// onIgnoreRestoration already starts the next activity and calls finish. finish does not
		// stop this method, so the settings below are still written afterwards.
		onIgnoreRestoration();

		Settings set = Settings.getInstance();
		set.setUpdatesDisabled();
		set.save();
	}

	@Override public void onRetryRestoration() {
		onRestoreBackup();
	}

	/**
	 * Clears the pending flag and disables updates before leaving, so a later start does not offer
	 * the restore again.
	 */
	@Override public void onIgnoreRestoration() {
		Settings sett = Settings.getInstance();
		sett.setBackupIsPending(false);
		sett.setUpdatesDisabled();
		sett.save();
		continueNextActivity();
	}

}
