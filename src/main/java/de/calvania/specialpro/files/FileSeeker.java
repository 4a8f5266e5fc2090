/*
 * Finds storage roots and searches them breadth-first for files or folders by name, mostly to
 * locate "promaps" folders. findStorage builds an ordered list of storage roots, seek and seekAll
 * walk the folder trees under those roots level by level, and findPromaps and findAllPromaps
 * combine the two with a default when nothing matches. The one lazily created instance only holds
 * a flag, so the storage size report is logged once.
 */
package de.calvania.specialpro.files;

import android.os.Environment;
import android.text.TextUtils;

import de.calvania.specialpro.activities.check.Storage;
import de.calvania.specialpro.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class FileSeeker {
    private static final Logger log = Logger.getLogger(FileSeeker.class);
    /**
     * Created lazily by getInstance; its only state is the reported flag read by findStorage.
     */
    static private FileSeeker instance;
    /**
     * Set the first time findStorage runs, so the per-storage size lines are logged only once for
     * this instance.
     */
    private boolean reported = false;

    private FileSeeker() {
        // only created through getInstance()
    }

    static FileSeeker getInstance() {
        if (instance == null) {
            instance = new FileSeeker();
        }
        return instance;
    }

    /**
     * searches for a file using BFS (startLevelDirectory can be null)
     *
     * @param startLevelDirectory folder and all subfolders shall be scanned
     * @param name                file name which should be found
     * @param isDirectory         true to look for a regular file, false to look for a directory
     * @return found file or null
     */
    public static File seek(File startLevelDirectory, String name, boolean isDirectory) {
        // The start directory itself is never compared with name; only its children form the first
        // search level. A null, missing, unreadable or non-directory start yields null.
        log.info("seek %s in %s", name, startLevelDirectory);
        if (startLevelDirectory == null || !startLevelDirectory.exists()
                || !startLevelDirectory.canRead() ||
                !startLevelDirectory.isDirectory()) {
            return null;
        }
        return seek(startLevelDirectory.listFiles(), name, isDirectory);
    }

    public static File seek(File[] startLevelDirectories, String name, boolean isDirectory) {
        // A null array, for example a failed listFiles, gives null instead of an exception.
        return startLevelDirectories == null ? null : seek(Arrays.asList(startLevelDirectories), name, isDirectory);
    }

    /**
     * searches for a file using BFS (startLevel can be null)
     *
     * @param startLevel   files and folders to start with; all subfolders shall be scanned
     * @param name         file name which should be found
     * @param isDirectory  true to look for a regular file, false to look for a directory
     * @return found file or null
     */
    public static File seek(Collection<File> startLevel, String name, boolean isDirectory) {
        if (startLevel == null) {
            return null;
        }

        // breadth-first search
        Collection<File> collection = startLevel;
        Collection<File> temp = new LinkedList<>();
        // Each pass scans one level and collects the children of every readable, non-matching
        // directory into temp, so a shallower match always wins over a deeper one.
        while (!collection.isEmpty()) {
            for (File f : collection) {
                try {
                    // The type test compares isFile() with the flag: true accepts regular files,
                    // false accepts anything that is not a regular file, such as a folder.
                    if (fileMatches(f, name) && f.isFile() == isDirectory) {
                        if (f.canRead()) {
                            log.info("file %s found in %s", name, f);
                            return f;
                        } else {
                            // An unreadable match is skipped and the search goes on, so a readable
                            // match further down can still be returned.
                            log.warn("No permission to read found file: %s", f);
                        }
                    } else if (f.canRead() && f.isDirectory()){
                        temp.addAll(Arrays.asList(f.listFiles()));
                    }
                } catch (Throwable ignore) {
                }
            }
            collection = temp;
            // A fresh list is needed because collection now refers to the old temp, which is
            // iterated in the next pass.
            temp = new LinkedList<>();
        }
        return null;
    }

    /**
     * Compares case-insensitively after removing one trailing ".tmp": with name "promaps", both
     * "PROMAPS" and "promaps.tmp" match, but "promaps.tmp.bak" does not.
     */
    private static boolean fileMatches(File file, String name) {
        if (file == null) {
            return false;
        }
        String filename = file.getName();
        // compare ignoring a trailing .tmp
        return name.equalsIgnoreCase(filename.endsWith(".tmp")
                ? filename.substring(0, filename.lastIndexOf(".tmp"))
                : filename);
    }

    public static List<File> seekAll(File startLevelDirectory, String name, boolean isDirectory) {
        // Same guards as seek: an unusable start directory yields null, not an empty list.
        if (startLevelDirectory == null || !startLevelDirectory.exists() || !startLevelDirectory.canRead()
                        || !startLevelDirectory.isDirectory()) {
            return null;
        }
        return seekAll(startLevelDirectory.listFiles(), name, isDirectory);
    }

    public static List<File> seekAll(File[] startLevelDirectories, String name, boolean isDirectory) {
        return startLevelDirectories == null ? null : seekAll(Arrays.asList(startLevelDirectories), name, isDirectory);
    }

    /**
     * Same breadth-first walk as seek, but every readable match is collected instead of returning
     * at the first one.
     */
    public static List<File> seekAll(Collection<File> startLevel, String name, boolean isDirectory) {
        if (startLevel == null) {
            return null;
        }

        List<File> list = new LinkedList<>();

        // breadth-first search
        Collection<File> collection = startLevel;
        Collection<File> temp = new LinkedList<>();
        while (!collection.isEmpty()) {
            for (File f : collection) {
                try {
                    // Unlike seek, this uses an exact case-insensitive name test, so a ".tmp"
                    // suffix is not stripped here.
                    if (name.equalsIgnoreCase(f.getName()) && f.isFile() == isDirectory) {
                        if (f.canRead()) {
                            list.add(f);
                            log.info("file %s found in %s", name, f);
                        } else {
                            log.warn("No permission to read found file: %s", f);
                        }
                    } else if (f.canRead() && f.isDirectory()){
                        temp.addAll(Arrays.asList(f.listFiles()));
                    }
                } catch (Throwable ignore) {
                }
            }
            collection = temp;
            temp = new LinkedList<>();
        }
        // Callers get null, never an empty list, when nothing matched.
        return list.isEmpty() ? null : new ArrayList<>(list);
    }

    /**
     * Returns storage roots in preference order and never an empty array: writable, non-emulated
     * roots come first, roots that pass a write probe are moved ahead of the others, and the data
     * directory is used when nothing else is left.
     */
    public static File[] findStorage() {
        LinkedList<File> candidates = new LinkedList<File>();
        final LinkedList<File> usables = new LinkedList<File>();

        File storageDir = new File("/storage");
        if (storageDir.isDirectory()) {
            File[] storageFiles = storageDir.listFiles();
            // listFiles can return null, so an empty array stands in for it to keep the loop safe.
            for (File f : storageFiles != null ? storageFiles : new File[0]) {
                try {
                    // Entries named "...emulated" and those whose resolved path ends in "legacy"
                    // are skipped, as are unreadable ones.
                    if (f.canRead() && !f.getName().endsWith("emulated") && !f.getCanonicalPath().endsWith("legacy")) {
                        // Read-only or emulated roots go to the back and writable ones to the
                        // front, so the first entry is the preferred writable card.
                        if (f.getName().contains("emulated") || !f.canWrite()) {
                            candidates.addLast(f);
                        } else {
                            candidates.addFirst(f);
                        }
                    }
                } catch (Throwable t) {
                    log.error(t, "findStorage error: %s", f.getAbsolutePath());
                }
            }
        } else {
            log.warn("Storage %s is not a directory.", storageDir.getAbsolutePath());
        }
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File f = Environment.getExternalStorageDirectory();
            // contains uses File equality, which compares paths, so a root already found under
            // /storage is not added twice.
            if (!candidates.contains(f)) {
                try {
                    if (f.canRead()) {
                        if (f.getPath().contains("emulated") || !f.canWrite()) {
                            candidates.addLast(f);
                        } else {
                            candidates.addFirst(f);
                        }
                    }
                } catch (Throwable t) {
                    log.error(t, "findExternalStorage error: %s", f.getAbsolutePath());
                }
            }
        }
        log.info("Storage candidates: %s", TextUtils.join("; ",candidates));
        for (final File candidate : candidates) {
            File calvaniaPro = new File(candidate, "CalvaniaPro");
            File testFile = new File(calvaniaPro, "writeTest");
            // Write probe: the CalvaniaPro folder is created if missing, then a writeTest
            // directory is created and deleted inside it.
            if (calvaniaPro.exists() || calvaniaPro.mkdirs()) {
                if (testFile.exists() || testFile.mkdir()) {
                    // The candidate counts as usable only when the probe folder can be deleted and
                    // the total space reported exceeds 64 MiB (67,108,864 bytes).
                    if (testFile.exists() && testFile.delete() && testFile.getTotalSpace() > 64 * 1024 * 1024) {
                        usables.add(candidate);
                    }
                } else {
                    log.warn("Unable to write into %s", calvaniaPro.getAbsolutePath());
                }
            }
        }
        // Moves probe-passing candidates to the front; the others follow in their earlier order.
        candidates.removeAll(usables);
        usables.addAll(candidates);
        for (Iterator<File> i = usables.iterator(); i.hasNext(); ) {
            File f = i.next();
            // Roots with no free space at all are dropped completely, probed or not.
            if (f.getFreeSpace() == 0) {
                i.remove();
            }
        }
        if (usables.isEmpty()) {
            // This fallback keeps the result non-empty, which findPromaps and findAllPromaps rely
            // on when they index [0].
            usables.add(Environment.getDataDirectory());
        }
        log.info("Storages to use: %s", TextUtils.join("; ", usables));
        if (!getInstance().reported) {
            getInstance().reported = true;
            for (File f : usables) {
                log.info("Storage in %s [%s total] [%s usable].", f, Storage.size(f.getTotalSpace()), Storage.size(f.getUsableSpace()));
            }
        }
        return usables.toArray(new File[usables.size()]);
    }

    /**
     * Returns the shared external storage directory when it is mounted, otherwise the data
     * directory.
     */
    File findExternalStorage() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory();
        } else {
            return Environment.getDataDirectory();
        }
    }

    File findPromaps() {
        // Passing false makes seek accept non-regular files, so a "promaps" folder is found, with
        // the closest folder to a storage root winning.
        File promaps = seek(findStorage(), "promaps", false);
        if (promaps == null) {
            // findStorage runs a second time here, repeating its write probe; its result always
            // has an element 0.
            promaps = new File(findStorage()[0], "promaps");
            log.info("Promaps not found. using default: %s", promaps);
        }
        return promaps;
    }

    List<File> findAllPromaps() {
        // With no match, the list holds just the default "promaps" path under the first storage
        // root, which may not exist yet.
        List<File> promaps = seekAll(findStorage(), "promaps", false);
        if (promaps == null) {
            promaps = new ArrayList<>(1);
            promaps.add(new File(findStorage()[0], "promaps"));
            log.info("Promaps not found. using default: %s", promaps);
        }
        return promaps;
    }
}
