/*
 * Describes one storage root for the pickers: its directory, its free bytes at construction, and a
 * label that joins a short path name with readable free space. size formats byte counts in units
 * up to TB, and hasWritePermission probes a location by creating and then removing a test
 * directory.
 */
package de.calvania.specialpro.activities.check;

import android.content.Context;
import android.util.Log;

import de.calvania.specialpro.R;

import java.io.File;
import java.util.Locale;

public final class Storage {

  private static final String[] UNIT = {"Bytes", "KB", "MB", "GB", "TB"};

  final File file;
  /**
   * Captured once in the constructor; freeSpace() asks the file again, so the two values can drift
   * apart.
   */
  final long availableBytes;
  final String name;

  Storage(Context context, File root) {
    this.file = root;
    this.availableBytes = root.getFreeSpace();
    this.name = String.format("%s (%s %s)"
        , simpleName()
        , freeSpace()
        , context.getString(R.string.available));
  }

  public static String size(long bytes) {
    long value = bytes;
    int i = 0;
    long suffix = 0;

    // Divides only while the value is above 1024 and keeps the last remainder; exactly 1024 stays
    // 1024Bytes.
    while (value > 1024 && i < UNIT.length) {
      suffix = (value % 1024);
      value /= 1024;
      i++;
    }

    // Hundredths of the current unit, taken from the remainder. Example: 1536 gives value 1,
    // suffix 512, decades 50, printed as 1.5KB; 1100 gives decades 7, printed as 1.07KB.
    int decades = (int) ((suffix * 100) / 1024);

    if (decades == 0) {
      return String.format(Locale.ROOT, "%d%s", value, UNIT[i]);
    } else {
      if (decades % 10 == 0) {
        return String.format(Locale.ROOT, "%d.%01d%s", value, decades / 10, UNIT[i]);
      } else {
        return String.format(Locale.ROOT, "%d.%02d%s", value, decades, UNIT[i]);
      }
    }
  }

  String simpleName() {
    // Strips the /storage/ prefix, so /storage/emulated/0 becomes internal and other roots keep
    // the rest of their path.
    String replace = this.file.getPath().replace("/storage/", "");
    if (replace.equals("emulated/0")) {
      return "internal";
    }
    
    return replace;
  }

  String freeSpace() {
    return size(this.file.getFreeSpace());
  }

  boolean hasWritePermission() {
    return hasWritePermission(this.file);
  }

  public static boolean hasWritePermission(File file) {
    // Probe writability by creating and removing a test directory
    File canBeFile = file.isDirectory() ? new File(file, "CalvaniaPro") : file.getParentFile();
    File mustNotExist = new File(canBeFile, "writeTest" + System.currentTimeMillis());

    Log.i("Storage", "hasWritePermission: " + mustNotExist);
    // If the timestamped name already exists, whether it can be deleted decides the result.
    if (mustNotExist.exists()) {
      return mustNotExist.delete();
    }

    // Only the success of mkdirs decides the result; the return value of the following delete is
    // not checked.
    if (mustNotExist.mkdirs()) {
      mustNotExist.delete();
      return true;
    }

    return false;
  }

  @Override
  public String toString() {
    return name;
  }

}
