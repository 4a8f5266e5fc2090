/*
 * Robolectric tests of the crash screen, run with the ShadowProcessKeptAlive shadow. With
 * ExceptionLogger installed, an uncaught exception on a worker thread must kill the process, reach
 * the default handler that was set before init, start AppCrashedActivity with the error text and
 * write that text to the log. On the screen, the send button mails the log with the error as body,
 * and RESULT_OK toasts and finishes it. A second test checks that Back is ignored and that Close
 * finishes only after confirmation.
 */
package de.calvania.specialpro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import androidx.appcompat.app.AlertDialog;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import de.calvania.specialpro.R;
import de.calvania.specialpro.TestSupport;
import de.calvania.specialpro.host.ShadowProcessKeptAlive;
import de.calvania.specialpro.utils.ExceptionLogger;
import de.calvania.specialpro.utils.Logger;

/** An uncaught exception shows the crash screen, which sends the log with the error. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessKeptAlive.class)
public class AppCrashedActivityTest {

    @Before
    public void setUp() {
        // Robolectric keeps static fields between tests, so singletons are cleared before each
        // test.
        TestSupport.resetSingletons();
    }

    @Test
    public void anUncaughtExceptionShowsTheCrashScreenWhichSendsTheLog() throws Exception {
        // Kept so the finally block can restore it; otherwise the recording handler set below
        // would carry into later tests.
        Thread.UncaughtExceptionHandler jvm = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> previous = new AtomicReference<>();
        IllegalStateException crash = new IllegalStateException("gauge broke");
        try {
            // Set before init so the crash handler finds it as the previous handler; the
            // assertSame below checks that the crash was passed on to it.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.set(e));
            ExceptionLogger.init();
            Thread worker = new Thread(() -> {
                throw crash;
            });
            worker.start();
            // join returns only after the worker has died, so the handler has run before the
            // asserts.
            worker.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(jvm);
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertSame(crash, previous.get());

        // The screen is started from the application context, so its intent is recorded on the
        // application's shadow.
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppCrashedActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue(shown.getStringExtra("error"), shown.getStringExtra("error").contains("gauge broke"));
        // The log file is written on the app's pool, so the test waits for the line before the
        // screen attaches the file.
        waitForLogLine("gauge broke");

        AppCrashedActivity screen = Robolectric.buildActivity(AppCrashedActivity.class, shown).setup().get();
        screen.findViewById(R.id.btnSend).performClick();
        // Started for a result; the chooser intent wraps the actual send intent in EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The mail body is exactly the error extra that the screen was started with.
        assertEquals(shown.getStringExtra("error"), send.getStringExtra(Intent.EXTRA_TEXT));
        // attachedName reads the name through the content URI, as the mail app would, so this also
        // checks that the URI resolves to the log file.
        assertEquals(Logger.getLogFile().getName(), TestSupport.attachedName(screen, send));

        // Delivering RESULT_OK for the chooser is what triggers the toast and the finish.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(screen.getString(R.string.msg_app_crash_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closingWithoutSendingAsksFirstAndBackIsIgnored() {
        AppCrashedActivity screen = Robolectric.buildActivity(AppCrashedActivity.class,
                new Intent().putExtra("error", "gauge broke")).setup().get();
        // Back is swallowed: the screen must still be open afterwards.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.btnClose).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the dialog's positive button posted, which is where the finish happens.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    /** The logger writes its file on the app's pool. */
    private static void waitForLogLine(String text) throws Exception {
        File log = Logger.getLogFile();
        long end = System.currentTimeMillis() + 30000;
        // Polls the real clock for up to 30 s, because the pool thread is not driven by the
        // looper; the file may not exist yet.
        while (!log.isFile() || !FileUtils.readFileToString(log, StandardCharsets.UTF_8).contains(text)) {
            if (System.currentTimeMillis() > end) fail("no log line " + text);
            Thread.sleep(50);
        }
    }
}
