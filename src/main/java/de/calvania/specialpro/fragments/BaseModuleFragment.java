/*
 * Common base for module settings fragments: it builds a non-cancelable "configuration saved"
 * dialog whose OK closes the hosting activity, and holds an optional listener for language
 * changes. Subclasses supply reloadStrings and call showConfigSavedDialog after saving.
 */
package de.calvania.specialpro.fragments;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import de.calvania.specialpro.R;
import de.calvania.specialpro.utils.Module;

public abstract class BaseModuleFragment extends Fragment{

    protected AlertDialog.Builder configSavedDialog;
    protected ModuleActionListener listener;

    public BaseModuleFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in onCreate, so getActivity is available; subclasses must not call
        // showConfigSavedDialog before this runs.
        configSavedDialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After confirming the save, the whole hosting activity finishes, not only
                        // this fragment.
                        getActivity().finish();
                    }
                });

        configSavedDialog.setIcon(Module.getAppIcon());
    }

    public abstract void reloadStrings();

    public void setModuleListener(ModuleActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void showConfigSavedDialog() {
        // Each call builds and shows a new dialog from the same builder.
        configSavedDialog.setMessage(R.string.configuration_saved).show();
    }

    public static boolean isStandardCalvaniaVersion() {
        // True only below API level 23.
        return Build.VERSION.SDK_INT < 23;
    }

    public interface ModuleActionListener {
        void onLanguageChanged();
    }
}
