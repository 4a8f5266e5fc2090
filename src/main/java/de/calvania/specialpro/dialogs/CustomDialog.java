/*
 * Base for single-layout dialogs: the constructor inflates the layout, lets the subclass wire its
 * views in onCreateView, then installs it as the dialog view.
 */
package de.calvania.specialpro.dialogs;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public abstract class CustomDialog extends AlertDialog {
    
    protected final View mRoot;
    
    protected CustomDialog(Context context, int layoutId) {
        super(context);
        mRoot = getLayoutInflater().inflate(layoutId, null, false);
        if (mRoot != null) {
            onCreateView(mRoot);
            setView(mRoot);
        }
    }

    protected abstract void onCreateView(View root);    
    
    
}
