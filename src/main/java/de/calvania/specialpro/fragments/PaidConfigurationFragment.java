/*
 * Base class for configuration screens that belong to separately purchased modules. Subclasses
 * supply the buy button id, the store package name, whether the module is enabled, and an overlay
 * view. onCreateView builds the parent layout and then wires the buy button to the store listing.
 * onResume hides or shows the overlay on every resume, so a change in the enabled state shows up
 * the next time the screen comes back.
 */
package de.calvania.specialpro.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class PaidConfigurationFragment extends ConfigurationFragment {

    protected abstract int getBuyResId();
    protected abstract String getBuyPackageName();
    protected abstract boolean getModuleIsEnabled();
    protected abstract View getBlockingOverlay(); //The view which will be shown as blocking overlay for this configuration when the relative module isn't enabled

    @Override
    public void onResume() {
        super.onResume();

        /*Check if this module isn't enabled and lock views if needed */
        View blockingOverlay = getBlockingOverlay();
        if(getModuleIsEnabled()) { //Unlock this configuration
            blockingOverlay.setVisibility(View.GONE);
        } else {
            blockingOverlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);

        // The button is looked up only after super.onCreateView has returned the layout.
        View btnBuy = findViewById(getBuyResId());
        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The market scheme opens an installed store app. If no activity handles it,
                    // the same listing is opened as a web page instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getBuyPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getBuyPackageName())));
                }
            }
        });
        return layout;
    }

}
