package de.calvania.specialpro.mapsim.factory;

import de.calvania.specialpro.mapsim.symbols.MapPath;
import de.calvania.specialpro.mapsim.symbols.PathStyle;
import de.calvania.specialpro.mapsim.symbols.PathStyleBuilder;
import de.calvania.specialpro.models.tracks.Route;

/**
 * The abstract class PathFactory.
 *
 * @param <Path> the generic type
 */
public abstract class PathFactory<Path extends MapPath> {

    /**
     * New style builder.
     *
     * @return the path style builder
     */
    public abstract PathStyleBuilder newStyleBuilder();

    /**
     * Compile.
     *
     * @param <T>   the generic type
     * @param route the route
     * @param style the style
     * @return the path
     */
    public abstract <T extends Route> Path compile(T route, PathStyle style);

}
