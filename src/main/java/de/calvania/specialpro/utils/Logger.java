/*
 * Wraps Android logging so each class gets a tag from its simple class name, and formats every
 * message with String.format. Info, warn and error lines are also written to a shared log file on
 * external storage, and error calls also go to Crashlytics. A single static FileLogger decouples
 * callers from disk I/O. log() queues a line under the queue lock and submits the runnable to the
 * application pool when no run is active. run() loads the existing file once, drains the queue
 * into a list capped at 1024 lines, and rewrites the whole file. It stops only after finding the
 * queue empty under that same lock, so a line is never left without a pending run. Static helpers
 * build device and display reports and flatten a throwable's cause chain into text.
 */
package de.calvania.specialpro.utils;

import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.tools.GraphicTools;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.oscim.backend.CanvasAdapter;
import org.oscim.core.Tile;

public class Logger {

    /**
     * Common prefix of the level markers; FileLogger.log puts a marker directly before the tag, so
     * a line reads "<prefix> E/SomeClass message".
     */
    private static final String UID = "eco/1.28.1";
    private static final String DEBUG = UID + " D/";
    private static final String INFO  = UID + " I/";
    private static final String ERROR = UID + " E/";
    private static final String WARNING = UID + " W/";

    /**
     * One instance shared by every Logger, so all classes feed one queue and one file.
     */
    private static final FileLogger fileLogger = new FileLogger();

    /**
     * Resolved once at class load from a fixed folder under external storage; both the static
     * block and FileLogger use this same File.
     */
    private static final File logFile = new File(new File(Environment.getExternalStorageDirectory(), "CalvaniaPro"), "log.txt");

    static {
        // Any Throwable from creating the file is caught, so class initialization never fails
        // here; the outcome is only reported to logcat.
        if (!logFile.exists()) {
            boolean fileCreated = false;
            try {
                fileCreated = logFile.createNewFile();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            Log.i("Logger", "log file created = " + fileCreated);
        }
    }

    /**
     * Used both as the Android log tag and in each file line after the level marker.
     */
    public final String TAG;

    private Logger(final Class<?> clazz) {
        this.TAG = clazz.getSimpleName();
    }

    /**
     * Creates a new instance on every call; nothing is cached per class.
     */
    public static Logger getLogger(final Class<?> clazz) {
        return new Logger(clazz);
    }

    public static File getLogFile() {
        return logFile;
    }

    /**
     * Goes only to logcat, not to the file. A format error, such as a literal '%' with no matching
     * argument, is caught and sent to Crashlytics, so logging never throws to the caller.
     */
    public void debug(final String message, Object... params) {
        try {
            String msg = String.format(message, params);
            Log.i(TAG, msg);
        } catch (final Throwable throwable1) {
            throwable1.printStackTrace();
            Crashlytics.logException(throwable1);
        }
    }

    public void info(final String message, Object... params) {
        try {
            String msg = String.format(message, params);
            Log.i(TAG, msg);
            fileLogger.log(this, INFO, msg);
        } catch (final Throwable throwable1) {
            throwable1.printStackTrace();
            Crashlytics.logException(throwable1);
        }
    }

    public void warn(final String message, Object... params) {
        try {
            String msg = String.format(message, params);
            Log.w(TAG, msg);
            fileLogger.log(this, WARNING, msg);
        } catch (final Throwable throwable1) {
            throwable1.printStackTrace();
            Crashlytics.logException(throwable1);
        }
    }

    /**
     * Besides logcat and the file, the formatted text is added to Crashlytics as a log entry, not
     * reported as an exception.
     */
    public void error(final String message, Object... params) {
        try {
            String msg = String.format(message, params);
            Log.e(TAG, msg);
            Crashlytics.log(msg);
            fileLogger.log(this, ERROR, msg);
        } catch (final Throwable throwable1) {
            throwable1.printStackTrace();
            Crashlytics.logException(throwable1);
        }
    }

    /**
     * The throwable is sent as a non-fatal report. The file line gets the flattened cause chain
     * from getMessage appended after the message.
     */
    public void error(Throwable throwable, final String message, Object... params) {
        try {
            String msg = String.format(message, params);
            Log.e(TAG, msg);
            Crashlytics.log(msg);
            Crashlytics.logException(throwable);
            fileLogger.log(this, ERROR, msg, getMessage(throwable));
        } catch (final Throwable throwable1) {
            throwable1.printStackTrace();
            Crashlytics.logException(throwable1);
        }
    }

    public void logDeviceInfo() {
        info(deviceInfo());
        info(deviceDensity());
    }

    /**
     * Builds a fixed multi-line report; each entry starts with a newline, and ABIs are listed only
     * on API 21 or later, where SUPPORTED_ABIS exists.
     */
    public static String deviceInfo() {
        final StringBuilder builder = new StringBuilder();

        builder.append("\n*** AppInfo Info ***");
        builder.append("\nBuildType: ").append("release");
        builder.append("\nType: ").append("eco");
        builder.append("\nVersion: ").append("1.28.1");
        builder.append("\nCode: ").append(93);

        builder.append("\n*** Device Info ***");
        builder.append("\nBrand: ").append(Build.BRAND);
        builder.append("\nManufacturer: ").append(Build.MANUFACTURER);
        builder.append("\nDevice: ").append(Build.DEVICE);
        builder.append("\nProduct: ").append(Build.PRODUCT);
        builder.append("\nModel: ").append(Build.MODEL);
        builder.append("\nBoard: ").append(Build.BOARD);
        builder.append("\nBootloader: ").append(Build.BOOTLOADER);
        builder.append("\nId: ").append(Build.ID);
        builder.append("\nHardware: ").append(Build.HARDWARE);
        builder.append("\nTags: ").append(Build.TAGS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.append("\n*** Supported ABIs ***");
            for (String abi: Build.SUPPORTED_ABIS) {
                builder.append("\nABI: ").append(abi);
            }
        }

        builder.append("\n*** Firmware ***");
        builder.append("\nSDK: ").append(Build.VERSION.SDK_INT);
        builder.append("\nRelease: ").append(Build.VERSION.RELEASE);
        builder.append("\nIncremental: ").append(Build.VERSION.INCREMENTAL).append("\n");

        return builder.toString();
    }

    /**
     * Needs the Application instance to be set, since it reads display metrics from its resources;
     * the map-library values come from static CanvasAdapter and Tile fields.
     */
    public static String deviceDensity() {
        DisplayMetrics metrics = Application.getInstance().getResources().getDisplayMetrics();
        return "\n*** Scaling Information ***\n" +
                "dpi:       " + CanvasAdapter.dpi +"\n" +
                "scale (g): " + CanvasAdapter.userScale +"\n" +
                "scale (t): " + CanvasAdapter.textScale +"\n" +
                "tile Size: " + Tile.SIZE +"\n" +
                "density:   " + metrics.density +"\n" +
                "densityDP: " + metrics.densityDpi +"\n" +
                "xdpi:      " + metrics.xdpi +"\n" +
                "ydpi:      " + metrics.ydpi +"\n" +
                "scaled d:  " + metrics.scaledDensity +"\n" +
                "graphic d: " + GraphicTools.DENSITY;
    }

    /**
     * Walks the whole cause chain. For a RuntimeException("a") caused by an IOException("b"), the
     * result is "a", then a's stack frames, then " cause: b", then b's frames. A null message
     * shows up as "null".
     */
    public static String getMessage(final Throwable throwable) {
        final StringBuilder sb = new StringBuilder();
        sb.append(throwable.getMessage());
        appendCause(sb, throwable);

        Throwable cause = throwable.getCause();
        while (cause != null) {
            sb.append(" cause: ").append(cause.getMessage());
            appendCause(sb, cause);
            cause = cause.getCause();
        }
        return sb.toString();
    }

    /**
     * Appends every frame as "\tat <frame>" followed by a newline; the name notwithstanding, it is
     * used for the top throwable too.
     */
    private static void appendCause(final StringBuilder sb, final Throwable throwable) {
        final StackTraceElement[] stackTrace = throwable.getStackTrace();
        if (stackTrace != null) {
            for (final StackTraceElement stackTraceElement : stackTrace) {
                sb.append("\tat ").append(stackTraceElement).append('\n');
            }
        }
    }

    /**
     * Runnable that persists queued lines. At most one run is active at a time, because running is
     * set on submit and cleared only when run() exits, both under the queue lock.
     */
    private static class FileLogger implements Runnable {

        /**
         * In-memory mirror of the file's contents. Only run() touches it, so it needs no lock of
         * its own.
         */
        private final Deque<String> lines = new LinkedList<>();
        /**
         * Hand-off buffer between callers and the writer; every access is guarded by
         * synchronized(queue).
         */
        private final Deque<String> queue = new LinkedList<>();
        private volatile boolean running = false;
        private volatile boolean loaded = false;

        FileLogger() {}

        @Override
        public void run() {
            // On the first run, existing file content is loaded once. If reading fails, lines
            // stays empty but loaded is still set, so the next write replaces the file with new
            // lines only.
            if (!loaded) {
                try {
                    final List<String> linesFromFile = FileUtils.readLines(logFile, Charset.defaultCharset());
                    lines.addAll(linesFromFile);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                loaded = true;
                // Marker appended after the loaded content on the first run, separating this
                // process's lines from earlier ones.
                lines.add("eco1.28.1");
            }
            boolean dirty = false;
            String line;

            //noinspection InfiniteLoopStatement
            while (true) {
                // Takes one line at a time under the lock and appends it outside it, so callers of
                // log() are not blocked by list trimming.
                while (true) {
                    synchronized (queue) {
                        if (!queue.isEmpty()) {
                            line = queue.removeFirst();
                        } else {
                            break;
                        }
                    }
                    lines.addLast(line);
                    // Keeps only the newest 1024 lines; adding a 1025th drops the oldest one.
                    while (lines.size() > 1024) {
                        lines.removeFirst();
                    }
                    dirty = true;
                }
                if (dirty) {
                    try {
                        // append=false rewrites the whole file from the list each time, with CRLF
                        // separators, which keeps the file bounded to the cap.
                        FileUtils.writeLines(logFile, lines, "\r\n", false);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        Log.e("Logger", "unable to write into " + logFile);
                    }
                }

                // Checked under the same lock log() uses. A line queued after the drain keeps the
                // loop going; otherwise running is cleared before the lock is released, so the
                // next log() submits a new run.
                synchronized (queue) {
                    running = !queue.isEmpty();
                    if (!running) {
                        return;
                    }
                }
            }
        }

        void log(Logger logger, String type, String message) {
            // Line layout: Date.toString(), a space, the level marker immediately followed by the
            // tag, a space, then the message.
            String line = String.format("%s %s%s %s", new Date(), type, logger.TAG, message);
            synchronized (queue) {
                queue.addLast(line);
                if (!running) {
                    try {
                        // running is set only after execute succeeds. If submission throws, it
                        // stays false, the line remains queued, and the next log() tries to submit
                        // again.
                        Application.getPool().execute(this);
                        running = true;
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            }
        }

        void log(Logger logger, String type, String message, String extension) {
            // The extension, such as a cause-chain text, is joined to the message with one space.
            log(logger, type, String.format("%s %s", message, extension));
        }
    }

}
