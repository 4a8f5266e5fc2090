/*
 * Checks that the AIS vessel dialog fills in what one parsed marker already knows, and keeps
 * retrying the server until the server answers. The test parses a single marker from inline JSON,
 * opens the AIS module activity, then stops the stub server so that only the dialog's own requests
 * are refused. Each refusal is counted through the dialog's "failed to load" log lines. Restarting
 * the server and advancing the main looper's clock by 3 s lets the delayed retry fill the name and
 * call sign. Rows are found by the label text they show, so the helpers rely on the dialog's
 * content, label and text ids.
 */
package de.calvania.specialpro.dialogs;

import static de.calvania.specialpro.activities.MapScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.stream.JsonReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.StringReader;
import java.time.Duration;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.MapScreens;
import de.calvania.specialpro.activities.ModuleActivity;
import de.calvania.specialpro.host.StubServer;
import de.calvania.specialpro.models.ais.AISMarker;
import de.calvania.specialpro.models.ais.AISUtils;
import de.calvania.specialpro.utils.Module;

/** The AIS vessel dialog without network: it shows what the marker knows and asks the server again every 3 s. */
@RunWith(RobolectricTestRunner.class)
public class AISDialogTest {

    @Before
    public void setUp() throws Exception {
        MapScreens.reset();
    }

    @After
    public void tearDown() {
        // The test stops the server partway through, so restarting it here keeps later tests
        // working even when an assertion fails before the test's own restart.
        StubServer.start();
    }

    @Test
    public void withoutNetworkItAsksAgainEveryThreeSeconds() throws Exception {
        // The array holds one vessel, so next() takes it; its mmsi and sizel of 85 are what the
        // mmsi and length rows show, the length as "85.00".
        AISMarker vessel = AISUtils.markersFromJson(new JsonReader(new StringReader("[{\"mmsi\":211000202,"
                + "\"latitude\":50.3625,\"longitude\":7.586,\"cog\":360,\"sog\":0,\"sizel\":85,\"sizew\":9.5}]")))
                .iterator().next();
        Activity activity = Robolectric.buildActivity(ModuleActivity.class, new Intent()
                .putExtra("module", Module.ModuleInstances.AIS.ordinal())).setup().get();
        // The activity is built while the server still runs, so only the dialog's requests meet
        // the stopped server.
        StubServer.stop();

        AISDialog dialog = new AISDialog(activity, vessel);
        dialog.show();
        // refused once, the next try waits 3 s (the dialog logs each)
        waitUntil(() -> failures() > 0);
        // Half a second after the first refusal is well inside the 3 s retry delay, so a count
        // still at 1 shows the dialog did not retry at once.
        Thread.sleep(500);
        assertEquals(1, failures());
        assertEquals("211000202", field(dialog, R.string.lbl_mmsi));
        assertEquals("85.00", field(dialog, R.string.lbl_ship_length));
        // The name comes only from the server, so its row keeps the progress bar while every
        // request fails.
        assertEquals(View.VISIBLE, row(dialog, R.string.lbl_name).findViewById(R.id.progressBar).getVisibility());

        StubServer.start();
        // idleFor advances the looper clock by the full retry delay, which runs the delayed
        // request now that the server answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitUntil(() -> "MOSELSTERN".equals(field(dialog, R.string.lbl_name)));
        assertEquals("DA0202", field(dialog, R.string.lbl_callsign));
    }

    private static long failures() {
        // ShadowLog collects log lines for each test, so the count starts at zero here and each
        // refused request adds one.
        return ShadowLog.getLogsForTag("AISDialog").stream().filter(l -> l.msg.startsWith("failed to load")).count();
    }

    /** The value an InfoDialog shows beside the label. */
    public static String field(Dialog dialog, int label) {
        // Casts the row's text view, so a row built without an R.id.text child fails with an
        // exception rather than returning an empty value.
        return ((TextView) row(dialog, label).findViewById(R.id.text)).getText().toString();
    }

    private static View row(Dialog dialog, int label) {
        ViewGroup rows = dialog.findViewById(R.id.content);
        // The label is resolved in the dialog's own context, so it matches the text the rows were
        // inflated with.
        String name = dialog.getContext().getString(label);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.label)).getText().toString())) return row;
        }
        // Throws with the label text when no row matches, so the failure names the row it
        // expected.
        throw new AssertionError(name);
    }
}
