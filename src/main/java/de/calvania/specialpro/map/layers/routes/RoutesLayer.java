/*
 * Supplies tracks to the path layer base class and picks a stroke style for each track by its
 * type. The constructor fills an in-memory list with one sample track and centres the map on that
 * track's first point. onLoadData copies the whole list into the collection the base class passes
 * in. onLoadStyle maps AUTO_ROUTE tracks to the blue style and every other type to the red one,
 * and onLoadResources builds both styles from the inherited factory.
 */
package de.calvania.specialpro.map.layers.routes;

import android.graphics.Color;
import android.view.View;

import de.calvania.specialpro.mapsim.core.MapAdapter;
import de.calvania.specialpro.mapsim.core.PathLayerAdapter;
import de.calvania.specialpro.mapsim.map.MapPosition;
import de.calvania.specialpro.mapsim.symbols.MapIcon;
import de.calvania.specialpro.mapsim.symbols.MapPath;
import de.calvania.specialpro.mapsim.symbols.PathStyle;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.tracks.SampleTrack;
import de.calvania.specialpro.models.tracks.Track;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RoutesLayer<T extends MapPath>
        extends PathLayerAdapter<Track, T>
{
    private PathStyle autoRouteStyle;
    private PathStyle standardStyle;
    private List<Track> dataSource;

    public RoutesLayer(MapAdapter<? extends View, ? extends MapIcon, T> adapter)
    {
        super(adapter, 0);
        // A CopyOnWriteArrayList means the addAll in onLoadData iterates a snapshot, so it cannot
        // throw ConcurrentModificationException if the list is modified at the same time.
        this.dataSource = new CopyOnWriteArrayList<>();
        dataSource.add(new SampleTrack());
        // This expects the sample track to have at least one point, because next() on an empty
        // iterator throws NoSuchElementException, and that point must be a MapPoint for the cast
        // to succeed.
        adapter.getControls().changePosition((MapPoint)dataSource.get(0).getPoints().iterator().next());
    }

    @Override
    protected PathStyle onLoadStyle(Track path)
    {
        // Both style fields start as null, so this returns null for any track styled before
        // onLoadResources has run.
        switch (path.getType())
        {
            case AUTO_ROUTE:
                return autoRouteStyle;
            default:
                return standardStyle;
        }
    }

    @Override
    protected void onLoadData(Collection<Track> paths, MapPosition position)
    {
        // The position argument is ignored, so every track is returned whatever area is visible.
        paths.addAll(dataSource);
    }

    @Override
    protected void onLoadResources()
    {
        // The null checks make repeated resource loads keep the styles built the first time
        // instead of building new ones.
        if (standardStyle == null)
            standardStyle = factory.newStyleBuilder().setWidth(8).setColor(Color.RED).build();
        if (autoRouteStyle == null)
            autoRouteStyle = factory.newStyleBuilder().setWidth(8).setColor(Color.BLUE).build();
    }
}
