/*
 * Sets up a map screen that works with either map engine: onCreate picks a VTM or a mapsforge
 * MapAdapter, depending on which map view the inflated layout contains. It wires the zoom and
 * navigation buttons to the adapter's controls and then calls load(). The adapter is given this
 * activity as its LoadCallback, so onLoadLayers is where it receives the map layers. start() runs
 * on each resume. On destroy, stop() runs before unload(). The boat layer created in onLoadLayers
 * is kept, because the navigation button reads it.
 */
package de.calvania.specialpro.activities;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.calvania.specialpro.R;
import de.calvania.specialpro.handlers.ViewHandler;
import de.calvania.specialpro.map.layers.ais.AISLayer;
import de.calvania.specialpro.map.layers.boat.BoatMarkerLayer;
import de.calvania.specialpro.map.layers.bridges.BridgesLayer;
import de.calvania.specialpro.map.layers.distance_marks.DistanceMarksLayer;
import de.calvania.specialpro.map.layers.routes.RoutesLayer;
import de.calvania.specialpro.mapsim.core.LoadCallback;
import de.calvania.specialpro.mapsim.core.MapAdapter;
import de.calvania.specialpro.mapsim.symbols.MapIcon;
import de.calvania.specialpro.mapsim.symbols.MapPath;
import de.calvania.specialpro.models.map.MapPoint;

import org.mapsforge.map.android.rotation.RotateView;
import org.oscim.android.MapView;

public final class TestActivity extends AppCompatActivity implements LoadCallback {

    /**
     * Stays null when the layout has neither map view, so every later use checks it first.
     */
    private MapAdapter<?, ?, ?> mapAdapter;
    /**
     * Set only in onLoadLayers, so until the layers are loaded a tap on the navigation button does
     * nothing.
     */
    private BoatMarkerLayer<? extends MapIcon> boatLayer;
    private ViewHandler viewHandler;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.responsive_activity_map_vtm);

        // findViewById yields null when the id is absent, and setVisibility then throws, so the
        // catch lets startup continue without hiding anything.
        try {
            findViewById(R.id.overlay).setVisibility(View.GONE);
        } catch (Throwable ignored) {
            // the overlay may be missing from the layout
        }

        TextView.class.cast(findViewById(R.id.textSpeed)).setText(R.string.text_current_speed);
        TextView.class.cast(findViewById(R.id.labelSpeed)).setText(R.string.label_current_speed);
        TextView.class.cast(findViewById(R.id.textNorth)).setText(R.string.label_north);
        TextView.class.cast(findViewById(R.id.textEast)).setText(R.string.label_east);
        TextView.class.cast(findViewById(R.id.contributors)).setMovementMethod(LinkMovementMethod.getInstance());

        // The VTM view wins if both views exist. The mapsforge branch also needs the view with id
        // mapLayout to be a RotateView, or the cast throws.
        if (mapAdapter == null) {
            MapView vtmMapView = (MapView) findViewById(R.id.mapView);
            org.mapsforge.map.android.view.MapView forgeMapView = (org.mapsforge.map.android.view.MapView)
                    findViewById(R.id.viewMap);

            if (vtmMapView != null) {
                mapAdapter = new de.calvania.specialpro.map.vtm.MapAdapter(
                        vtmMapView, this
                );
            } else if (forgeMapView != null) {
                View rotateView = findViewById(R.id.mapLayout);
                mapAdapter = new de.calvania.specialpro.map.mapsforge.MapAdapter(
                        forgeMapView, ((RotateView) rotateView), this
                );
            }
        }

        // Without an adapter, none of these buttons get listeners and nothing is loaded.
        if (mapAdapter != null) {
            // Zoom in button
            findViewById(R.id.buttonZoomIn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mapAdapter.getControls().changeZoomLevel(1);
                }
            });

            // Zoom out button
            findViewById(R.id.buttonZoomOut).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mapAdapter.getControls().changeZoomLevel(-1);
                }
            });

            // Navigation mode button
            findViewById(R.id.navigationMode).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (boatLayer != null) {
                        // The boat may have no position yet (for example before a first fix), so
                        // centering is skipped in that case.
                        MapPoint point = boatLayer.getBoatMark().getPosition();
                        if (point != null) {
                            mapAdapter.getControls().changePosition(point, true);
                        }
                    }
                }
            });

            // Called only after the button listeners are wired up.
            mapAdapter.load();
        }

        if (viewHandler == null) {
            viewHandler = new ViewHandler(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Never null here, because onCreate always creates the ViewHandler before the first
        // resume.
        viewHandler.onResume();

        if (mapAdapter != null) {
            mapAdapter.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        viewHandler.onPause();
    }

    @Override
    protected void onDestroy() {
        // Tears down in the reverse order of load() and start().
        if (mapAdapter != null) {
            mapAdapter.stop();
            mapAdapter.unload();
        }
        super.onDestroy();
    }

    /**
     * Each layer gets the adapter through its constructor. Only the boat marker layer's reference
     * is kept, for the navigation button.
     */
    @Override
    public void onLoadLayers(MapAdapter<? extends View, ? extends MapIcon, ? extends MapPath> adapter) {
        // add distance marks
        new DistanceMarksLayer<>(adapter);

        // add bridges
        new BridgesLayer<>(adapter);

        // add ais
        new AISLayer<>(adapter);

        // add routes
        new RoutesLayer<>(adapter);

        // add boat marker
        boatLayer = new BoatMarkerLayer<>(adapter);
    }
}
