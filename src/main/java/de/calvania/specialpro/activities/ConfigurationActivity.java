/*
 * Lists the configurable modules in a RecyclerView and closes on the exit button or the back key.
 * onCreate builds a fixed, ordered list of eleven module instances and hands it to
 * ModulesRecyclerAdapter. onResume relies on the adapter and button that onCreate stored in
 * fields, and each time the screen comes back it applies the title and button label again and
 * refreshes the rows.
 */
package de.calvania.specialpro.activities;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import de.calvania.specialpro.R;
import de.calvania.specialpro.adapters.ModulesRecyclerAdapter;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.Module;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationActivity extends AppCompatActivity{
	private ModulesRecyclerAdapter adapter;
	private Button exitButton;
	private final Logger log = Logger.getLogger(this.getClass());
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_configuration);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		RecyclerView modulesView = (RecyclerView) findViewById(R.id.modulesRecyclerView);
		// The order of the adds is the order of the rows on screen; DEBUG_UTILS is never added to
		// this list.
		List<Module.ModuleInstances> moduleInstances = new ArrayList<Module.ModuleInstances>(12);
	
		moduleInstances.add(Module.ModuleInstances.CONFIGURATION);
		moduleInstances.add(Module.ModuleInstances.BOAT_INFO);
		moduleInstances.add(Module.ModuleInstances.FUEL_SETTINGS);
		moduleInstances.add(Module.ModuleInstances.MAP);
		moduleInstances.add(Module.ModuleInstances.TRACCAR);
		moduleInstances.add(Module.ModuleInstances.ROUTE);
		moduleInstances.add(Module.ModuleInstances.POI);
		moduleInstances.add(Module.ModuleInstances.ELWIS);
		moduleInstances.add(Module.ModuleInstances.AUTOROUTE);
		moduleInstances.add(Module.ModuleInstances.AIS);
		moduleInstances.add(Module.ModuleInstances.MAP_SELECTOR);
		
		if(adapter == null){
            adapter = new ModulesRecyclerAdapter(this, moduleInstances);
			modulesView.setAdapter(adapter);
        }
		
		exitButton = (Button) findViewById(R.id.btnExit);
		exitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}


	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		log.info("Activity Started");
		setTitle(R.string.title_activity_configuration);
		// String resources are resolved again on every resume, so the title and label follow the
		// current locale. This needs onCreate to have run first, because exitButton and adapter
		// are null before it.
		exitButton.setText(R.string.btn_exit);
		adapter.notifyDataSetChanged();
	}

	@Override public void onBackPressed() {
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
