/*
 * Keeps the table from remote file URLs to the local file names they are saved under, and enqueues
 * downloads with the Android DownloadManager. countryUrls builds that table on its first call and
 * returns the same map afterwards. newDownload removes any existing target, may send the download
 * to the temporary file from CountryCheck.tmpFile instead, and reports whether the request was
 * accepted.
 */
package de.calvania.specialpro.activities.check;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.files.CountryCheck;
import de.calvania.specialpro.utils.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

final class CountryDownloader {
  private static final Logger log = Logger.getLogger(CountryDownloader.class);
  /**
   * Null until the first countryUrls call; access is guarded by the class lock of that
   * synchronized method.
   */
  private static Map<String, String> countryCache;

  /**
   * Only static helpers; no instances are made.
   */
  private CountryDownloader() {}

  /**
   * Defines urls of the file content to the  name of their local counter parts
   * which have to have the correct extension
   *
   * @return Constant map from remote file location to local file name
   */
  static synchronized Map<String, String> countryUrls() {

    // Several URLs map to one local name: both routes.db sources share one name, and each
    // country's dat and subscriber dat URLs share another, so either download lands under the same
    // file name.
    if (countryCache == null) {
      countryCache = new HashMap<String, String>();

      // <Germany v2, routes.db>
      countryCache.put("http://www.chartfiles.example/promaps/v2/routes.db", "routes.db");

      // <Germany full, routes.db>
      countryCache.put("http://www.chartfiles.example/promaps/full/routes.db", "routes.db");

      // <Germany map url, Germany map file name>
      countryCache.put(Country.GERMANY.getMapFileUrl(), Country.GERMANY.getMapFileName());

      // Data files of every country
      for (Country ccc : Country.values()) {

        countryCache.put(ccc.getDatFileUrl(), ccc.getDatFileName());

        countryCache.put(ccc.getDatFileSubscribersUrl(), ccc.getDatFileName());
      }
    }


    // The same mutable map instance is returned on every call.
    return countryCache;
  }

  /**
   * Starts downloading the file from the given url to the target place
   *
   * @param fileUrl        path to the file
   * @param fileOnExternal path to the target location of the file
   * @return True if the {@link DownloadManager#enqueue(DownloadManager.Request)} task was succesful,
   * false otherwise
   */
  static boolean newDownload(String fileUrl, File fileOnExternal) {
    // Taken before fileOnExternal may be reassigned, so the download title stays the target's name
    // even when the file goes to the temporary path.
    final String fileName = fileOnExternal.getName();

    // SAVE THE MAPFILE
    DownloadManager downloadManager =
        (DownloadManager) Application.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);

    // getSystemService may return null; then no download is attempted.
    if (downloadManager == null) {

      return false;

    } else {

      File tmpFile = CountryCheck.tmpFile(fileOnExternal);

      // Any earlier copy at the target is removed before downloading.
      if (fileOnExternal.exists()) {
        FileUtils.deleteQuietly(fileOnExternal);
      }

      // mkdirs succeeds only if the temporary path did not exist; it also creates missing parents,
      // and deleting the new directory at once leaves those parents in place. On success the
      // download is aimed at tmpFile.
      if (tmpFile.mkdirs() && FileUtils.deleteQuietly(tmpFile)) {
        fileOnExternal = tmpFile;
      }

      // The references differ only when the probe above failed; a leftover temporary file is then
      // removed.
      if (tmpFile != fileOnExternal && tmpFile.exists()) {
        FileUtils.deleteQuietly(tmpFile);
      }

      log.info("Downloading: %s into %s [%s free] [%s usable]"
          , fileUrl
          , fileOnExternal
          , Storage.size(fileOnExternal.getFreeSpace())
          , Storage.size(fileOnExternal.getUsableSpace()));

      // Allowed over mobile and Wi-Fi, including roaming, and hidden from the system downloads
      // list.
      DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl))
          .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
          .setAllowedOverRoaming(true)
          .setTitle(fileName)
          .setDestinationUri(Uri.fromFile(fileOnExternal))
          .setVisibleInDownloadsUi(false);

      try {
        // enqueue returns an id; -1 counts as failure, and any exception also yields false.
        return downloadManager.enqueue(request) != -1L;
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
    }
  }

}
