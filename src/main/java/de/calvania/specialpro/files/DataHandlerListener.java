/*
 * Receives loading stage changes and 1-based feature progress with its total.
 */
package de.calvania.specialpro.files;

public interface DataHandlerListener {
    void onActionChanged(DataHandlerAction action);
    void onProgressUpdate(int index,int total);
}
