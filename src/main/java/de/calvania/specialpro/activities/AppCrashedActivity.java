/*
 * Shows a crash screen where the user can send the log file and error text or close without
 * sending. The Send button hands the log, the "error" string extra and CODE to LoadUtils.sendFile
 * and sets skipConfirmation, so a later Close finishes at once. Until then, Close asks for
 * confirmation through a dialog. onActivityResult ends the activity once a result for CODE
 * arrives, and Back is ignored.
 */
package de.calvania.specialpro.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import de.calvania.specialpro.R;
import de.calvania.specialpro.files.LoadUtils;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.Module;

public class AppCrashedActivity extends AppCompatActivity {
    /**
     * Request code given to LoadUtils.sendFile and matched in onActivityResult to recognise the
     * returning send result.
     */
    private static final int CODE = 5784;
    /**
     * Set once Send has been pressed; Close then skips the cancel-report dialog.
     */
    private boolean skipConfirmation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_crashed);

        ImageView logo = findViewById(R.id.logo);
        logo.setImageResource(Module.getAppIcon());

        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error text comes from the "error" string extra of the launching intent and
                // may be null if it was not supplied.
                LoadUtils.sendFile(AppCrashedActivity.this, Logger.getLogFile(), getIntent().getStringExtra("error"), CODE);
                skipConfirmation = true;
            }
        });
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(skipConfirmation) {
                    finish();
                } else {
                    // Confirming with yes finishes the activity, while no just dismisses the
                    // dialog and keeps the crash screen open.
                    final AlertDialog alertDialog = new AlertDialog.Builder(AppCrashedActivity.this)
                            .setTitle(R.string.title_cancel_report)
                            .setMessage(R.string.confirm_cancel_report)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    finish();
                                }
                            }).setNegativeButton(R.string.no, null).show();
                    // Dismisses the dialog if the activity is destroyed while it is showing; the
                    // observer unregisters itself after any event it receives.
                    getLifecycle().addObserver(new GenericLifecycleObserver() {
                        @Override
                        public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                            if (event == Lifecycle.Event.ON_DESTROY) {
                                alertDialog.dismiss();
                            }
                            getLifecycle().removeObserver(this);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if(requestCode == CODE) {
            // The toast appears only on RESULT_OK, but the activity finishes for any result
            // carrying CODE.
            if(resultCode == RESULT_OK) {
                Toast.makeText(this, R.string.msg_app_crash_sent, Toast.LENGTH_LONG).show();
            }
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Disabled
    }
}
