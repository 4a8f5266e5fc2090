/*
 * Assigns object type codes by matching stored object properties, and defines the types table that
 * holds them. onCreate builds a table of type_id, type_code and object_fk, with an index on the
 * code and a unique index on the code and object pair. updateFromId runs one INSERT ... SELECT per
 * type. Each statement is built by getPropertyQuery from a shared list of SQL conditions over
 * properties and object_properties, and covers only objects whose id is at or above fromId. The
 * steps run in a fixed order because the last one, for plain waterways, skips every object that is
 * already typed.
 */
package de.calvania.specialpro.databasev2;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import de.calvania.specialpro.modelsv2.objects.ObjectType;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public final class Types extends Entity<TypesDB> implements TypesDB {
    private static final String CODE  = "type_code";
    private static final String ID = "type_id";
    private static final String OBJECT_FK = "object_fk";

    private static final String TABLE = "types";

    /**
     * Single shared instance; the constructor is private, so every caller uses this one.
     */
    public final static Types ENTITY = new Types();


    private Types() {
        super(TABLE, ID, CODE, OBJECT_FK);
    }

    @Override
    void onCreate(SQLiteDatabase database) {
        // Code and object are both NOT NULL, so every insert must supply them, as getPropertyQuery
        // does; type_id is left out of those inserts.
        database.execSQL(createTable(ID + " INTEGER NOT NULL", CODE + " INTEGER NOT NULL", OBJECT_FK + " INTEGER NOT NULL", primaryKey(ID), foreignKey(OBJECT_FK, Table.OBJECTS)));
        database.execSQL(createIndex(CODE));
        // A repeated code and object pair breaks this index, so SQLite aborts that whole INSERT
        // ... SELECT. The SQLException is caught in updateFromId and that type gains no rows in
        // that call. A fromId that reaches back over objects typed earlier can therefore drop an
        // entire step.
        database.execSQL(createUniqueIndex(CODE, OBJECT_FK));
    }

    @Override
    public void updateFromId(SQLiteDatabase database, long fromId) {
        final List<String> conditions = new LinkedList<>();
        try {
            // A key-only condition matches an object that has the property with any value; here
            // any 'harbour' property marks a harbour.
            conditions.add(String.format("(prop_fk = (SELECT prop_id FROM properties WHERE prop_key = '%1$s'))",
                    "harbour"));
            conditions.add(String.format("(prop_fk = (SELECT prop_id FROM properties WHERE prop_key = '%1$s'))",
                    "seamark:harbour:category"));
            // Each entry is an exact prop_value test; they are OR-joined and then ANDed with the
            // seamark:type key below.
            final String[] harbourValues = {
                    String.format("%1$s = '%2$s'", "prop_value", "anchorage"),
                    String.format("%1$s = '%2$s'", "prop_value", "berth"),
                    String.format("%1$s = '%2$s'", "prop_value", "harbour"),
                    String.format("%1$s = '%2$s'", "prop_value", "harbour_basin"),
                    String.format("%1$s = '%2$s'", "prop_value", "mooring")
            };
            conditions.add(String.format("(prop_fk = (SELECT prop_id FROM properties WHERE prop_key = '%1$s') AND (%2$s))",
                    "seamark:type", TextUtils.join(" OR ", harbourValues)));
            // The stored code is the enum ordinal, so reordering the ObjectType constants changes
            // what existing rows mean.
            final String query = getPropertyQuery(ObjectType.HARBOUR.ordinal(), fromId, conditions);
            // Cleared before execSQL, so a failing statement does not leave this step's conditions
            // in the list for the next step.
            conditions.clear();
            database.execSQL(query);
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
        // Each type has its own try, so a failing statement is only printed and the later types
        // are still inserted.
        try {
            conditions.add(String.format("(prop_fk = (SELECT prop_id FROM properties WHERE prop_key = '%1$s') AND (%2$s))",
                    "obstacle", String.format("%1$s = '%2$s'", "prop_value", "bridge")));
            conditions.add(String.format("(prop_fk = (SELECT prop_id FROM properties WHERE prop_key = '%1$s') AND (%2$s))",
                    "seamark:type", String.format("%1$s = '%2$s'", "prop_value", "bridge")));
            final String query = getPropertyQuery(ObjectType.BRIDGE.ordinal(), fromId, conditions);
            conditions.clear();
            database.execSQL(query);
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
        try {
            // Conditions in a step are OR-joined: an object with lock=yes and also waterway=lock
            // is typed as a lock once.
            conditions.add(String.format("(prop_fk = (SELECT prop_id FROM properties WHERE prop_key = '%1$s') AND (%2$s))",
                    "lock", String.format("%1$s = '%2$s'", "prop_value", "yes")));
            conditions.add(String.format("(prop_fk = (SELECT prop_id FROM properties WHERE prop_key = '%1$s') AND (%2$s))",
                    "obstacle", String.format("%1$s = '%2$s'", "prop_value", "lock")));
            conditions.add(String.format("(prop_fk = (SELECT prop_id FROM properties WHERE prop_key = '%1$s') AND (%2$s))",
                    "seamark:type", String.format("%1$s = '%2$s'", "prop_value", "lock_basin")));
            conditions.add(String.format("(prop_fk = (SELECT prop_id FROM properties WHERE prop_key = '%1$s') AND (%2$s))",
                    "waterway", String.format("%1$s = '%2$s'", "prop_value", "lock")));
            final String query = getPropertyQuery(ObjectType.LOCK.ordinal(), fromId, conditions);
            conditions.clear();
            database.execSQL(query);
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
        // An object can get several codes. With harbour=fuel it matches the key-only harbour
        // condition and this step, giving one HARBOUR row and one GAS_STATION row.
        try {
            conditions.add(String.format("(prop_fk = (SELECT prop_id FROM properties WHERE prop_key = '%1$s'))",
                    "fuel"));
            conditions.add(String.format("(prop_fk = (SELECT prop_id FROM properties WHERE prop_key = '%1$s'))",
                    "harbour:fuel_station"));
            conditions.add(String.format("(prop_fk = (SELECT prop_id FROM properties WHERE prop_key = '%1$s') AND (%2$s))",
                    "amenity", String.format("%1$s = '%2$s'", "prop_value", "fuel")));
            conditions.add(String.format("(prop_fk = (SELECT prop_id FROM properties WHERE prop_key = '%1$s') AND (%2$s))",
                    "waterway", String.format("%1$s = '%2$s'", "prop_value", "fuel")));
            conditions.add(String.format("(prop_fk = (SELECT prop_id FROM properties WHERE prop_key = '%1$s') AND (%2$s))",
                    "waterway_1", String.format("%1$s = '%2$s'", "prop_value", "fuel")));
            conditions.add(String.format("(prop_fk = (SELECT prop_id FROM properties WHERE prop_key = '%1$s') AND (%2$s))",
                    "seamark:small_craft_facility:category",
                    String.format("%1$s = '%2$s'", "prop_value", "fuel_station")));
            conditions.add(String.format("(prop_fk = (SELECT prop_id FROM properties WHERE prop_key = '%1$s') AND (%2$s))",
                    "harbour", String.format("%1$s = '%2$s'", "prop_value", "fuel")));
            conditions.add(String.format("(prop_fk = (SELECT prop_id FROM properties WHERE prop_key = '%1$s') AND (%2$s))",
                    "seamark:berth:goods", String.format("%1$s = '%2$s'", "prop_value", "fuel")));
            conditions.add(String.format("(prop_fk = (SELECT prop_id FROM properties WHERE prop_key = '%1$s') AND (%2$s))",
                    "seamark:harbour:category", String.format("%1$s = '%2$s'", "prop_value", "fuel")));
            final String query = getPropertyQuery(ObjectType.GAS_STATION.ordinal(), fromId, conditions);
            conditions.clear();
            database.execSQL(query);
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
        try {
            conditions.add(String.format("(prop_fk = (SELECT prop_id FROM properties WHERE prop_key = '%1$s') AND (%2$s))",
                    "waterway", String.format("%1$s = '%2$s'", "prop_value", "lock_gate")));
            final String query = getPropertyQuery(ObjectType.LOCK_GATE.ordinal(), fromId, conditions);
            conditions.clear();
            database.execSQL(query);
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
        try {
            conditions.add(String.format("(prop_fk = (SELECT prop_id FROM properties WHERE prop_key = '%1$s') AND (%2$s))",
                    "seamark:type", String.format("%1$s = '%2$s'", "prop_value", "distance_mark")));
            final String query = getPropertyQuery(ObjectType.DISTANCE_MARK.ordinal(), fromId, conditions);
            conditions.clear();
            database.execSQL(query);
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
        try {
            // waterways that have not been typed by any of the queries above
            conditions.add(String.format("(prop_fk = (SELECT prop_id FROM properties WHERE prop_key = '%1$s') AND (%2$s))",
                    "waterway",
                    String.format("%1$s NOT IN (SELECT %1$s FROM %2$s GROUP BY %1$s)", OBJECT_FK, TABLE)));
            // The NOT IN subquery reads the whole types table, not just ids from fromId on.
            // Objects typed in this call or an earlier one are therefore excluded, which is why
            // this step must stay last.
            final String query = getPropertyQuery(ObjectType.WATERWAY.ordinal(), fromId, conditions);
            conditions.clear();
            database.execSQL(query);
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
    }

    // Inserts the type code for every object from fromId on that matches any of the given property conditions.
    private String getPropertyQuery(final int typeCode, final long fromId, final Collection<String> values) {
        // Example: code 2, fromId 100 and conditions A and B give INSERT INTO types (type_code,
        // object_fk) SELECT 2, object_fk FROM object_properties WHERE (object_fk >= 100 AND (A OR
        // B)) GROUP BY object_fk. object_properties has one row per property, so GROUP BY turns an
        // object that matches several rows into one inserted row.
        return String.format("INSERT INTO %1$s (%2$s, %3$s) SELECT %4$s, %5$s FROM %6$s WHERE (%5$s >= %7$s AND (%8$s)) GROUP BY %5$s",
                TABLE, CODE, OBJECT_FK, typeCode, OBJECT_FK,
                "object_properties", fromId, TextUtils.join(" OR ", values));
    }
}
