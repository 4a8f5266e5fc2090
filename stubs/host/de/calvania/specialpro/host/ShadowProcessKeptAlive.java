/*
 * Process stand-in for the crash path: ExceptionLogger shows the crash screen, then kills the
 * process and calls System.exit (meant). Here killProcess is recorded as Robolectric's shadow
 * records it and then refused with an exception, which ExceptionLogger catches before
 * System.exit; it then hands the exception to the previous handler. The test JVM stays up.
 * Use: @Config(shadows = ShadowProcessKeptAlive.class) on the crash tests only.
 */
package de.calvania.specialpro.host;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@Implements(Process.class)
public class ShadowProcessKeptAlive extends ShadowProcess {

    @Implementation
    protected static void killProcess(int pid) {
        ShadowProcess.killProcess(pid);
        // On its own pid Android's killProcess ends the process, while here the caller gets this
        // exception.
        throw new IllegalStateException("process kill refused by the test host");
    }
}
