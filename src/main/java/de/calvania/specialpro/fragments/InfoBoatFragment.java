/*
 * Shows the stored boat configuration in a form and writes user edits back to it. The constructor
 * loads the shared Configuration instance, and onCreateView binds the widgets, fills the two
 * spinners from array resources and prefills every field from that instance. Pressing the save
 * button runs saveAndContinue, which checks the three dimension fields, copies every widget value
 * into the configuration, saves and reloads it, and then triggers a water-level refresh before
 * showing a dialog. reloadStrings re-applies the label texts to the existing view and depends on
 * onCreateView having run.
 */
package de.calvania.specialpro.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.TermsActivity;
import de.calvania.specialpro.layer.PegelLayer;
import de.calvania.specialpro.models.Configuration;
import de.calvania.specialpro.modules.PegelModule;

/**
 * Fragment which shows and saves the boat configuration
 */
public class InfoBoatFragment extends BaseModuleFragment {
    /**
     * Shared instance from Configuration.getInstance(). It is loaded once in the constructor and
     * loaded again after each save, so reads and writes in this fragment go through the same
     * object.
     */
    Configuration mConfig;

    EditText editBoatName;
    EditText editID;

    EditText editHeight;
    EditText editWidth;
    EditText editLength;

    Spinner spinnerFuel;
    Spinner spinnerBoatDraft;

    SwitchCompat switchShowMarinas;
    SwitchCompat switchViewBridges;
    SwitchCompat switchShowLocks;

    TextView textShowTerms;

    public InfoBoatFragment() {
        // Loading here, before any view exists, gives onCreateView stored values to prefill the
        // form with.
        mConfig = Configuration.getInstance();
        mConfig.load();
    }

    @Override
    public View onCreateView (final LayoutInflater inflater,
                              ViewGroup container,
                              final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        final View inflatedView = inflater.inflate(R.layout.fragment_module_boat, container, false);

        editBoatName = (EditText) inflatedView.findViewById(R.id.editBoatName);
        editID = (EditText) inflatedView.findViewById(R.id.editID);

        editHeight = (EditText) inflatedView.findViewById(R.id.editHeight);
        editWidth = (EditText) inflatedView.findViewById(R.id.editWidth);
        editLength = (EditText) inflatedView.findViewById(R.id.editLength);

        switchShowMarinas = (SwitchCompat) inflatedView.findViewById(R.id.switchShowMarinas);
        switchViewBridges = (SwitchCompat) inflatedView.findViewById(R.id.switchViewBridges);
        switchShowLocks = (SwitchCompat) inflatedView.findViewById(R.id.switchShowLocks);

        spinnerFuel = (Spinner) inflatedView.findViewById(R.id.spinnerFuel);
        // Spinner rows come from the array resource, and a row's position is what gets stored
        // through setFuel. Reordering the array would therefore change the meaning of values that
        // are already stored.
        ArrayAdapter<CharSequence> spinnerFuelAdapter = ArrayAdapter.createFromResource(
                getActivity(),
                R.array.array_fuel,
                android.R.layout.simple_spinner_item);
        spinnerFuelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFuel.setAdapter(spinnerFuelAdapter);

        spinnerBoatDraft = (Spinner) inflatedView.findViewById(R.id.spinnerBoatDraft);
        ArrayAdapter<CharSequence> spinnerBoatDraftAdapter = ArrayAdapter.createFromResource(
                getActivity(),
                R.array.array_boat_draft,
                android.R.layout.simple_spinner_item);
        spinnerBoatDraftAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBoatDraft.setAdapter(spinnerBoatDraftAdapter);

        textShowTerms = (TextView) inflatedView.findViewById(R.id.textShowTerms);
        textShowTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent terms = new Intent(getActivity(), TermsActivity.class);
                startActivity(terms);
            }
        });

        editBoatName.setText(mConfig.getBoatName());
        editID.setText(mConfig.getID());

        // -1 marks an unset dimension. A stored height of 250 shows "250", while a stored -1
        // leaves the field empty rather than showing "-1".
        if(mConfig.getHeight() != -1) editHeight.setText(String.valueOf(mConfig.getHeight()));
        if(mConfig.getWidth() != -1) editWidth.setText(String.valueOf(mConfig.getWidth()));
        if(mConfig.getLength() != -1) editLength.setText(String.valueOf(mConfig.getLength()));

        // The stored ints are used directly as spinner positions, mirroring
        // getSelectedItemPosition in saveAndContinue.
        spinnerFuel.setSelection(mConfig.getFuel());
        spinnerBoatDraft.setSelection(mConfig.getBoatDraft());

        switchShowMarinas.setChecked(mConfig.getShowHarbours());
        switchViewBridges.setChecked(mConfig.getShowBridges());
        switchShowLocks.setChecked(mConfig.getShowLocks());

        Button buSubmit = (Button) inflatedView.findViewById(R.id.buttonSaveAndContinue);
        buSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndContinue();
            }
        });

        return inflatedView;
    }

    private void saveAndContinue() {
        // All three dimension fields are checked before anything is written, so invalid input
        // never leaves the configuration partly updated. The || short-circuits: if height is
        // "12a", only the height field gets focus, width and length are not checked, and the
        // method returns without saving.
        if (!isValidDimension(editHeight) || !isValidDimension(editWidth)
                || !isValidDimension(editLength)) {
            return;
        }

        mConfig.setBoatName(editBoatName.getText().toString());
        mConfig.setID(editID.getText().toString());

        // An empty field stores -1 (unset). Non-empty text goes through Integer.parseInt, which
        // throws NumberFormatException for non-digit or out-of-range input. Such input is rejected
        // at the start of this method, before any field is written.
        if(!TextUtils.isEmpty(editHeight.getText().toString())) {
            mConfig.setHeight(Integer.parseInt(editHeight.getText().toString()));
        } else {
            mConfig.setHeight(-1);
        }

        if(!TextUtils.isEmpty(editWidth.getText().toString())) {
            mConfig.setWidth(Integer.parseInt(editWidth.getText().toString()));
        } else {
            mConfig.setWidth(-1);
        }

        if(!TextUtils.isEmpty(editLength.getText().toString())) {
            mConfig.setLength(Integer.parseInt(editLength.getText().toString()));
        } else {
            mConfig.setLength(-1);
        }

        // Positions are stored, not item text, matching the setSelection calls in onCreateView.
        mConfig.setFuel(spinnerFuel.getSelectedItemPosition());
        mConfig.setBoatDraft(spinnerBoatDraft.getSelectedItemPosition());

        mConfig.setShowHarbours(switchShowMarinas.isChecked());
        mConfig.setShowBridges(switchViewBridges.isChecked());
        mConfig.setShowLocks(switchShowLocks.isChecked());

        // Reloading right after saving makes the in-memory configuration match what was persisted.
        mConfig.save();
        mConfig.load();

        // The standard build only sets a flag on PegelLayer for later pickup, while the other
        // build calls PegelModule.refresh() immediately.
        if (isStandardCalvaniaVersion()) {
            PegelLayer.refresh = true;
        } else {
            PegelModule.refresh();
        }

        // The dialog is shown only on the successful path, after the save and the refresh trigger.
        showConfigSavedDialog();
    }

    /**
     * Returns true for empty text, which saveAndContinue stores as -1, or for text that
     * Integer.parseInt accepts. Because this is the same parse used later, a field that passes
     * here cannot throw during the write. "2147483648" overflows int, so the check fails and the
     * field takes focus. "-5" parses, so it passes.
     */
    private static boolean isValidDimension(EditText edit) {
        String text = edit.getText().toString();
        if (TextUtils.isEmpty(text)) return true;
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            edit.requestFocus();
            return false;
        }
    }

    @Override
    public void reloadStrings() {
        // getView() is only non-null while the fragment's view exists, so this method must run
        // after onCreateView and before the view is destroyed.
        View inflatedView = getView();

        TextView textBoatName = (TextView) inflatedView.findViewById(R.id.textBoatName);
        textBoatName.setText(R.string.label_boat_name);

        TextView textID = (TextView) inflatedView.findViewById(R.id.textID);
        textID.setText(R.string.label_id);

        TextView textHeight = (TextView) inflatedView.findViewById(R.id.textHeight);
        textHeight.setText(R.string.label_height);

        TextView textWidth = (TextView) inflatedView.findViewById(R.id.textWidth);
        textWidth.setText(R.string.label_width);

        TextView textLength = (TextView) inflatedView.findViewById(R.id.textLength);
        textLength.setText(R.string.label_length);

        TextView textFuel = (TextView) inflatedView.findViewById(R.id.textFuel);
        textFuel.setText(R.string.label_fuel);

        TextView textBoatDraft = (TextView) inflatedView.findViewById(R.id.textBoatDraft);
        textBoatDraft.setText(R.string.label_boat_draft);

        TextView textShowMarinas = (TextView) inflatedView.findViewById(R.id.textShowMarinas);
        textShowMarinas.setText(R.string.label_show_marinas);

        TextView textViewBridges = (TextView) inflatedView.findViewById(R.id.textViewBridges);
        textViewBridges.setText(R.string.label_show_bridges);

        TextView textShowLocks = (TextView) inflatedView.findViewById(R.id.textShowLocks);
        textShowLocks.setText(R.string.label_show_locks);

        // This local shadows the field of the same name but refers to the same view, found by the
        // same id.
        TextView textShowTerms = (TextView) inflatedView.findViewById(R.id.textShowTerms);
        textShowTerms.setText(R.string.label_show_terms);

        Button buSubmit = (Button) inflatedView.findViewById(R.id.buttonSaveAndContinue);
        buSubmit.setText(R.string.action_save_and_continue);
    }
}
