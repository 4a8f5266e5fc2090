/*
 * Tracks where the app keeps its data and map files and decides whether each data file needs a
 * download. A lazily built singleton loads the data directories (entry 0 is the main one) and the
 * promaps directories from storage scans and Settings, then saves them back. Per file it compares
 * a local stored version or CRC in the "Calvania-Files" preferences with values fetched remotely
 * into the static remoteVersion map. A JSON list fills version entries once per process, and a
 * ranged HTTP read per country fills CRC entries. CountryConfig uses these checks to build its
 * download flags.
 */
package de.calvania.specialpro.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.modules.AutoRouteModule;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.zip4j.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;

/**
 * Singleton that tracks the data directories, the promaps directories and, for each file, a local
 * version or CRC (in the "Calvania-Files" preferences) against a remote one. Entry 0 of
 * directories is always the main directory.
 */
public final class CountryCheck {

    private static final Logger log = Logger.getLogger(CountryCheck.class);
    private static CountryCheck instance;
    /**
     * Holds two kinds of key: a plain file name maps to its remote version, and the name plus
     * CRC32 maps to its remote CRC. It is static, so it is shared by all callers and filled at
     * most once per key.
     */
    private static final Map<String, Integer> remoteVersion = new HashMap<>(16);
    /**
     * Set only after the version list has been fully parsed, so a failed fetch is retried on the
     * next call.
     */
    private static boolean remoteLoaded = false;
    public static final String DIR_NAME = "CalvaniaPro";
    public static final String CRC32 = "crc32";

    /**
     * data directory list. The first entry is the main directory
     */
    final List<File> directories = new ArrayList<>(4);
    final List<File> promapsDirectory;

    /**
     * findDefaults must run first, because setDefaultStorage reorders the list it builds. The
     * saved directory is only moved to the front if it still exists and is writable.
     */
    private CountryCheck() {
        Settings settings = Settings.getInstance();
        String lastDataDirectory = settings.getDirectory();
        log.info("Last data directory: [%s]", lastDataDirectory);
        findDefaults();
        if(!TextUtils.isEmpty(lastDataDirectory)) {
            File ldir = new File(lastDataDirectory);
            if(ldir.exists() && ldir.canWrite()) {
                setDefaultStorage(ldir);
            }
        }
        if(!directory().exists()) {
            boolean mkdirs = directory().mkdirs();
            log.info("Calvania Directory %s not found. Created [%s]", directory(), mkdirs);
        }
        else {
            log.info("Calvania Directory found in %s.", directory());
        }

        String lastPromaps = settings.getPromapsDirectory();
        log.info("Last promaps directories: [%s]", lastPromaps);
        if(!TextUtils.isEmpty(lastPromaps)) {
            promapsDirectory = new LinkedList<>();
            // The saved value is a File.pathSeparator-joined list, and only entries that are still
            // readable directories are kept. If none survive, the check after this block adds the
            // default promaps folder under the main directory.
            String[] fstab = lastPromaps.split(File.pathSeparator);
            for (String aFstab : fstab) {
                File file = new File(aFstab);
                if(file.exists() && file.canRead() && file.isDirectory()) {
                    promapsDirectory.add(file);
                }
            }
        }
        else {
            promapsDirectory = new ArrayList<>(4);
            promapsDirectory.add(new File(directory(), "promaps"));
        }
        if(promapsDirectory.isEmpty()) {
            promapsDirectory.add(new File(directory(), "promaps"));
        }
        // The final lists are written back at once, so a missing or filtered directory is dropped
        // from Settings as well.
        String promapFiles = TextUtils.join(File.pathSeparator, promapsDirectory);
        log.info("Calvania promaps directory = %s.", promapFiles);
        settings.setDirectory(directory().getAbsolutePath());
        settings.setPromapsDirectory(promapFiles);
        settings.save();
    }

    /**
     * Throws if the directory scan found no storage, because every other path here is built from
     * this entry.
     */
    final File directory() {
        return directories.get(0);
    }

    /**
     * Existing CalvaniaPro folders go to the front in storage order, missing ones to the back.
     * For storages A (missing), B and C (existing) the result is [B, C, A]. The old list is only
     * replaced after the whole scan succeeds.
     */
    private void findDefaults() {
        log.info("Searching Data Directory...");
        try {
            List<File> ext = new LinkedList<>();
            File[] storages = FileSeeker.findStorage();
            int jj = 0;
            for (File store : storages) {
                File file = new File(store, DIR_NAME);
                if(file.exists()) {
                    ext.add(jj++, file);
                }
                else {
                    ext.add(file);
                }

            }
            directories.clear();
            directories.addAll(ext);

            log.info("Data directories: " + TextUtils.join(", ", directories));

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The match is a case-insensitive prefix test, so passing a storage root selects the
     * CalvaniaPro folder under it. Each swap of j with i moves entry i to the front and keeps the
     * earlier entries in order. For [A,B,C,D] with a match at i=2, swap(0,2) gives [C,B,A,D] and
     * swap(1,2) gives [C,A,B,D].
     */
    public void setDefaultStorage(File file) {
        String path = file.getAbsolutePath();
        for (int i = 0; i < directories.size(); i++) {
            File dir = directories.get(i);
            if(dir.getAbsolutePath().toLowerCase().startsWith(path.toLowerCase())) {
                if(i != 0) {
                    for (int j = 0; j < i; j++) {
                        Collections.swap(directories, j, i);
                    }
                }
                log.info("Default directory set to: " + file);
                return;
            }
        }
        log.warn("Unable to set default %s in %s", file, TextUtils.join(";", directories));
    }


    /**
     * Only the main directory is saved here. The promaps list is saved by the constructor and by
     * searchPromapsAgain.
     */
    public void saveDirectories() {
        log.info("Saving default directory: %s", directory());
        Settings settings = Settings.getInstance();
        settings.setDirectory(directory().getAbsolutePath());
        settings.save();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The constructor reads
     * Settings and may create the data directory.
     */
    public static synchronized CountryCheck getInstance() {
        if(instance == null) {
            instance = new CountryCheck();
        }
        return instance;
    }

    /**
     * Reads 8 bytes at offset 28 as a big-endian long, which is the size the file header declares.
     * Files shorter than 36 bytes cannot hold those bytes and give -1, so isMapValid treats them
     * as invalid.
     */
    private static long mapHeaderSize(File file) {
        if(file.length() < 36) {
            return -1L;
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            raf.seek(28);
            byte[] buffer = new byte[8];
            raf.read(buffer, 0, 8);

            ByteBuffer byteBuffer = ByteBuffer.allocate(8);
            byteBuffer.put(buffer);
            // flip resets the position to 0 after put, so getLong reads the 8 bytes just stored.
            byteBuffer.flip();//need flip
            return byteBuffer.getLong();

        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if(raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * Falls back to the sibling ".tmp" file when the file itself is missing, so a download that
     * has not been renamed yet can still be matched against the remote CRC. Returns -1 when
     * neither file exists or reading fails.
     */
    private static int datCrc32(File file) {
        if(!file.exists()) {
            file = new File(file.getParentFile(), file.getName() + ".tmp");
        }
        if(!file.exists()) {
            return -1;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return ZipUtils.getCRC32(in);
        } catch(IOException e) {
            e.printStackTrace();
            log.error("unable to read header for " + file);
        }
        finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
        return -1;
    }

    public boolean isDataLoaded(Country country) {
        return VTMLocalDataSource.getInstance().getCountryDataCount(country.getCountryCode()) > 0;
    }

    public boolean isDataDownloaded(CountryConfig config) {
        return fileExists(config.datFile);
    }

    public boolean isRoutesDownloaded(CountryConfig config) {
        if(!AutoRouteModule.isActive()) {
            return true;
        }
        return fileExists(config.routesFile);
    }

    /**
     * Both versions default to 1 when they are unknown, so a file with no stored or remote entry
     * is never obsolete. routes.db only counts while the auto-route module is active.
     */
    public boolean isObsolete(String datFileName) {
        return fileVersion(datFileName) < remoteVersion(datFileName)
                && (!datFileName.equalsIgnoreCase("routes.db") || AutoRouteModule.isActive());
    }

    /**
     * A remote CRC of 0 means it could not be fetched, and then no update is offered. The stored
     * CRC defaults to 0, so a file never recorded is updatable once a remote CRC is known.
     */
    public boolean isUpdatable(String datFileName) {
        int codeHash = remoteCrc32(datFileName);
        int fileHash = fileCrc32(datFileName);
        log.info("Internal data %s, remote data %s", fileHash, codeHash);

        return codeHash != 0 && (fileHash != codeHash);
    }

    /**
     * True when the stored CRC is outdated but the file on disk, or its .tmp, already matches the
     * remote CRC. In that case the download has finished but has not been recorded yet.
     */
    public boolean isLatestVersionDownloaded(File file) {
        int codeHash = remoteCrc32(file.getName());
        int fileHash = fileCrc32(file.getName());
        int datHash = datCrc32(file);
        return fileHash != codeHash && (codeHash == datHash);
    }

    /**
     * fileExists may first move a leftover .tmp map into place. A map is valid only when its
     * length equals exactly the size its header declares.
     */
    public boolean isMapValid(CountryConfig config) {

        File mapFile = config.mapFile;
        if(fileExists(mapFile)) {

            long required = mapHeaderSize(mapFile);
            long have = mapFile.length();

            if(required == have) {
                return true;
            }
            else {
                log.warn("Map file is corrupt: %s. Size is %d, expected size is %d.",
                        mapFile, have, required);
            }
        }
        else {
            log.warn("Map file does not exist: %s.", mapFile);
        }
        return false;
    }

    public boolean isMapDownloaded(CountryConfig config) {
        return fileExists(config.mapFile);
    }

    private int fileVersion(String filename) {
        Context context = Application.getInstance();
        SharedPreferences sp = context.getSharedPreferences("Calvania-Files", Context.MODE_PRIVATE);
        // Files without an entry count as version 1, the same default that remoteVersion returns.
        return sp.getInt(filename, 1);
    }

    private void fileVersion(String filename, int version) {
        Context context = Application.getInstance();
        SharedPreferences sp = context.getSharedPreferences("Calvania-Files", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(filename, version);
        // commit writes synchronously, so the new value is stored before the method returns.
        edit.commit();
    }

    private int fileCrc32(String filename) {
        Context context = Application.getInstance();
        SharedPreferences sp = context.getSharedPreferences("Calvania-Files", Context.MODE_PRIVATE);
        // The CRC shares the preferences file with the version, under the key suffixed with CRC32,
        // and defaults to 0.
        int crc32 = sp.getInt(filename + CRC32, 0);
        log.info("File crc for " + filename + " is " + crc32);
        return crc32;
    }

    private void fileCrc32(String filename, int crc) {
        Context context = Application.getInstance();
        SharedPreferences sp = context.getSharedPreferences("Calvania-Files", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(filename + CRC32, crc);
        log.debug(filename + CRC32 + " updated to " + crc);
        edit.commit();
    }

    /**
     * Returns 1 when the list is unavailable or the name is missing, which matches the local
     * default, so isObsolete stays false.
     */
    private int remoteVersion(String datFile) {
        try {
            loadRemoteVersionsIfNotLoaded();

            Integer remoteVersion = CountryCheck.remoteVersion.get(datFile);
            return remoteVersion == null ? 1 : remoteVersion;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Returns 0 on failure or when the key is missing, and isUpdatable reads 0 as unknown.
     */
    private int remoteCrc32(String datFile) {
        try {
            loadRemoteCRC32IfNotLoaded();
            Integer remoteVersion = CountryCheck.remoteVersion.get(datFile + CRC32);
            return remoteVersion == null ? 0 : remoteVersion;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Update the version
     */
    public void updateVersion(String fileName) {
        // .dat files are tracked by the CRC of the local file, matched case-insensitively here.
        // Other files copy the remote version.
        if(fileName.toLowerCase().endsWith(".dat")) {
            int crc32 = datCrc32(FileBuilder.getFile(fileName));
            fileCrc32(fileName, crc32);
        }
        else {
            int remoteVersion = remoteVersion(fileName);
            // Without a loaded list, remoteVersion returned the default 1. Storing that value
            // would hide a later real version.
            if (remoteLoaded) {
                forceVersion(fileName, remoteVersion);
            }
        }
    }

    /**
     * The number goes to the CRC key for names ending in ".dat" and to the version key for all
     * others.
     */
    public void forceVersion(String fileName, int version) {
        if(fileName.endsWith(".dat")) {
            fileCrc32(fileName, version);
        }
        else {
            fileVersion(fileName, version);
        }
        log.info("File version of " + fileName + " changed to " + version);
    }

    /**
     * Expects a JSON object whose "files" array holds entries with "name" and "version". An entry
     * that fails to parse is logged and skipped without dropping the rest.
     */
    private synchronized void loadRemoteVersionsIfNotLoaded() {
        if (!remoteLoaded) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10000, TimeUnit.MILLISECONDS).build();
            Request req = new Request.Builder()
                    .url("http://www.maps-host.example/promaps/pro-files2.json").build();
            try {
                client.newCall(req);
                Response execute = client.newCall(req).execute();

                JsonParser parser = new JsonParser();
                JsonObject obj = parser.parse(execute.body().charStream()).getAsJsonObject();

                JsonArray array = obj.getAsJsonArray("files");
                for (JsonElement obj2 : array) {
                    JsonObject asJsonObject = obj2.getAsJsonObject();
                    try {
                        remoteVersion.put(asJsonObject.get("name").getAsString(),
                                asJsonObject.get("version").getAsInt());
                    } catch (Throwable e) {
                        e.printStackTrace();
                        log.error("Unable to parse object version: " + asJsonObject);
                    }
                }
                CountryCheck.remoteLoaded = true;
            } catch (Throwable e) {
                e.printStackTrace();
                log.error(e, "Unable to parse file");
            }
        }
    }

    private synchronized void loadRemoteCRC32IfNotLoaded() {

        // Fetches remote CRCs only for countries whose data is loaded locally and whose CRC is not
        // yet cached. Later calls therefore make requests only for the ones still missing.
        for (Country country : Country.values()) {
            String fileName = country.getDatFileName() + CRC32;
            if(!remoteVersion.containsKey(fileName)
                    && isDataLoaded(country)) {
                InputStream in = null;
                String url = country.getDatFileSubscribersUrl();
                try {
                    log.debug("Checking file updates in %s ", url);

                    URL aUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) aUrl.openConnection();
                    // Asks for the first 15 bytes, since the range is inclusive, and only a 206
                    // Partial Content reply is used. A full 200 response is ignored.
                    conn.setRequestProperty("Range", "bytes=0-14");

                    if(conn.getResponseCode() == 206) {
                        //OK Range
                        in = conn.getInputStream();
                        int crc32 = ZipUtils.getCRC32(in);
                        // A result of 0 is not cached, so that country is requested again on the
                        // next call.
                        if(crc32 != 0) {
                            remoteVersion.put(fileName, crc32);
                            log.debug("Remote crc loaded for " + country.getDatFileName() + ": " + crc32);
                        }
                        else {
                            log.error("Unable to retrieve header for file " + country.getDatFileName());
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    log.error("URL " + url + " is not valid");
                } catch (IOException e) {
                    e.printStackTrace();
                    log.error("Unable to retrieve file header " + url);
                }
                finally {
                    if(in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }

    }

    /**
     * Check if file is directly inside one of the data directories.
     *
     * @param filename The file to check
     * @return true if the file's parent is one of the data directories
     */
    public boolean isInDefaultDirectory(File filename) {
        // Compares only the immediate parent folder, case-insensitively, against every data
        // directory. A file in a subfolder of a data directory therefore does not count.
        File file = filename.getParentFile();
        String path = file.getAbsolutePath();
        for (File directory : directories) {
            if(directory.getAbsolutePath().equalsIgnoreCase(path)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Like isInDefaultDirectory, but only the main directory (entry 0) is checked.
     */
    public boolean isInBaseDirectory(File fileName) {
        File file = fileName.getParentFile();
        String path = file.getAbsolutePath();
        return directory().getAbsolutePath().equalsIgnoreCase(path);
    }

    /**
     * Clears and refills the existing list object rather than replacing it, so callers holding
     * promapsDirectory see the new entries. The result is then saved to Settings.
     */
    public void searchPromapsAgain() {
        List<File> promaps = FileSeeker.getInstance().findAllPromaps();
        promapsDirectory.clear();
        promapsDirectory.addAll(promaps);
        String promapFiles = TextUtils.join(File.pathSeparator, promapsDirectory);
        log.info("Calvania promaps directories found in %s.", promapFiles);
        Settings settings = Settings.getInstance();
        settings.setPromapsDirectory(promapFiles);
        settings.save();
    }

    /**
     * On Android 10 (Q) and later the temporary file sits in the app-specific external Downloads
     * folder; on earlier versions it sits next to the target file. Either way its name is the
     * target name plus ".tmp".
     */
    public static File tmpFile(File file) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                new File(Application.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), file.getName()+".tmp")
        :
        new File(file.getParentFile(), file.getName()+".tmp");
    }

    /**
     * A missing file is first restored by moving its .tmp into place, so a check can finish an
     * interrupted download. The result reflects the state after that attempt: true only if the
     * file now exists and is readable.
     */
    public static boolean fileExists(File file) {
        if(!file.exists()) {
            File tmp = tmpFile(file);
            log.info("Unable to read file %s", file);
            if(tmp.exists()) {
                log.info("Temporary file %s found. Attempting to rename.", tmp);
                try {
                    FileUtils.moveFile(tmp, file);
                    log.info("Temporary file %s renamed to %s", tmp, file);
                } catch (IOException e) {
                    e.printStackTrace();
                    log.error(e, "Unable to rename file %s into %s", tmp, file);
                }
            }
            else {
                log.info("Temporary file %s does not exist. File is not available.", tmp);
            }
        }
        return file.exists() && file.canRead();
    }
}
