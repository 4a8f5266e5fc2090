/*
 * Turns routes into drawable paths and hands out style builders. compile expects a style made by
 * this package's builder, because it casts to PathStyle.
 */
package de.calvania.specialpro.map.vtm;

import de.calvania.specialpro.models.tracks.Route;

final class PathFactory extends de.calvania.specialpro.mapsim.factory.PathFactory<Path> {

    @Override
    public <T extends Route> Path compile(T route, de.calvania.specialpro.mapsim.symbols.PathStyle style) {

        return new PathImpl(route, (PathStyle)style);
    }

    @Override
    public PathStyleBuilder newStyleBuilder() {
        return new PathStyleBuilder();
    }
}
