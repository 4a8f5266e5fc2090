/*
 * Shows an indeterminate progress dialog that the user cannot cancel and, once it starts, runs an
 * AsynchronousTask whose doInBackground calls the listener's onLoading; onPostExecute then calls
 * onLoadCompleted and closes the dialog.
 */
package de.calvania.specialpro.dialogs;

import android.content.Context;

import de.calvania.specialpro.R;
import de.calvania.specialpro.models.AsynchronousTask;

public class LoadingDialog extends SimpleProgressDialog implements AsynchronousTask.UICallBack {
    private final AsynchronousTask loadTask;
    private final LoadingTaskListener listener;

    public LoadingDialog(Context context, LoadingTaskListener listener) {
        super(context, R.string.app_name, R.string.loading_app);
        this.listener = listener;
        loadTask = new AsynchronousTask(this);
        setIndeterminate(true);
        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starting the task in onStart ties the load to the dialog being shown.
        loadTask.start();
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onPostExecute() {
        // The listener is told before the dialog is dismissed.
        listener.onLoadCompleted();
        dismiss();
    }

    @Override
    public void doInBackground() {
        listener.onLoading();
    }

    @Override
    public void onProgressUpdate() {

    }

    public interface LoadingTaskListener {
        void onLoading();
        void onLoadCompleted();
    }
}
