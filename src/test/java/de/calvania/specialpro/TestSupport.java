package de.calvania.specialpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.host.StubServer;
import de.calvania.specialpro.models.Company;

/** Shared test helpers. */
public final class TestSupport {

    /**
     * Runs the main looper (posted work, the results of the app's background work, broadcasts)
     * until done, at most 60 s.
     */
    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private TestSupport() {
    }

    /** A new run as the host gives it: the server stand-in up, external storage mounted, no state of an earlier test. */
    /** The attachment's name as the receiving app reads it, through the content URI that it is granted. */
    public static String attachedName(Context context, Intent send) {
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(ContentResolver.SCHEME_CONTENT, stream.getScheme());
        try (Cursor cursor = context.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
        }
    }

    public static Application newRun() {
        resetSingletons();
        StubServer.overlay(null);
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return RuntimeEnvironment.getApplication();
    }

    /** The state a registration leaves, on an app installed from the Play store: the start goes on to the licence. */
    public static void registeredFromTheStore(Application app) {
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        Company company = new Company();
        company.setName("Rhine Charter Services");
        VTMLocalDataSource.getInstance().storeCompany(company);
        app.getSharedPreferences("CalvaniaCharter", 0).edit().putBoolean("company_configured", true).commit();
    }

    /**
     * Robolectric gives every test a fresh Application but keeps the app's static fields: clears
     * each singleton (a static, non-final field of the declaring class's own type) of the app.
     */
    public static void resetSingletons() {
        Path root = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(root.resolve("de/calvania"))) {
            files.filter(f -> f.toString().endsWith(".class")).forEach(f -> {
                String name = root.relativize(f).toString().replace(File.separatorChar, '.');
                name = name.substring(0, name.length() - ".class".length());
                if (name.endsWith(".R") || name.contains(".R$")) return;
                try {
                    Class<?> c = Class.forName(name, false, TestSupport.class.getClassLoader());
                    if (android.app.Application.class.isAssignableFrom(c)) return; // the test's own Application
                    for (Field field : c.getDeclaredFields()) {
                        int m = field.getModifiers();
                        if (Modifier.isStatic(m) && !Modifier.isFinal(m) && field.getType() == c) {
                            field.setAccessible(true);
                            field.set(null, null);
                        }
                    }
                } catch (Throwable ignored) {
                    // classes that can't load here hold no state of a run
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
