/*
 * Creates the app database through DataBaseHelper, checks that its tables exist and its schema
 * version, then puts one ad through LocalDataSource: store, load, delete, and load again.
 */
package de.calvania.specialpro.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import de.calvania.specialpro.models.Ad;

@RunWith(RobolectricTestRunner.class)
public class LocalDataSourceTest {

    @Test
    public void createsCalvaniaDbAndStoresAds() {
        DataBaseHelper helper = new DataBaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        Set<String> tables = new HashSet<>();
        // sqlite_master lists every table of the created database; the loop collects their names
        // for the checks below.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        for (String t : new String[] {"object", "object_index", "waterway_point", "ads", "company", "tracks",
                "line_points_tracks", "tap_points_tracks", "way_points", "elwis", "maps"}) {
            assertTrue(t, tables.contains(t));
        }
        // The expected schema version 15 must change whenever the helper's version does.
        assertEquals(15, db.getVersion());

        // The source works on the same helper and the database already opened from it.
        LocalDataSource source = new LocalDataSource(helper, db);
        Ad ad = new Ad();
        ad.setId(7);
        ad.setVersion(2);
        ad.setUrl("http://www.company-site.example");
        ad.setImgName("ad7.png");
        source.storeAd(ad);
        Ad back = source.loadAd(7);
        assertEquals("ad7.png", back.getImgName());
        assertEquals(2, back.getVersion());
        // deleteAd returns 1, the one row removed, and afterwards loadAd(7) gives null.
        assertEquals(1, source.deleteAd(ad));
        assertNull(source.loadAd(7));
    }
}
