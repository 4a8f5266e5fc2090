/*
 * Settings screen for the POI module. It edits the skipper id and name stored in Configuration and
 * lists the locally stored POIs that are marked for sharing. PoiListAdapter calls back into
 * onEditPois and onDeletePois for each row. The database is opened and closed around each access,
 * and those accesses happen on the UI thread. Every resume checks whether the module is active: if
 * it is, the buy panel is hidden and the settings are enabled; otherwise the settings stay
 * disabled and the buy image leads to the store.
 */
package de.calvania.specialpro.fragments;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.R;
import de.calvania.specialpro.adapters.IconsListAdapter;
import de.calvania.specialpro.adapters.PoiListAdapter;
import de.calvania.specialpro.database.LocalDataSource;
import de.calvania.specialpro.layer.TestPoisLayer;
import de.calvania.specialpro.models.Configuration;
import de.calvania.specialpro.modules.PoiModule;
import de.calvania.specialpro.utils.Module;

import java.sql.SQLException;
import java.util.List;

public class PoiModuleFragment extends BaseModuleFragment implements View.OnClickListener, PoiListAdapter.PoisListActionListener {

    public static final String POI_ACTION_MODIFICATION = "poi_modification";
    public static final String POI_ACTION_DELETION = "poi_deletion";

    /**
     * Shared configuration singleton, loaded in the constructor before configureValues reads the
     * skipper values from it.
     */
    private Configuration mConfig = Configuration.getInstance();

    private EditText editSkipperId, editSkipperName;
    private Button btnSave, btnShare, btn_exit;
    private ListView poiListView;
    private ImageView buyModule;
    private RelativeLayout relativeLayoutBuy;
    private LinearLayout settingsLayout;

    /**
     * Singleton data source used by the list, delete and edit paths. The list and edit paths close
     * it in a finally block after opening it.
     */
    private LocalDataSource localDataSource;
    private PoiListAdapter poiListAdapter;

    public PoiModuleFragment() {
        mConfig.load();
        localDataSource = LocalDataSource.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_poi ,container, false);

        //Views
        editSkipperId = (EditText) layout.findViewById(R.id.editSkipperId);
        editSkipperName = (EditText) layout.findViewById(R.id.editSkipperName);
        btnSave = (Button) layout.findViewById(R.id.btnSave);
        btnShare = (Button) layout.findViewById(R.id.btnShare);
        poiListView = (ListView) layout.findViewById(R.id.poiListView);
        relativeLayoutBuy = (RelativeLayout) layout.findViewById(R.id.relativeLayoutBuy);
        settingsLayout = (LinearLayout) layout.findViewById(R.id.settingsLayout );
        buyModule = (ImageView) layout.findViewById(R.id.buyModule);
        btn_exit = (Button) layout.findViewById(R.id.btn_exit);

        //Initialize
        configureValues();

        //Listeners
        btn_exit.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        buyModule.setOnClickListener(this);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Activation is checked again on every resume rather than once, so the screen reflects the
        // module's current state each time it comes to the foreground.
        activateModule();
    }

    @Override
    public void reloadStrings() {
        // This relies on getView(), so it only works after onCreateView has returned a layout.
        // Most views are looked up again here, but the exit button uses the field.
        View view = getView();

        TextView textSkipperId = ((TextView) view.findViewById(R.id.textSkipperId));
        textSkipperId.setText(R.string.lbl_skipper_id);
        TextView textSkipperName = ((TextView) view.findViewById(R.id.textSkipperName));
        textSkipperName.setText(R.string.lbl_skipper_name);
        TextView textPoisToSend = ((TextView) view.findViewById(R.id.textPoisToSend));
        textPoisToSend.setText(R.string.lbl_pois_to_send);
        Button btnSave = ((Button) view.findViewById(R.id.btnSave));
        btnSave.setText(R.string.action_save_and_continue);
        Button btnShare = ((Button) view.findViewById(R.id.btnShare));
        btnShare.setText(R.string.btn_transfer);
        btn_exit.setText(R.string.btn_exit);

    }


    private void activateModule() {
        // The inactive branch only disables the views. It leaves the buy panel as it is, so the
        // panel stays visible unless the module was active earlier.
        if (PoiModule.isActive()) {
            relativeLayoutBuy.setVisibility(View.GONE);
            setClickable(true);
        } else {
            setClickable(false);
        }
    }

    /**
     * enables/disables all direct children of the settings layout and the save and share buttons
     * @param enabled true if you want to enable the views, otherwise false
     */
    public void setClickable(boolean enabled) {
        // View.setEnabled does not pass down to descendants, so only the direct children of the
        // settings layout change state; widgets nested deeper inside them keep theirs.
        int childCount = settingsLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = settingsLayout.getChildAt(i);
            view.setEnabled(enabled);
        }
        btnSave.setEnabled(enabled);
        btnShare.setEnabled(enabled);
    }

    private void configureValues() {
        // The device's Android ID is read on every call, even when a skipper id is already
        // configured.
        String android_id = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Trimming means an id made only of whitespace counts as unset. For example, "  " is
        // replaced by the Android ID. getSkipperId must not return null, or trim throws.
        if(mConfig.getSkipperId().trim().equals("")) { //When skipper id is not initialized (empty string), we use the android device id
            try {
                editSkipperId.setText(android_id);
            } catch (NullPointerException e) {
                // In this fallback the configured id is blank, so the field ends up showing that
                // blank value.
                editSkipperId.setText(mConfig.getSkipperId());//if not working use the configured value
            }
        } else
            editSkipperId.setText(mConfig.getSkipperId());
        editSkipperName.setText(mConfig.getSkipperName());
        try {
            // If the query throws SQLException, no adapter is set and the list stays empty. In
            // both cases the finally block closes the data source.
            localDataSource.open();
            List<GPXWayPoint> list = localDataSource.getAllPoistToShare();
            poiListAdapter = new PoiListAdapter(getActivity(), list, this);
            poiListView.setAdapter(poiListAdapter);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            localDataSource.close();
        }
    }

    @Override
    public void onClick(View v) {
        getFragmentManager().beginTransaction();
        switch (v.getId()) {
            case R.id.btnSave:
                // Values are stored trimmed. If an empty id is saved, the next configureValues
                // call shows the Android ID instead.
                mConfig.setSkipperId(editSkipperId.getText().toString().trim());
                mConfig.setSkipperName(editSkipperName.getText().toString().trim());
                mConfig.save();
                showConfigSavedDialog();
                break;
            case R.id.btn_exit:
                getActivity().finish();
                break;
            case R.id.btnShare:
                //User is not able to do this action in the current version
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.poi_transfer_unavailable)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }

                        }).show();
                break;
            case R.id.buyModule:
                try {
                    // Same store fallback as the paid configuration screens: try the market scheme
                    // first, then open the web listing if no app can handle it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Module.POI.getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + Module.POI.getPackageName())));
                }
                break;
        }
    }

    @Override
    public void onDeletePois(final GPXWayPoint poist) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.lbl_delete_poi)
                .setMessage(R.string.lbl_confirm_poi_deletion)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            localDataSource.open();
                            // deletePoi returns the number of rows removed. Only a positive count
                            // removes the item from the adapter, which keeps the list in step
                            // without reloading it from the database.
                            if (localDataSource.deletePoi(poist.getId()) > 0) {
                                Toast.makeText(getActivity(), R.string.lbl_poi_deleted, Toast.LENGTH_LONG).show();
                                poiListAdapter.removeItem(poist);
                            } else
                                Toast.makeText(getActivity(), R.string.lbl_cannot_delete_poi, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), R.string.lbl_error_occurred, Toast.LENGTH_LONG).show();
                        }
                        // The module is unloaded on non-standard versions whether the deletion
                        // succeeded, found nothing or threw an exception.
                        if (!BaseModuleFragment.isStandardCalvaniaVersion()) PoiModule.unload();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }

                }).show();
    }

    @Override
    public void onEditPois(final GPXWayPoint poist) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        //Views
        View layout = layoutInflater.inflate(R.layout.dialog_poi, null, false);
        View view = layoutInflater.inflate( R.layout.poi_icon_emergent_title, null, false );
        final EditText editDescription = (EditText) layout.findViewById(R.id.editDescription);
        final EditText editLink = (EditText) layout.findViewById(R.id.editLink);
        final EditText editName = (EditText) layout.findViewById(R.id.editName);
        final Spinner spinnerCategory = (Spinner) layout.findViewById(R.id.spinnerCategory);
        RecyclerView iconsList = (RecyclerView) layout.findViewById(R.id.iconsList);
        final CheckBox allowSharing = (CheckBox) layout.findViewById(R.id.allowSharing);
        final TextView charCount = (TextView) layout.findViewById(R.id.charCount);

        editDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter is refreshed on every change to the description, using the length of
                // the current text in the format string.
                charCount.setText(String.format(getString(R.string.lbl_poi_description_char_count),s.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        TextView title = ((TextView) view.findViewById(R.id.title));
        title.setText(R.string.lbl_edit_poi);

        //initialize spinner for poi category
        final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, android.R.id.text1);
        // The categories come from a resource array. The selection below finds the POI's type in
        // it by comparing strings with the labels.
        spinnerAdapter.addAll(getActivity().getResources().getStringArray(R.array.array_pois_categories));
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategory.setAdapter(spinnerAdapter);

        //initialize icon list
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        iconsList.setLayoutManager(layoutManager);
        final IconsListAdapter iconsListAdapter = new IconsListAdapter(getActivity());
        iconsList.setAdapter(iconsListAdapter);

        //assign poi values to respective views
        editDescription.setText(poist.getDescription());
        editLink.setText(poist.getLink());
        editName.setText(poist.getName());
        spinnerCategory.setSelection(spinnerAdapter.getPosition(poist.getType()));
        iconsListAdapter.selectItem(poist.getIconIndex());
        allowSharing.setChecked(poist.isShareable());
        // When the icon cannot be changed, the list still shows the current icon but is disabled.
        // The save handler also skips setIcon in that case.
        if(!poist.canChangeIcon()) {
            iconsList.setClickable(false);
            iconsList.setEnabled(false);
        }
        charCount.setText(String.format(getString(R.string.lbl_poi_description_char_count),poist.getDescription().length()));

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCustomTitle(view);
        builder.setView(layout);
        builder.setCancelable(false);
        //Listeners for positive and negative buttons are set below for no automatic dismiss on positive click
        builder.setPositiveButton(R.string.action_save, null);
        builder.setNegativeButton(R.string.lbl_cancel, null);
        final AlertDialog poiDialog = builder.create();
        // The dialog must be shown before getButton is called, because its buttons do not exist
        // until then.
        poiDialog.show();

        //Button listeners
        poiDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three fields are validated even after one fails, so the user gets a toast
                // for each bad field. Fields that pass are written into the POI object at once,
                // and category, sharing and icon are always set, so the object is changed in place
                // even when the save is refused.
                boolean stagedToSave = true;
                //Note: poiDialog.dismiss() only called on successful validation

                //Validate fields
                final String link = editLink.getText().toString().trim();
                if(TestPoisLayer.validateField("link", link)){
                    poist.setLink(link);
                } else {
                    Toast.makeText(getContext(), R.string.lbl_malformed_url, Toast.LENGTH_LONG).show();
                    stagedToSave = false;
                }
                final String name = editName.getText().toString().trim();
                if(TestPoisLayer.validateField("name", name)){
                    poist.setName(name);
                } else {
                    Toast.makeText(getContext(), R.string.lbl_name_empty, Toast.LENGTH_LONG).show();
                    stagedToSave = false;
                }
                final String desc = editDescription.getText().toString().trim();
                if(TestPoisLayer.validateField("description", desc)){
                    poist.setDescription(desc);
                } else {
                    Toast.makeText(getContext(), R.string.lbl_description_empty, Toast.LENGTH_LONG).show();
                    stagedToSave = false;
                }
                // Category and sharing are not validated. They are copied from the widgets as they
                // are.
                poist.setType(spinnerCategory.getSelectedItem().toString());
                poist.setShareable(allowSharing.isChecked());

                if(poist.canChangeIcon()) //If possible change the icon to the selected one
                    poist.setIcon(iconsListAdapter.getSelectedItemPosition());

                // The dialog closes only when the update runs without throwing. On SQLException it
                // stays open so the user can retry, and on a failed validation it stays open with
                // its fields unchanged.
                if(stagedToSave) {
                    try {
                        localDataSource.open();
                        // updatePoi returns the number of rows changed. A result of 0 shows the
                        // generic error toast but still closes the dialog, and the adapter is left
                        // unchanged.
                        if (localDataSource.updatePoi(poist) > 0) { //all went successful
                            Toast.makeText(getActivity(), R.string.lbl_poi_modified, Toast.LENGTH_LONG).show();
                            poiListAdapter.updatePoi(poist);
                        } else {
                            Toast.makeText(getActivity(), R.string.lbl_error_occurred, Toast.LENGTH_LONG).show();
                        }
                        poiDialog.dismiss();
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), R.string.lbl_error_occurred, Toast.LENGTH_LONG).show();
                    } finally {
                        localDataSource.close();
                    }
                } else
                    Toast.makeText(getContext(), R.string.lbl_cannot_update_poi, Toast.LENGTH_LONG).show();
            }
        });

        poiDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                poiDialog.dismiss();
            }
        });

        // The close button in the custom title does the same as cancel: it dismisses the dialog
        // without saving anything.
        ImageButton btnClose = (ImageButton) view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                poiDialog.dismiss();
            }
        });
    }
}
