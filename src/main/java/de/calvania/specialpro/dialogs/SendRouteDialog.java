/*
 * Collects an email address, typed or picked from the device contacts, and mails the given track
 * to it as a GPX file. The positive button validates the address and calls sendRoute. sendRoute
 * loads the points, writes the file and sends it inside an AsynchronousTask, with a progress
 * dialog shown the whole time. Contact picking goes through resultActivity: show() registers the
 * dialog as a result listener, pickFromContacts starts the picker, onActivityResult fills the
 * field, and onDismiss unregisters the dialog.
 */
package de.calvania.specialpro.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.calvania.specialpro.R;
import de.calvania.specialpro.application.BaseActivity;
import de.calvania.specialpro.application.ResultActivity;
import de.calvania.specialpro.files.FileBuilder;
import de.calvania.specialpro.models.AsynchronousTask;
import de.calvania.specialpro.models.routes.BaseTrack;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.test.VTMTrackFileBuilder;
import de.calvania.specialpro.utils.FileHandler;
import de.calvania.specialpro.utils.Validator;

@SuppressWarnings("unused")
public class SendRouteDialog<T extends BaseTrack> extends FocusDialog implements DialogInterface.OnClickListener, View.OnClickListener, BaseActivity.ActivityResultListener, DialogInterface.OnDismissListener {

    /**
     * onActivityResult checks this code so that it ignores results meant for other listeners on
     * the same activity.
     */
    private static final int PICK_CONTACT_CODE = 1332;
    /**
     * The contacts query uses this projection, and onActivityResult finds both columns by name, so
     * their order here does not matter.
     */
    private static final String[] CONTACT_FIELDS = new String[]{
            ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
    };
    private final EditText emailField;
    private final T track;
    private final ResultActivity resultActivity;

    public SendRouteDialog(Context context, ResultActivity resultActivity, T track) {
        super(context);

        this.resultActivity = resultActivity;
        this.track = track;

        LayoutInflater li = getLayoutInflater();
        View view = li.inflate(R.layout.dialog_send_route, null, false);

        emailField = (EditText) view.findViewById(R.id.emailInput);
        view.findViewById(R.id.emailPickButton).setOnClickListener(this);

        this.setView(view);
        this.setTitle(R.string.insert_email);
        this.setMessage(context.getString(R.string.insert_email_message));
        this.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.send), this);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.back), this);
        this.setCancelable(true);
        this.setOnDismissListener(this);
        enableKeyboardFor(emailField);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                try {
                    String email = emailField.getText().toString();

                    // An empty field and an invalid address each get their own message. Only an
                    // address that passes Validator.isValidEmail reaches sendRoute, and it is
                    // lowercased first.
                    if (email.isEmpty()) {
                        Toast.makeText(getContext(), R.string.please_verify_that_you_email_address_not_empty, Toast.LENGTH_SHORT).show();
                    } else if (!Validator.isValidEmail(email)) {
                        Toast.makeText(getContext(), R.string.please_verify_that_you_email_is_valid, Toast.LENGTH_SHORT).show();
                    } else {
                        sendRoute(track, email.toLowerCase());
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.please_verify_that_you_email_address_not_empty, Toast.LENGTH_SHORT).show();
                }
            case Dialog.BUTTON_NEGATIVE:
                dismiss();
                break;
        }
    }

    private void sendRoute(final BaseTrack track, final String validEmail) {
        // The dialog is shown before the task starts and dismissed in onPostExecute, so it spans
        // the whole upload. SimpleProgressDialog cannot be cancelled, so the user waits for the
        // result.
        final SimpleProgressDialog dialog = new SimpleProgressDialog(getContext(), R.string.app_name, R.string.uploading);

        dialog.show();

        new AsynchronousTask(new AsynchronousTask.UICallBack() {
            // doInBackground writes this flag and onPostExecute reads it. It stays false when the
            // file cannot be written, so a failed write and a failed send both end in the
            // not-connected message.
            boolean resultSuccess = false;

            @Override
            public void onPostExecute() {
                if (resultSuccess)
                    Toast.makeText(getContext(), R.string.route_has_been_sent_succesfully, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getContext(), R.string.we_are_not_connected_to_internet, Toast.LENGTH_SHORT).show();

                dialog.dismiss();
            }

            @Override
            public void doInBackground() {
                // The points are loaded before writeFile is handed the track.
                track.loadPoints();
                final String root = FileBuilder.getRoot().getAbsolutePath();
                if (VTMTrackFileBuilder.writeFile(root, track)) {
                    // The path is rebuilt from the track's safe file name plus ".gpx" and is not
                    // returned by writeFile, so it must match the name that writeFile used under
                    // the same root.
                    String trackPath = FileBuilder.getFile(track.getSafeFileName() + ".gpx").getAbsolutePath();
                    String toEmail = validEmail;
                    String fromEmail = Settings.getInstance().getEmail();
                    resultSuccess = FileHandler.sendEmail(trackPath, toEmail, fromEmail);
                }
            }

            @Override
            public void onProgressUpdate() {
                // nothing
            }

            @Override
            public void onPreExecute() {
                // nothing
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.emailPickButton) {
            pickFromContacts();
        }
    }

    private void pickFromContacts() {
        Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);

        // The chosen email row comes back later as a content URI in onActivityResult, tagged with
        // PICK_CONTACT_CODE.
        resultActivity.startForResult(contactIntent, PICK_CONTACT_CODE);
    }

    @Override
    public void show() {
        super.show();
        // Registered after super.show() and removed in onDismiss, so picker results reach this
        // dialog only while it is open.
        resultActivity.addActivityResultListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, and a cancelled picker, are ignored and leave the
        // field as it was.
        if (requestCode == PICK_CONTACT_CODE && resultCode == Activity.RESULT_OK) {
            try {
                Uri contactUri = data.getData();

                // The URI points to the picked email row, so the first row of this query holds
                // that contact's address and display name.
                Cursor cursor = getContext().getContentResolver().query(contactUri, CONTACT_FIELDS, null, null, null);

                if (cursor != null) {
                    cursor.moveToFirst();

                    int contactEmailIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                    int contactNameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);

                    String contactEmail = cursor.getString(contactEmailIndex);
                    String contactName = cursor.getString(contactNameIndex);

                    emailField.setText(contactEmail);
                    emailField.setSelection(contactEmail.length());

                    Toast.makeText(getContext(), getContext().getString(R.string.email_picked_from_contacts, contactName), Toast.LENGTH_SHORT).show();

                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Undoes the registration done in show(), so the activity stops sending results to a
        // closed dialog.
        resultActivity.removeActivityResultListener(this);
    }
}
