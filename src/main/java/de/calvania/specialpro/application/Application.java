/*
 * Sets up process-wide state at startup, in onCreate's order: night mode, error reporting, map
 * graphics, tile size, display scale factors, interface language, then the stored configuration.
 * The constructor puts the instance in a static field so the static getters, such as the lazily
 * built database helper, can reach it from anywhere. One shared thread pool is created when the
 * class loads. updateScale is public and reads the user's map, text and icon scales from Settings
 * on each call, copying them into the map library's static fields.
 */
package de.calvania.specialpro.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;

import de.calvania.specialpro.databasev2.DBHelper;
import de.calvania.specialpro.preferences.Language;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.threads.SafeThreadPool;
import de.calvania.specialpro.utils.ExceptionLogger;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.Module;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.model.DisplayModel;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.android.canvas.AndroidSvgBitmap;
import org.oscim.backend.CanvasAdapter;
import org.oscim.core.Tile;
import org.oscim.renderer.MapRenderer;

public class Application extends android.app.Application {

	public static final String SETTING_SCALE = "scale";
	/**
	 * Set by the constructor, so it is null only until the framework creates the Application;
	 * getDBHelper and getInstance depend on it.
	 */
	static Application mApp;
	private static DBHelper dbHelper;
	/**
	 * Created once when the class loads and shared by every caller of getPool.
	 */
	private static final ExecutorService pool = SafeThreadPool.newPool();

	public Application() {
		mApp = this;
	}

	static {
		// Runs at class load, before any activity inflates layouts, so vector drawables from
		// resources can be used through AppCompat.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * Builds the helper on first call from the static instance and reuses it until onTerminate
	 * closes and clears it, after which the next call builds a new one.
	 */
	public static DBHelper getDBHelper() {
		if (dbHelper == null)
			dbHelper = new DBHelper(mApp);
		return dbHelper;
	}

	public static Application getInstance() {
		return mApp;
	}

	public static ExecutorService getPool() {
		return pool;
	}

	@Override
	public void onCreate() {
		Settings settings = Settings.getInstance();
		// The default night mode is chosen before super.onCreate, so activities started afterwards
		// pick it up.
		if (settings.getNightModeEnabled())
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
		else
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		super.onCreate();
		ExceptionLogger.init();
		Fabric.with(this, new Crashlytics());
		AndroidGraphics.init();
		AndroidGraphicFactory.createInstance(this);
		// updateScale sets dpi and user scales first; the tile size after it is a multiple of 64,
		// e.g. scaledDensity 2.0 gives round(512/64)*64 = 512, while 0.1 gives round(0.4) = 0,
		// which max lifts to 64.
		updateScale();
		// Tile.calculateTileSize(scaledDensity) of the VTM this was written for: 256 px scaled, in steps of 64.
		Tile.SIZE = Math.max(Tile.TILE_SIZE_MULTIPLE, Math.round(256 * getResources().getDisplayMetrics().scaledDensity / Tile.TILE_SIZE_MULTIPLE) * Tile.TILE_SIZE_MULTIPLE);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The scale preference is stored as a string; when absent the current default is used, and
		// a stored value that is not a number makes Float.valueOf throw NumberFormatException
		// during startup.
		float scale = Float.valueOf(sharedPreferences.getString(SETTING_SCALE, Float.toString(DisplayModel.getDefaultUserScaleFactor())));
		if (scale != DisplayModel.getDefaultUserScaleFactor())
			DisplayModel.setDefaultUserScaleFactor(scale);

		Locale locale;
		// A saved language wins; otherwise the device language is matched to a Language, falling
		// back to the one Settings already reports, and the choice is saved so later starts take
		// this first branch.
		if (settings.isLanguageSet()) {
			locale = settings.getLanguage().getLocale();
			Log.i("Application", "using language locale " + settings.getLanguage());
		} else {
			String lang = Locale.getDefault().getLanguage();
			Language language = null;
			Log.i("Application", "initializing language " + lang);
			if (lang != null) {
				language = Language.fromCode(lang);
				Log.i("Application", "match found: " + language);
			}
			if (language != null) {
				locale = language.getLocale();
			} else {
				language = settings.getLanguage();
				locale = language.getLocale();
			}
			Log.i("Application", "using language locale " + language);
			settings.setLanguage(language);
			settings.save();
		}
		// The chosen locale becomes the JVM default and is written into the base context's
		// configuration, which updateConfiguration then applies so resources resolve in that
		// language.
		Locale.setDefault(locale);
		Configuration config = getBaseContext().getResources().getConfiguration();
		config.locale = locale;

		MapRenderer.setBackgroundColor(0xFF777777);
		getBaseContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		de.calvania.specialpro.models.Configuration.getInstance().load();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installed right after the base context is attached and before onCreate, so classes in
		// secondary dex files can be loaded from then on.
		MultiDex.install(this);
	}

	@Override
	public void onTerminate() {
		// Closing and clearing the field lets a later getDBHelper call build a fresh helper.
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
		super.onTerminate();
	}

	public void updateScale() {
		final CalvaniaScale scale = new CalvaniaScale();
		DisplayMetrics metrics = new DisplayMetrics();
		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		int maxMetrics = (int) Math.max(metrics.xdpi, metrics.ydpi);
		// When the display reports no dpi, the app's resource DisplayMetrics object is patched in
		// place: a density below 0.2 becomes 1.5, a zero densityDpi becomes density*160 (240 for
		// 1.5), and missing x or y dpi take densityDpi, so maxMetrics ends at 240 in that case.
		if (maxMetrics == 0) {
			DisplayMetrics displayMetrics = Application.getInstance().getResources().getDisplayMetrics();
			if (displayMetrics.density < 0.2f)
				displayMetrics.density = 1.5f;
			if (displayMetrics.densityDpi == 0)
				displayMetrics.densityDpi = (int) (displayMetrics.density * 160.0f);
			if (displayMetrics.xdpi < 0.2f)
				displayMetrics.xdpi = displayMetrics.densityDpi;
			if (displayMetrics.ydpi < 0.2f)
				displayMetrics.ydpi = displayMetrics.densityDpi;
			maxMetrics = (int) Math.max(displayMetrics.xdpi, displayMetrics.ydpi);
		}
		// The RASPBERRY module version always uses 120 dpi, whatever the display reports.
		CanvasAdapter.dpi = Module.getVersion() == Module.VERSION.RASPBERRY ? 120 : maxMetrics;
		CanvasAdapter.userScale = scale.mapScale;
		CanvasAdapter.textScale = scale.textScale;
		// The default SVG bitmap size grows with the square of the icon scale: 1.0 gives 400, 1.5
		// gives 900.
		AndroidSvgBitmap.DEFAULT_SIZE = 400.0F * scale.iconScale * scale.iconScale;

		final Logger logger = Logger.getLogger(Application.class);
		logger.logDeviceInfo();
	}

	@SuppressWarnings("FieldCanBeLocal")
	public class CalvaniaScale {
		public final float mapScale, textScale, iconScale;

		private CalvaniaScale() {
			mapScale = Settings.getInstance().getMapUserScale();
			textScale = Settings.getInstance().getTextUserScale();
			iconScale = Settings.getInstance().getIconUserScale();
		}
	}

}
