/*
 * Shows a form for adding a point of interest at a tapped map location or for editing an existing
 * waypoint, then validates the input and writes it to the local database. The constructor picks
 * the mode from the runtime type of the given point. A GPXWayPoint means edit, with the fields
 * prefilled and a delete button. Any other GeoPoint means add. Saving reads the form back into a
 * GPXWayPoint, inserts or updates it through VTMLocalDataSource, and then asks PoiModule or
 * RoutePainter to redraw. Deleting goes through DeletePoiDialog, which calls back onDeletePoi,
 * which passes the waypoint to the caller's PoiListener.
 */
package de.calvania.specialpro.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.R;
import de.calvania.specialpro.adapters.IconsListAdapter;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.handlers.MapInterface;
import de.calvania.specialpro.layers_vtm.RoutePainter;
import de.calvania.specialpro.modules.PoiModule;
import de.calvania.specialpro.utils.Validator;

import org.oscim.core.GeoPoint;

public final class PoiDialog
        extends FocusDialog
        implements TextWatcher, DialogInterface.OnClickListener, View.OnClickListener, DeletePoiDialog.DeletePoiListener {

    /**
     * The location being added or the waypoint being edited. In add mode it is replaced by a
     * GPXWayPoint built from it when the user saves.
     */
    private  GeoPoint point;
    private final MapInterface mapInterface;
    private final PoiListener listener;
    /**
     * True when the dialog was opened on an existing GPXWayPoint. It is fixed at construction and
     * makes saving update instead of insert.
     */
    private final boolean update;

    /**
     * The body and custom title layouts are kept so the save handler and the close button can look
     * up their views again.
     */
    private final View poiDialogView;
    private final View poiDialogTitleView;
    /**
     * Shows the description length and is refreshed on every text change.
     */
    private final TextView charCount;

    /**
     * Filled from the categories string array. Its position lookup is used to preselect a
     * waypoint's stored type.
     */
    private final ArrayAdapter<Object> adapter;
    /**
     * Horizontal icon picker whose selected position becomes the waypoint icon on save.
     */
    private final IconsListAdapter iconsListAdapter;

    @SuppressLint("InflateParams")
    public PoiDialog(Context context, GeoPoint point, MapInterface mapInterface,PoiListener listener) {
        super(context);

        this.point = point;
        this.mapInterface = mapInterface;
        this.listener = listener;

        this.poiDialogView = getLayoutInflater().inflate(R.layout.dialog_poi, null, false);
        this.poiDialogTitleView = getLayoutInflater().inflate(R.layout.poi_icon_emergent_title, null, false);

        EditText descriptionEdit = poiDialogView.findViewById(R.id.editDescription);
        // Only the description field is watched, so the counter follows that field alone.
        descriptionEdit.addTextChangedListener(this);

        EditText linkEdit = poiDialogView.findViewById(R.id.editLink);
        EditText nameEdit = poiDialogView.findViewById(R.id.editName);
        AppCompatSpinner categorySpinner = poiDialogView.findViewById(R.id.spinnerCategory);
        RecyclerView iconsRecyclerView = poiDialogView.findViewById(R.id.iconsList);
        AppCompatCheckBox sharingCheckBox = poiDialogView.findViewById(R.id.allowSharing);
        this.charCount = poiDialogView.findViewById(R.id.charCount);

        this.adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, android.R.id.text1);
        this.adapter.addAll(context.getResources().getStringArray(R.array.array_pois_categories));
        this.adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(this.adapter);

        iconsRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        this.iconsListAdapter = new IconsListAdapter(context);
        iconsRecyclerView.setAdapter(this.iconsListAdapter);

        setCustomTitle(this.poiDialogTitleView);

        setView(poiDialogView);
        setCancelable(false);

        setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.action_save), this);
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.lbl_cancel), this);

        // Edit mode depends only on the point's runtime type, so callers pass a plain GeoPoint to
        // add a new POI.
        update = point instanceof GPXWayPoint;
        if (update) {
            TextView titleView = poiDialogTitleView.findViewById(R.id.title);
            titleView.setText(R.string.lbl_edit_poi);

            // Only edit mode gets a delete button, so the neutral case in onClick can rely on an
            // existing waypoint.
            setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.lbl_delete_poi), this);

            GPXWayPoint wayPoint = (GPXWayPoint) point;

            descriptionEdit.setText(wayPoint.getDescription());
            linkEdit.setText(wayPoint.getLink());
            nameEdit.setText(wayPoint.getName());
            // getPosition returns -1 when the stored type is not one of the listed categories.
            categorySpinner.setSelection(adapter.getPosition(wayPoint.getType()));
            iconsListAdapter.selectItem(wayPoint.getIconIndex());
            sharingCheckBox.setChecked(wayPoint.isShareable());

            // The initial count matches the prefilled description, so a 42-character description
            // shows 42 before any typing.
            charCount.setText(String.format(getContext().getString(R.string.lbl_poi_description_char_count), wayPoint.getDescription().length()));

            // Waypoints that cannot change icon get a disabled picker. The save handler checks the
            // same flag before writing the icon.
            if (!wayPoint.canChangeIcon()) {
                iconsRecyclerView.setClickable(false);
                iconsRecyclerView.setEnabled(false);
            }

        } else {
            TextView titleView = poiDialogTitleView.findViewById(R.id.title);
            titleView.setText(R.string.lbl_add_poi);

            charCount.setText(String.format(context.getString(R.string.lbl_poi_description_char_count), 0));
        }

        // The title's close button is routed to onClick(View), which dismisses without saving.
        View closeButton = poiDialogTitleView.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this);

        // enables the keyboard for the name field
        enableKeyboardFor(nameEdit);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Counts the raw text, including surrounding spaces that the save handler later trims
        // away.
        charCount.setText(String.format(getContext().getString(R.string.lbl_poi_description_char_count), s.length()));
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Handles the three dialog buttons. Save checks every field before deciding, so each
        // problem gets its own toast before the summary message.
        switch (which) {
            case AlertDialog.BUTTON_NEUTRAL:
                // The confirmation dialog gets this dialog as its listener, so onDeletePoi can
                // still reach the waypoint after this dialog is dismissed.
                new DeletePoiDialog(getContext(), this).show();
                dismiss();
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                dismiss();
                break;
            case AlertDialog.BUTTON_POSITIVE:
                EditText linkEdit = poiDialogView.findViewById(R.id.editLink);
                EditText nameEdit = poiDialogView.findViewById(R.id.editName);
                EditText descriptionEdit = poiDialogView.findViewById(R.id.editDescription);
                Spinner categorySpinner = poiDialogView.findViewById(R.id.spinnerCategory);
                CheckBox sharingCheckBox = poiDialogView.findViewById(R.id.allowSharing);

                // In add mode the tapped GeoPoint is wrapped into a GPXWayPoint so the setters
                // below have an object to write to.
                if (!update) {
                    this.point = new GPXWayPoint(point);
                }

                GPXWayPoint wayPoint = (GPXWayPoint) this.point;

                boolean isOk = true;

                // The link is optional: empty text passes, but non-empty text must satisfy
                // Validator.isValidUrl.
                String link = linkEdit.getText().toString().trim();
                if (!link.isEmpty() && !Validator.isValidUrl(link)) {
                    isOk = false;
                    Toast.makeText(getContext(), R.string.lbl_malformed_url, Toast.LENGTH_LONG).show();
                } else {
                    wayPoint.setLink(link);
                }

                // Name and description are required after trimming, so input made only of spaces
                // is rejected.
                String name = nameEdit.getText().toString().trim();
                if (!name.isEmpty()) {
                    wayPoint.setName(name);
                } else {
                    isOk = false;
                    Toast.makeText(getContext(), R.string.lbl_name_empty, Toast.LENGTH_LONG).show();
                }

                String description = descriptionEdit.getText().toString().trim();
                if (!description.isEmpty()) {
                    wayPoint.setDescription(description);
                } else {
                    isOk = false;
                    Toast.makeText(getContext(), R.string.lbl_description_empty, Toast.LENGTH_LONG).show();
                }

                Object selectedCategory = categorySpinner.getSelectedItem();
                if (selectedCategory != null)
                    wayPoint.setType(selectedCategory.toString());

                boolean shareable = sharingCheckBox.isChecked();
                wayPoint.setShareable(shareable);

                if (wayPoint.canChangeIcon())
                    wayPoint.setIcon(iconsListAdapter.getSelectedItemPosition());

                // The setters above run before this check, so on a refused save the waypoint
                // already holds the values that passed, but nothing is written to the database.
                if (isOk) {
                    try {
                        VTMLocalDataSource dataSource = VTMLocalDataSource.getInstance();

                        if (!update) {
                            // The insert returns the new row id, with -1 signalling failure. The
                            // id is stored on the waypoint before PoiModule draws it.
                            long poiId = dataSource.storePoist(wayPoint);

                            if (poiId != -1) {
                                Toast.makeText(getContext(), R.string.lbl_poi_stored, Toast.LENGTH_LONG).show();

                                wayPoint.setId((int) poiId);
                                PoiModule.from(this.mapInterface).add(wayPoint);
                            } else {
                                Toast.makeText(getContext(), R.string.lbl_error_occurred, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // The update returns the number of changed rows, and zero is reported
                            // as an error.
                            int result = dataSource.updatePoi(wayPoint);

                            if (result > 0) {
                                Toast.makeText(getContext(), R.string.lbl_poi_modified, Toast.LENGTH_LONG).show();

                                // A waypoint linked to a route is refreshed by redrawing the whole
                                // route rather than a single POI marker.
                                if (wayPoint.isRouteLinked())
                                    RoutePainter.from(this.mapInterface).refresh();
                                else
                                    PoiModule.from(this.mapInterface).refresh(wayPoint);
                            } else {
                                Toast.makeText(getContext(), R.string.lbl_error_occurred, Toast.LENGTH_LONG).show();
                            }
                        }

                        // Reached after success or after a reported database failure, but not when
                        // the call throws.
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), R.string.lbl_error_occurred, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.lbl_cannot_save_poi, Toast.LENGTH_LONG).show();
                }

                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnClose)
            this.dismiss();
    }

    @Override
    public boolean onDeletePoi() {
        // Delegates to the caller's listener with the edited waypoint. The cast holds because the
        // delete button exists only in edit mode.
        return this.listener.onDeletePoi((GPXWayPoint) this.point);
    }

    /**
     * Implemented by whoever opens the dialog to carry out the removal. Its boolean result is
     * returned straight to DeletePoiDialog.
     */
    public interface PoiListener {
        boolean onDeletePoi(GPXWayPoint wayPoint);
    }

}
