/*
 * Lifecycle callbacks an activity forwards to its helper objects.
 */
package de.calvania.specialpro.handlers;

public interface ActivityHandler {

    void onDestroy();

    void onResume();

    void onPause();

}
