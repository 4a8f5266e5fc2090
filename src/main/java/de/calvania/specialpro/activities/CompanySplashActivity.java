/*
 * Runs the launch sequence: it applies the configured locale, handles a pending restore, then asks
 * for the runtime permissions. Once they are granted it loads the local data source on a
 * background task and either opens company registration or shows the splash screen. The splash
 * screen checks the installation and the license, and then enables the continue button. That
 * button offers a backup restore if one exists and then hands over to CheckFilesActivity. License
 * results arrive through the LicenseChecker.OnLicensingListener callbacks, which either enable the
 * button, retry, or end the activity or the process.
 */
package de.calvania.specialpro.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.check.CheckFilesActivity;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.backup.BackupUtils;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.dialogs.LicenseExpiredDialog;
import de.calvania.specialpro.dialogs.SimpleProgressDialog;
import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.files.FileBuilder;
import de.calvania.specialpro.models.Company;
import de.calvania.specialpro.models.Configuration;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.license.License;
import de.calvania.specialpro.utils.license.LicenseChecker;
import de.calvania.specialpro.utils.license.Response;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;

import static de.calvania.specialpro.utils.Module.AUTO_ROUTE;
import static de.calvania.specialpro.utils.Module.ELWIS;
import static de.calvania.specialpro.utils.Module.getAppIcon;
import static de.calvania.specialpro.utils.Module.getSplashIcon;
import static de.calvania.specialpro.utils.Module.isAuthentic;
import static de.calvania.specialpro.utils.Module.isLicenseDemoVersion;
import static de.calvania.specialpro.utils.Module.isLicenseEnabled;
import static de.calvania.specialpro.utils.Module.makeMapIntent;

public class CompanySplashActivity extends AppCompatActivity implements LicenseChecker.OnLicensingListener {
	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult only reads grant
	 * results when the code matches it.
	 */
	private static final int PERMISSION_REQUEST_ID = 0x7F000001;
	/**
	 * Every permission the app checks at startup; askForPermissions requests only the subset not
	 * yet granted.
	 */
	private final String[] permissions = new String[]{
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
	 * Permissions still ungranted after the last check; it also serves as the lock shared by
	 * askForPermissions and onRequestPermissionsResult.
	 */
	private final LinkedList<String> missingPermissions = new LinkedList<>();
	private static Logger log = Logger.getLogger(CompanySplashActivity.class);
	/**
	 * Preferences file holding the company_configured flag and the stored background-color used by
	 * configureGui.
	 */
	private SharedPreferences preferences;
	private Company company;
	private ImageView companyImage;
	private RelativeLayout imageLayout;
	private VTMLocalDataSource localDataSource;
	/**
	 * Assigned only in checkLicense, so onActivityResult depends on a license check having run
	 * before its request code comes back.
	 */
	private License lic;
	/**
	 * Device to unlink when the user retries after an unlink failure; an empty string makes the
	 * retry run a plain CHECK instead.
	 */
	private String selectedDevice = "";

	/**
	 * Applies the configured locale to the base resources before any string or layout is loaded,
	 * so the toast and later screens use that language. A backupPerformed flag is set by the
	 * restore path in start() just before the process exits. On the next launch it is cleared
	 * here, and the ELWIS status, update date, country files path, water-level setting and update
	 * setting are reset. After that, permissions are requested and the launch intent goes through
	 * onNewIntent.
	 */
	@SuppressLint("CommitPrefEdits")
	@SuppressWarnings("ConstantConditions")
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Locale loc = Configuration.getInstance().getLanguageLocale();
		Locale.setDefault(loc);

		final android.content.res.Configuration config = new android.content.res.Configuration();
		config.locale = (loc);
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		preferences = Application.getInstance().getSharedPreferences("CalvaniaCharter", Context.MODE_PRIVATE);

		SharedPreferences bpreferences = Application.getInstance().getSharedPreferences("CalvaniaInvalidate", Context.MODE_PRIVATE);

		log.debug("onCreate: backupPerformed: " + bpreferences.getBoolean("backupPerformed", false));

		// Only true on the first launch after a successful restore; apply() clears it so the reset
		// runs once.
		if (bpreferences.getBoolean("backupPerformed", false)) {
			SharedPreferences.Editor bpreferencesEditor = bpreferences.edit();
			bpreferencesEditor.putBoolean("backupPerformed", false);
			bpreferencesEditor.apply();

			Configuration c = Configuration.getInstance();
			c.setElwisStatus(false);
			c.setLastUpdateDate("");
			c.setCountryFilesPath("");
			c.save();

			Settings s = Settings.getInstance();
			s.setPegelEnabled(false);
			s.setUpdatesDisabled();
			s.save();

			Toast.makeText(this, R.string.success_to_restore_backup, Toast.LENGTH_SHORT).show();
		}

		askForPermissions();
		onNewIntent(getIntent());
	}

	/**
	 * Handles ACTION_VIEW both at launch (through onCreate) and when an intent reaches a running
	 * instance. The content is forwarded to the map screen when its MIME type is KML or a generic
	 * octet stream, or when its scheme starts with "http", which also covers https. Any other type
	 * only shows an invalid-route toast. Intents with another action, or with no data, are
	 * ignored.
	 */
	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri data = intent.getData();
			log.info("View %s", data);
			if (data != null) {
				String type = getContentResolver().getType(data);
				boolean kml = "application/vnd.google-earth.kml+xml".equalsIgnoreCase(type);
				boolean oct = "application/octet-stream".equalsIgnoreCase(type);
				if (kml || oct || data.getScheme().toLowerCase().startsWith("http")) {
					log.info("parseUri: " + data);
					Intent mapIntent = makeMapIntent(this);
					mapIntent.setData(data);
					mapIntent.setAction(Intent.ACTION_VIEW);
					// CLEAR_TOP removes the activities above an existing map screen instead of
					// stacking a new one on top of them.
					mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					log.info("AutoRoute enabled: %s", AUTO_ROUTE.isAvailable());
					log.info("Elwis enabled: %s", ELWIS.isAvailable());
					startActivity(mapIntent);
				} else {
					Toast.makeText(this, R.string.route_file_invalid, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Results for request code 8754 go to the license: the authAccount extra when the user
	 * confirmed, otherwise null, for example on cancel.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 8754) {
			String Email = null;
			if (resultCode == RESULT_OK) {
				Bundle bloxy = data.getExtras();
				if (bloxy != null) {
					Email = bloxy.getString("authAccount");
				}
			}

			lic.onResult(Email);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Every path into the data-source load goes through here, from the permission check and from
	 * configureGui when no company is stored.
	 */
	private void continueExecution() {
		new LoadDataSourceTask(this).execute();
	}

	/**
	 * Reloads the splash image so it matches the new orientation. The catch covers the case where
	 * configureGui has not yet bound companyImage and it is still null.
	 */
	@Override public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			loadAppVersionSplashImage(this, companyImage);
		} catch (NullPointerException n) {
			n.printStackTrace();
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Copies the default database files from the assets to the applications directory
	 */
	public static void copyDefaultData(Context context) {
		try {
			File db = FileBuilder.getFile(Country.GERMANY.getDatFileName());
			if (!db.exists()) {
				FileUtils.copyInputStreamToFile(context.getAssets().open("db" + File.separator + Country.GERMANY.getDatFileName()), db);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			File db = FileBuilder.getFile("routes.db");
			if (!db.exists()) {
				FileUtils.copyInputStreamToFile(context.getAssets().open("db" + File.separator + "routes.db"), db);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * ANDs together every grant result for this request. An empty result array, as Android returns
	 * when the request is interrupted, leaves the flag true and execution continues. A single
	 * denial shows the no-permissions toast and leaves the activity waiting.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		boolean preconditionsMeet;
		synchronized (missingPermissions) {
			preconditionsMeet = true;
			if (requestCode == PERMISSION_REQUEST_ID) {
				for (int i = 0; i < grantResults.length; i++) {
					boolean result = grantResults[i] == PackageManager.PERMISSION_GRANTED;
					preconditionsMeet &= result;
					if (!result) {
						log.debug("MissingPermissionResult: %s", permissions[i]);
					}
				}
			}
			if (preconditionsMeet) {
				continueExecution();
			} else {
				Toast.makeText(this, R.string.no_permissions, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Actually starts the application, checks if there is a restore data.
	 */
	@SuppressWarnings("UseSparseArrays")
	private void start() {
		final SharedPreferences bpreferences = Application.getInstance().getSharedPreferences("CalvaniaInvalidate", Context.MODE_PRIVATE);

		boolean restoreData = bpreferences.getBoolean("restoreData", true);
		final Settings s = Settings.getInstance();

		log.debug("onCreate: restoreData "+restoreData);

		if (restoreData) {
			if (BackupUtils.hasBackup()) {
				// The dialog cannot be cancelled, so the user must pick yes or no. Both buttons
				// dismiss it, so the dismiss listener starts CheckFilesActivity in either case.
				AlertDialog.Builder builder =
						new AlertDialog.Builder(this)
								.setCancelable(false)
								.setTitle(R.string.backup_title)
								.setMessage(R.string.backup_found)
								.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, int id) {
										log.info("Restoring data from backup");
										dialog.dismiss();
										// On success, commit() writes the flags to disk
										// synchronously before System.exit ends the process. The
										// relaunched task then finds backupPerformed set in
										// onCreate and skips the prompt, because restoreData is
										// false.
										BackupUtils.restoreData(CompanySplashActivity.this, new BackupUtils.ThreadListener() {
											@Override public void onBackupEnded(boolean success) {
												if (success) {
													SharedPreferences.Editor edit = bpreferences.edit();
													edit.putBoolean("backupPerformed", true);
													edit.putBoolean("restoreData", false);

													log.info("Settings restored from backup");
													edit.commit();

													Intent mainIntent = Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());
													CompanySplashActivity.this.startActivity(mainIntent);
													System.exit(0);
												} else {
													log.error("Failed to restore data from backup");
													try {
														// The catch keeps an error thrown while showing the
														// toast from escaping the restore callback.
														Toast.makeText(CompanySplashActivity.this, R.string.failed_to_restore_backup, Toast.LENGTH_SHORT).show();
													} catch (Throwable t) {
														t.printStackTrace();
													}
												}
											}
										});
									}
								})
								.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										log.info("Backup skipped by user");
										SharedPreferences.Editor edit = bpreferences.edit();
										// Declining also clears restoreData, so the backup prompt
										// never appears again, and it disables updates.
										edit.putBoolean("restoreData", false);
										edit.commit();
										dialog.dismiss();
										s.setUpdatesDisabled();
										s.save();
									}
								}).setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override public void onDismiss(DialogInterface dialog) {
										continueNextActivity();
									}
								});

				builder.setIcon(getAppIcon());
				builder.show();
			} else {
				SharedPreferences.Editor edit = bpreferences.edit();
				edit.putBoolean("restoreData", false);
				edit.commit();
				if (!s.getUpdatesSet()) {
					s.setUpdatesDisabled();
					s.save();
				}
				continueNextActivity();
			}
		} else {
			if (!s.getUpdatesSet()) {
				s.setUpdatesDisabled();
				s.save();
			}
			continueNextActivity();
		}
	}

	/**
	 * Start the Check Files Activity
	 */
	private void continueNextActivity() {
		log.logDeviceInfo();
		Intent nextActivity = new Intent(this, CheckFilesActivity.class);
		startActivity(nextActivity);
		finish();
	}

	/**
	 * Loads the Splash-Image for the given context.
	 *
	 * @param context is the app context
	 */
	@SuppressWarnings("UnnecessaryLocalVariable")
	public static void loadAppVersionSplashImage(Context context, ImageView companyImageView) {
		// Portrait uses the module splash icon and every other orientation uses the fixed
		// landscape drawable. The Glide request skips animation and transformation, loads at
		// immediate priority and caches on disk, so repeated loads on rotation stay cheap.
		int logo;
		int orientation = context.getResources().getConfiguration().orientation;

		if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			logo = getSplashIcon();
		} else {
			logo = R.drawable.ads_calvania_landscape_europe;
		}

		Glide.with(context)
				.load(logo)
				.dontAnimate()
				.dontTransform()
				.priority(Priority.IMMEDIATE)
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(companyImageView);
	}

	/**
	 * Only reached when company_configured is true. If loading the company fails or returns null,
	 * the flag is reset and the data source reloads, and this time LoadDataSourceTask sends the
	 * user to registration. Otherwise the splash image and the stored background colour (white by
	 * default) are shown and the installation check starts.
	 */
	private void configureGui() {
		setContentView(R.layout.activity_company_splash);
		companyImage = findViewById(R.id.icon);
		imageLayout = findViewById(R.id.imageLayout);

		try {
			company = localDataSource.loadCompany();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (company != null) {
			loadAppVersionSplashImage(this, companyImage);

			imageLayout.setBackgroundColor(
					Color.parseColor(preferences.getString("background-color", "#ffffff"))
			);

			validateInstallation();
		} else {
			preferences.edit().putBoolean("company_configured", false).commit();
			continueExecution();
		}
	}

	/**
	 * A failed authenticity check shows a long toast and returns, so the continue button is never
	 * enabled. Without license enforcement the license step is skipped and the button is enabled
	 * directly.
	 */
	private void validateInstallation() {
		boolean isValid = isAuthentic(this);

		if (!isValid) {
			Toast.makeText(CompanySplashActivity.this, R.string.no_play_store, Toast.LENGTH_LONG).show();
			return;
		}

		if (isLicenseEnabled()) {
			checkLicense();
		} else {
			onValidLicense(null);
		}
	}

	/**
	 * Before Android M nothing is checked, so the list stays empty and execution continues at
	 * once. From M on, only ungranted permissions are requested and the flow resumes in
	 * onRequestPermissionsResult. The list is cleared first so a repeated call does not keep stale
	 * entries.
	 */
	public void askForPermissions() {
		synchronized (missingPermissions) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				missingPermissions.clear();
				for (String permission : permissions) {
					if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
						missingPermissions.add(permission);
						log.debug("MissingPermission %s", permission);
					}
				}
				if (!missingPermissions.isEmpty()) {
					requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), PERMISSION_REQUEST_ID);
				}
			}
			if (missingPermissions.isEmpty()) {
				log.debug("askForPermissions: missing permissions empty");
				continueExecution();
			}
		}
	}

	/**
	 * When no license exists one is generated, and the check runs in the generator's callback.
	 * Otherwise the stored license is loaded synchronously and checked straight away.
	 */
	private void checkLicense() {
		lic = License.getInstance(this);
		if (!lic.licenseAvailable()) {
			lic.generate(new License.LicenseListener() {
				@Override public void onLicenseGenerated(License lic) {
					checkLoadedLicense();
				}
			});
		} else {
			lic.load();
			checkLoadedLicense();
		}
	}

	/**
	 * Three cases. If an old key is present, the device decrypted from the license is released
	 * first; the success callback clears oldKey and then runs a CHECK with this activity as
	 * listener, showing a waiting dialog. If no license is available, a CHECK runs directly. In
	 * the remaining case the license is accepted as valid, together with the connectivity toast.
	 */
	private void checkLoadedLicense() {
		if (!isLicenseEnabled()) {
			onValidLicense(LicenseChecker.LicenseAction.CHECK);
			errorToast();
		} else {
			if (License.oldKey != null) {
				LicenseChecker licenseChecker = new LicenseChecker(lic, new LicenseChecker.OnLicensingListener() {
					private String TAG = "LicenceUnlink";

					@Override public void onValidLicense(LicenseChecker.LicenseAction action) {
						log.debug("Licence is valid");
						// Clearing oldKey before the CHECK keeps a later checkLoadedLicense call
						// from releasing the device again.
						License.oldKey = null;
						LicenseChecker licenseChecker = new LicenseChecker(lic, CompanySplashActivity.this, LicenseChecker.LicenseAction.CHECK);
						licenseChecker.setShowWaitingDialog(true);
						licenseChecker.execute();
					}

					@Override public void onLicenseExpired(Response response, License license) {

					}

					@Override public void onUnlinkFail(Response response, License license) {

					}

					@Override public void onMaxUnlinksReached() {

					}

					@Override public void onLicenseQuoteOver(Response response, License license) {

					}

					@Override public void onInternalServerError(LicenseChecker.LicenseAction action, License license) {
						errorToast();
					}

					@Override public void onError(Response response, License license) {
						errorToast();
					}

					@Override public void onLTLError(Response response, License license) {

					}

					@Override public void onDemoTimeExpired() {

					}
				}, LicenseChecker.LicenseAction.RELEASE, lic.decrypt(lic.getDevice()));
				// No waiting dialog is shown during the release step; the following CHECK shows
				// one.
				licenseChecker.setShowWaitingDialog(false);
				licenseChecker.execute();
			} else if (!lic.licenseAvailable()) {
				LicenseChecker licenseChecker = new LicenseChecker(lic, this, LicenseChecker.LicenseAction.CHECK);
				licenseChecker.setShowWaitingDialog(true);
				licenseChecker.execute();
			} else {
				onValidLicense(LicenseChecker.LicenseAction.CHECK);
				errorToast();
			}
		}
	}

	@Override public void onValidLicense(LicenseChecker.LicenseAction action) {
		log.debug("Licence is valid");
		enableButtons();
	}

	/**
	 * The continue button is the only way to reach start(), so this runs only after validation and
	 * licensing have succeeded.
	 */
	private void enableButtons() {
		View button = findViewById(R.id.btn_continue);
		button.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				start();
			}
		});
		button.setEnabled(true);
		button.setClickable(true);
	}

	/**
	 * Error handling depends on the action that failed. A failed UNLINK invalidates the license
	 * and shows the retry dialog. A failed CHECK still counts as valid for full versions, while
	 * demo versions are valid only while the demo period lasts. A failed LTL change discards the
	 * license and reports it with a fresh instance. Other actions only get the toast.
	 */
	@Override public void onError(Response response, License license) {
		log.debug("license onError");
		errorToast();
		switch (response.getAction()) {
			case UNLINK:
				license.invalidate();
				onUnlinkFail(response, license);
				break;
			case CHECK:
				if (!isLicenseDemoVersion()) {
					onValidLicense(response.getAction());
					break;
				}

				if (license.validateDemoPeriod()) {
					onValidLicense(response.getAction());
				} else {
					onDemoTimeExpired();
					license.invalidate();
				}
				break;
			case ENABLE_LTL:
			case DISABLE_LTL:
				license.discard();
				onLTLError(response, License.getInstance(this));
				break;
		}
	}

	/**
	 * A failed UNLINK shows the retry dialog first and then invalidates the license. For any other
	 * action the demo period alone decides, even for full versions, unlike in onError.
	 */
	@Override public void onInternalServerError(LicenseChecker.LicenseAction action, License license) {
		log.debug("Licence onInternalServerError");
		errorToast();
		if (action == LicenseChecker.LicenseAction.UNLINK) {
			onUnlinkFail(null, license);
			license.invalidate();
		} else {
			if (license.validateDemoPeriod()) {
				onValidLicense(LicenseChecker.LicenseAction.CHECK);
			} else {
				onDemoTimeExpired();
				license.invalidate();
			}
		}
	}

	@Override public void onLTLError(Response response, License license) {
	}

	/**
	 * The message is rendered as HTML, and LinkMovementMethod makes its link tappable inside the
	 * dialog. Padding is given in raw pixels. OK finishes the activity, because the dialog cannot
	 * be cancelled.
	 */
	@Override public void onDemoTimeExpired() {
		TextView textView = new TextView(this);
		String trialExpiredMessage = getString(R.string.trial_expired)
				+ "<a href=\"https://play.google.com/store/apps/details?id=de.calvania.pro\">"
				+ " https://play.google.com/store/apps/details?id=de.calvania.pro</a>";
		textView.setText(Html.fromHtml(trialExpiredMessage));
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setPadding(16, 16, 16, 16);

		new AlertDialog.Builder(this)
				.setTitle(R.string.licensing)
				.setView(textView)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	@Override public void onMaxUnlinksReached() {
		log.debug("Licence onMaxUnlinksReached");
		alertDialog(getString(R.string.max_unlinks_reached))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
	}

	/**
	 * Collects the device name from each entry of the response's device list, using an empty
	 * string when the key is missing, and invalidates the license. The join puts its separator
	 * only between names, so for ["A","B"] the message ends with "A\n\n* B". If the JSON cannot be
	 * read, the exception is only printed and no dialog appears.
	 */
	@Override public void onLicenseQuoteOver(Response response, final License lic) {
		log.debug("Licence onLicenseQuoteOver");
		try {
			List<String> lst = new ArrayList<>();
			JSONArray jar = response.getDevices();
			for (int i = 0; i < jar.length(); i++) {
				lst.add(jar.getJSONObject(i).optString("device", ""));
			}

			lic.invalidate();

			// The support button opens an email chooser and leaves the dialog open; cancel ends
			// the whole process.
			String msg = getString(R.string.unlink_another_device_license) + TextUtils.join("\n\n* ", lst);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false)
					.setTitle(R.string.license_exhausted)
					.setMessage(msg)
					.setNeutralButton(R.string.contact_support, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							Intent contact = new Intent(Intent.ACTION_SEND);
							contact.setType("message/rfc822");
							contact.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@support.example"});
							contact.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.licensing));
							startActivity(Intent.createChooser(contact, getString(R.string.send_to_email)));
						}
					})
					.setNegativeButton(R.string.opt_cancel, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							System.exit(0);
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The LTL text is shown only for a non-null response with error code ERROR_5, with the date
	 * formatted in the device's default style from the response's millisecond timestamp. Otherwise
	 * a generic "try again" text is shown. Cancel leads to a second non-cancelable dialog whose OK
	 * exits the process. The license is invalidated right after the dialog is shown.
	 */
	@Override public void onUnlinkFail(Response response, final License lic) {
		log.debug("Licence onUnlinkFail");
		String message;
		if (response == null || response.getErrorCode() != Response.ErrorCode.ERROR_5) {
			message = getString(R.string.try_check_again);
		} else {
			String deactivationDate = SimpleDateFormat.getDateTimeInstance().format(new Date(response.getLTLDate()));

			message = getString(R.string.ltl_enabled, response.getDevice(), deactivationDate);
		}

		AlertDialog.Builder builder = alertDialog(message);
		builder.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				if (!selectedDevice.equals("")) {
					new LicenseChecker(lic, CompanySplashActivity.this, LicenseChecker.LicenseAction.UNLINK, selectedDevice).execute();
				} else {
					new LicenseChecker(lic, CompanySplashActivity.this, LicenseChecker.LicenseAction.CHECK).execute();
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				alertDialog(getString(R.string.only_start_with_licence))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								System.exit(0);
							}
						}).show();
			}
		});
		builder.show();
		lic.invalidate();
	}

	@Override public void onLicenseExpired(Response response, License license) {
		(new LicenseExpiredDialog(this)).show();
	}

	/**
	 * Shared builder for license dialogs. It cannot be cancelled, so each caller must add the
	 * button that closes it.
	 */
	public AlertDialog.Builder alertDialog(String message) {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.licensing)
				.setMessage(message)
				.setCancelable(false);
	}

	public void errorToast() {
		Toast.makeText(this, R.string.connectivity_error, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns true without adding items, so an empty options menu is shown.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Loads the local datasource and skip the registration dialog if there is company data
	 */
	static class LoadDataSourceTask extends AsyncTask<Void, Void, VTMLocalDataSource> {
		private SimpleProgressDialog dialog;
		private CompanySplashActivity activity;

		LoadDataSourceTask(CompanySplashActivity activity) {
			this.activity = activity;
			dialog = new SimpleProgressDialog(activity, R.string.app_name, R.string.waiting_time);
		}

		/**
		 * The progress dialog is shown only while the activity is not finishing, because a dialog
		 * cannot attach to a finishing window.
		 */
		@Override protected void onPreExecute() {
			if (!activity.isFinishing()) {
				dialog.show();
			}
		}

		/**
		 * Runs the data-source singleton lookup on the worker thread, keeping any setup it does
		 * off the UI thread.
		 */
		@Override protected VTMLocalDataSource doInBackground(Void... params) {
			return VTMLocalDataSource.getInstance();
		}

		/**
		 * Runs on the UI thread. It stores the data source before configureGui reads it, then
		 * either shows the splash screen or opens registration and finishes this activity. Both
		 * references are cleared afterwards so the finished task does not keep the activity or the
		 * dialog alive.
		 */
		@Override protected void onPostExecute(VTMLocalDataSource dataSource) {
			activity.localDataSource = dataSource;
			dialog.dismiss();
			dialog = null;
			if (activity.preferences.getBoolean("company_configured", false)) {
				activity.configureGui();
			} else {
				Intent registerIntent = new Intent(activity, CompanyRegisterActivity.class);
				activity.startActivity(registerIntent);
				activity.finish();
			}
			activity = null;
		}
	}
}
