/*
 * Hosts a single module's fragment, chosen by the integer extra "module", which is used as an
 * index into Module.ModuleInstances.values(). onCreate picks the fragment, for some modules one of
 * two variants depending on a version check in BaseModuleFragment. It registers itself as the
 * fragment's ModuleActionListener when the fragment is a BaseModuleFragment, sets the action bar
 * from the enum's resources and installs the fragment in R.id.container. moduleToInflate is kept
 * so that onLanguageChanged can read the title again later.
 */
package de.calvania.specialpro.activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import de.calvania.specialpro.R;
import de.calvania.specialpro.fragments.AISModuleFragment;
import de.calvania.specialpro.fragments.AutoRouteModuleFragment;
import de.calvania.specialpro.fragments.BaseModuleFragment;
import de.calvania.specialpro.fragments.DebugUtilsFragment;
import de.calvania.specialpro.fragments.ElwisModuleFragment;
import de.calvania.specialpro.fragments.FuelModuleFragment;
import de.calvania.specialpro.fragments.InfoBoatFragment;
import de.calvania.specialpro.fragments.MapSelectorModuleFragment;
import de.calvania.specialpro.fragments.MapSettingsFragment;
import de.calvania.specialpro.fragments.PoiModuleFragment;
import de.calvania.specialpro.fragments.SettingsFragment;
import de.calvania.specialpro.fragments.TraccarModuleFragment;
import de.calvania.specialpro.fragments.VTMAutoRouteModuleFragment;
import de.calvania.specialpro.fragments.VTMElwisModuleFragment;
import de.calvania.specialpro.fragments.VTMMapSettingsFragment;
import de.calvania.specialpro.fragments.VTMRouteModuleFragment;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.Module;

public class ModuleActivity extends AppCompatActivity implements BaseModuleFragment.ModuleActionListener{
	/**
	 * Ordinal of the shown module in Module.ModuleInstances; set in onCreate and read again by
	 * onLanguageChanged.
	 */
	private int moduleToInflate;
	private final Logger log = Logger.getLogger(this.getClass());

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		log.info("Activity Started");
	}

	@Override
	public void onLanguageChanged() {
		try {
			ActionBar ab = getSupportActionBar();
			ab.setTitle(Module.ModuleInstances.values()[moduleToInflate].nameResId);
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fragment module = null;
		setContentView(R.layout.activity_module);

		// A missing extra gives 0, the first enum constant. A value outside the enum's range makes
		// values()[...] throw ArrayIndexOutOfBoundsException before any fragment is built.
		moduleToInflate = getIntent().getIntExtra("module", 0);

		switch(Module.ModuleInstances.values()[moduleToInflate]) {
			case CONFIGURATION:
				module = new SettingsFragment();
				break;
			case BOAT_INFO:
				module = new InfoBoatFragment();
				break;
			case FUEL_SETTINGS:
				module = new FuelModuleFragment();
                break;
			case TRACCAR:
				module = new TraccarModuleFragment();
				break;
			case ROUTE:
				if(BaseModuleFragment.isStandardCalvaniaVersion())
					module = new VTMRouteModuleFragment();
				else
					module = new VTMRouteModuleFragment();
				break;
			case POI:
				module = new PoiModuleFragment();
                break;
			case ELWIS:
				if (BaseModuleFragment.isStandardCalvaniaVersion())
                    module = new ElwisModuleFragment();
                else
                    module = new VTMElwisModuleFragment();
                break;
			case AUTOROUTE:
				if (BaseModuleFragment.isStandardCalvaniaVersion())
					module = new AutoRouteModuleFragment();
				else
					module = new VTMAutoRouteModuleFragment();
				break;
			case MAP:
				if (BaseModuleFragment.isStandardCalvaniaVersion())
					module = new MapSettingsFragment();
				else
					module = new VTMMapSettingsFragment();
				break;
			case MAP_SELECTOR:
				module = new MapSelectorModuleFragment();
                break;
            case AIS:
                module = new AISModuleFragment();
                break;
            case DEBUG_UTILS:
                module = new DebugUtilsFragment();
                break;
        }
		// Inserting the module listener
		if (module instanceof BaseModuleFragment) {
			((BaseModuleFragment)module).setModuleListener(this);
		}

		try {
			ActionBar ab = getSupportActionBar();
			// The title and icon come from the same enum constant as the fragment choice, so all
			// three always refer to one module.
			ab.setTitle(Module.ModuleInstances.values()[moduleToInflate].nameResId);
			ab.setIcon(Module.ModuleInstances.values()[moduleToInflate].drawableResId);
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}

		// replace puts the fragment into the container and removes any fragment already there;
		// commit schedules the transaction rather than running it at once.
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.container, module)
			.commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override public void onBackPressed() {
		// Here we do not let go back from the module.
	}
}
