/*
 * Base dialog that shows label/value rows under a custom title with a close button. Subclasses add
 * rows in buildLabels through addLabel, keyed by each label's string resource. putField later
 * fills a row's text and leaves showing or hiding the row to the subclass hooks onDisplayLabel and
 * onHideLabel.
 */
package de.calvania.specialpro.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;

import java.util.HashMap;

public abstract class InfoDialog extends AlertDialog implements View.OnClickListener {

	private final int rowResource;
	
	/**
	 * Maps label string resource ids to their inflated rows; putField and clearFields find rows
	 * here.
	 */
	private final HashMap<Integer,View> viewMap = new HashMap<>();
	
	protected InfoDialog(Context context, int titleRes) {
		this(context,titleRes,R.layout.row_label_value);
	}
	
	protected InfoDialog(Context context, int titleRes, int rowResource) {
		super(context);
		this.rowResource = rowResource;
		
		View title = getLayoutInflater().inflate(R.layout.elwis_emergent_title, null, false);
		View adb    = getLayoutInflater().inflate(R.layout.dialog_object_information, null, false);
		
		TextView.class.cast(title.findViewById(R.id.title))
			.setText(titleRes);
		title.findViewById(R.id.btnClose)
			.setOnClickListener(this);
		
		setCustomTitle(title);
		setView(adb);
		setCancelable(true);
		// buildLabels runs inside this constructor, before any subclass constructor body or
		// subclass field initializer, so state set in those is not yet available to it.
		buildLabels((LinearLayout)adb.findViewById(R.id.content));
	}
	
	protected abstract void buildLabels(LinearLayout container);
	
	protected abstract void onInitLabel(View row);
	
	protected abstract void onDisplayLabel(View row);
	
	protected abstract void onHideLabel(View row);
	
	protected void addLabel(LinearLayout container, int labelResource) {
		// A label that was already added is skipped, so each resource id has exactly one row.
		if (!this.viewMap.containsKey(labelResource)) {
			View row = getLayoutInflater().inflate(this.rowResource, container, false);
			TextView.class.cast(row.findViewById(R.id.label))
				.setText(getContext().getString(labelResource));
			this.viewMap.put(labelResource, row);
			container.addView(row);
			onInitLabel(row);
		}
	}
	
	/**
	 * Keys never passed to addLabel are ignored. A null value, or one whose toString is empty,
	 * hides the row. For example, a known key with value 42 sets the text to "42" and calls
	 * onDisplayLabel.
	 */
	public void putField(int key, Object value) {
		View view = this.viewMap.get(key);
		if (view != null) {
			if (value != null) {
				String sValue = value.toString();
				if (!TextUtils.isEmpty(sValue)) {
					TextView.class.cast(view.findViewById(R.id.text))
						.setText(sValue);
					onDisplayLabel(view);
					return;
				}
			}

			onHideLabel(view);
		}
	}
	
	public void clearFields() {
		for (View v : this.viewMap.values()) {
			onHideLabel(v);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnClose) {
			// hide rather than dismiss keeps the dialog and its rows for the next show.
			hide();
		}
	}

}
