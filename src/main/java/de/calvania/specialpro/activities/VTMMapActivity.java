/*
 * Runs the main VTM map screen. onCreate reads the scale and language settings and builds the
 * view, map and service handlers. It also registers a receiver for route-module broadcasts. In
 * onPostCreate, a LoadingDialog is given this activity as its task listener, the role that
 * onLoading and onLoadCompleted fill: they load the map and the active modules, then either enable
 * the map or exit. The lifecycle methods forward pause and resume to the HandlerManager and
 * ViewHandler, save settings, run license and GPS checks and back up data. onActivityResult
 * restarts the screen when the scales change and refreshes texts when the language changes.
 */
package de.calvania.specialpro.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import de.calvania.specialpro.R;
import de.calvania.specialpro.adapters.RoutesAdapter;
import de.calvania.specialpro.application.BaseActivity;
import de.calvania.specialpro.backup.BackupUtils;
import de.calvania.specialpro.dialogs.FinishRecordingDialog;
import de.calvania.specialpro.dialogs.LicenseExpiredDialog;
import de.calvania.specialpro.dialogs.LoadingDialog;
import de.calvania.specialpro.fragments.VTMRouteModuleFragment;
import de.calvania.specialpro.handlers.HandlerManager;
import de.calvania.specialpro.handlers.LicenseHandler;
import de.calvania.specialpro.handlers.MapHandler;
import de.calvania.specialpro.handlers.MapInterface;
import de.calvania.specialpro.handlers.ServiceHandler;
import de.calvania.specialpro.handlers.ViewHandler;
import de.calvania.specialpro.layers_vtm.Boat;
import de.calvania.specialpro.mapsim.gps.GPSHandler;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.modules.AutoRouteModule;
import de.calvania.specialpro.modules.PegelModule;
import de.calvania.specialpro.modules.RouteModule;
import de.calvania.specialpro.preferences.Language;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.Module;
import de.calvania.specialpro.utils.MyAppRater;
import de.calvania.specialpro.utils.license.License;
import de.calvania.specialpro.utils.license.LicenseChecker;
import de.calvania.specialpro.utils.license.LicenseChecker.LicenseAction;
import de.calvania.specialpro.utils.license.Response;

import java.util.Locale;

import org.codechimp.apprater.GoogleMarket;

public final class VTMMapActivity extends BaseActivity implements
		MapHandler.MapListener, LicenseChecker.OnLicensingListener,
		LoadingDialog.LoadingTaskListener {

	private final Logger log = Logger.getLogger(getClass());
	/**
	 * onActivityResult only reapplies settings for results that carry this request code; other
	 * codes go to the superclass.
	 */
	public static final int CONFIG_ACTIVITY_REQUEST = 100;

	private HandlerManager handlerManager;
	private MapHandler mapHandler;
	private ViewHandler viewHandler;
	private Language language;
	/**
	 * Packs the three user scales as map<<16 | icon<<8 | text, for example 2, 3 and 4 give
	 * 131072+768+4 = 131844. Packed values stay distinct only while the icon and text scales stay
	 * below 256.
	 */
	private int scale;

	@Override
	public void onDemoTimeExpired() {
		// no action needed
	}

	/**
	 * Hands out the map handler through its MapInterface view.
	 */
	public MapInterface mapInterface() {
		return mapHandler;
	}

	/**
	 * Recording and drive requests of the route module (VTMRouteModuleFragment), as MapActivity
	 * receives them. Registered from onCreate to onDestroy: the module screen covers this one.
	 */
	private final BroadcastReceiver routeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				case VTMRouteModuleFragment.BROADCAST_START_TRACK_RECORDER:
					// The recorder is started on the map handler, with the name taken from the
					// broadcast's "trackName" extra.
					RouteModule.startRecording(mapHandler, intent.getStringExtra("trackName"));
					break;
				case VTMRouteModuleFragment.BROADCAST_STOP_TRACK_RECORDER:
					// The finish dialog appears only while a recording is running, so a stop
					// request without an active recording is ignored.
					if (RouteModule.isRecording()) {
						new FinishRecordingDialog(VTMMapActivity.this, mapHandler).show();
					}
					break;
				case VTMRouteModuleFragment.BROADCAST_DRIVE_TRACK:
					// the track may be new to this list (imported in the module): reload it first
					long trackId = intent.getLongExtra("trackId", -1);
					RoutesAdapter routes = mapHandler.getRoutesAdapter();
					// Every track is hidden before the reload, so afterwards only the requested
					// track is shown. If the "trackId" extra is missing, -1 is searched for
					// instead.
					routes.hideAllTracks();
					routes.refresh();
					for (int i = 0; i < routes.getCount(); i++) {
						if (routes.getItem(i).getId() == trackId) {
							routes.show(routes.getItem(i));
						}
					}
					break;
			}
		}
	};

	/**
	 * Derives the visibility of the record button, the routes panel and the alternate-route button
	 * from which modules are active. This runs on every resume.
	 */
	private void updateViewState() {
        final boolean autoRoute = AutoRouteModule.isActive();
        final boolean routing = RouteModule.isActive();

        if( routing ) {
            findViewById( R.id.buttonRecord ).setVisibility( View.VISIBLE );
        } else {
            findViewById(R.id.buttonRecord).setVisibility( View.GONE );
        }

        if( routing || autoRoute ) {
            View view = findViewById( R.id.viewRoutes );

            // The panel is reopened only when both it and the show-routes button are hidden. When
            // the button is visible, the panel is left as it is.
            if( findViewById( R.id.buttonShowRoutes ).getVisibility() == View.GONE &&
                view.getVisibility() == View.GONE ) {
                view.setVisibility( View.VISIBLE );
            }
        } else {
            findViewById( R.id.viewRoutes ).setVisibility( View.GONE );
        }

		//show alternate route button only if auto routing is active and the button is enabled, otherwise remove the view entirely
		if (autoRoute && Module.isAlternateRouteButtonEnabled()) {
			findViewById(R.id.btnChangeRoute).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.btnChangeRoute).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		Log.i("MapActivity", "onPause");
		super.onPause();

		Settings settings = Settings.getInstance();

		// Writes the settings only when there are pending changes.
		if (settings.hasUnsavedChanges()) {
		    settings.save();
		}

		handlerManager.onPause();
		viewHandler.onPause();
		// Pairs with the license check started in onResume.
		LicenseHandler.disable();
	}

	@Override
	protected void onResume() {
		Log.i("MapActivity", "onResume");
		super.onResume();
		log.info("Activity Started");

		//update features for currently selected language
		FeatureUtils.updateLanguage();

		handlerManager.onResume();
		viewHandler.onResume();
		updateViewState();

		// The license check runs only for builds where the license module is enabled. Its results
		// arrive at the listener methods below.
		if (Module.isLicenseEnabled()) {
			LicenseHandler.from(this, LicenseAction.CHECK).start();
		}

		if (!GPSHandler.isGPSEnabled(this)) {
			GPSHandler.displayGPSSettingsDialog(this);
		}
	}

	@Override
	public void onLocationChanged(Boat boat) {
		viewHandler.updateFromLocation(boat);
	}

	@Override
	public void onNightModeChanged(boolean enabled) {
		// A new instance of this screen is started and this one is finished, so the whole layout
		// is built again.
		startActivity(new Intent(this, VTMMapActivity.class));
		finish();
	}

	@Override
    public void onBackPressed() {
        // Do nothing to prevent quit
    }

	//region License Listener
	@Override
	public void onValidLicense(LicenseAction action) {
		Log.i("license", "onValidLicense");
	}

	@Override
	public void onError(Response response, License license) {
		Log.i("license", "onError");
	}

	@Override
	public void onInternalServerError(LicenseAction action, License license) {
		Log.i("license", "onInternalServerError");
	}

	@Override
	public void onMaxUnlinksReached() {
		Log.i("license", "onMaxUnlinksReached");
	}

	@Override
	public void onLicenseQuoteOver(Response response, License license) {
		// The dialog cannot be dismissed by cancelling, so the only way out is OK, which finishes
		// the activity.
		new AlertDialog.Builder(this)
				.setTitle(R.string.licensing)
				.setCancelable(false)
				.setMessage(R.string.restart_to_validate)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();

	}

	@Override
	public void onUnlinkFail(Response response, License license) {
		Log.i("license", "onUnlinkFail");
	}

	@Override
	public void onLTLError(Response response, License license) {
		Toast.makeText(this, R.string.error_changing_ltl,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onLicenseExpired(Response response, License license) {
		new LicenseExpiredDialog(this).show();
	}
	//endregion

	//region Loading Task Listener
	@Override
	public void onLoading() {
		// Loads the map first, then only those modules that are active. Pegel loading receives the
		// map handler.
		mapHandler.load();

		if (AutoRouteModule.isActive()) {
		    AutoRouteModule.load();
		}

		if (PegelModule.isActive()) {
		    PegelModule.load(mapHandler);
		}
	}

	@Override
	public void onLoadCompleted() {
		// The map is enabled and resumed only after a successful load. The handler manager's
		// resume before this point finds it not yet enabled.
		if (mapHandler.isLoaded()) {
			mapHandler.enable();
			mapHandler.onResume();
			// Passes the thresholds 5, 6, 6, 6 to the rater, configured in onCreate.
			MyAppRater.app_launched(this, 5, 6, 6, 6);
		} else {
			new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.error_loading_map_file)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Ends the whole process, because the screen cannot work without a map
							// file.
							System.exit(0);
						}
					}).show();
		}
		// The overlay is hidden in both the success and the failure branch.
		findViewById(R.id.overlay).setVisibility(View.GONE);
	}
	//endregion

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		log.info("Map instantiated using VTM map handler");

		Settings settings = Settings.getInstance();
		language = settings.getLanguage();
		// The same packing that onActivityResult recomputes, for the comparison that decides
		// whether to restart.
		scale = settings.getMapUserScaleForBar() << 16;
		scale |= settings.getIconUserScaleForBar() << 8;
		scale |= settings.getTextUserScaleForBar();

		setContentView(R.layout.responsive_activity_map_vtm);

		TextView.class.cast(findViewById(R.id.textSpeed)).setText(R.string.text_current_speed);
		TextView.class.cast(findViewById(R.id.labelSpeed)).setText(R.string.label_current_speed);
		TextView.class.cast(findViewById(R.id.textNorth)).setText(R.string.label_north);
		TextView.class.cast(findViewById(R.id.textEast)).setText(R.string.label_east);
		TextView.class.cast(findViewById(R.id.contributors)).setMovementMethod(LinkMovementMethod.getInstance());

		if (viewHandler == null) {
			viewHandler = new ViewHandler(this);
		}

		if (mapHandler == null) {
			mapHandler = MapHandler.create(this);
		}

		// Created once, and holds the map handler and the service handler, so that pause, resume
		// and destroy reach both.
		if (handlerManager == null) {
			handlerManager = new HandlerManager();
			handlerManager.add(mapHandler);
			handlerManager.add(ServiceHandler.create(this));
		}

		IntentFilter filter = new IntentFilter(VTMRouteModuleFragment.BROADCAST_START_TRACK_RECORDER);
		filter.addAction(VTMRouteModuleFragment.BROADCAST_STOP_TRACK_RECORDER);
		filter.addAction(VTMRouteModuleFragment.BROADCAST_DRIVE_TRACK);
		// RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from inside this app.
		ContextCompat.registerReceiver(this, routeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		MyAppRater.setMarket(new GoogleMarket());
		MyAppRater.setCancelable(false);
		MyAppRater.setDontRemindButtonVisible(false);
		MyAppRater.setVersionCodeCheckEnabled(true);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case CONFIG_ACTIVITY_REQUEST:
				// Configuration activity finished, apply changes for scales
				final Settings settings = Settings.getInstance();
				// << binds tighter than |, so this gives the same packed value as in onCreate.
				float newScale = settings.getMapUserScaleForBar() << 16
						| settings.getIconUserScaleForBar() << 8
						| settings.getTextUserScaleForBar();

				if (scale != newScale) {
					// Any scale change restarts the screen, and the language check below is
					// skipped because the new instance reads the language anew.
					startActivity(new Intent(this, VTMMapActivity.class));
					finish();
					break;
				}

				final Language current = settings.getLanguage();
				// The default locale, the view texts and the boat marker are updated without a
				// restart.
				if (language != current) {
					language = current;
					Locale.setDefault(current.getLocale());
					viewHandler.onLocaleUpdate();
					mapHandler.getBoat().refresh();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	protected void onPostCreate(final android.os.Bundle savedInstanceState) {
		Log.i("MapActivity", "onPostCreate");
		super.onPostCreate(savedInstanceState);

		try {
			// Any failure to show the loading dialog is swallowed, and the loading callbacks then
			// do not run.
			new LoadingDialog(this, this).show();
		} catch (Exception e) {
			//ignore
		}
	}

	@Override
	protected void onStart() {
		Log.i("MapActivity", "onStart");
		super.onStart();
		// The data is backed up on start, on stop and on destroy.
		BackupUtils.backupData(this, null);
	}

	@Override
	protected void onStop() {
		Log.i("MapActivity", "onStop");
		super.onStop();
		BackupUtils.backupData(this, null);
	}

	@Override
	protected void onDestroy() {
		Log.i("MapActivity", "onDestroy");
		BackupUtils.backupData(this, null);
		// Unregistered before super.onDestroy, which matches the registration in onCreate.
		unregisterReceiver(routeReceiver);
		super.onDestroy();
		// The handlers are torn down only after the activity's own destroy has run.
		handlerManager.onDestroy();
    }
}
