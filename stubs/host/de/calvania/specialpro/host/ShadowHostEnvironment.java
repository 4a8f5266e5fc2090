/*
 * Host stand-in: Robolectric's Environment with the device's data directory ("/data") inside the
 * test's own temporary folder, so that the app's fallback storage (FileSeeker, FileBuilder) never
 * writes into the host machine's /data.
 */
package de.calvania.specialpro.host;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@Implements(Environment.class)
public class ShadowHostEnvironment extends ShadowEnvironment {

    @Implementation
    protected static File getDataDirectory() {
        // Android answers /data, while this answers a folder named data in Robolectric's temporary
        // directory.
        return RuntimeEnvironment.getTempDirectory().createIfNotExists("data").toFile();
    }
}
