/*
 * Picks the dialog to open for a tapped marker based on which module is active, and the auto-route
 * menu takes precedence over the POI dialog when both are. With neither active it throws
 * UnknownError, an Error rather than an Exception, so catch (Exception) blocks do not stop it.
 */
package de.calvania.specialpro.dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.handlers.MapInterface;
import de.calvania.specialpro.modules.AutoRouteModule;
import de.calvania.specialpro.modules.PoiModule;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerInterface;

public final class ActionDialogHelper {

    public static AlertDialog from(final Context context, final MarkerInterface marker,
                            final MapInterface mapHandler) {
        final GeoPoint point = marker.getPoint();
        if (AutoRouteModule.isActive()) {
            return new AutoRouteDialog(context, point, mapHandler);
        }
        if (PoiModule.isActive()) {
            return new PoiDialog(context, point, mapHandler, PoiModule.from(mapHandler));
        }
        throw new UnknownError("Performed Action is not valid");
    }

}
