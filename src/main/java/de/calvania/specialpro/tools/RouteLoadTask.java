/*
 * Loads a route file in the background and turns it into a saved track. doInBackground picks a
 * parser from the file name, and useOldVersion decides between Track and VTMTrack. Helper owns the
 * activity and the current progress or error dialog, and posts all UI work to the main thread. On
 * completion or cancellation it dismisses its dialog and clears its references; only completion
 * calls the listener.
 */
package de.calvania.specialpro.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.GPXParse.data.GPXDocument;
import de.calvania.specialpro.GPXParse.xml.GpxParser;
import de.calvania.specialpro.R;
import de.calvania.specialpro.models.routes.BaseTrack;
import de.calvania.specialpro.models.routes.Track;
import de.calvania.specialpro.models.routes.VTMTrack;
import de.calvania.specialpro.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Scanner;

public final class RouteLoadTask extends AsyncTask<File, Void, BaseTrack>
{
	private static final Logger log = Logger.getLogger(RouteLoadTask.class);

	private final Helper helper;
	private final RouteImporter.RouteLoadListener listener;

	/**
	 * Passed to GpxParser and to VTMTrack.parse for GPX input.
	 */
	private boolean fullFeatures;
	/**
	 * When set, both formats build Track instead of VTMTrack.
	 */
	private boolean isOldVersion;

	public RouteLoadTask(Helper helper, RouteImporter.RouteLoadListener listener)
	{
		this.helper = helper;
		this.listener = listener;
	}

	public RouteLoadTask useFullFeatures()
	{
		this.fullFeatures = true;
		return this;
	}

	public RouteLoadTask useOldVersion()
	{
		this.isOldVersion = true;
		return this;
	}

	@Override
	protected BaseTrack doInBackground(File... params)
	{
		// With no file, null reaches the listener through onPostExecute.
		if (params == null || params.length == 0) {
			return null;
		}
		File fromFile = params[0];
		BaseTrack route = null;

		// Any index above 0 counts as KML. For example, "a.kml" gives 1 and so does "trip.kml.gpx"
		// at 4, while a name starting with ".kml" gives 0 and goes to the GPX parser.
		int indexOfKml = fromFile.getName().indexOf(".kml");
		helper.onLoading(fromFile);
		FileInputStream inStream;
		try {
			inStream = new FileInputStream(fromFile);
			if (indexOfKml > 0) {
				Scanner scanner = new Scanner(inStream);
				StringBuilder sb = new StringBuilder("");
				int i = 0;
				while (scanner.hasNext()) {
					Log.d("log", "" + i++);
					// Rebuilds the text line by line, adding a newline after each line.
					sb.append(scanner.nextLine()).append("\n");
				}

				if (isOldVersion)
					route = Track.parse(sb.toString());
				else
					route = VTMTrack.parse(sb.toString());

				// Only a parsed track is saved; a null result is returned as is.
				if (route != null)
					route.save();
			} else {
				GPXDocument doc = new GpxParser(inStream, null, null, fullFeatures).parseSync();
				// An unparsable GPX file shows an error dialog, and route stays null.
				if (doc == null) {
					helper.onFileError(fromFile);
				} else {
					if (isOldVersion)
						route = Track.fromGPX(doc);
					else
						route = VTMTrack.parse(doc, fullFeatures);

					if (route != null)
						route.save();
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file yields an error dialog and a null route.
			log.error(e, "File not found: %s", fromFile);
			helper.onFileNotFound(fromFile);
		}
		return route;
	}

	@Override
	protected void onPostExecute(BaseTrack route)
	{
		log.debug("Load completed from %s", route);
		// Dismisses the dialog, then clears the helper's references before notifying the listener.
		// Once activity is null, run() drops any further UI work.
		helper.cancel();
		helper.delete();
		listener.onLoadCompleted(route);
	}

	@Override
	protected void onCancelled(BaseTrack route)
	{
		log.debug("Load cancelled from %s", route);
		helper.cancel();
		helper.delete();
	}


	/**
	 * Registers the dialog it creates with the helper (show() calls create()). It first dismisses
	 * the previous dialog, then releases its helper, so one builder registers only its first
	 * dialog.
	 */
	private static class Builder extends AlertDialog.Builder
	{
		private Helper helper;

		private Builder(Helper.Executable executable)
		{
			super(executable.activity);
			helper = executable.helper();
		}

		@Override
		public AlertDialog create()
		{
			// Create dialog and references it in the helper
			AlertDialog dialog = super.create();
			helper.cancel();
			helper.dialog = dialog;
			// Release the helper reference
			helper = null;
			return dialog;
		}
	}


	/**
	 * Holds the activity and current dialog for one task.
	 */
	public static class Helper
	{

		/** The activity that this helper is associated with. */
		private Activity activity;

		private AlertDialog dialog;

		private RouteLoadTask task;

		/** Whether the dialog is shown while loading route. */
		private boolean showingDialogEnabled;

		public Helper(Activity context)
		{
			this.activity = context;
		}

		/**
		 * Caches the first task, so later calls return that task and ignore their listener.
		 */
		public RouteLoadTask task(RouteImporter.RouteLoadListener listener)
		{
			if (task == null) {
				task = new RouteLoadTask(this, listener);
			}
			return task;
		}

		void showingDialogEnabled(boolean showingDialogEnabled)
		{
			this.showingDialogEnabled = showingDialogEnabled;
		}

		/**
		 * The error dialog is shown, then dialog is reset to null so the completion cancel() does
		 * not dismiss it.
		 */
		private void onFileError(final File fromFile)
		{
			run(new Executable()
			{
				@Override
				void run(final Activity activity)
				{
					// Display error message in a dialog
					new Builder(this)
						.setTitle(R.string.error_loading_route_file)
						.setMessage(R.string.route_file_invalid)
						.setPositiveButton(R.string.ok, null)
						.show();
					// Error dialogs stay open until the user closes them
					dialog = null;
				}
			});
		}

		private void onFileNotFound(final File inputFile)
		{
			run(new Executable()
			{
				@Override
				void run(final Activity activity)
				{
					// display error message in a popup dialog
					new Builder(this)
						.setTitle(R.string.error_loading_route_file)
						.setMessage(activity.getString(R.string.route_file_not_found, inputFile))
						.setPositiveButton(R.string.ok, null)
						.show();
					// Error dialogs stay open until the user closes them
					dialog = null;
				}
			});
		}

		/**
		 * UI work is posted only while an activity is set and not finishing; otherwise it is
		 * silently dropped.
		 */
		private void run(final Executable executable)
		{
			final Activity activity = this.activity;
			if (activity != null && !activity.isFinishing()) {
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						executable.launch(activity);
					}
				});
			}
		}

		private void delete()
		{
			task = null;
			activity = null;
			dialog = null;
		}

		private void cancel()
		{
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		/**
		 * The progress dialog is always built and recorded in dialog. It is hidden right away when
		 * showingDialogEnabled is false.
		 */
		private void onLoading(final File file)
		{
			run(new Executable()
			{
				@Override
				void run(final Activity activity)
				{
					AlertDialog dialog = new Builder(this)
						.setTitle(R.string.loading_route_file)
						.setMessage(activity.getString(R.string.loading_route, file))
						.setCancelable(false)
						.setPositiveButton(R.string.hide, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The dialog closes after the click; tell the user that loading goes on
								Toast.makeText(activity, R.string.still_loading, Toast.LENGTH_SHORT).show();
							}
						}).show();
					if (!showingDialogEnabled) {
						dialog.hide();
					}
				}
			});
		}


		/**
		 * Exposes the activity only while launch runs, so Builder(this) can read it; the field is
		 * null before and after.
		 */
		private abstract class Executable
		{
			private Activity activity;

			private void launch(Activity activity)
			{
				this.activity = activity;
				run(activity);
				this.activity = null;
			}

			/**
			 * Gives Builder access to the enclosing helper.
			 */
			Helper helper()
			{
				return Helper.this;
			}

			abstract void run(Activity activity);
		}
	}
}
