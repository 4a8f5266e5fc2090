/*
 * Registers the company's configuration as the view half of CompanyRegisterPresenter, which drives
 * progress through the ICompanyRegisterView callbacks. onCreate builds the presenter and calls
 * initialize. The presenter is expected to call initializeDialogs before any callback that uses
 * progressDialog or errorDialog. A connectivity error shows a retry dialog that calls initialize
 * again. Success moves on to CompanySplashActivity.
 */
package de.calvania.specialpro.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import de.calvania.specialpro.R;
import de.calvania.specialpro.test.CompanyRegisterPresenter;
import de.calvania.specialpro.test.ICompanyRegisterView;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.Module;

public class CompanyRegisterActivity extends AppCompatActivity implements ICompanyRegisterView {
    private ImageView imageView;
    private CompanyRegisterPresenter presenter;
    private ProgressDialog progressDialog = null;
    /**
     * A builder rather than a dialog, so each show() call creates and displays a new dialog
     * instance.
     */
    private AlertDialog.Builder errorDialog = null;

    private final Logger log = Logger.getLogger(getClass());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_register);

        imageView = findViewById(R.id.icon);
        CompanySplashActivity.loadAppVersionSplashImage(this, imageView);

        presenter = new CompanyRegisterPresenter(this);
        presenter.initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.debug("Activity started");
    }

    @Override
    protected void onDestroy() {
        // Null when initializeDialogs never ran; dismissing here keeps the progress window from
        // outliving the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void initializeDialogs() {
        // The dialogs are built only once, so repeated calls just show the existing progress
        // dialog again.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(CompanyRegisterActivity.this);
            progressDialog.setTitle(R.string.app_name);
            progressDialog.setCancelable(false);
            progressDialog.setIcon(Module.getAppIcon());
            progressDialog.setMessage(getString(R.string.please_wait_while_config));
            progressDialog.show();
        } else {
            progressDialog.show();
        }

        if(errorDialog == null) {
            errorDialog = new AlertDialog.Builder(this);
            errorDialog.setTitle(R.string.app_name);
            errorDialog.setMessage(R.string.connectivity_error_try_again);
            errorDialog.setCancelable(false);
            errorDialog.setIcon(Module.getAppIcon());
            errorDialog.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // Retrying restarts the whole sequence through the presenter.
                    presenter.initialize();
                }
            });
        }
    }

    @Override
    public void onConnectivityError() {
        // Posted to the UI thread so it can be called from a background thread; errorDialog must
        // already exist from initializeDialogs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorDialog.show();
            }
        });
    }

    @Override
    public void onJsonDownloaded() {
        // Replaces the progress message in place; the dialog stays open for the configuration
        // step.
        progressDialog.setMessage(getString(R.string.configuring_company));
    }

    @Override
    public void onJsonParsingError() {
        // Only the progress dialog is closed, and the activity stays open with no retry offered.
        progressDialog.dismiss();
        Toast.makeText(this, R.string.error_configuring_company, Toast.LENGTH_LONG).show();
    }

    @Override
    public void configurationFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                Toast.makeText(CompanyRegisterActivity.this, R.string.configuration_finished, Toast.LENGTH_LONG).show();
                // Finishing after starting the splash keeps Back from returning to the
                // registration screen.
                Intent intent = new Intent(CompanyRegisterActivity.this, CompanySplashActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
