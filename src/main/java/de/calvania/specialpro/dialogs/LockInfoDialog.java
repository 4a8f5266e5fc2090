/*
 * Builds an AlertDialog describing a Feature as a lock. The title is the lock label followed by
 * the display name. The body lists label/value rows for the name and for whichever of description,
 * opening hours, phone, VHF, passage time and website are non-null, in that order. Each row is
 * inflated from row_label_value into the content container of the dialog layout.
 */
package de.calvania.specialpro.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import de.calvania.specialpro.R;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.features.FeatureUtils;

public class LockInfoDialog {

    private LockInfoDialog() {

    }

    public static AlertDialog create(Context context, Feature object) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_object_information, null, false);

        LinearLayout content = view.findViewById(R.id.content);
        String name = object.getDisplayName();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getTitle(context, name));
        builder.setView(view);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Rows can be added after create() because the dialog holds this same inflated view, so
        // rows appended to content still appear when it is shown.
        AlertDialog dialog = builder.create();

        add(content, context, context.getString(R.string.lbl_name), name);

        String description = object.getProperty("description");
        if (description != null) {
            add(content, context, context.getString(R.string.lbl_description), description);
        }

        String opening_hours = object.getProperty("opening_hours");
        if (opening_hours != null) {
            add(content, context, context.getString(R.string.lbl_opening_hours), opening_hours);
        }

        // The phone number comes from FeatureUtils rather than from a single property lookup.
        String phone = FeatureUtils.getPhone(object);
        if (phone != null) {
            add(content, context, context.getString(R.string.lbl_phone), phone);
        }

        String vhf = object.getProperty("vhf");
        if (vhf != null) {
            add(content, context, context.getString(R.string.lbl_vhf), vhf);
        }

        String passage_time = object.getProperty("passage_time");
        if (passage_time != null) {
            add(content, context, context.getString(R.string.lbl_passage_time), passage_time);
        }

        String website = object.getProperty("website");
        if (website != null) {
            add(content, context, context.getString(R.string.lbl_website), website);
        }

        return dialog;
    }

    /**
     * Inflates with content as parent but without attaching, so the row gets content's layout
     * parameters, then adds it explicitly before setting the label.
     */
    private static View generateView(LinearLayout content, Context context, String label) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.row_label_value, content, false);
        content.addView(view);
        getLabelView(view).setText(label);
        return view;
    }

    private static void add(LinearLayout content, Context context, String label, String value) {
        getContentView(generateView(content, context, label)).setText(value);
    }

    private static TextView getLabelView(View view) {
        return view.findViewById(R.id.label);
    }

    /**
     * Also sets the value text to the primary text colour each time a row is filled.
     */
    private static TextView getContentView(View view) {
        TextView textView = view.findViewById(R.id.text);
        textView.setTextColor(ContextCompat.getColor(view.getContext(), R.color.textColorPrimary));
        return textView;
    }

    /**
     * The title is the lock label string and the name joined by a single space.
     */
    private static String getTitle(Context context, String name) {
        return context.getString(R.string.lbl_lock) + " " + name;
    }
}
