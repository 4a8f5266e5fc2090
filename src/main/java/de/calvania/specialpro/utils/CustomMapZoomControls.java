/*
 * Two buttons that zoom the map in or out by one level each through the map's position model. The
 * view observes that model, and on each change it enables or disables each button by comparing the
 * zoom level with zoomLevelMin and zoomLevelMax. Changes can arrive on any thread, so updates go
 * through onZoomLevelChange, which moves them to the UI thread.
 */
package de.calvania.specialpro.utils;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ZoomButton;

import org.mapsforge.map.model.common.Observer;

/**
 * Zoom in and out buttons for a CustomMapView. It observes the map position and reports every
 * change through onZoomLevelChange, which enables or disables the buttons at the zoom limits.
 */
public class CustomMapZoomControls extends LinearLayout implements Observer {

    private final CustomMapView mapView;
    private final ZoomButton buttonZoomIn;
    private final ZoomButton buttonZoomOut;
    /**
     * Fixed upper limit; the zoom-in button is disabled at 22 and above.
     */
    private final byte zoomLevelMax = 22;
    /**
     * Lower limit, 0 unless setZoomLevelMin sets another; the zoom-out button is disabled at this
     * level or below.
     */
    private byte zoomLevelMin = 0;

    public CustomMapZoomControls(Context context, final CustomMapView mapView) {
        super(context);
        this.mapView = mapView;

        buttonZoomIn = new ZoomButton(context);
        buttonZoomIn.setImageResource(android.R.drawable.btn_plus);
        buttonZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.getModel().mapViewPosition.zoomIn();
            }
        });
        buttonZoomOut = new ZoomButton(context);
        buttonZoomOut.setImageResource(android.R.drawable.btn_minus);
        buttonZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.getModel().mapViewPosition.zoomOut();
            }
        });
        setOrientation(HORIZONTAL);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Added in this order, so zoom out appears to the left of zoom in.
        addView(buttonZoomOut, params);
        addView(buttonZoomIn, params);

        // From here on, every position change calls onChange, not only zoom changes. The buttons
        // keep their default enabled state until the first change.
        mapView.getModel().mapViewPosition.addObserver(this);
    }

    @Override
    public void onChange() {
        onZoomLevelChange(mapView.getModel().mapViewPosition.getZoomLevel());
    }

    /**
     * Called on every map position change, from any thread; the buttons are changed on the UI
     * thread.
     */
    public void onZoomLevelChange(final int zoomLevel) {
        // Already on the UI thread, so the update happens at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            changeZoomControls(zoomLevel);
        } else {
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    changeZoomControls(zoomLevel);
                }
            });
        }
    }

    private void changeZoomControls(int zoomLevel) {
        // Example with the defaults: zoom 22 disables zoom in, zoom 0 disables zoom out, and any
        // level between leaves both enabled.
        buttonZoomIn.setEnabled(zoomLevel < zoomLevelMax);
        buttonZoomOut.setEnabled(zoomLevel > zoomLevelMin);
    }

    public void setZoomLevelMin(byte zoomLevelMin) {
        // A minimum equal to the maximum is allowed. The buttons are not updated until the next
        // position change.
        if (zoomLevelMin > zoomLevelMax) {
            throw new IllegalArgumentException();
        }
        this.zoomLevelMin = zoomLevelMin;
    }
}
