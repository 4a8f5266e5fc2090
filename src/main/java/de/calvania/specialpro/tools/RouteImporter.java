/*
 * Static entry points for importing routes. download runs an AppDownloadTask that reports through
 * RouteDownloadListener. load runs a RouteLoadTask that parses a file into a track and reports
 * through RouteLoadListener. The two show methods display fixed, non-cancelable completion
 * dialogs.
 */
package de.calvania.specialpro.tools;

import android.app.Activity;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.models.routes.BaseTrack;

import java.io.File;

public final class RouteImporter
{

	public interface RouteDownloadListener
	{
		void onDownloadCompleted(String url, File file, boolean showDialog);
	}


	public interface RouteLoadListener
	{
		void onLoadCompleted(BaseTrack route);
	}


	/**
	 * THREAD_POOL_EXECUTOR lets several downloads run in parallel instead of waiting on
	 * AsyncTask's serial default executor.
	 */
	public static void download(Activity activity, String url, final RouteDownloadListener listener)
	{
		new AppDownloadTask.Helper(activity)
			.task(listener)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { url });
	}

	/**
	 * Full features are always enabled. MapActivity gets the older Track model, and every other
	 * activity gets VTMTrack.
	 */
	public static void load(Activity activity, boolean showDialog, File file, final RouteLoadListener listener)
	{
		RouteLoadTask.Helper helper = new RouteLoadTask.Helper(activity);
		helper.showingDialogEnabled(showDialog);
		RouteLoadTask task = helper.task(listener).useFullFeatures();
		if (activity instanceof MapActivity) {
			task.useOldVersion();
		}
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] { file });
	}

	public static void showDownloadCompletedMessage(Activity activity)
	{
		new AlertDialog.Builder(activity)
			.setTitle(R.string.downloading)
			.setMessage(R.string.download_completed)
			.setCancelable(false)
			.setPositiveButton(R.string.ok, null)
			.show();
	}

	/**
	 * route must be non-null, because its name fills the message.
	 */
	public static void showLoadCompletedMessage(Activity activity, BaseTrack route)
	{
		new AlertDialog.Builder(activity)
			.setTitle(R.string.downloading)
			.setMessage(activity.getString(R.string.route_file_loaded, route.getName()))
			.setCancelable(false)
			.setPositiveButton(R.string.ok, null)
			.show();
	}
}
