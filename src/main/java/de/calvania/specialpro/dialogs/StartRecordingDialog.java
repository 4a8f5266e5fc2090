/*
 * Asks for a name for a new live-recorded track and, on the positive button, starts recording
 * through RouteModule with the map interface and the trimmed name.
 */
package de.calvania.specialpro.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.EditText;

import de.calvania.specialpro.R;
import de.calvania.specialpro.handlers.MapInterface;
import de.calvania.specialpro.modules.RouteModule;

public class StartRecordingDialog extends FocusDialog implements DialogInterface.OnClickListener {

    private final EditText trackName;
    private final MapInterface mapInterface;

    /**
     * The activity serves as the context; mapInterface is only stored here and used when the
     * positive button is pressed.
     */
    public StartRecordingDialog(Activity activity, MapInterface mapInterface) {
        super(activity);

        this.mapInterface = mapInterface;

        trackName = new EditText(activity);

        trackName.setGravity(Gravity.CENTER_HORIZONTAL);

        this.setView(trackName);
        this.setTitle(R.string.track_new_route_life);
        this.setMessage(activity.getString(R.string.new_route_name));
        this.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.begin_tracking), this);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.lbl_cancel), this);
        this.setCancelable(true);

        enableKeyboardFor(trackName);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                // A blank or all-space name starts nothing. The positive case then falls through
                // to the negative one, so the dialog closes whether or not recording began.
                String text = trackName.getText().toString().trim();
                if (!text.isEmpty()) {
                    RouteModule.startRecording(mapInterface, text);
                }
            case Dialog.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
        }
    }
}
