package de.calvania.specialpro.utils;

import android.content.Intent;

import de.calvania.specialpro.activities.AppCrashedActivity;
import de.calvania.specialpro.application.Application;

/**
 * The ExceptionLogger class catches uncaught exceptions and logs them to the logger.
 * The previous default exception handler is called if the crash screen could not be started.
 */

public class ExceptionLogger implements Thread.UncaughtExceptionHandler {

    private static final Logger log = Logger.getLogger(ExceptionLogger.class);
    private final Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Instantiates a new ExceptionLogger with the given default handler.
     *
     * @param defaultHandler the default handler
     */
    private ExceptionLogger(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    /**
     * Initialises this Thread.UncaughtExceptionHandler.
     */
    public static void init() {
        // Keeps the previous handler so it can still be called when the crash screen cannot be
        // shown.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionLogger(defaultHandler));
    }

    /**
     * Throws a runtime exception.
     */
    public static void sendCrash() {
        // Lets the crash path be triggered on purpose.
        throw new RuntimeException("Crash Test");
    }

    /**
     * Method invoked when a thread terminates due to an uncaught exception.
     * Logs the exception, shows the crash screen and kills the process;
     * otherwise calls the default exception handler afterwards.
     *
     * @param thread     the thread
     * @param throwable  the throwable
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            log.error(throwable, "*** App Crashed! :( ***");
            log.logDeviceInfo();

            Application app = Application.getInstance();
            if (app != null) {
                // Show the crash screen
                Intent intent = new Intent(app, AppCrashedActivity.class);
                // Required because the activity is started from the application context, not from
                // an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("error", Logger.getMessage(throwable));
                app.startActivity(intent);

                // Ends the process after the crash screen is launched, so the default handler is
                // not reached on this path. System.exit follows in case the kill returns.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        } catch (Throwable ignored) { }
        this.defaultHandler.uncaughtException(thread, throwable);
    }

}
