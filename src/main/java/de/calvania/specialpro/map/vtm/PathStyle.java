/*
 * Holds one VTM vector style, fixed at construction, for the generic path code.
 */
package de.calvania.specialpro.map.vtm;

import org.oscim.layers.vector.geometries.Style;

final class PathStyle implements de.calvania.specialpro.mapsim.symbols.PathStyle<Style> {
    private final Style style;

    PathStyle(Style style) {
        this.style = style;
    }

    @Override
    public Style getStyle() {
        return style;
    }
}
