/*
 * Lets the user choose where an auto-route point goes. The choice is either the given map position
 * or one of the nearby features listed in the dialog, and the list can be narrowed by a radius
 * from the spinner or by typed text. Each change of radius or text goes through Search.set, which
 * stores the newest parameters, raises a pending flag and starts the background task.
 * doInBackground keeps querying ObjectsManager until no newer request is pending, and
 * onProgressUpdate copies the latest result into the list adapter. Choosing a point snaps it with
 * AutoRouteModule.getNearestPoint; on success this dialog closes and AutoRouteCalculatingDialog
 * opens.
 */
package de.calvania.specialpro.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.calvania.specialpro.R;
import de.calvania.specialpro.handlers.MapInterface;
import de.calvania.specialpro.models.AsynchronousTask;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.models.map.InfoPointImpl;
import de.calvania.specialpro.models.map.MapPointImpl;
import de.calvania.specialpro.models.routes.VTMLinePoint;
import de.calvania.specialpro.modules.AutoRouteModule;
import de.calvania.specialpro.utils.ObjectsManager;
import de.calvania.specialpro.utils.Runner;

import java.util.LinkedList;
import java.util.List;

import org.oscim.core.GeoPoint;

public final class AutoRoutePointDialog extends CustomDialog
        implements View.OnClickListener, 
        AdapterView.OnItemSelectedListener,
        TextWatcher,
        AsynchronousTask.UpgradableCallBack {

    /**
     * Radius choices for the spinner; the selected string is parsed with Integer.parseInt and
     * passed on as the search distance, so every entry must be an integer literal.
     */
    private final String[] ranges;
    private final VTMLinePoint.PointType pointType;
    private final GeoPoint point;
    private final MapInterface mapInterface;
    /**
     * Static, so the last chosen spinner index carries over into later dialog instances in the
     * same process; it starts at index 0, the "1" entry.
     */
    private static int rangeSelection;
    private final ArrayAdapter<Feature> searchAdapter;
    /**
     * Replaced by each query result in doInBackground under the Search lock, and read by
     * onProgressUpdate under the same lock.
     */
    private List<Feature> searchResult = new LinkedList<>();
    private final AsynchronousTask searchTask;
    private Spinner rangeSpinner;
    
    /**
     * Holds the newest request and serves as the monitor for handing parameters and results
     * between the UI callbacks and doInBackground.
     */
    private final Search search = new Search();
    
    public AutoRoutePointDialog(
            final Context context,
            final GeoPoint point, 
            final VTMLinePoint.PointType pointType, 
            final MapInterface mapInterface) {
        
        super(context, R.layout.dialog_autoroute_point);
        this.point = point;
        this.pointType = pointType;
        this.mapInterface = mapInterface;

        ranges = new String[]{"1", "2", "3", "4", "5"};
        searchAdapter = new SearchAdapter(getContext(), searchResult);
        searchTask = new AsynchronousTask(this);

        setTitle(R.string.set_position_of_point);
        setIcon(android.R.drawable.ic_dialog_info);
        setCancelable(true);

    }
    
    @Override
    protected void onCreateView(View root) {
        // Runs from the CustomDialog constructor, before this class's fields are assigned, so only
        // the dialog itself is used here, as the click listener.
        root.findViewById(R.id.btnSetActualPosition).setOnClickListener(this);
        root.findViewById(R.id.btnCancel).setOnClickListener(this);        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        rangeSpinner = mRoot.findViewById(R.id.rangeSpinner);
        rangeSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, ranges));
        // Restores the radius chosen in an earlier instance through the static rangeSelection.
        rangeSpinner.setSelection(rangeSelection);
        rangeSpinner.setOnItemSelectedListener(this);
        
        ((ListView)mRoot.findViewById(R.id.nearObjectsList)).setAdapter(searchAdapter);
        ((EditText)mRoot.findViewById(R.id.searchBar)).addTextChangedListener(this);
    }
    

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSetActualPosition:
                addPoint(point);
                break;
            case R.id.btnCancel:
                cancel();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stores the index for later dialogs, then restarts the search by radius with no text
        // filter; for example, picking "3" searches with distance 3 and text null.
        rangeSelection = position;
        search.set(null, Integer.parseInt((String) rangeSpinner.getSelectedItem()));
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        
    }

    @Override
    public void onTextChanged(CharSequence cs, int start, int before, int count) {
        // Non-empty text searches by text with distance 0.0, and clearing the field falls back to
        // the radius search from the spinner.
        if (cs.length() > 0) {
            search.set(cs, 0.0);
        } else {
            search.set(null, Integer.parseInt((String) rangeSpinner.getSelectedItem()));
        }
        
    }
    
    @Override
    public void afterTextChanged(Editable s) {
        
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }

    //<editor-fold defaultstate="collapsed" desc="AsynchronousTask.UpgradableCallBack">
    @Override
    public void doInBackground() {
        
        // Loops so that requests arriving while a query runs are not lost: set() raises pending
        // again and the loop repeats with the newest parameters. Search starts with pending true.
        while (search.pending) {
            
            CharSequence text;
            double distance;
            
            // Copies the parameters and clears pending in one locked step, so any later set() is
            // caught by the pending check after the query.
            synchronized (search) {
                text = search.text;
                distance = search.distance;
                search.pending = false;
            }
            
            // The query runs outside the lock, so onProgressUpdate is not held up while it runs.
            List<Feature> objects = ObjectsManager.getNearObjectsForAutoRoute(MapPointImpl.of(point), distance, text);
            
            synchronized (search) {

                searchResult = objects;
                
                // Publishes only when no newer request arrived during the query; otherwise the
                // next pass overwrites this result before it is ever shown.
                if (!search.pending) {
                    searchTask.publishProgress();
                }
            }
        }

    }

    @Override
    public void onProgressUpdate() {
        
        // Locked so that searchResult cannot be replaced halfway through the copy into the
        // adapter.
        synchronized (search) {
            searchAdapter.clear();
            searchAdapter.addAll(searchResult);
        }
        
    }
    //</editor-fold>
            
    private void addPoint(final GeoPoint touchPoint) {
        // Snaps the chosen position to the nearest point AutoRouteModule knows. Null means no such
        // point, and the user gets only a toast while the dialog stays open.
        final GeoPoint point = AutoRouteModule.getNearestPoint(touchPoint);
        if (point != null) {
            dismiss();

            final VTMLinePoint target = VTMLinePoint.createFrom(point, pointType);
            
            Runner.runOnUI(new Runnable() {
                @Override
                public void run() {
                    // The calculation dialog gets both the snapped target and the original,
                    // unsnapped position.
                    new AutoRouteCalculatingDialog(getContext(), target, touchPoint, mapInterface).show();
                }
            });
            
        } else {
            Toast.makeText(getContext(), R.string.no_near_point, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart(); 
        // Starts the first search, by the spinner's radius, each time the dialog starts.
        search.set(null, Integer.parseInt((String) rangeSpinner.getSelectedItem()));
    }

    /**
     * Renders one row per found feature with its display type and name, plus a button that uses
     * that feature as the route point.
     */
    private class SearchAdapter extends ArrayAdapter<Feature> {
        
        SearchAdapter(Context context, List<Feature> values) {
            // Resource id -1 is never inflated because getView supplies its own row layout.
            super(context, -1, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_autoroute_near_object, parent, false);
            }
            
            final Feature object = getItem(position);
            
            ((TextView)convertView.findViewById(R.id.objectName)).setText(FeatureUtils.getDisplayTypeAndName(getContext(), object, object.getType()));
            
            // A new listener is set on each call, so a recycled row always acts on the feature now
            // at its position.
            convertView.findViewById(R.id.btnUseThis).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addPoint(new InfoPointImpl(object));
                }
            });
        
            return convertView;
        }
    }    
    
    /**
     * Latest search request: null text means a radius search; otherwise distance is 0.0 and the
     * text filters the results.
     */
    private class Search {
        CharSequence text = null;
        double distance = 0;
        boolean pending = true;
        
        public void set(CharSequence text, double distance) {
            Log.i("Search", text + " in " + distance);
            this.text = text;
            this.distance = distance;
            // Raising pending before start() lets a running doInBackground loop pick up the new
            // parameters on its next pass.
            pending = true;
            searchTask.start();
        }
    }
    
        
}
