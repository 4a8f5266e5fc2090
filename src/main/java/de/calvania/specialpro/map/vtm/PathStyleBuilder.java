/*
 * Builds path styles by setting stroke width and color on one VTM style builder; each setter
 * returns this for chaining.
 */
package de.calvania.specialpro.map.vtm;

import org.oscim.layers.vector.geometries.Style;

final class PathStyleBuilder implements de.calvania.specialpro.mapsim.symbols.PathStyleBuilder<Style> {
    private final Style.Builder builder;

    PathStyleBuilder() {
        // The builder persists across build calls, so later styles keep settings made for earlier
        // ones unless they are overwritten.
        this.builder = Style.builder();
    }

    @Override
    public de.calvania.specialpro.mapsim.symbols.PathStyleBuilder setWidth(float width) {
        builder.strokeWidth(width);
        return this;
    }

    @Override
    public de.calvania.specialpro.mapsim.symbols.PathStyleBuilder setColor(int color) {
        builder.strokeColor(color);
        return this;
    }

    @Override
    public de.calvania.specialpro.mapsim.symbols.PathStyle<Style> build() {
        return new PathStyle(builder.build());
    }
}
