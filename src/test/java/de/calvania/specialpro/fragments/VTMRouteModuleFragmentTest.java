/*
 * Exercises the route module of ModuleActivity. Tracks enter its list through the file picker,
 * through a stub-server URL, or by route ids. They are renamed and deleted through dialog buttons,
 * and sent by e-mail as a GPX attachment that is parsed back and compared point by point. Each
 * test resets singletons, stores any tracks it needs, and only then calls start() to build the
 * screen. Background work is awaited with await, which idles the main looper between polls. The
 * public static helpers copy resources, build stored tracks, poll, search for text fields and fake
 * a mail app for other tests too.
 */
package de.calvania.specialpro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import de.calvania.specialpro.GPXParse.data.GPXDocument;
import de.calvania.specialpro.GPXParse.xml.GpxParser;
import de.calvania.specialpro.R;
import de.calvania.specialpro.TestSupport;
import de.calvania.specialpro.activities.ModuleActivity;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.host.StubServer;
import de.calvania.specialpro.models.routes.VTMLinePoint;
import de.calvania.specialpro.models.routes.VTMTrack;
import de.calvania.specialpro.utils.Module;

/** The route module (ModuleActivity, module ROUTE): import, rename, delete, send. */
@RunWith(RobolectricTestRunner.class)
public class VTMRouteModuleFragmentTest {

    /**
     * Root under which downloadsTracksByUrlAndIds places a file for the stub server to serve.
     */
    @Rule
    public TemporaryFolder overlay = new TemporaryFolder();

    private ModuleActivity activity;
    /**
     * The route list set by start(); its adapter items are VTMTrack objects in list order.
     */
    private ListView list;

    @Before
    public void setUp() {
        // Runs before any test stores a track, so each test starts from fresh singletons.
        TestSupport.resetSingletons();
    }

    @After
    public void tearDown() {
        StubServer.overlay(null);
    }

    /**
     * Tests that store tracks call this afterwards so the list shows them; calling it again
     * rebuilds the screen with the current data.
     */
    private void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModuleActivity.class)
                .putExtra("module", Module.ModuleInstances.ROUTE.ordinal());
        activity = Robolectric.buildActivity(ModuleActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.routeList);
    }

    public static File resource(String name) throws Exception {
        // The copy goes to the app's cache directory and overwrites any earlier copy of the same
        // name.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (InputStream in = VTMRouteModuleFragmentTest.class.getResourceAsStream("/routes/" + name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** A stored track made from a GPX resource, as an import stores it. */
    public static VTMTrack storeTrack(String name, boolean fullFeatures) throws Exception {
        // Parses synchronously; fullFeatures goes both to the parser and to VTMTrack.parse.
        GPXDocument doc = new GpxParser(new FileInputStream(resource(name)), null, null, fullFeatures).parseSync();
        VTMTrack track = VTMTrack.parse(doc, fullFeatures);
        // Saving is what makes the track appear in loadTracks and in a later list.
        track.save();
        return track;
    }

    /** Polls until the condition holds (at most 60 s), running posted main-thread work between tries. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 2400 tries of 25 ms, which is 60 s of sleep; it stops early once the condition
        // holds and never fails on timeout, so callers assert afterwards.
        for (int i = 0; i < 2400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle runs work posted during the final try, even when the condition held at
        // once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the latest dialog. */
    private static String message() {
        // Null when there is no dialog or the dialog has no message view.
        TextView text = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    private void pickFile(String name) throws Exception {
        activity.findViewById(R.id.btnLoadTrack).performClick();
        // Takes the picker intent the activity started for a result and answers it with RESULT_OK
        // and a file Uri to the copied resource.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(resource(name))));
    }

    /** The first text field in the view. */
    public static EditText editText(View view) {
        // Depth-first search with children in order; returns null when the tree has no EditText.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = editText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private View row(int position) {
        // Builds a fresh row view from the adapter, so the row's buttons can be clicked without a
        // laid-out list.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void importsKmlAndGpxFiles() throws Exception {
        start();
        pickFile("mosel.kml");
        // Imports finish in the background, so the test waits for the list count rather than
        // reading it at once.
        await(() -> list.getAdapter().getCount() == 1);
        pickFile("rhein.gpx");
        await(() -> list.getAdapter().getCount() == 2);
        // The names come from the files' content, and items stay in import order.
        assertEquals("Mosel", ((VTMTrack) list.getAdapter().getItem(0)).getName());
        assertEquals("Rhein", ((VTMTrack) list.getAdapter().getItem(1)).getName());
        assertEquals(2, VTMTrack.loadTracks().size());
    }

    @Test
    public void malformedGpxFileShowsError() throws Exception {
        start();
        pickFile("broken.gpx");
        String error = activity.getString(R.string.error_loading_route_file);
        await(() -> error.equals(message()));
        assertEquals(error, message());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void renamesAndDeletesTrack() throws Exception {
        storeTrack("rhein.gpx", false);
        start();
        rename("Rhein 2");
        assertEquals("Rhein 2", VTMTrack.loadTracks().get(0).getName());

        // a live-tracked track: its marker is not edited and stays once; an empty name is refused
        VTMLocalDataSource.getInstance().renameTrack(VTMTrack.loadTracks().get(0), "Lahn/Di/Fe/Ren/Cia/");
        start();
        row(0).findViewById(R.id.btnEdit).performClick();
        EditText name = editText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The edit field shows only the text before the first slash: "Lahn".
        assertEquals("Lahn", name.getText().toString());
        name.append(" 2");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The suffix is put back once after the edited name: "Lahn 2" becomes "Lahn
        // 2/Di/Fe/Ren/Cia/".
        assertEquals("Lahn 2/Di/Fe/Ren/Cia/", VTMTrack.loadTracks().get(0).getName());
        // A blank name is refused, so the stored name stays as it was.
        rename(" ");
        assertEquals("Lahn 2/Di/Fe/Ren/Cia/", VTMTrack.loadTracks().get(0).getName());

        row(0).findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the deletion posted by the confirm button run before the list and the store are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(VTMTrack.loadTracks().isEmpty());
    }

    /** Types the name into the first row's edit dialog and confirms it. */
    private void rename(String name) {
        row(0).findViewById(R.id.btnEdit).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(rename.getWindow().getDecorView()).setText(name);
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An e-mail app on the device, and the user's address in the settings. */
    public static void mailSetUp(String email) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName mail = new ComponentName("mail.example", "mail.example.Compose");
        // Registers a compose activity that accepts ACTION_SEND with type message/rfc822, so the
        // app finds a mail app to send to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("message/rfc822");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        // Stored under "email" in the "Calvania" preferences; commit writes it synchronously,
        // before the screen starts.
        app.getSharedPreferences("Calvania", Context.MODE_PRIVATE).edit().putString("email", email).commit();
    }

    /** Sends the track in the dialog shown and returns the e-mail intent the app starts. */
    static Intent sendTo(String address) throws Exception {
        // The latest dialog must be the send dialog, the one with the emailInput field.
        AlertDialog send = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) send.findViewById(R.id.emailInput)).setText(address);
        send.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Application app = RuntimeEnvironment.getApplication();
        // peek leaves the intent in place while waiting for both the activity start and a toast;
        // getNextStartedActivity then takes it.
        await(() -> shadowOf(app).peekNextStartedActivity() != null && ShadowToast.getTextOfLatestToast() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void sendsTrackAsGpxThatReadsBackTheSame() throws Exception {
        // Stored with full features, so the GPX read back is parsed the same way.
        storeTrack("rhein.gpx", true);
        mailSetUp("skipper@boat.example");
        start();
        row(0).findViewById(R.id.btnSend).performClick();
        Intent mail = sendTo("harbour@port.example");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The address typed into the dialog becomes the first EXTRA_EMAIL entry.
        assertEquals("harbour@port.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(activity.getString(R.string.route_has_been_sent_succesfully), ShadowToast.getTextOfLatestToast());

        assertTrue(TestSupport.attachedName(activity, mail).endsWith(".gpx"));
        // The attachment's Uri from EXTRA_STREAM is opened through the content resolver.
        InputStream gpx = activity.getContentResolver().openInputStream(mail.getParcelableExtra(Intent.EXTRA_STREAM));
        VTMTrack sent = VTMTrack.parse(new GpxParser(gpx, null, null, true).parseSync(), true);
        VTMTrack stored = VTMTrack.loadTracks().get(0);
        // Stored tracks come without their points, which loadPoints loads before the comparison.
        stored.loadPoints();
        assertEquals(stored.getTrackPoints().size(), sent.getTrackPoints().size());
        for (int i = 0; i < sent.getTrackPoints().size(); i++) {
            VTMLinePoint a = stored.getTrackPoints().get(i), b = sent.getTrackPoints().get(i);
            assertEquals(a.getPointType(), b.getPointType());
            // A tolerance of 1e-6 degrees is roughly 0.1 m of latitude.
            assertEquals(a.getLatitude(), b.getLatitude(), 1e-6);
            assertEquals(a.getLongitude(), b.getLongitude(), 1e-6);
        }
    }

    @Test
    public void sendingWithoutEmailIsRefused() throws Exception {
        // No mailSetUp here, so no e-mail address is stored in the preferences.
        storeTrack("rhein.gpx", false);
        start();
        row(0).findViewById(R.id.btnSend).performClick();
        assertEquals(activity.getString(R.string.you_are_not_allowed_to_send_route), ShadowToast.getTextOfLatestToast());
        // The refusal shows only a toast; no send dialog opens.
        assertNull(ShadowDialog.getLatestDialog());
    }

    private void typeAndClick(int field, String text, int button) {
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(button).performClick();
    }

    @Test
    public void downloadsTracksByUrlAndIds() throws Exception {
        // The server keeps running after the test; tearDown only clears the overlay.
        StubServer.start();
        start();
        // the URL's path keeps its capitals
        File shared = new File(overlay.getRoot(), "vessel-data.example/routes/Shared/Mosel.kml");
        shared.getParentFile().mkdirs();
        Files.copy(resource("mosel.kml").toPath(), shared.toPath());
        StubServer.overlay(overlay.getRoot());
        typeAndClick(R.id.urlTrackFile, "vessel-data.example/routes/Shared/Mosel.kml", R.id.btnUploadTrack);
        await(() -> list.getAdapter().getCount() == 1);
        typeAndClick(R.id.routeId, "4711", R.id.btnBeginTrackingGpsies);
        // The id downloads add "Main" and then "Ruhr day trip", which has one waypoint.
        await(() -> list.getAdapter().getCount() == 2);
        typeAndClick(R.id.calvaniaRouteId, "815", R.id.btnBeginTrackingCalvania);
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals("Mosel", ((VTMTrack) list.getAdapter().getItem(0)).getName());
        assertEquals("Main", ((VTMTrack) list.getAdapter().getItem(1)).getName());
        VTMTrack ruhr = (VTMTrack) list.getAdapter().getItem(2);
        assertEquals("Ruhr day trip", ruhr.getName());
        assertEquals(1, ruhr.getWayPoints().size());
        assertEquals(3, VTMTrack.loadTracks().size());
    }

    @Test
    public void failingUrlShowsConnectionError() throws Exception {
        StubServer.start();
        start();
        // The server has no file at this path, so nothing is imported and an error dialog is
        // expected.
        typeAndClick(R.id.urlTrackFile, "vessel-data.example/routes/kml/none.kml", R.id.btnUploadTrack);
        String error = activity.getString(R.string.connection_error_verify_url);
        await(() -> error.equals(message()));
        assertEquals(error, message());
        assertEquals(0, list.getAdapter().getCount());
    }
}
