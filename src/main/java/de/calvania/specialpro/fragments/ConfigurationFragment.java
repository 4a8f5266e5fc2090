/*
 * Base fragment for a settings screen that subclasses fill in by giving a layout, a save button id
 * and hooks. onCreateView inflates the layout, makes the save button call save(), then calls
 * onCreateView() and onUpdateStrings() in that order. save() stores the settings and calls
 * onSave() only when there are unsaved changes, but always shows the confirmation dialog, whose OK
 * button finishes the host activity. The dialog is built in onCreate, so save() can only run after
 * onCreate.
 */
package de.calvania.specialpro.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import de.calvania.specialpro.R;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Module;

public abstract class ConfigurationFragment extends Fragment {

    /**
     * Shared settings instance that subclasses edit and save() writes out.
     */
    protected final Settings settings = Settings.getInstance();
    /**
     * Set by onCreateView; findViewById dereferences it, so calling findViewById before
     * onCreateView throws a NullPointerException.
     */
    private View rootView = null;
    private AlertDialog saveDialog;

    protected ConfigurationFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog cannot be cancelled, so the user can only leave through OK, which also closes
        // the host activity.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(R.string.configuration_saved)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getActivity().finish();
                    }
                });
        builder.setIcon(Module.getAppIcon());
        saveDialog = builder.create();
    }

    /**
     * Even with nothing to save the dialog still shows, so the screen closes the same way either
     * way.
     */
    protected void save() {
        if (settings.hasUnsavedChanges()) {
            settings.save();
            onSave();
        }
        saveDialog.show();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached to the container, because the fragment manager attaches the returned view
        // itself.
        rootView = inflater.inflate(getViewResId(), container, false);
        {
            if (rootView != null) {
                final View button = findViewById(getSaveButtonResId());
                if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            save();
                        }
                    });
                }
            }
        }
        // Runs after rootView is set and the button is wired, so subclass hooks can call
        // findViewById.
        onCreateView();
        onUpdateStrings();
        return rootView;
    }

    @Nullable
    public final View findViewById(int id) {
        return rootView.findViewById(id);
    }

    protected abstract int getViewResId();

    protected abstract int getSaveButtonResId();

    protected abstract void onCreateView();

    protected abstract void onSave();

    protected abstract void onUpdateStrings();

}
