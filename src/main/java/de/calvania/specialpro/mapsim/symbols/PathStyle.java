/*
 * Wraps a platform-specific path style object returned by getStyle.
 */
package de.calvania.specialpro.mapsim.symbols;

public interface PathStyle<T>
{
    T getStyle();
}
