package de.calvania.specialpro.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.larswerkman.holocolorpicker.ColorPicker;

import de.calvania.specialpro.R;

/**
 * Dialog zur Farbauswahl. 
 */
public class ColorPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private final ColorPicker colorPicker;
    private final ColorPickerListener listener;
    private final int currentColor;

	/**
	 * Interface zur Farbauswahl.
	 */
	public interface ColorPickerListener {
		/**
		 * wird mit ausgewaehlter Farbe aufgerufen, wenn diese geaendert wurde.
		 * 
		 * @param color
		 *            ausgewaehlte Farbe
		 */
		void onColorPick(int color);
	}

	/**
	 * Dialog zur Auswahl der Farbe.
	 * 
	 * @param context Context-Objekt für den Dialog.
     * @param listener Listener der nach der Farbauswahl aufgerufen wird.
     * @param oldColor bisherige Farbe.
     */
	public <T extends Context & ColorPickerListener> ColorPickerDialog(Context context, ColorPickerListener listener, int oldColor) {
		super(context);
		this.listener = listener;
		this.currentColor = oldColor;
        // The old color is both the picker's reference center and its initial selection.
        colorPicker = new ColorPicker(context);
        colorPicker.setOldCenterColor(oldColor);
        colorPicker.setColor(oldColor);
		
		setTitle(R.string.alternate_route_color);
		setView(colorPicker);
		setCancelable(true);

		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.select_color), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
	}

		
	@Override
	public void onClick(DialogInterface dialog, int btn) {
		switch (btn) {
            case DialogInterface.BUTTON_POSITIVE:
                // The listener fires only on an actual change. Confirming the unchanged color just
                // closes the dialog.
                if (colorPicker.getColor() != currentColor) {
                    listener.onColorPick(colorPicker.getColor());
                }
                dismiss();
                break;

            // Cancel closes without notifying the listener.
            case DialogInterface.BUTTON_NEGATIVE:
                dismiss();
                break;
        }
	}

}
