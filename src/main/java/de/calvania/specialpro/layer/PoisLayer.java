/*
 * Draws the stored points of interest as icons on a mapsforge map and lets the user create, edit
 * and delete them through dialogs. The list of waypoints is loaded from LocalDataSource, painted
 * on every draw call, and hit-tested against taps and long presses by comparing pixel distances at
 * the zoom level of the last draw. A long press either opens an empty form to add a POI at the
 * pressed spot or, when it hits an existing icon, the same form filled in for editing or deletion.
 * Each database change opens LocalDataSource, acts, and closes it again, then updates the
 * in-memory list and asks for a redraw.
 */
package de.calvania.specialpro.layer;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.adapters.IconsListAdapter;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.database.LocalDataSource;
import de.calvania.specialpro.dialogs.PoiInfoDialog;

import java.sql.SQLException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;

public class PoisLayer extends Layer {
    private Context context;
    /**
     * The POI hit by the current long press; non-null puts the dialog in edit mode, and it is
     * cleared on dismiss of the edit dialog, after a successful update or after a delete.
     */
    private GPXWayPoint selectedPoi = null;
    /**
     * A copy-on-write list, so loops in draw and the hit tests walk a snapshot while dialog
     * callbacks add or remove entries.
     */
    private CopyOnWriteArrayList<GPXWayPoint> poistList = new CopyOnWriteArrayList<>();
    private LocalDataSource localDataSource = LocalDataSource.getInstance();
    /**
     * Zoom level of the last draw call; the hit tests use it, so before the first draw they
     * project at zoom 0.
     */
    private byte zoomLevel;
    /**
     * The icon bitmap drawn last; its height sets the hit radius for onLongPress, onTap and
     * checkClick, and it stays null until draw has painted at least one POI.
     */
    private Bitmap bitmap;

    /**
     * Loads all stored POIs at once; refreshPoist does not use the context, so setting it
     * afterwards is harmless.
     */
    public PoisLayer(Context context) {
        refreshPoist();
        this.context = context;
    }

    /**
     * Projects each POI to world pixels at this zoom, shifts by the top-left corner to get canvas
     * coordinates, and paints its icon centred there.
     */
    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        this.zoomLevel = zoomLevel;
        long mapSize = MercatorProjection.getMapSize(this.zoomLevel, this.displayModel.getTileSize());
        if (poistList.isEmpty()) {
            return;
        }
        for (GPXWayPoint singlePoint : poistList) {
            int pixelX = (int) MercatorProjection.longitudeToPixelX(singlePoint.getLongitude(), mapSize);
            int pixelY = (int) MercatorProjection.latitudeToPixelY(singlePoint.getLatitude(), mapSize);
            int x = (int) (pixelX - topLeftPoint.x);
            int y = (int) (pixelY - topLeftPoint.y);
            int height = 0;
            int width = 0;
            try {
                // Each POI's own icon resource is drawn at half size; any exception from loading
                // or converting it falls through to the default icon below.
                bitmap = AndroidGraphicFactory.convertToBitmap(ContextCompat
                        .getDrawable(Application.getInstance(), singlePoint.getIconResource()));
                width = (int) (bitmap.getWidth() * 0.5);
                height = (int) (bitmap.getHeight() * 0.5);
            } catch (Exception e) {
                // fall back to the default waypoint icon
                bitmap = AndroidGraphicFactory.convertToBitmap(ContextCompat
                        .getDrawable(Application.getInstance(), R.drawable.way_point));
                // The default icon is drawn at 70 percent instead of 50, e.g. a 40 px high
                // drawable becomes 28 px.
                width = (int) (bitmap.getWidth() * 0.7);
                height = (int) (bitmap.getHeight() * 0.7);
            }
            bitmap.scaleTo(width, height);
            bitmap.incrementRefCount();
            // Both offsets use half the height, which centres the icon on the point for square
            // icons.
            canvas.drawBitmap(bitmap, x - bitmap.getHeight() / 2, y - bitmap.getHeight() / 2);
        }
    }

    /**
     * Builds the add/edit dialog, decides the mode by hit-testing the press against all POIs, then
     * wires the buttons after the dialog is shown.
     */
    @Override
    public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
        LayoutInflater inflater = MapActivity.thisActivity.getLayoutInflater();
        AlertDialog poiDialog;
        View dialogView = inflater.inflate(R.layout.dialog_poi, null);
        View titleView = inflater.inflate(R.layout.poi_icon_emergent_title, null);

        final EditText editDescription = dialogView.findViewById(R.id.editDescription);
        final EditText editName = dialogView.findViewById(R.id.editName);
        final Spinner spinnerCategory = dialogView.findViewById(R.id.spinnerCategory);
        final RecyclerView iconsListView = dialogView.findViewById(R.id.iconsList);
        final CheckBox allowSharing = dialogView.findViewById(R.id.allowSharing);
        final TextView charCount = dialogView.findViewById(R.id.charCount);
        final EditText linkText = dialogView.findViewById(R.id.editLink);
        // Keeps the character counter in step with the description on every edit.
        editDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                charCount.setText(String.format(context.getString(R.string.lbl_poi_description_char_count),
                        s.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        charCount.setText(String.format(context.getString(R.string.lbl_poi_description_char_count),
                0));
        ((TextView) titleView.findViewById(R.id.title)).setText(R.string.lbl_add_poi);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                android.R.id.text1);
        // The spinner entries come from the category array; in edit mode the stored type is looked
        // up in this same adapter.
        adapter.addAll(context.getResources().getStringArray(R.array.array_pois_categories));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategory.setAdapter(adapter);

        iconsListView.setLayoutManager(new LinearLayoutManager(context,
                LinearLayoutManager.HORIZONTAL, false));
        IconsListAdapter iconsListAdapter = new IconsListAdapter(context);
        iconsListView.setAdapter(iconsListAdapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCustomTitle(titleView);
        builder.setView(dialogView);
        // With cancelling off, the dialog closes only through the cancel or close buttons or after
        // a successful save or delete.
        builder.setCancelable(false);
        // Listeners are null here and set after show(), because replacing the button's listener
        // keeps a failed validation from closing the dialog.
        builder.setPositiveButton(R.string.action_save, null);
        builder.setNegativeButton(R.string.lbl_cancel, null);
        builder.setNeutralButton(R.string.lbl_delete_poi, null);
        // The press counts as a hit when its pixel distance to a POI is under half the last icon
        // height; if bitmap is still null the exception lands in the catch and nothing is
        // selected.
        try {
            long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());
            for (GPXWayPoint singlePoint : poistList) {
                int pixelX = (int) MercatorProjection.longitudeToPixelX(tapLatLong.longitude,
                        MercatorProjection.getMapSize(this.zoomLevel, this.displayModel.getTileSize()));
                int pixelY = (int) MercatorProjection.latitudeToPixelY(tapLatLong.latitude,
                        MercatorProjection.getMapSize(this.zoomLevel, this.displayModel.getTileSize()));
                int x = (int) MercatorProjection.longitudeToPixelX(singlePoint.getLongitude(), mapSize);
                int y = (int) MercatorProjection.latitudeToPixelY(singlePoint.getLatitude(), mapSize);
                // the press hits a POI if it lies within half the icon height of it
                if (Math.pow(pixelX - x, 2) + Math.pow(pixelY - y, 2) < Math.pow(bitmap.getHeight() / 2, 2)) {
                    // Only the first POI in list order within range is chosen.
                    selectedPoi = singlePoint;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // AlertDialog buttons exist only after show(), so getButton must come after this call.
        poiDialog = builder.create();
        poiDialog.show();
        final AlertDialog finalPoiDialogue = poiDialog;
        poiDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalPoiDialogue.dismiss();
            }
        });
        ImageButton closeButton = titleView.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalPoiDialogue.dismiss();
            }
        });
        // No hit means add mode: the positive button creates a new POI and the delete button is
        // hidden.
        if (selectedPoi == null) {
            poiDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new POI takes the press position, narrowed to float.
                    GPXWayPoint poi = new GPXWayPoint((float) tapLatLong.latitude, (float) tapLatLong.longitude);
                    boolean formIsValid = true;
                    String link = linkText.getText().toString().trim();
                    // All three fields are checked before saving so the user sees a toast for each
                    // problem in one attempt.
                    if (validateField("link", link)) {
                        poi.setLink(link);
                    } else {
                        Toast.makeText(context, R.string.lbl_malformed_url, Toast.LENGTH_LONG).show();
                        formIsValid = false;
                    }
                    String nameInput = editName.getText().toString().trim();
                    if (validateField("name", nameInput)) {
                        poi.setName(nameInput);
                    } else {
                        formIsValid = false;
                        Toast.makeText(context, R.string.lbl_name_empty, Toast.LENGTH_LONG).show();
                    }
                    String desc = editDescription.getText().toString().trim();
                    if (validateField("description", desc)) {
                        poi.setDescription(desc);
                    } else {
                        formIsValid = false;
                        Toast.makeText(context, R.string.lbl_description_empty, Toast.LENGTH_LONG).show();
                    }
                    poi.setType(spinnerCategory.getSelectedItem().toString());
                    poi.setShareable(allowSharing.isChecked());
                    // Stores the position of the icon selected in the horizontal list as the icon
                    // index.
                    poi.setIcon(iconsListAdapter.getSelectedItemPosition());
                    if (formIsValid) {
                        try {
                            localDataSource.open();
                            // A return of -1 means the insert failed; otherwise the new row id is
                            // kept on the POI, which is then added to the list and drawn.
                            long id = localDataSource.storePoist(poi);
                            if (id != -1) {
                                Toast.makeText(context, R.string.lbl_poi_stored, Toast.LENGTH_LONG).show();
                                poi.setId((int) id);
                                poistList.add(poi);
                                requestRedraw();
                            } else {
                                Toast.makeText(context, R.string.lbl_error_occurred, Toast.LENGTH_LONG).show();
                            }
                            // The dialog closes after an attempt that reached the database,
                            // whether it stored a row or not; an SQLException or an invalid form
                            // leaves it open.
                            finalPoiDialogue.dismiss();
                        } catch (SQLException e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.lbl_error_occurred, Toast.LENGTH_LONG).show();
                        } finally {
                            localDataSource.close();
                        }
                    } else {
                        Toast.makeText(context, R.string.lbl_cannot_save_poi, Toast.LENGTH_LONG).show();
                    }
                }
            });
            poiDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
        } else {
            // POIs that may not change icon get a disabled icon list, and their icon is left
            // untouched on save.
            if (!selectedPoi.canChangeIcon()) {
                iconsListView.setClickable(false);
                iconsListView.setEnabled(false);
            }
            ((TextView) titleView.findViewById(R.id.title)).setText(R.string.lbl_edit_poi);
            editDescription.setText(selectedPoi.getDescription());
            linkText.setText(selectedPoi.getLink());
            editName.setText(selectedPoi.getName());
            int spinnerPos = adapter.getPosition(selectedPoi.getType());
            spinnerCategory.setSelection(spinnerPos);
            iconsListAdapter.selectItem(selectedPoi.getIconIndex());
            allowSharing.setChecked(selectedPoi.isShareable());
            // Sets the counter to the stored description length, since setting the text before
            // this call may not match the initial zero shown.
            charCount.setText(String.format(context.getString(R.string.lbl_poi_description_char_count),
                    selectedPoi.getDescription().length()));
            // Clears the selection however the edit dialog closes, so the next long press starts
            // fresh.
            poiDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    selectedPoi = null;
                }
            });
            poiDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean formIsValid = true;
                    String link = linkText.getText().toString().trim();
                    // Valid fields are written straight into selectedPoi as they are checked, even
                    // if a later field fails; it is the same object held in poistList.
                    if (validateField("link", link)) {
                        selectedPoi.setLink(link);
                    } else {
                        Toast.makeText(context, R.string.lbl_malformed_url, Toast.LENGTH_LONG).show();
                        formIsValid = false;
                    }
                    String nameInput = editName.getText().toString().trim();
                    if (validateField("name", nameInput)) {
                        selectedPoi.setName(nameInput);
                    } else {
                        formIsValid = false;
                        Toast.makeText(context, R.string.lbl_name_empty, Toast.LENGTH_LONG).show();
                    }
                    String desc = editDescription.getText().toString().trim();
                    if (validateField("description", desc)) {
                        selectedPoi.setDescription(desc);
                    } else {
                        formIsValid = false;
                        Toast.makeText(context, R.string.lbl_description_empty, Toast.LENGTH_LONG).show();
                    }
                    selectedPoi.setType(spinnerCategory.getSelectedItem().toString());
                    selectedPoi.setShareable(allowSharing.isChecked());
                    if (selectedPoi.canChangeIcon()) {
                        selectedPoi.setIcon(iconsListAdapter.getSelectedItemPosition());
                    }
                    if (formIsValid) {
                        try {
                            localDataSource.open();
                            // A positive count of updated rows means success; the list needs no
                            // change because the edited object is already in it.
                            if (localDataSource.updatePoi(selectedPoi) > 0) {
                                Toast.makeText(context, R.string.lbl_poi_modified, Toast.LENGTH_LONG).show();
                                selectedPoi = null;
                            } else {
                                Toast.makeText(context, R.string.lbl_error_occurred, Toast.LENGTH_LONG).show();
                            }
                            finalPoiDialogue.dismiss();
                        } catch (SQLException e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.lbl_error_occurred, Toast.LENGTH_LONG).show();
                        } finally {
                            localDataSource.close();
                        }
                    } else {
                        Toast.makeText(context, R.string.lbl_cannot_update_poi, Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Deleting asks for confirmation first; only the yes button touches the database.
            poiDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.lbl_delete_poi)
                            .setMessage(R.string.lbl_confirm_poi_deletion)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {
                                        localDataSource.open();
                                        // On success the POI leaves the list by identity, the map
                                        // is redrawn and the selection cleared.
                                        if (localDataSource.deletePoi(selectedPoi.getId()) > 0) {
                                            Toast.makeText(context, R.string.lbl_poi_deleted, Toast.LENGTH_LONG).show();
                                            poistList.remove(selectedPoi);
                                            requestRedraw();
                                            selectedPoi = null;
                                        } else {
                                            Toast.makeText(context, R.string.lbl_cannot_delete_poi, Toast.LENGTH_LONG).show();
                                        }
                                        finalPoiDialogue.dismiss();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, R.string.lbl_error_occurred, Toast.LENGTH_LONG).show();
                                    } finally {
                                        localDataSource.close();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            });
        }
        // Returns false, so the long press is reported as not handled.
        return false;
    }

    /**
     * Opens an info dialog for every POI whose icon the tap lands on and reports whether any was
     * hit.
     */
    @Override
    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
        Log.i("tap", "tapLatLong lat: " + tapLatLong.latitude + " " + "long: " + tapLatLong.longitude);
        boolean handled = false;
        try {
            long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());
            for (GPXWayPoint singlePoint : poistList) {
                int x = (int) MercatorProjection.longitudeToPixelX(tapLatLong.longitude, MercatorProjection.getMapSize(this.zoomLevel, this.displayModel.getTileSize()));
                int y = (int) MercatorProjection.latitudeToPixelY(tapLatLong.latitude, MercatorProjection.getMapSize(this.zoomLevel, this.displayModel.getTileSize()));
                int pointX = (int) MercatorProjection.longitudeToPixelX(singlePoint.getLongitude(), mapSize);
                int pointY = (int) MercatorProjection.latitudeToPixelY(singlePoint.getLatitude(), mapSize);
                // With a 32 px icon the radius is 16 px, so a tap 10 px right and 10 px below a
                // POI gives 100 + 100 = 200 < 256 and hits.
                if (Math.pow(x - pointX, 2) + Math.pow(y - pointY, 2) < Math.pow(bitmap.getHeight() / 2, 2)) {
                    PoiInfoDialog dialog = new PoiInfoDialog(MapActivity.thisActivity, singlePoint);
                    dialog.show();
                    // The loop does not stop here, so overlapping POIs each open their own dialog.
                    handled = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return handled;
    }

    /**
     * Same distance test as onTap without opening anything; returns true at the first POI within
     * range, false if none is or the test throws.
     */
    public boolean checkClick(LatLong tapLatLong) {
        try {
            long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());
            for (GPXWayPoint singlePoint : poistList) {
                int x = (int) MercatorProjection.longitudeToPixelX(tapLatLong.longitude, MercatorProjection.getMapSize(this.zoomLevel, this.displayModel.getTileSize()));
                int y = (int) MercatorProjection.latitudeToPixelY(tapLatLong.latitude, MercatorProjection.getMapSize(this.zoomLevel, this.displayModel.getTileSize()));
                int pointX = (int) MercatorProjection.longitudeToPixelX(singlePoint.getLongitude(), mapSize);
                int pointY = (int) MercatorProjection.latitudeToPixelY(singlePoint.getLatitude(), mapSize);
                if (Math.pow(x - pointX, 2) + Math.pow(y - pointY, 2) < Math.pow(bitmap.getHeight() / 2, 2)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes only the first POI with that id; removing while looping is allowed because the loop
     * walks a snapshot of the copy-on-write list.
     */
    public void removePoi(int poiId) {
        for (GPXWayPoint poi : poistList) {
            if (poi.getId() == poiId) {
                poistList.remove(poi);
                return;
            }
        }
    }

    /**
     * The argument is not used; the whole list is reloaded from the database.
     */
    public void updatePoi(GPXWayPoint poi) {
        refreshPoist();
    }

    /**
     * Expects an already trimmed, non-null value; unknown field names always fail.
     */
    public static boolean validateField(String fieldname, String value) {
        boolean res = false;
        switch (fieldname) {
            case "name":
            case "description":
                res = !value.isEmpty();
                break;
            case "link":
                // An empty link passes, so the link is optional, while any non-empty text must
                // match the platform web URL pattern.
                res = Patterns.WEB_URL.matcher(value).matches() || value.isEmpty();
                break;
            default:
                res = false;

        }

        return res;
    }

    /**
     * Replaces the in-memory list with every POI in the database, closing the data source in all
     * cases.
     */
    public void refreshPoist() {
        try {
            localDataSource.open();
            // The list is cleared before reading, so an SQLException from getAllPoist leaves it
            // empty rather than stale.
            poistList.clear();
            poistList.addAll(localDataSource.getAllPoist());
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            localDataSource.close();
        }
    }
}
