package de.calvania.specialpro.layer;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LruCache;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.adapters.IconsListAdapter;
import de.calvania.specialpro.database.LocalDataSource;
import de.calvania.specialpro.dialogs.PoiInfoDialog;
import de.calvania.specialpro.modules.PoiModule;
import de.calvania.specialpro.tools.GraphicTools;

import java.sql.SQLException;
import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidBitmap;

/**
 * This is an instantiation of the BaseLayer class, meaning that with this class we are able to draw a Points Of Interest (POIs)
 * layer in our map; each marker is an object, an instance of the GPXWayPoint class.
 */
public class TestPoisLayer extends BaseLayer<GPXWayPoint> {
    /**
     * Since we often need icons, and we don't want to be accessing memory too much when we need an icon that has been used recently
     * we keep them here.
     */
    private final LruCache<Integer, Bitmap> cache = new LruCache<>(50);

    /**
     * Used to flag as the selected POI when the user clicks somewhere to add a custom POI or a currently existing one, so it can be edited
     */
    private GPXWayPoint selectedPoi = null;

    /**
     * Constructor, used to get the context from the activity that is calling this by sending this when initiating.
     *
     * @param context The context from the activity
     */
    public TestPoisLayer(Context context) {
        super(context);
    }

    /**
     * Initializes any component that we need to set up before using it; nothing is needed for this layer.
     */
    @Override
    protected void initializeLayerComponents() {
    }

    /**
     * Checks if the POI module is enabled, since we shouldn't keep track of any POI and draw it if we don't do that
     *
     * @return True if the POI module is active, false otherwise
     */
    @Override
    protected boolean isLayerEnabled() {
        return PoiModule.isActive();
    }

    /**
     * Gathers all the POIs so that the Base Class can cycle through each one of them and draw them.
     *
     * @return A list of all the POIs that we should use at the moment.
     */
    @Override
    protected List<GPXWayPoint> getLayerObjects() {
        // Gets all POIs from the local data source
        return LocalDataSource.getInstance().getAllPoist();
    }

    /**
     * The icon to use in a POI with an icon defined, it takes it from the cache if it was used before or otherwise it creates it.
     *
     * @param poi The POI that has the icon we want to use
     * @return A Bitmap object with the icon for the give POI
     */
    @Override
    protected Bitmap getIcon(GPXWayPoint poi) {
        // Icons are cached by resource id, so POIs sharing an icon share one Bitmap. The LruCache
        // counts entries, so it keeps at most 50 icons.
        Bitmap iconBitmap;

        // First we will try to get the bitmap if we used it recently
        if ((iconBitmap = cache.get(poi.getIconResource())) == null) {
            // If we didn't, then we create it and put it at the cache
            iconBitmap = new AndroidBitmap(GraphicTools.nativeBitmap(context,
                    poi.getIconResource(), 0.7f));
            cache.put(poi.getIconResource(), iconBitmap);
        }

        return iconBitmap;
    }

    /**
     * Defines the minimal distance that is to be used to decide if we must update the layer
     *
     * @return The difference of distance that should cause a layer update
     */
    @Override
    protected double minimalMovementDistanceToUpdateLayer() {
        return 0;
    }

    /**
     * Determines if for the current POI list requires a user location to fetch more data
     *
     * @return True if it needs to know the user location, false otherwise
     */
    @Override
    protected boolean needLocationToFill() {
        return false;
    }

    /**
     * Defines the ranges used to load the objects; this layer uses none.
     *
     * @return An empty array
     */
    @Override
    protected int[] configureRangesArray() {
        // No ranges are used, so an empty array is returned.
        return new int[0];
    }

    /**
     * This is called every time that we want to render the POIs; here we check if it is in our screen, and if it is
     * we draw it at its latitude and longitude.
     * To know where it should be, we must use the coordinates system from Mercator since we are using a Mercator projected map.
     *
     * @param poi         The POI from which we want to draw the icon and see where it is in the screen
     * @param boundingBox The boundingBox where the distribution of latitudes and longitudes that we are seeing in the map
     * @param zoomLevel   The level of zoom at which we are seeing the map
     * @param canvas      The canvas where the POI is to be drawn.
     * @param origin      The top-left point that defines the origin of the map
     */
    @Override
    protected void drawObject(GPXWayPoint poi, BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point origin) {
        //Check leftLower and rightUpper for position on map
        if (!boundingBox.contains(poi.getLatitude(), poi.getLongitude()))
            return;

        // Pixel coordinates come from MapActivity.mapSize. Subtracting the origin turns them into
        // positions on the canvas.
        int poiPixelX = (int) MercatorProjection.longitudeToPixelX(poi.getLongitude(), MapActivity.mapSize);
        int poiPixelY = (int) MercatorProjection.latitudeToPixelY(poi.getLatitude(), MapActivity.mapSize);

        double poiPositionX = poiPixelX - origin.x;
        double poiPositionY = poiPixelY - origin.y;

        Bitmap bitmap = getIcon(poi);

        // The bitmap is centered on the coordinates using half of its height on both axes
        int topLeftX = (int) (poiPositionX) - bitmap.getHeight() / 2;
        int topLeftY = (int) (poiPositionY) - bitmap.getHeight() / 2;

        canvas.drawBitmap(bitmap, topLeftX, topLeftY);
    }


    /**
     * What happens when the user long presses on the map, it acts as if the user clicked on a POI in that location, or to a new POI if
     * there's no POI in that location
     * @param latLong The position where the user pressed
     * @param thisPoint The layer position
     * @param origin The tap position
     * @return always false
     */
    @Override
    public boolean onLongPress(LatLong latLong, Point thisPoint, Point origin) {
        /**
         * Prepare all the views that we will use here, we need to inflate the xml in order to acccess the view items
         * that we need at the moment to fetch data or setting the needed values... some need to be accessed often so they
         * are outside the if/else clause
         */
        LayoutInflater inflater = MapActivity.thisActivity.getLayoutInflater();
        // With a null root the layout's own root LayoutParams are not applied, and the dialog
        // supplies the parent.
        View builderView = inflater.inflate(R.layout.dialog_poi, null);
        View titleView = inflater.inflate(R.layout.poi_icon_emergent_title, null);

        final EditText editDescription = (EditText) builderView.findViewById(R.id.editDescription);
        final EditText editLink = (EditText) builderView.findViewById(R.id.editLink);
        final EditText editName = (EditText) builderView.findViewById(R.id.editName);

        final Spinner spinnerCategory = (Spinner) builderView.findViewById(R.id.spinnerCategory);
        RecyclerView iconsList = (RecyclerView) builderView.findViewById(R.id.iconsList);
        final CheckBox checkAllowSharing = (CheckBox) builderView.findViewById(R.id.allowSharing);

        final TextView charCount = (TextView) builderView.findViewById(R.id.charCount);

        // Makes the counter for characters work at real time, instead of doing it after saving the POI
        editDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The count is the untrimmed length, while saving trims the text, so the stored
                // description can be shorter than the count shown.
                charCount.setText(String.format(context.getString(R.string.lbl_poi_description_char_count), charSequence.length()));
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // The field starts empty for a new POI. The edit branch overwrites this with the stored
        // description's length.
        charCount.setText(String.format(context.getString(R.string.lbl_poi_description_char_count), 0));

        ((TextView)titleView.findViewById(R.id.title)).setText(R.string.lbl_add_poi);

        ArrayAdapter<String> categories =
                new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, android.R.id.text1);
        categories.addAll(context.getResources().getStringArray(R.array.array_pois_categories));
        categories.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategory.setAdapter(categories);

        iconsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        final IconsListAdapter iconsListAdapter = new IconsListAdapter(context);
        iconsList.setAdapter(iconsListAdapter);

        // Show the alertDialog without buttons listeners, the descriptor has to be made in order to use it
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setCustomTitle(titleView);
        alertDialog.setView(builderView);
        alertDialog.setCancelable(false);
        // The three buttons get null listeners here and real ones after show(). A listener given
        // to the builder always closes the dialog, but one set directly on the Button can leave it
        // open when input is invalid.
        alertDialog.setPositiveButton(R.string.action_save, null);
        alertDialog.setNegativeButton(R.string.lbl_cancel, null);
        alertDialog.setNeutralButton(R.string.lbl_delete_poi, null);

        try {
            byte zoomLevel = getLastZoomLevel();
            long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());

            // The icon comes from getIcon, which fills the cache when a POI's icon has not been
            // drawn yet.
            for (GPXWayPoint currentPoi : retrieveData()) {
                int poiDist_X = (int) MercatorProjection.longitudeToPixelX(latLong.longitude, MercatorProjection.getMapSize(getLastZoomLevel(), displayModel.getTileSize()));
                int poiDist_Y = (int) MercatorProjection.latitudeToPixelY(latLong.latitude, MercatorProjection.getMapSize(getLastZoomLevel(), displayModel.getTileSize()));

                int curPoiPixelX = (int) MercatorProjection.longitudeToPixelX(currentPoi.getLongitude(), mapSize);
                int curPoiPixelY = (int) MercatorProjection.latitudeToPixelY(currentPoi.getLatitude(), mapSize);

                int poiDist_Xi = poiDist_X - curPoiPixelX;
                int poiDist_Yi = poiDist_Y - curPoiPixelY;

                // A tap hits a POI when its squared pixel distance is below the squared half icon
                // height. Example: an icon 40 px high gives a radius of 20, so taps under 400
                // squared pixels from the POI count. The first hit in list order wins.
                if (Math.pow(poiDist_Xi, 2) + Math.pow(poiDist_Yi, 2) < Math.pow(getIcon(currentPoi).getHeight() / 2, 2)) {
                    selectedPoi = currentPoi;
                    break;
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // getButton returns null until the dialog has been shown, so show() must run before any
        // button listener below is attached.
        final AlertDialog poiDialog = alertDialog.create();

        // Open up the dialog
        poiDialog.show();

        // Closes the dialog
        poiDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                poiDialog.dismiss();
            }
        });
        ((ImageButton)titleView.findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                poiDialog.dismiss();
            }
        });

        // This branch relies on selectedPoi being null on entry. The edit branch's dismiss
        // listener resets it, so a later long press does not reuse a stale POI.
        if (selectedPoi == null) { // If we didn't long press on a POI
            /**
             * What happens when the user clicks "save", only if it is valid a POI will be added, otherwise a message
             * will display indicating some field(s) are missing or incorrect
             */
            Button neutralButton = poiDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The coordinates are narrowed from double to float here.
                    GPXWayPoint poi = new GPXWayPoint((float) latLong.latitude, (float) latLong.longitude);

                    // By default we assume everything is OK
                    boolean everythingValid = true;

                    String sLink = editLink.getText().toString().trim();

                    if (validateField("link", sLink)) {
                        // Is valid, we put it into the model
                        poi.setLink(sLink);
                    } else { // Isn't valid, we warn
                        Toast.makeText(context, R.string.lbl_malformed_url, Toast.LENGTH_LONG).show();
                        everythingValid = false;
                    }

                    String sName = editName.getText().toString().trim();

                    if (validateField("name", sName)) {
                        poi.setName(sName);
                    } else {
                        Toast.makeText(context, R.string.lbl_name_empty, Toast.LENGTH_LONG).show();
                        everythingValid = false;
                    }

                    String sDescription = editDescription.getText().toString().trim();

                    if (validateField("description", sDescription)) {
                        poi.setDescription(sDescription);
                    } else {
                        Toast.makeText(context, R.string.lbl_description_empty, Toast.LENGTH_LONG).show();
                        everythingValid = false;
                    }

                    String sCategory = spinnerCategory.getSelectedItem().toString();

                    poi.setType(sCategory);

                    poi.setShareable(checkAllowSharing.isChecked());

                    // The icon is stored as the adapter position of the selected item.
                    int poiIconResource = iconsListAdapter.getSelectedItemPosition();

                    poi.setIcon(poiIconResource);

                    // If everything turned out to be good, then we store it and we close this dialog
                    if (everythingValid) {
                        try {
                            // The source is opened before the insert and closed in finally, so it
                            // is closed after success, after a -1 result and after a SQLException.
                            LocalDataSource.getInstance().open();

                            long id = LocalDataSource.getInstance().storePoist(poi);

                            // A result of -1 is treated as a failed insert. In that case the
                            // dialog is still dismissed, but on a SQLException it stays open.
                            if (id != -1) {
                                Toast.makeText(context, R.string.lbl_poi_stored, Toast.LENGTH_LONG).show();

                                // The row id is narrowed to int, so ids above Integer.MAX_VALUE
                                // would wrap.
                                poi.setId((int) id);

                                // We flag to reload the POIs since a new one has been added
                                refresh();
                                requestRedraw();
                            } else {
                                Toast.makeText(context, R.string.lbl_error_occurred, Toast.LENGTH_LONG).show();
                            }

                            poiDialog.dismiss();
                        } catch (SQLException sqlEx) {
                            sqlEx.printStackTrace();
                            Toast.makeText(context, R.string.lbl_error_occurred, Toast.LENGTH_LONG).show();
                        } finally {
                            LocalDataSource.getInstance().close();
                        }
                    } else // If something isn't valid then we let the user know which thing isn't good
                        Toast.makeText(context, R.string.lbl_cannot_save_poi, Toast.LENGTH_LONG).show();
                }
            });

            // A new POI has nothing to delete, so the delete button is hidden.
            poiDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
        } else {
            // Icon selection is blocked in the UI here and again at save time, where setIcon is
            // skipped for such POIs.
            if (!selectedPoi.canChangeIcon()) {
                iconsList.setClickable(false);
                iconsList.setEnabled(false);
            }

            ((TextView) titleView.findViewById(R.id.title)).setText(R.string.lbl_edit_poi);
            // If a POI is selected then we show all of its attributes
            editDescription.setText(selectedPoi.getDescription());
            editLink.setText(selectedPoi.getLink());
            editName.setText(selectedPoi.getName());
            // ArrayAdapter.getPosition returns -1 when the stored type is not one of the category
            // strings.
            spinnerCategory.setSelection(categories.getPosition(selectedPoi.getType()));
            iconsListAdapter.selectItem(selectedPoi.getIconIndex());
            checkAllowSharing.setChecked(selectedPoi.isShareable());

            charCount.setText(String.format(context.getString(R.string.lbl_poi_description_char_count),
                    selectedPoi.getDescription().length()));

            // This runs on every way the dialog closes (cancel, close icon, save or delete), so
            // selectedPoi is cleared even when saving fails validation and the user then cancels.
            poiDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // When we close the dialog we just discard the currently selected POI, since we are no longer holding it
                    // under our finger or we are simply leaving the dialog
                    selectedPoi = null;
                }
            });

            poiDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean everythingValid = true;

                    String sLink = editLink.getText().toString().trim();

                    if (PoisLayer.validateField("link", sLink)) {
                        selectedPoi.setLink(sLink);
                    } else {
                        Toast.makeText(context, R.string.lbl_malformed_url, Toast.LENGTH_LONG).show();
                        everythingValid = false;
                    }

                    String sName = editName.getText().toString().trim();

                    if (PoisLayer.validateField("name", sName)) {
                        selectedPoi.setName(sName);
                    } else {
                        Toast.makeText(context, R.string.lbl_name_empty, Toast.LENGTH_LONG).show();
                        everythingValid = false;
                    }

                    String sDescription = editDescription.getText().toString().trim();

                    if (PoisLayer.validateField("description", sDescription)) {
                        selectedPoi.setDescription(sDescription);
                    } else {
                        Toast.makeText(context, R.string.lbl_description_empty, Toast.LENGTH_LONG).show();
                        everythingValid = false;
                    }

                    selectedPoi.setType(spinnerCategory.getSelectedItem().toString());

                    selectedPoi.setShareable(checkAllowSharing.isChecked());

                    if(selectedPoi.canChangeIcon())
                        selectedPoi.setIcon(iconsListAdapter.getSelectedItemPosition());

                    if (everythingValid) {
                        try {
                            LocalDataSource.getInstance().open();

                            // Success means at least one row was updated. Otherwise the edited
                            // fields stay set on selectedPoi in memory.
                            if (LocalDataSource.getInstance().updatePoi(selectedPoi) > 0) {
                                Toast.makeText(context, R.string.lbl_poi_modified, Toast.LENGTH_LONG).show();

                                // Since everything went well, then we no longer have a selected POI
                                selectedPoi = null;
                            } else
                                Toast.makeText(context, R.string.lbl_error_occurred, Toast.LENGTH_LONG).show();

                            poiDialog.dismiss();
                        } catch (SQLException sqlEx) {
                            sqlEx.printStackTrace();
                            Toast.makeText(context, R.string.lbl_error_occurred, Toast.LENGTH_LONG).show();
                        } finally {
                            LocalDataSource.getInstance().close();
                        }
                    } else {
                        Toast.makeText(context, R.string.lbl_cannot_update_poi, Toast.LENGTH_LONG).show();
                    }
                }
            });

            poiDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(context).setTitle(R.string.lbl_delete_poi)
                            .setMessage(R.string.lbl_confirm_poi_deletion)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        LocalDataSource.getInstance().open();

                                        // On success the POI is also removed from the layer's list
                                        // and redrawn, so no reload is needed to hide it.
                                        if (LocalDataSource.getInstance().deletePoi(selectedPoi.getId()) > 0) {
                                            Toast.makeText(context, R.string.lbl_poi_deleted, Toast.LENGTH_LONG).show();

                                            // Removes the POI from our list
                                            retrieveData().remove(selectedPoi);
                                            // Request redraw so that we can view it being cleaned from the canvas
                                            requestRedraw();

                                            // Discards the POI since it got deleted
                                            selectedPoi = null;
                                        } else
                                            Toast.makeText(context, R.string.lbl_cannot_delete_poi, Toast.LENGTH_LONG).show();

                                        poiDialog.dismiss();
                                    } catch (SQLException sqlEx) {
                                        sqlEx.printStackTrace();
                                        Toast.makeText(context, R.string.lbl_error_occurred, Toast.LENGTH_LONG).show();
                                    } finally {
                                        LocalDataSource.getInstance().close();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .show();
                }
            });
        }

        // Returning false leaves the long press unconsumed for the layers below.
        return false;
    }


    /**
     * This is invoked when we press the map, so we must check if we touched a POI so we can show its information
     *
     * @param tapLatLong The position where the user tapped
     * @param layerXY    The layer position
     * @param tapXY      The tap position
     * @return true if we did something and no other layers under this one should handle events.
     */
    @Override
    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
        try {
            byte zoomLevel = getLastZoomLevel();
            long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());

            for (GPXWayPoint currentPoi : retrieveData()) {
                int poiDist_X = (int) MercatorProjection.longitudeToPixelX(tapLatLong.longitude, MercatorProjection.getMapSize(getLastZoomLevel(), displayModel.getTileSize()));
                int poiDist_Y = (int) MercatorProjection.latitudeToPixelY(tapLatLong.latitude, MercatorProjection.getMapSize(getLastZoomLevel(), displayModel.getTileSize()));

                int curPoiPixelX = (int) MercatorProjection.longitudeToPixelX(currentPoi.getLongitude(), mapSize);
                int curPoiPixelY = (int) MercatorProjection.latitudeToPixelY(currentPoi.getLatitude(), mapSize);

                int poiDist_Xi = poiDist_X - curPoiPixelX;
                int poiDist_Yi = poiDist_Y - curPoiPixelY;

                // As in onLongPress, getIcon fills the cache for an icon that is missing from it.
                if ((Math.pow(poiDist_Xi, 2) + Math.pow(poiDist_Yi, 2) < Math.pow(getIcon(currentPoi).getHeight() / 2, 2))) {
                    PoiInfoDialog poiInfoDialog = new PoiInfoDialog(context, currentPoi);
                    poiInfoDialog.show();

                    // Only the first POI hit opens an info dialog, and consuming the tap keeps
                    // lower layers from handling it.
                    return true;
                }
            }
        } catch (Exception ignored) {}

        return false;
    }

    /**
     * This does the same hit test as onTap without opening a dialog. getIcon fills the cache, so a
     * POI never drawn can still be hit.
     */
    public boolean checkClick(LatLong tapLatLong) {
        try {
            byte zoomLevel = getLastZoomLevel();
            long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());

            for (GPXWayPoint currentPoi : retrieveData()) {
                int poiDist_X = (int) MercatorProjection.longitudeToPixelX(tapLatLong.longitude, MercatorProjection.getMapSize(getLastZoomLevel(), displayModel.getTileSize()));
                int poiDist_Y = (int) MercatorProjection.latitudeToPixelY(tapLatLong.latitude, MercatorProjection.getMapSize(getLastZoomLevel(), displayModel.getTileSize()));

                int curPoiPixelX = (int) MercatorProjection.longitudeToPixelX(currentPoi.getLongitude(), mapSize);
                int curPoiPixelY = (int) MercatorProjection.latitudeToPixelY(currentPoi.getLatitude(), mapSize);

                int poiDist_Xi = poiDist_X - curPoiPixelX;
                int poiDist_Yi = poiDist_Y - curPoiPixelY;

                if ((Math.pow(poiDist_Xi, 2) + Math.pow(poiDist_Yi, 2) < Math.pow(getIcon(currentPoi).getHeight() / 2, 2)))
                    return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * This is used to check if a field within a form is valid or not, it depends on the field that we are validating, for example
     * a link must not be malformed
     *
     * @param fieldType f:
     *                  link -> We check if a link is malformed or not, an empty link is valid
     *                  name -> If it is empty then it is invalid
     *                  description -> If it is empty then it is invalid
     * @param value     The value we are checking agains't the rules
     * @return true if the field is valid, false otherwise.
     */
    public static boolean validateField(String fieldType, String value) {
        // An unknown fieldType falls through to false. A null fieldType or value throws, since the
        // switch and the checks dereference them.
        boolean valid = false;

        switch (fieldType) {
            case "link"  :
                // An empty link is accepted so the field stays optional. Otherwise the text must
                // match the whole WEB_URL pattern.
                valid = Patterns.WEB_URL.matcher(value).matches() || value.isEmpty();
                break;

            case "name"        :
            case "description" :
                valid = !value.isEmpty();
                break;
        }

        return valid;
    }

    /**
     * Defines the current range for this layer.
     *
     * @return The range of this layer
     */
    @Override
    protected int getLayerRange() {
        return 0;
    }
}
