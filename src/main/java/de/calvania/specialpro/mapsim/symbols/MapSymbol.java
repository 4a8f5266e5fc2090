package de.calvania.specialpro.mapsim.symbols;

/**
 * An abstract drawable map symbol on the screen.
 */
public interface MapSymbol<T>
{
    /**
     * Gets the drawable symbol.
     */
    T get();
}
