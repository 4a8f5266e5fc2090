/*
 * Shows the license number with three actions. OK closes the dialog. Unlink releases the license
 * for this device. The long-term license action either turns the long-term license off, or turns
 * it on after the user picks a day count. Requests go through LicenseChecker: the dialog itself
 * listens for long-term changes, while unlinking uses a separate listener kept in a field so it
 * can be retried. Results appear as follow-up dialogs or toasts on this dialog's context, and some
 * unlink outcomes end the process.
 */
package de.calvania.specialpro.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;
import de.calvania.specialpro.utils.license.License;
import de.calvania.specialpro.utils.license.LicenseChecker;
import de.calvania.specialpro.utils.license.LicenseChecker.LicenseAction;
import de.calvania.specialpro.utils.license.LicenseChecker.OnLicensingListener;
import de.calvania.specialpro.utils.license.Response;

public class LicenseDialog extends AlertDialog implements DialogInterface.OnClickListener, OnLicensingListener {

	/**
	 * Day choices for enabling a long-term license; selectedItem indexes this array, and
	 * dayStrings holds one label per entry.
	 */
	private static final int[] DAYS = new int[] { 7, 14, 21, 30 };
	
	private final License lic;

	/**
	 * Read once at construction. It decides which request change sends and which success or
	 * failure message the callbacks show.
	 */
	private final boolean longTermLicenseEnabled;
	private final String[] dayStrings;
	
	/**
	 * Index into DAYS, so the picker starts at 14 days; picking the third entry sets it to 2, and
	 * 21 is sent later.
	 */
	private int selectedItem = 1;
	
	private OnLicensingListener unlinkListener;

	public LicenseDialog(Context context) {
		super(context);
		
		lic = License.getInstance(context);
		lic.load();
		
		dayStrings = new String[DAYS.length];
		for(int i = 0; i < DAYS.length; i++) {
			dayStrings[i] = context.getString(R.string.ltl_days, DAYS[i]);
		}
		
		longTermLicenseEnabled = lic.getLTLEnabled();

		setTitle(R.string.license_info);
		setButton(
				AlertDialog.BUTTON_POSITIVE,
				context.getString(R.string.ok),
				this
		);
		setMessage(
				String.format(
						"%s %s",
						context.getString(R.string.license_number),
						lic.decrypt(lic.getDevice())
				)
		);
		setButton(
				AlertDialog.BUTTON_NEGATIVE,
				context.getString(R.string.opt_unlink),
				this
		);
		setButton(
				AlertDialog.BUTTON_NEUTRAL,
				context.getString(R.string.ltl_title),
				this
		);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
				dismiss();
				break;
			case AlertDialog.BUTTON_NEGATIVE:
				unlinkMe();
				dismiss();
				break;
			case AlertDialog.BUTTON_NEUTRAL:
				// Whatever ltl starts runs in its own dialog, so this one can be dismissed right
				// away.
				ltl();
				dismiss();
				break;
		}
	}

	private void unlinkMe() {
		// Kept in a field so the retry button in onUnlinkFail can send a new release request with
		// the same listener.
		unlinkListener = new OnLicensingListener() {
			@Override
			public void onDemoTimeExpired() { }
			
			@Override
			public void onInternalServerError(LicenseAction action, License lic) {
				Toast.makeText(
						getContext(),
						R.string.connectivity_error_try_again,
						Toast.LENGTH_SHORT
				).show();
			}
			
			@Override
			public void onLTLError(Response response, License _lic) { }
			
			@Override
			public void onMaxUnlinksReached() {
				new Builder(getContext())
					.setTitle(R.string.licensing)
					.setMessage(R.string.max_unlinks_reached)
					.setPositiveButton(android.R.string.ok, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
				.show();
			}
			
			@Override
			public void onLicenseQuoteOver(Response response, License lic) { }
			
			@Override
			public void onLicenseExpired(Response response, License lic) { }
			
			@Override
			public void onError(Response response, License _lic) { }
			
			@Override
			public void onUnlinkFail(Response response, License _lic) {
				new Builder(getContext())
					.setTitle(R.string.licensing)
					.setMessage(R.string.try_check_again)
					.setCancelable(false)
					.setPositiveButton(R.string.btn_retry, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestRelease(unlinkListener);
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.cancel, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling the retry leads to a notice whose OK button ends the
							// process.
							new Builder(getContext())
								.setTitle(R.string.licensing)
								.setMessage(R.string.only_start_with_licence)
								.setPositiveButton(android.R.string.ok, new OnClickListener() {
									@Override
									public void onClick(DialogInterface exitDialog, int exitWhich) {
										exitDialog.dismiss();
										System.exit(0);
									}
								})
							.show();
						}
					})
				.show();
			}
			
			@Override
			public void onValidLicense(LicenseAction action) {
				// Only a confirmed RELEASE invalidates the stored license, and then forces an exit
				// through a non-cancelable dialog.
				if (action == LicenseAction.RELEASE) {
					lic.invalidate();
					new Builder(getContext())
						.setTitle(R.string.licensing)
						.setMessage(R.string.only_start_with_licence)
						.setCancelable(false)
						.setPositiveButton(R.string.btn_exit, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								System.exit(0);
							}
						})
					.show();
				}
			}
		};
		
		requestRelease(unlinkListener);
	}

	/**
	 * Creates a new LicenseChecker for each request, so a retry starts a fresh RELEASE run.
	 */
	private void requestRelease(OnLicensingListener listener) {
		new LicenseChecker(
				lic,
				listener,
				LicenseAction.RELEASE,
				lic.decrypt(lic.getDevice())
		).execute();
	}

	private void ltl() {
		// If the long-term license is already enabled, it is disabled at once without asking;
		// otherwise the day picker is shown first.
		if (longTermLicenseEnabled) {
			change();
		} else {
			new AlertDialog.Builder(getContext())
				.setTitle(R.string.ltl_title)
				.setCancelable(false)
				.setSingleChoiceItems(dayStrings, selectedItem, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only records the choice; nothing is sent until OK calls change.
						selectedItem = which;
					}
				})
				.setPositiveButton(android.R.string.ok, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						change();
						dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
			.create().show();
		}
	}

	private void change() {
		if (longTermLicenseEnabled) {
			new LicenseChecker(
					lic,
					this,
					LicenseAction.DISABLE_LTL
			).execute();
		} else {
			// Stores the chosen day count on the license before the ENABLE_LTL request; for
			// example, index 0 stores 7.
			lic.setDays(DAYS[selectedItem]);
			new LicenseChecker(
					lic,
					this,
					LicenseAction.ENABLE_LTL
			).execute();
		}
	}

	/**
	 * Called when a long-term request started by change succeeds. The message follows the state
	 * read at construction: if the license was enabled, it reports the license was disabled;
	 * otherwise the success text is filled with the chosen day count.
	 */
	@Override
	public void onValidLicense(LicenseAction action) {
		Builder builder = new AlertDialog.Builder(getContext())
			.setTitle(R.string.ltl_title)
			.setPositiveButton(android.R.string.ok, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

		if (longTermLicenseEnabled) {
			builder.setMessage(R.string.ltl_disabled_success);
		} else {
			builder.setMessage(
					getContext().getString(
							R.string.ltl_enabled_success,
							DAYS[selectedItem]
					)
			);
		}
		
		builder.create().show();
	}

	@Override
	public void onError(Response response, License _lic) {
		// General errors from long-term requests show the same failure message as onLTLError.
		onLTLError(response,_lic);
	}

	@Override
	public void onLTLError(Response response, License _lic) {
		Builder builder = new AlertDialog.Builder(getContext())
			.setTitle(R.string.ltl_title)
			.setPositiveButton(android.R.string.ok, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

		if (longTermLicenseEnabled) {
			builder.setMessage(R.string.ltl_disabled_failed);
		} else {
			builder.setMessage(R.string.ltl_enabled_failed);
		}
		
		builder.create().show();
	}

	@Override
	public void onUnlinkFail(Response response, License lic) { }

	@Override
	public void onLicenseExpired(Response response, License lic) { }

	@Override
	public void onDemoTimeExpired() { }

	/**
	 * Shows the same connectivity toast that the unlink listener uses.
	 */
	@Override
	public void onInternalServerError(LicenseAction action, License lic) {
		Toast.makeText(
				getContext(),
				R.string.connectivity_error_try_again,
				Toast.LENGTH_SHORT
		).show();
	}

	@Override
	public void onMaxUnlinksReached() { }

	@Override
	public void onLicenseQuoteOver(Response response, License lic) { }

}
