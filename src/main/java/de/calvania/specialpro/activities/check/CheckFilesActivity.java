/*
 * Runs the startup file check as the dialog-driven view of CheckFilesPresenter. The presenter
 * reports each state (checking, map missing or corrupt, storage problems, downloads, data
 * loading), and the activity shows one matching progress or alert dialog whose buttons call back
 * into the presenter. Alongside this it binds the in-app billing service and asks UpdatesHandler
 * whether the updates module is active, keeping the answer in two shared flags. The flow runs from
 * onCheckUpdatesModule through purchase registration and checkUpdateModuleEnabled to
 * presenter.onCheckData. The flags later steer onUpdatesAvailable, and every path ends in
 * onAllFilesReady, which opens the map screen and finishes.
 */
package de.calvania.specialpro.activities.check;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.util.BillingHelper;
import com.android.vending.billing.IInAppBillingService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import de.calvania.specialpro.R;
import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.files.CountryConfig;
import de.calvania.specialpro.files.FileSeeker;
import de.calvania.specialpro.models.Ad;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.Module;
import de.calvania.specialpro.utils.updates.ApiSecureResponse;
import de.calvania.specialpro.utils.updates.FeatureInfo;
import de.calvania.specialpro.utils.updates.ModuleStatus;
import de.calvania.specialpro.utils.updates.PurchaseInfo;
import de.calvania.specialpro.utils.updates.UpdatesHandler;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The presenter is created once in onCreate. The checks start from onResume through
 * presenter.checkAll and restart from there after a purchase or a Cancel button. Back presses are
 * ignored, so the user can move on only through dialog buttons.
 */
public final class CheckFilesActivity extends AppCompatActivity implements Contract.View, View.OnClickListener {

	/**
	 * Gson target for one entry of the billing DETAILS_LIST answer. Of its fields only price is
	 * read, to fill the buy dialog text.
	 */
	private static class UpdatesModule {
		@SerializedName("productId")
		private String productId;
		@SerializedName("type")
		private String type;
		@SerializedName("price")
		private String price;
		@SerializedName("title")
		private String title;
		@SerializedName("description")
		private String description;
	}

	/**
	 * Its TAG is also passed to BillingHelper so billing response parsing logs under this class.
	 */
	private final Logger log = Logger.getLogger(getClass());

	/**
	 * The single alert currently shown. Every display method calls removeAlertDialog before
	 * building a new one and storing it here, so at most one alert from this class is visible at a
	 * time.
	 */
	private AlertDialog alertDialog;
	private ImageView imageView;
	private CheckFilesPresenter presenter;
	/**
	 * Spinner reused by displayProgress, or the horizontal dialog from onCreateDataLoading. It is
	 * reset to null only in onDismissProgressDialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Orientation the banner image was last loaded for, so a configuration change reloads it only
	 * when the orientation really differs.
	 */
	private int imageOrientation;

	/**
	 * Null until the service connection delivers a binder, and again after a disconnect. Every
	 * billing path checks it and treats null as billing unavailable.
	 */
	IInAppBillingService mBillingService;
	/**
	 * The binding is asynchronous, so early checks may run before onServiceConnected has set the
	 * field.
	 */
	private final ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBillingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBillingService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	/**
	 * Created lazily on the first resume and kept for the activity's lifetime. It is registered on
	 * each resume and unregistered on each pause.
	 */
	private BroadcastReceiver downloadReceiver;

	/**
	 * Country for which the user chose Continue anyway. A later corrupt report for the same
	 * country skips the dialog and continues the data check.
	 */
	private Country lastMapCorruptInfo = null;
	/**
	 * Cached SKU details, filled by the first successful getUpdatesModulePrice call. While it
	 * stays null, every call queries billing again.
	 */
	private volatile UpdatesModule updatesModule;

	/**
	 * True once the module is known to be usable, whether bought, already owned, active on the
	 * server or forced by Module.isFullUpdatesEnabled.
	 */
	private boolean isUpdateModuleEnabled = false;
	/**
	 * True once a decision about the module exists. While it is false, onUpdatesAvailable goes
	 * straight to onAllFilesReady.
	 */
	private boolean isUpdateModuleChecked = false;
	/**
	 * Set only from an active ModuleStatus. When it is null, getExpirationMessage falls back to
	 * the text without a date.
	 */
	private Calendar updatesExpiration;

	/**
	 * The same product id is used for the buy intent, the SKU price query and the server feature
	 * check.
	 */
	private final String updateModuleID = "calvania.daten.update.service";

	/**
	 * Builds the spinner only once. The Loading... placeholder is replaced by the given message
	 * right away. The dialog is not shown while the activity is finishing, so no window is
	 * attached to a closing activity.
	 */
	private void displayProgress(String message) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.app_name));
			progressDialog.setMessage("Loading...");
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(message);
		if (!isFinishing()) {
			progressDialog.show();
		}
	}

	private void displayProgress(int stringResId) {
		displayProgress(getString(stringResId));
	}

	/**
	 * The alert is dismissed but the progress dialog is only hidden, so displayProgress can show
	 * the same instance again.
	 */
	private void removeAlertDialog() {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.hide();
		}
	}

	/**
	 * Records the current orientation before loading, and onConfigurationChanged compares against
	 * that value. The landscape drawable is used only for ORIENTATION_LANDSCAPE; every other
	 * value, including undefined, gets the portrait one.
	 */
	private void loadImageDrawable() {
		imageOrientation = getResources().getConfiguration().orientation;
		int drawable;
		if (imageOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			drawable = R.drawable.ads_calvania_landscape_europe;
		} else {
			drawable = R.drawable.ads_calvania_portrait_europe;
		}

		Glide.with(this).load(drawable).dontAnimate().dontTransform().priority(Priority.IMMEDIATE)
				.diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
	}

	/**
	 * The message includes the expiration date when one is known. Yes opens the file selection,
	 * and Later leaves the activity without updating.
	 */
	private void displayUpdatesDialog(final CountryConfig countryConfig) {
		if (!isFinishing()) {
			removeAlertDialog();
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false)
					.setTitle(R.string.updates_available).setMessage(getExpirationMessage());
			builder.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					log.info("choice: Update YES");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							selectFilesToUpdate(countryConfig);
						}
					});
				}
			});
			builder.setNegativeButton(R.string.later_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					log.info("choice: Later");
					onAllFilesReady();
				}
			});
			alertDialog = builder.show();
		}
	}

	/**
	 * The price comes from getUpdatesModulePrice and stays an empty string when billing is
	 * unavailable or the details cannot be parsed, so the message is still formatted.
	 */
	private void displayBuyModuleDialog(final CountryConfig config) {
		if (isFinishing()) {
			return;
		}
		removeAlertDialog();
		String price = "";
		UpdatesModule updatesModulePrice = getUpdatesModulePrice();
		if (updatesModulePrice != null) {
			price = updatesModulePrice.price;
		}
		Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
		alertDialog = new AlertDialog.Builder(this).setCancelable(false)
				.setTitle(R.string.buy_update_module)
				.setMessage(getString(R.string.updates_with_missing_module, price))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("choice: Buy updates module true");
						buyUpdatesModule(config);
					}
				}).setNegativeButton(R.string.later_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("choice: Buy updates module false");
						onAllFilesReady();
					}
				}).show();
	}

	/**
	 * Asks billing for a buy intent. OK launches the Play purchase flow, whose result arrives in
	 * onActivityResult under request code 1001. ITEM_ALREADY_OWNED marks the module as enabled and
	 * continues. Any other code, a missing intent, a send failure or a RemoteException shows the
	 * retry dialog.
	 */
	private void buyUpdatesModule(CountryConfig config) {
		try {
			log.info("Buying updates product");
			IInAppBillingService service = mBillingService;
			if (service == null) {
				log.info("BillingService not available");
				Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
				displayBuyUpdatesFailed(config);
				return;
			}
			// Uses billing API version 3 and product type inapp, with no developer payload.
			Bundle bundle = service.getBuyIntent(3, getPackageName(), updateModuleID, "inapp", null);
			final int response = BillingHelper.getResponseCodeFromBundle(bundle, log.TAG);
			if (response == BillingClient.BillingResponse.OK) {
				PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
				if (pendingIntent != null) {
					try {
						startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0,
												   0);
					} catch (IntentSender.SendIntentException e) {
						log.error(e, "Error sending buy intent");
						displayBuyUpdatesFailed(config);
					}
				} else {
					log.error("Error creating buy intent");
					displayBuyUpdatesFailed(config);
				}
			} else if (response == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
				log.warn("Item already purchased");
				// Both flags are set first, so checkUpdateModuleEnabled skips the server check and
				// goes straight to onContinueCheckData.
				isUpdateModuleEnabled = true;
				isUpdateModuleChecked = true;
				checkUpdateModuleEnabled(config);
			} else {
				log.warn("Error creating buy intent. Response is %d", response);
				displayBuyUpdatesFailed(config);
			}
		} catch (RemoteException e) {
			log.error(e, "Error launching buy intent");
			displayBuyUpdatesFailed(config);
		}
	}

	/**
	 * Retry calls buyUpdatesModule again, and Cancel leaves for the map screen.
	 */
	private void displayBuyUpdatesFailed(final CountryConfig config) {
		if (isFinishing()) {
			return;
		}
		removeAlertDialog();
		log.warn("Failed to buy updates module");
		alertDialog = new AlertDialog.Builder(this).setCancelable(false)
				.setTitle(R.string.buy_update_module_failed)
				.setMessage(R.string.buy_updates_module_failed)
				.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("choice: Try buying again true");
						buyUpdatesModule(config);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("choice: Try buying again false");
						onAllFilesReady();
					}
				}).show();
		// This runs after show() because AlertDialog buttons exist only once the dialog is shown.
		// Retry is disabled without a service because buyUpdatesModule would fail again at its
		// null check.
		if (mBillingService == null) {
			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whatever the resultCode, a finished purchase flow restarts all checks, so the new
		// purchase is picked up on the normal path.
		if (requestCode == 1001) {
			log.info("Purchase finished, checking results...");
			presenter.checkAll();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Makes a synchronous billing IPC for the module's SKU details. The first entry that parses is
	 * cached and the loop stops. It returns null when the service is missing, the response code is
	 * not OK, the list is absent, no entry parses, or a RemoteException occurs.
	 */
	private UpdatesModule getUpdatesModulePrice() {
		if (updatesModule == null) {
			try {
				IInAppBillingService service = mBillingService;
				if (service == null) {
					return null;
				}
				ArrayList<String> skuList = new ArrayList<>();
				skuList.add(updateModuleID);
				Bundle skuDetails = new Bundle();
				skuDetails.putStringArrayList("ITEM_ID_LIST", skuList);
				Bundle skuDetailsFromGoogle = service.getSkuDetails(3, getPackageName(), "inapp", skuDetails);

				int response = BillingHelper.getResponseCodeFromBundle(skuDetailsFromGoogle, log.TAG);
				if (response == BillingClient.BillingResponse.OK) {
					ArrayList<String> responseList = skuDetailsFromGoogle.getStringArrayList("DETAILS_LIST");
					if (responseList != null) {
						for (String skuJson : responseList) {
							try {
								updatesModule = new Gson().fromJson(skuJson, UpdatesModule.class);
								log.debug("Updates module retrieved: %s", skuJson);
								break;
							} catch (JsonSyntaxException e) {
								log.error(e, "Json syntax error for %s", skuJson);
							}
						}
					}
				} else {
					log.error("billing failed. Response code %d", response);
				}

			} catch (RemoteException e) {
				log.error(e, "billing failed");
			}
		}
		return updatesModule;
	}

	/**
	 * Lists the enabled update options in a fixed order: map, routes, then each country from
	 * downloadDatEnabled. The items and selection arrays share indexes with enabledTypes. Map and
	 * routes are matched by reference to the config's own file objects.
	 */
	private void selectFilesToUpdate(final CountryConfig countryConfig) {
		if (isFinishing()) {
			return;
		}
		removeAlertDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false)
				.setTitle(R.string.select_update);
		final List<Object> enabledTypes = new ArrayList<>(8);
		if (countryConfig.downloadMapEnabled()) {
			enabledTypes.add(countryConfig.getMapFile());
		}
		if (countryConfig.downloadRoutesEnabled()) {
			enabledTypes.add(countryConfig.getRoutesFile());
		}

		enabledTypes.addAll(countryConfig.downloadDatEnabled());

		// Worked example: map enabled, routes disabled, data for countries A and B with B current
		// gives items [map, A data, B data] and selection [true, false, true].
		final String[] items = new String[enabledTypes.size()];
		final boolean[] selection = new boolean[enabledTypes.size()];

		for (int i = 0; i < enabledTypes.size(); i++) {
			Object item = enabledTypes.get(i);
			if (item == countryConfig.getMapFile()) {
				items[i] = getString(R.string.map_type);
				selection[i] = true;
			} else if (item == countryConfig.getRoutesFile()) {
				items[i] = getString(R.string.routes_type);
				selection[i] = true;
			} else if (item instanceof Country) {
				Country country = (Country) item;
				items[i] = getString(country.getNameResource()) + " " + getString(R.string.data_type);
				// Among the data options, only the config's current country is preselected.
				selection[i] = country == countryConfig.getCountry();
			} else {
				// An unrecognised entry keeps a null label and false selection but stays in
				// enabledTypes, so the indexes still line up.
				log.error("Unknown update option " + item);
			}
		}
		// Keeps the selection array in step with the checkboxes, because the Yes handler reads
		// this array and not the dialog.
		builder.setMultiChoiceItems(items, selection, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				selection[which] = isChecked;
			}
		});
		builder.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Starts one presenter download per checked option, then reports that downloads
				// are running. With nothing checked it continues without updating.
				boolean found = false;
				for (int i = 0; i < selection.length; i++) {
					if (selection[i]) {
						Object item = enabledTypes.get(i);
						found = true;
						if (item == countryConfig.getMapFile()) {
							presenter.onDownloadMap();
						} else if (item == countryConfig.getRoutesFile()) {
							presenter.onDownloadRoutesDB();
						} else if (item instanceof Country) {
							Country country = (Country) item;
							presenter.onDownloadData(country);
						}
						log.info("choice: Update %s", item);
					}
				}
				if (found) {
					presenter.onFilesDownloading(true);
				} else {
					onAllFilesReady();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				log.info("choice: Cancel");
				// Cancel goes back through onUpdatesAvailable, which decides again from the module
				// flags which dialog to show.
				onUpdatesAvailable(countryConfig);
			}
		});
		alertDialog = builder.show();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imageView) {
			presenter.onDisplayAd();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters so no download-complete broadcast reaches the presenter while the activity
		// is paused.
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (downloadReceiver == null) {
			downloadReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The download id from the broadcast, or -1 when it is absent, becomes a
					// DownloadManager query that the presenter checks.
					long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(downloadId);
					presenter.onCheckDownloadFinished(query);
				}
			};
		}
		registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// Restarts the checks only when no dialog is visible, so a resume during a pending choice
		// does not interrupt it. On the first resume both dialogs are null, so this starts the
		// checks.
		if ((progressDialog == null || !progressDialog.isShowing()) && (alertDialog == null || !alertDialog.isShowing())) {
			presenter.checkAll();
		}
	}

	/**
	 * Left empty so back cannot leave the check screen.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onDisplayAd(Ad ad) {
		try {
			// Catching Throwable covers a malformed URL and the case where no app handles the view
			// intent.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getUrl())));
		} catch (Throwable e) {
			log.error(e, "Unable to display ad %s", ad.getUrl());
		}
	}

	@Override
	public void onDisplayLoadingAd() {
		displayProgress(R.string.loading_content);
	}

	@Override
	public void onDisplayCheckingFiles() {
		displayProgress(R.string.checking_files);
	}

	@Override
	public void onDisplaySearchingMap() {
		displayProgress(R.string.searching_map);
	}

	@Override
	public void onDisplayDownloading() {
		displayProgress(R.string.downloading_system_files);
	}

	@Override
	public void onDisplayMapCorrupt(final Country country) {
		if (isFinishing()) {
			return;
		}
		removeAlertDialog();
		// Compared by reference, so only the exact country the user already accepted skips the
		// dialog.
		if (lastMapCorruptInfo == country) {
			log.info("choice: ContinueAnyway remembered");
			presenter.onCheckData();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false)
				.setTitle(R.string.map_is_corrupt);
		builder.setMessage(R.string.map_validation_error);

		// Only GERMANY gets the download option. Every country gets Continue anyway and Pick
		// country.
		if (country == Country.GERMANY) {
			builder.setPositiveButton(R.string.download_map, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					log.info("choice: DownloadMap " + country);
					presenter.onPickStorageForMap();
				}
			});
		}
		builder.setNeutralButton(R.string.continue_anyway, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				log.info("choice: ContinueAnyway " + country);
				lastMapCorruptInfo = country;
				presenter.onCheckData();
			}
		});
		builder.setNegativeButton(R.string.pick_country, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				log.info("choice: ChangeCountry " + country);
				presenter.onPickCountry();

			}
		});

		alertDialog = builder.show();
	}

	@Override
	public void onDisplayMapFound(final Country country, final File path, final boolean needsValidation) {
		if (isFinishing()) {
			return;
		}
		removeAlertDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false)
				.setTitle(R.string.map_found);
		builder.setMessage(getString(R.string.map_found_in_path, path.getPath()));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Hands the same country and validation flag back to the presenter with false as
				// the third argument.
				presenter.onMapFound(country, needsValidation, false);
			}
		});
		alertDialog = builder.show();
	}

	@Override
	public void onDisplayMapNotFound(final Country country, boolean checkedDefaultDirectory) {
		if (isFinishing()) {
			return;
		}
		removeAlertDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false)
				.setTitle(R.string.map_not_found);
		builder.setPositiveButton(R.string.search_gain, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				log.info("choice: SearchMap");
				presenter.onSearchMap();
			}
		});
		builder.setNegativeButton(R.string.pick_country, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				log.info("choice: ChangeCountry");
				presenter.onPickCountry();
			}
		});
		// The message tells whether the default directory or an external one was searched.
		if (checkedDefaultDirectory) {
			builder.setMessage(R.string.map_not_found_default_directory);
		} else {
			builder.setMessage(R.string.map_not_found_external_directory);
		}
		if (country == Country.GERMANY) {
			builder.setNeutralButton(R.string.download_map, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					log.info("choice: DownloadMap");
					presenter.onPickStorageForMap();
				}
			});
		}
		alertDialog = builder.show();
	}

	@Override
	public void onHideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.hide();
		}
	}

	/**
	 * Index 0 is only highlighted. Nothing happens until the user taps an entry, which checks that
	 * storage and closes the dialog.
	 */
	@Override
	public void onPickStorageToDownloadMap(final Storage[] storages) {
		if (isFinishing()) {
			return;
		}
		removeAlertDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false)
				.setTitle(R.string.pick_storage);

		ArrayAdapter<Storage> adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
		adapter.addAll(storages);
		builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				log.info("choice: CheckStorage %s", storages[which]);
				presenter.onCheckStorage(storages[which]);
				dialog.dismiss();
			}
		});
		alertDialog = builder.show();
	}

	/**
	 * Preselects the entry at index, and a tap switches the presenter to that country.
	 */
	@Override
	public void onPickCountry(final Country[] countries, int index) {
		if (isFinishing()) {
			return;
		}
		removeAlertDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false)
				.setTitle(R.string.pick_country);
		ArrayAdapter<Country> adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
		adapter.addAll(countries);
		builder.setSingleChoiceItems(adapter, index, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				log.info("choice: ChangeCountry %s", countries[which].getCountryName());
				presenter.onChangeCountry(countries[which]);
				dialog.dismiss();
			}
		});
		alertDialog = builder.show();
	}

	@Override
	public void onDisplayInsufficientSpace() {
		if (isFinishing()) {
			return;
		}
		removeAlertDialog();

		// Retry restarts the map download, and Cancel restarts every check.
		alertDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.error_download)
				.setMessage(getString(R.string.download_failed_free_space))
				.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("choice: DownloadMap");
						presenter.onDownloadMap();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("choice: Cancel");
						presenter.checkAll();
					}
				}).show();
	}

	@Override
	public void onDisplayDownloadFailed() {
		if (isFinishing()) {
			return;
		}

		removeAlertDialog();
		// Retry asks the presenter to retry the failed downloads, and Cancel restarts every check.
		alertDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.error_download)
				.setMessage(R.string.error_downloading_files)
				.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("choice: Retry");
						presenter.onRetryDownloads();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("choice: Cancel");
						presenter.checkAll();
					}
				}).show();
	}

	@Override
	public void canNotWriteMapInStorage(final Storage storage) {
		if (isFinishing()) {
			return;
		}
		removeAlertDialog();
		// Check again re-tests the same storage, and Cancel restarts every check.
		alertDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.check_storage)
				.setMessage(getString(R.string.no_write_permission, storage.simpleName()))
				.setNeutralButton(R.string.check_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("choice: CheckAgain");
						presenter.onCheckStorage(storage);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("choice: Cancel");
						presenter.checkAll();
					}
				}).show();
	}

	@Override
	public void onReadOnlyMapAlreadyExists(final Storage storage) {
		if (isFinishing()) {
			return;
		}
		removeAlertDialog();
		// Try again hands the storage to onChangeStorage, and Skip continues with the data check
		// without a new map.
		alertDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.check_storage)
				.setMessage(getString(R.string.map_read_only_exists, storage.simpleName()))
				.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("choice: Try Again");
						presenter.onChangeStorage(storage);
					}
				}).setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("choice: Skip");
						presenter.onCheckData();
					}
				}).show();
	}

	@Override
	public void onConfirmMapOverwrite(final Storage storage) {
		if (isFinishing()) {
			return;
		}
		removeAlertDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false)
				.setTitle(R.string.check_storage)
				.setMessage(getString(R.string.map_already_exists, storage.simpleName()))
				.setPositiveButton(R.string.overwrite, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("choice: Overwrite");
						presenter.onDownloadMap();
					}
				}).setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("choice: Skip");
						presenter.onCheckData();
					}
				});
		// Change storage is offered only when FileSeeker finds more than one storage root.
		File[] storages = FileSeeker.findStorage();
		if (storages.length > 1) {
			builder.setNeutralButton(R.string.change_storage, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					presenter.onPickStorageForMap();
				}
			});
		}
		alertDialog = builder.show();
	}

	@Override
	public void noFreeSpaceInStorage(final Storage storage) {
		if (isFinishing()) {
			return;
		}
		removeAlertDialog();
		// Download anyway hands the storage to onChangeStorage despite the warning, Check again
		// re-tests it, and Cancel restarts every check.
		alertDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.check_storage)
				.setMessage(getString(R.string.no_enough_free_space, storage.simpleName()))
				.setPositiveButton(R.string.download_map_anyway, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("choice: DownloadAnyway");
						presenter.onChangeStorage(storage);
					}
				}).setNeutralButton(R.string.check_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("choice: CheckAgain");
						presenter.onCheckStorage(storage);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("choice: Cancel");
						presenter.checkAll();
					}
				}).show();
	}

	@Override
	public ProgressDialog onCreateDataLoading() {
		if (isFinishing()) {
			return null;
		}
		removeAlertDialog();
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.app_name);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setMax(0);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getString(R.string.wait_loading_data));
		progressDialog.show();
		return progressDialog;
	}

	@Override
	public void onDismissProgressDialog() {
		// Clearing the reference makes the next displayProgress build a fresh spinner instead of
		// reusing the horizontal dialog.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onDisplayDataLoadFailed() {
		if (isFinishing()) {
			return;
		}
		removeAlertDialog();
		// Retry runs the data check again, and Cancel restarts every check.
		alertDialog = new AlertDialog.Builder(this).setCancelable(false)
				.setTitle(R.string.error_loading_dat_file).setMessage(R.string.error_parsing_dat)
				.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("choice: Retry");
						presenter.onCheckData();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("choice: Cancel");
						presenter.checkAll();
					}
				}).show();
	}

	@Override
	public void onAllFilesReady() {
		Intent intent = Module.makeMapIntent(CheckFilesActivity.this);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onDisplayCanNotWriteError() {
		if (isFinishing()) {
			return;
		}
		removeAlertDialog();
		// Retry restarts the map download, and Cancel restarts every check.
		alertDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.error_download)
				.setMessage(getString(R.string.download_failed_write_error))
				.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("choice: Retry");
						presenter.onDownloadMap();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("choice: Cancel");
						presenter.checkAll();
					}
				}).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ads);

		// Keeps the screen on while files are checked and downloaded.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Binds Google Play's in-app billing service. The binder arrives later in mServiceConn.
		if (mBillingService == null) {
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
		imageView = (ImageView) findViewById(R.id.imageView);
		imageView.setOnClickListener(this);
		// Loads the banner only when the view has no drawable yet.
		if (imageView.getDrawable() == null) {
			loadImageDrawable();
		}
		if (presenter == null) {
			presenter = new CheckFilesPresenter(this);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Reloads only on a real orientation change, using the value saved by loadImageDrawable.
		if (imageOrientation != getResources().getConfiguration().orientation) {
			loadImageDrawable();
		}
	}

	@Override
	protected void onDestroy() {
		// Dialogs are removed before super.onDestroy so no window is left attached. The service is
		// unbound only while a binder is held.
		removeAlertDialog();
		super.onDestroy();
		if (mBillingService != null) {
			unbindService(mServiceConn);
		}
	}

	private boolean hasExpired(Purchase purchase) {
		return false;
	}


	/**
	 * When the module is already enabled, continues at once. Otherwise it asks UpdatesHandler
	 * about the product asynchronously. The callback always marks the module as checked, enables
	 * it only for a non-null active status, stores the expiration in that case, and then continues
	 * the data check.
	 */
	private void checkUpdateModuleEnabled(final CountryConfig countryConfig) {
		if (isUpdateModuleEnabled) {
			onContinueCheckData(countryConfig);
			return;
		}
		FeatureInfo info = FeatureInfo.create(updateModuleID);
		UpdatesHandler.check(info, new ApiSecureResponse() {
			@Override
			public void onResponse(ModuleStatus response) {
				isUpdateModuleChecked = true;
				isUpdateModuleEnabled = response != null && response.isActive();
				if (isUpdateModuleEnabled) {
					onUpdateExpirationDate(response);
				}
				onContinueCheckData(countryConfig);
			}
		});
	}

	/**
	 * Parses validUntil and keeps it as a Calendar for the updates dialog. A malformed value makes
	 * parseDate throw, which stops this callback before onContinueCheckData runs.
	 */
	private void onUpdateExpirationDate(ModuleStatus response) {
		String date = response.getValidUntil();
		Date formattedDate = parseDate(date);
		Calendar instance = Calendar.getInstance();
		instance.setTimeInMillis(formattedDate.getTime());
		updatesExpiration = instance;
	}

	/**
	 * Expects year-month-day hour:minute:second text, read with US locale rules and as UTC.
	 */
	private Date parseDate(String date) {
		final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return dateFormat.parse(date);
		} catch (ParseException e) {
			log.error(e, "Error parsing date: " + date);
			throw new RuntimeException(e);
		}
	}



	private boolean isValid(Purchase purchase) {
		if (updateModuleID.equals(purchase.getSku())) {
			try {
				JSONObject json = new JSONObject(purchase.getOriginalJson());
				return json.getInt("purchaseState") == 0;
			} catch (JSONException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Formats the expiration with the default locale's date style in the device time zone.
	 */
	private String getExpirationMessage() {
		if (updatesExpiration == null) {
			return getString(R.string.modal_text_updates);
		}
		Date date = new Date(updatesExpiration.getTimeInMillis());
		return getString(R.string.modal_text_updates_with_module, DateFormat.getDateInstance().format(date));
	}

	/**
	 * Decision order: no module decision yet, or account selection disabled, means leave. An
	 * enabled module shows the updates dialog. Otherwise the buy offer appears only if updates are
	 * enabled in Settings; if not, the activity leaves.
	 */
	@Override
	public void onUpdatesAvailable(final CountryConfig countryConfig) {
		if (!isUpdateModuleChecked || Module.isUpdatesAccountSelectionDisabled()) {
			onAllFilesReady();
		} else if (isUpdateModuleEnabled) {
			displayUpdatesDialog(countryConfig);
		} else {
			boolean enabled = Settings.getInstance().getUpdatesEnabled();
			if (enabled) {
				displayBuyModuleDialog(countryConfig);
			} else {
				onAllFilesReady();
			}
		}
	}

	@Override
	public void onDisplayMapDeletable(final Country country, final boolean needsValidation) {
		if (isFinishing()) {
			return;
		}
		removeAlertDialog();
		// OK clears and saves the write warning, then continues as if the map had been found.
		alertDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.check_storage)
				.setMessage(getString(R.string.map_deletable, getString(R.string.search_gain)))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("choice: Silence warning");
						Settings settings = Settings.getInstance();
						settings.clearWriteWarning();
						settings.save();
						presenter.onMapFound(country, needsValidation, false);
					}
				}).show();
	}

	/**
	 * An enabled module switches the config to full updates before the presenter checks data with
	 * it.
	 */
	private void onContinueCheckData(CountryConfig countryConfig) {
		if (isUpdateModuleEnabled) {
			countryConfig.enableFullUpdates();
		}
		presenter.onCheckData(countryConfig);
	}

	@Override
	public void onCheckUpdatesModule(final CountryConfig countryConfig) {
		// With account selection disabled, billing and the server check are skipped and the module
		// flags stay unchanged.
		if (Module.isUpdatesAccountSelectionDisabled()) {
			presenter.onCheckData(countryConfig);
			return;
		}
		// Module.isFullUpdatesEnabled forces both flags on, and the condition below then skips
		// billing.
		if (Module.isFullUpdatesEnabled() && !isUpdateModuleEnabled) {
			isUpdateModuleEnabled = true;
			isUpdateModuleChecked = true;
		}
		if (!isUpdateModuleChecked || !isUpdateModuleEnabled) {
			// Queries owned in-app purchases synchronously. On OK the purchases are registered,
			// and that chain ends in checkUpdateModuleEnabled, so this method returns early. A
			// missing service, another code or any Throwable falls through to
			// checkUpdateModuleEnabled below.
			try {
				if (mBillingService == null) {
					log.info("BillingService not available");
				} else {
					// The isBillingSupported result is only logged; the purchases query runs
					// whatever it returns.
					int response = mBillingService.isBillingSupported(3, getPackageName(), "inapp");
					log.info("isBillingSupported returned %s", response);
					Bundle activePurchases = mBillingService.getPurchases(3, getPackageName(), "inapp", null);
					response = BillingHelper.getResponseCodeFromBundle(activePurchases, log.TAG);
					log.info("getPurchases returned %s", response);
					if (response == BillingClient.BillingResponse.OK) {
						List<Purchase> purchases = BillingHelper.extractPurchases(activePurchases);
						registerPurchases(countryConfig, purchases);
						return;
					} else {
						log.warn("Error retrieving activePurchases. Code is %s", response);
					}
				}
			} catch (Throwable e) {
				log.error(e, "billing failed");
			}
		}
		checkUpdateModuleEnabled(countryConfig);
	}

	/**
	 * Registers purchases one at a time and waits for each callback before recursing on the rest
	 * of the list. With three purchases, item 0 is registered, then lists of two, one and zero
	 * follow, and the empty list ends in checkUpdateModuleEnabled.
	 */
	private void registerPurchases(final CountryConfig countryConfig, final List<Purchase> purchases) {
		log.debug("activePurchases is %s", purchases);
		if (purchases == null || purchases.isEmpty()) {
			checkUpdateModuleEnabled(countryConfig);
			return;
		} else {
			final int index = 0;
			registerPurchase(purchases.get(index), new Runnable() {
				@Override
				public void run() {
					registerPurchases(countryConfig, purchases.subList(1, purchases.size()));
				}
			});
		}
	}

	/**
	 * Sends the SKU and purchase token to UpdatesHandler. Only an active response sets both flags
	 * and the expiration; an inactive or null response changes nothing. onNext runs in every case,
	 * so the chain in registerPurchases always advances.
	 */
	private void registerPurchase(final Purchase purchase, final Runnable onNext) {
		if (hasExpired(purchase)) {
			handleExpiredPurchase(purchase);
			onNext.run();
		} else {
			PurchaseInfo pi = PurchaseInfo.create(purchase.getSku(), purchase.getPurchaseToken());
			log.info("Registering subscription: %s", pi);
			UpdatesHandler.register(pi, new ApiSecureResponse() {
				@Override
				public void onResponse(ModuleStatus response) {
					if (response != null && response.isActive()) {
						isUpdateModuleChecked = true;
						isUpdateModuleEnabled = true;
						onUpdateExpirationDate(response);
					}
					onNext.run();
				}
			});
		}
	}

	private long getExpirationTime(Purchase purchase) {
		Calendar current = Calendar.getInstance();
		current.setTimeInMillis(purchase.getPurchaseTime());
		current.set(Calendar.YEAR, current.get(Calendar.YEAR) + 1);
		final long time = current.getTimeInMillis();
		return time;
	}

	private void handleExpiredPurchase(Purchase purchase) {
		try {
			if (mBillingService != null) {
				mBillingService.consumePurchase(3, getPackageName(), purchase.getPurchaseToken());
			}
		} catch (RemoteException e) {
			log.error(e, "unable to consume purchase: " + purchase.getPurchaseToken());
		}
	}
}
