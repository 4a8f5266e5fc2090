/*
 * Runs the route-import flow. A single-choice dialog picks a source. Option 0 opens a file-based
 * LoadRouteDialog; the other options open a text-input dialog whose value becomes a download URL
 * for RouteImporter.download. The shared download listener passes a downloaded file to
 * RouteImporter.load and adds the resulting track to the map activity that hosts the helper.
 * Dialogs shown through the private Builder replace one another, because each show dismisses the
 * one stored in the dialog field. All callbacks read the shared activity field, which the exit
 * listener sets to null.
 */
package de.calvania.specialpro.tools;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import de.calvania.specialpro.GPXParse.data.GPXDocument;
import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.activities.VTMMapActivity;
import de.calvania.specialpro.application.BaseActivity;
import de.calvania.specialpro.dialogs.LoadRouteDialog;
import de.calvania.specialpro.models.ais.AISUtils;
import de.calvania.specialpro.models.routes.BaseTrack;
import de.calvania.specialpro.models.routes.Track;
import de.calvania.specialpro.models.routes.VTMTrack;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public final class ImportRoutesHelper
{

	/** The base activity that this helper is associated with. */
	@Nullable
	private BaseActivity activity;

	/** The dialog currently shown by this helper. */
	@Nullable
	private AlertDialog dialog;


	/**
	 * Cancel handler shared by the choice dialog and every input dialog: it dismisses the stored
	 * dialog and drops the activity reference.
	 */
	private final DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface di, int i)
		{
			clear();
			activity = null;
		}
	};

	/**
	 * Shared download callback. A null file means the download failed, and a retry dialog is
	 * offered for the same url. Otherwise the file is loaded, and a non-null track is added and
	 * announced by a Snackbar whose action shows it. A null track yields an invalid-file dialog.
	 */
	private final RouteImporter.RouteDownloadListener downloadListener = new RouteImporter.RouteDownloadListener()
	{
		@Override
		public void onDownloadCompleted(final String url, File file, boolean showDialog)
		{
			if (file != null) {
				Toast.makeText(activity, R.string.download_completed, Toast.LENGTH_SHORT).show();
				RouteImporter.load(activity, showDialog, file, new RouteImporter.RouteLoadListener()
				{
					@Override
					public void onLoadCompleted(final BaseTrack route)
					{
						if (route != null) {
							addRoute(route);
							Snackbar.make(activity.findViewById(R.id.top_info),
								activity.getString(R.string.route_file_loaded, route.getName()),
								Snackbar.LENGTH_LONG)
								.setAction(R.string.show, new View.OnClickListener()
								{
									@Override
									public void onClick(View view)
									{
										showRoute(route);
									}
								}).show();
						} else {
							new AlertDialog.Builder(activity)
								.setTitle(R.string.import_route)
								.setMessage(R.string.route_file_invalid)
								.setCancelable(false)
								.setPositiveButton(R.string.ok, null)
								.show();
						}
					}
				});
			} else {
				new AlertDialog.Builder(activity)
					.setTitle(R.string.error_download)
					.setMessage(R.string.error_downloading_files)
					.setCancelable(false)
					.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface di, int which)
						{
							// Retrying reuses this same listener, so another failure offers the
							// retry again.
							RouteImporter.download(activity, url, downloadListener);
						}
					}).setNegativeButton(R.string.cancel, null)
					.show();
			}
		}
	};

	/**
	 * Convenience entry point: it builds a helper for the activity and shows the choice dialog at
	 * once.
	 */
	public static void from(BaseActivity activity)
	{
		new ImportRoutesHelper(activity).show();
	}

	public ImportRoutesHelper(BaseActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Uses the inner Builder, so a dialog shown through its show() replaces the one held in
	 * dialog. Every dialog is non-cancelable and closes only through its buttons.
	 */
	private AlertDialog.Builder builder()
	{
		return new Builder(this)
			.setCancelable(false)
			.setTitle(R.string.import_route);
	}

	/**
	 * Dispatches on the activity type: MapActivity gets a Track, and VTMMapActivity gets a
	 * VTMTrack through its routes adapter. Any other activity gets nothing. The casts match
	 * RouteImporter.load, which picks Track by the same MapActivity check.
	 */
	private void addRoute(BaseTrack route)
	{
		if (activity instanceof MapActivity) {
			((MapActivity) activity).addTrack((Track) route);
		}
		else if (activity instanceof VTMMapActivity) {
			((VTMMapActivity) activity).mapInterface().getRoutesAdapter().addItem((VTMTrack) route);
		}
	}

	/**
	 * Same dispatch as addRoute, but shows the track instead of adding it.
	 */
	private void showRoute(BaseTrack route)
	{
		if (activity instanceof MapActivity) {
			((MapActivity) activity).showTrack((Track) route);
		}
		else if (activity instanceof VTMMapActivity) {
			((VTMMapActivity) activity).mapInterface().getRoutesAdapter().show((VTMTrack) route);
		}
	}

	/**
	 * Only dismisses the dialog; the field keeps its reference.
	 */
	private void clear()
	{
		if (dialog != null)
			dialog.dismiss();
	}

	public void show()
	{
		final CharSequence[] items = activity.getResources().getTextArray(R.array.import_route_options);
		// Starting at -1 leaves no item preselected. The AtomicInteger is a mutable holder that
		// the anonymous listeners can write, since captured locals must be effectively final.
		final AtomicInteger choice = new AtomicInteger(-1);
		AlertDialog alert = builder()
			.setSingleChoiceItems(items, choice.get(), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface di, int which)
				{
					// Choosing any item enables OK, which starts disabled.
					choice.set(which);
					((AlertDialog) di).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
			})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface di, int which)
				{
					// Option 0 loads a local file through a LoadRouteDialog typed for the host
					// activity. Its parse callbacks build Track or VTMTrack, matching the casts in
					// addRoute.
					if (choice.get() == 0) {
						if (activity instanceof MapActivity) {
							new LoadRouteDialog<Track>(activity, activity, new LoadRouteDialog.LoadRouteResult<Track>()
							{
								@Override
								public void onRouteLoaded(Track route)
								{
									((MapActivity) activity).addTrack(route);
								}

								@Override
								public Track parseKML(String routeKML)
								{
									return Track.parse(routeKML);
								}

								@Override
								public Track parseGPX(GPXDocument routeGPX)
								{
									return Track.fromGPX(routeGPX);
								}
							}).show();
						} else if (activity instanceof VTMMapActivity) {
							new LoadRouteDialog<VTMTrack>(activity, activity, new LoadRouteDialog.LoadRouteResult<VTMTrack>()
							{
								@Override
								public void onRouteLoaded(VTMTrack route)
								{
									((VTMMapActivity) activity).mapInterface().getRoutesAdapter().addItem(route);
								}

								@Override
								public VTMTrack parseKML(String routeKML)
								{
									return VTMTrack.parse(routeKML);
								}

								@Override
								public VTMTrack parseGPX(GPXDocument routeGPX)
								{
									return VTMTrack.parse(routeGPX, false);
								}
							}).show();
						}
						// Stops here so the input dialog is not built. With any other activity
						// type, option 0 does nothing.
						return;
					}

					// Open input dialog
					AlertDialog.Builder inputDialog = builder()
						.setView(R.layout.item_input)
						.setCancelable(false)
						.setNegativeButton(R.string.cancel, exitListener);
					// Each case shows the input dialog before looking up header to set the hint.
					// AlertDialog.findViewById only finds the layout's views after the content has
					// been inflated by showing it.
					View inputView;
					switch (choice.get()) {
						// The entered text is used unchanged as the URL.
						case 1: // input route url
							inputView = inputDialog
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface di, int which)
									{
										String url = ((TextView) ((AlertDialog) di).findViewById(R.id.input)).getText().toString();
										RouteImporter.download(activity, url, downloadListener);
									}
								}).show().findViewById(R.id.header);
							((TextInputLayout) inputView).setHint(activity.getString(R.string.input_route_url));
							break;
						// The entered id is put into a fixed GPX track download URL through %s.
						case 2: // gpsies
							inputView = inputDialog
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface di, int which)
									{
										String id = ((TextView) ((AlertDialog) di).findViewById(R.id.input)).getText().toString();
										String gpsiesUrl = String.format("http://www.gpsies.com/download.do?fileId=%s&filetype=gpxTrk", id);
										RouteImporter.download(activity, gpsiesUrl, downloadListener);
									}
								}).show().findViewById(R.id.header);
							((TextInputLayout) inputView).setHint(activity.getString(R.string.input_gpsies_id));
							break;
						// Choice 3, and any index not listed here, reaches the default branch.
						case 4: // charter track
							inputView = inputDialog
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface di, int which)
									{
										String id = ((TextView) ((AlertDialog) di).findViewById(R.id.input)).getText().toString();
										// AISUtils builds the URL from the entered id.
										String charterUrl = AISUtils.getCharterTrackUrl(id);
										RouteImporter.download(activity, charterUrl, downloadListener);
									}
								}).show().findViewById(R.id.header);
							((TextInputLayout) inputView).setHint(activity.getString(R.string.input_charter_id));
							break;
						default: // aisnautic
							inputView = inputDialog
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface di, int which)
									{
										String id = ((TextView) ((AlertDialog) di).findViewById(R.id.input)).getText().toString();
										String aisNauticUrl = AISUtils.getAisNauticUrl(id);
										RouteImporter.download(activity, aisNauticUrl, downloadListener);
									}
								}).show().findViewById(R.id.header);
							((TextInputLayout) inputView).setHint(activity.getString(R.string.input_aisnautic_id));
							break;
					}
				}
			}).setNegativeButton(R.string.cancel, exitListener)
			.create();
		// The choice dialog comes from create() and is shown directly, so it is not stored in
		// dialog.
		alert.show();
		// The positive button exists only after show, so it is disabled afterwards. It stays
		// disabled until an item is picked.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}


	/**
	 * Keeps one helper dialog on screen: show() dismisses the previous stored dialog and records
	 * the new one. Only show is overridden, so a dialog from create() alone is not recorded.
	 */
	private static final class Builder extends AlertDialog.Builder
	{
		/** The helper that created this builder. */
		private ImportRoutesHelper helper;

		private Builder(ImportRoutesHelper helper)
		{
			super(helper.activity);
			this.helper = helper;
		}

		@Override
		public AlertDialog show()
		{
			// Clear old dialog (if the new one isn't shown, all dialogs are hidden)
			helper.clear();
			// Show dialog and references it in the helper
			helper.dialog = super.show();
			return helper.dialog;
		}
	}
}
