/*
 * Shows the terms of use with tappable links. The shared Configuration singleton is loaded first,
 * each time the screen is created.
 */
package de.calvania.specialpro.activities;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import de.calvania.specialpro.R;
import de.calvania.specialpro.models.Configuration;
import de.calvania.specialpro.utils.Logger;

public class TermsActivity extends AppCompatActivity {
	private final Logger log = Logger.getLogger(this.getClass());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Configuration.getInstance().load();
		setContentView(R.layout.activity_terms);
		setTitle(R.string.title_activity_terms);

		AppCompatTextView textView = (AppCompatTextView) findViewById(R.id.textTerms);
		// LinkMovementMethod makes the link spans in the text respond to taps and lets the text
		// scroll.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected void onResume() {
		super.onResume();
		log.info("Activity Started");
	}
}
