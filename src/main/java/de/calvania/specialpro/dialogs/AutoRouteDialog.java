/*
 * Action menu for a tapped map point. onCreateView shows only the buttons that fit the current
 * track. With no points only the start button appears. With points but no end point, the day
 * point, end point, undo and clear buttons appear, and with an end point, save, undo and clear.
 * The POI button shows only while PoiModule is active, and Cancel always shows. onClick either
 * opens a follow-up dialog for the same point or calls AutoRouteModule, then closes this menu.
 */
package de.calvania.specialpro.dialogs;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.R;
import de.calvania.specialpro.handlers.MapInterface;
import de.calvania.specialpro.models.routes.VTMLinePoint;
import de.calvania.specialpro.models.routes.VTMTrack;
import de.calvania.specialpro.modules.AutoRouteModule;
import de.calvania.specialpro.modules.PoiModule;

import org.oscim.core.GeoPoint;

public final class AutoRouteDialog extends CustomDialog implements View.OnClickListener {

    private final GeoPoint point;
    private final MapInterface mapInterface;

    public AutoRouteDialog(final Context context, final GeoPoint point,
                           final MapInterface mapInterface) {
        super(context, R.layout.dialog_autoroute);
        this.point = point;
        this.mapInterface = mapInterface;
        // When the tapped point is a GPXWayPoint, the POI button gets the edit text. mRoot is read
        // before onCreateView, so CustomDialog's constructor must already have set it.
        if (PoiModule.isActive() && point instanceof GPXWayPoint) {
            ((TextView) mRoot.findViewById(R.id.btnSetAPoi)).setText(R.string.edit_poi);
        }
        setTitle(R.string.what_do_you_want);
        setIcon(android.R.drawable.ic_dialog_info);
        setCancelable(true);
    }

    @Override
    protected void onCreateView(final View root) {
        // Hidden buttons get no click listener, so only visible ones reach onClick.
        if (PoiModule.isActive()) {
            root.findViewById(R.id.btnSetAPoi).setOnClickListener(this);
        } else {
            root.findViewById(R.id.btnSetAPoi).setVisibility(View.GONE);
        }
        final VTMTrack track = AutoRouteModule.getTrack();
        // Example: a track with a start and one day point but no end point shows day point, end
        // point, clear, undo and cancel.
        if (track.hasPoints()) {
            root.findViewById(R.id.btnSetRouteStart).setVisibility(View.GONE);
            root.findViewById(R.id.btnClearRoute).setOnClickListener(this);
            root.findViewById(R.id.btnUndoRoute).setOnClickListener(this);
            if (track.hasEndPoint()) {
                root.findViewById(R.id.btnSetRouteDayPoint).setVisibility(View.GONE);
                root.findViewById(R.id.btnSetRouteEndPoint).setVisibility(View.GONE);
                root.findViewById(R.id.btnSaveRoute).setOnClickListener(this);
            } else {
                root.findViewById(R.id.btnSetRouteDayPoint).setOnClickListener(this);
                root.findViewById(R.id.btnSetRouteEndPoint).setOnClickListener(this);
                root.findViewById(R.id.btnSaveRoute).setVisibility(View.GONE);
            }
        } else {
            root.findViewById(R.id.btnSetRouteStart).setOnClickListener(this);
            root.findViewById(R.id.btnSetRouteDayPoint).setVisibility(View.GONE);
            root.findViewById(R.id.btnSetRouteEndPoint).setVisibility(View.GONE);
            root.findViewById(R.id.btnSaveRoute).setVisibility(View.GONE);
            root.findViewById(R.id.btnClearRoute).setVisibility(View.GONE);
            root.findViewById(R.id.btnUndoRoute).setVisibility(View.GONE);
        }
        // Cancel is wired in every state.
        root.findViewById(R.id.btnCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btnSetAPoi: {
                // Each follow-up dialog is shown before this one is dismissed, and gets the same
                // point and map interface.
                new PoiDialog(getContext(), point, mapInterface, PoiModule.from(mapInterface))
                        .show();
                dismiss();
                break;
            }
            case R.id.btnClearRoute: {
                AutoRouteModule.clear(mapInterface);
                dismiss();
                break;
            }
            case R.id.btnUndoRoute: {
                AutoRouteModule.undo(mapInterface);
                dismiss();
                break;
            }
            case R.id.btnSaveRoute: {
                AutoRouteModule.save(mapInterface);
                dismiss();
                break;
            }
            case R.id.btnSetRouteStart: {
                // The three point buttons differ only in the PointType passed to
                // AutoRoutePointDialog.
                new AutoRoutePointDialog(getContext(), point,
                        VTMLinePoint.PointType.ROUTE_START_POINT, mapInterface).show();
                dismiss();
                break;
            }
            case R.id.btnSetRouteDayPoint: {
                new AutoRoutePointDialog(getContext(), point,
                        VTMLinePoint.PointType.ROUTE_DAY_POINT, mapInterface).show();
                dismiss();
                break;
            }
            case R.id.btnSetRouteEndPoint: {
                new AutoRoutePointDialog(getContext(), point,
                        VTMLinePoint.PointType.ROUTE_END_POINT, mapInterface).show();
                dismiss();
                break;
            }
            case R.id.btnCancel: {
                // Uses cancel() rather than dismiss(), so any cancel listener on this dialog also
                // fires.
                cancel();
                break;
            }
            default: {
                // Reached only for a view with this listener that is not handled above; it is
                // logged and the menu closes.
                Log.e("AutoRouteDialog", "no actions for " + v.getId());
                dismiss();
            }
        }
    }
}
