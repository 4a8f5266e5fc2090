/*
 * Asks the user for a route name in one centred text field and, on the positive button, hands the
 * trimmed name and the map interface to the listener given by the caller. Nothing is saved here;
 * everything after naming is left to SaveRouteListener.
 */
package de.calvania.specialpro.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import de.calvania.specialpro.R;
import de.calvania.specialpro.handlers.MapInterface;

public class SaveRouteDialog extends FocusDialog implements DialogInterface.OnClickListener {

    private final EditText nameField;
    private final SaveRouteListener listener;
    private final MapInterface mapInterface;

    public SaveRouteDialog(MapInterface mapInterface, SaveRouteListener listener) {
        // The context is taken from mapInterface, both for the super call and for the text field,
        // so mapInterface must be non-null when the dialog is built.
        super(mapInterface.getContext());

        final Context context = mapInterface.getContext();

        this.mapInterface = mapInterface;
        this.listener = listener;

        nameField = new EditText(context);
        nameField.setGravity(Gravity.CENTER_HORIZONTAL);

        this.setView(nameField);
        this.setTitle(R.string.autoroute_new_route_save);
        this.setMessage(context.getString(R.string.new_autoroute_name));
        this.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.save_route), this);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.lbl_cancel), this);
        this.setCancelable(true);
        enableKeyboardFor(nameField);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                // Trimming makes a name of only spaces count as empty, which shows the toast
                // instead of saving, so the listener only ever receives a trimmed, non-empty name.
                String name = nameField.getText().toString().trim();
                if (!name.isEmpty()) {
                    listener.onTrackSave(name, mapInterface);
                    dismiss();
                } else {
                    Toast.makeText(getContext(), R.string.input_a_name_for_you_track, Toast.LENGTH_LONG).show();
                }
                break;
            case Dialog.BUTTON_NEGATIVE:
                dismiss();
                break;
        }
    }

    /**
     * Implemented by the caller to do the actual save; it is called once for each accepted
     * positive click.
     */
    public interface SaveRouteListener {
        void onTrackSave(String routeName, MapInterface mapInterface);
    }
}
