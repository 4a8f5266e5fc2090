/*
 * Fills one inflated layout with the fields of an ElwisEvent and shows it under a custom title
 * header, whose close button dismisses the dialog. Coded fields become string resources: the
 * country code, the target group and the message title. The message title also sets the header
 * text. The further-information value is shown as a tappable link, with a fall back to plain text.
 */
package de.calvania.specialpro.dialogs;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;
import de.calvania.specialpro.models.elwis.ElwisEvent;

import java.util.Calendar;

/**
 * Dialog zur Anzeige einer Elwis-Meldung.
 *
 */
public class ElwisDialog extends AlertDialog
        implements View.OnClickListener {


    /**
     * Elwis-Dialog erzeugen.
     *
     * @param context Context-Objekt für den Popup.
     * @param event   Elwis-Event
     */
    public ElwisDialog(Context context, ElwisEvent event) {
        super(context);

        View root = getLayoutInflater().inflate(R.layout.elwis_emergent_information, null, false);
        
        // Text-Eintraege setzen.
        ((TextView)root.findViewById(R.id.copyRight2)).setText(context.getString(R.string.copy_right2, Calendar.getInstance().get(Calendar.YEAR)));
        ((TextView)root.findViewById(R.id.from)).setText(event.getFrom());
        ((TextView)root.findViewById(R.id.author)).setText(event.getAuthor());
        ((TextView)root.findViewById(R.id.source)).setText(event.getSource());
        
        // Only DE, NL and PL set a country name; any other code leaves the countryCode text as the
        // layout defines it.
        switch (event.getCountryCode()) {
            case "DE":
                ((TextView)root.findViewById(R.id.countryCode)).setText(R.string.germany);
                break;
            case "NL":
                ((TextView)root.findViewById(R.id.countryCode)).setText(R.string.netherlands);
                break;
            case "PL":
                ((TextView)root.findViewById(R.id.countryCode)).setText(R.string.poland);
                break;
        }
        
        ((TextView)root.findViewById(R.id.numMessage)).setText(event.getNumMessage());
        ((TextView)root.findViewById(R.id.reasonCode)).setText(R.string.reason_code_work);
        ((TextView)root.findViewById(R.id.date)).setText(event.getDateIssue());
        ((TextView)root.findViewById(R.id.time)).setText(event.getTimeIssue());
        
        // other TargetGroups!
        switch (event.getTargetGroupCode()) {
            // Both branches set the same all-groups text, so every target group code is shown as
            // all groups.
            case "ALL":
                ((TextView)root.findViewById(R.id.direction)).setText(R.string.target_gruoup_all);
                break;
            default:
                ((TextView)root.findViewById(R.id.direction)).setText(R.string.target_gruoup_all);
                break;
        }
        
        // Chosen once and used both for the code field and for the dialog title: "limit" gives the
        // limitation text, and any other title gives the obstruction text.
        int code;
        switch (event.getMessageTitle()) {
            case "limit":
                code = R.string.limitation;
                break;
            default:
                code = R.string.obstru;
                break;
        }
        ((TextView)root.findViewById(R.id.code)).setText(code);
        
        ((TextView)root.findViewById(R.id.messageValid)).setText(event.getMessageValidFrom());
        ((TextView)root.findViewById(R.id.messageExpire)).setText(event.getMessageValidExpire());
        ((TextView)root.findViewById(R.id.details)).setText(event.getDetails());
        
        TextView furtherInformation = root.findViewById(R.id.furtherInformation);
        // If building the link throws, the raw value is shown as plain text instead.
        try{
            // The anchor's target and visible text are both the further-information value, and
            // LinkMovementMethod makes the link respond to taps.
            furtherInformation.setText(Html.fromHtml("<a href=\"" + event.getFurtherInformation() + "\">" + event.getFurtherInformation() + "</a>"));
            furtherInformation.setMovementMethod(LinkMovementMethod.getInstance());
        }catch(Exception e){
            furtherInformation.setText(event.getFurtherInformation());
        }

        ((TextView)root.findViewById(R.id.targetGroup)).setText(R.string.target_gruoup_all);

        ((TextView)root.findViewById(R.id.TitlecoordinatesFrom)).setText(event.getLatString() +" "+event.getLonString());

        // Titel
        View titleRoot = getLayoutInflater().inflate(R.layout.elwis_emergent_title, null, false);
        ((TextView) titleRoot.findViewById(R.id.title)).setText(code);

        // close button
        titleRoot.findViewById(R.id.btnClose).setOnClickListener(this);

        // The custom header takes the place of the standard title; setCancelable(true) below still
        // allows the usual cancel gestures.
        setCustomTitle(titleRoot);
        setView(root);

        setCancelable(true);
       
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnClose) {
            dismiss();
        }
    }
}
