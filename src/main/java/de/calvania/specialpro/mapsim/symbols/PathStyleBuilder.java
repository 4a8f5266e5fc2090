/*
 * Chained setters collect a color and width, then build a PathStyle.
 */
package de.calvania.specialpro.mapsim.symbols;

public interface PathStyleBuilder<T>
{
    PathStyleBuilder setColor( int color );

    PathStyleBuilder setWidth( float width );

    PathStyle<T> build();
}
