package de.calvania.specialpro.mapsim.symbols;

/**
 * T is the type of the prepared drawable that get() returns.
 */
public interface MapPath<T>
{
    /**
     * Updates the path points. If it's a prepared drawable of the path (which may be seen as a cache) it will be updated, too.
     */
    void updatePoints();

    void setStyle( PathStyle style );

    T get();
}
