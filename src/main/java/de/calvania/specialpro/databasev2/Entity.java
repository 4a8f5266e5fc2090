/*
 * Base for one table: it keeps the table name and column names, with the id column first, and
 * builds the CREATE TABLE, index, primary key and foreign key SQL that subclasses run in onCreate.
 * A subclass that also implements a DB interface is exposed as its own localDB, which DBHelper.db
 * returns. onUpdate does nothing unless overridden.
 */
package de.calvania.specialpro.databasev2;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public abstract class Entity<LocalDB extends DB> {
    private final String table;
    private final String[] columns;
    private final String[] columnsId;
    protected final LocalDB localDB;

    protected Entity(final String table, final String... columns) {
        this.table = table;
        this.columns = columns;
        // columns[0] is taken as the id, and foreignKey and loadId queries rely on that order. An
        // empty columns array throws here.
        this.columnsId = new String[]{columns[0]};

        final LocalDB localDB;
        if (this instanceof DB) {
            //noinspection unchecked
            localDB = (LocalDB) this;
        } else {
            localDB = null;
        }
        this.localDB = localDB;
    }

    protected final String createIndex(final String... columns) {
        // For one column the index name is the table plus the column, e.g. countries +
        // country_code gives countriescountry_code_index. For several columns it is the columns
        // joined by underscores, e.g. lat_lon_index.
        return String.format("CREATE INDEX %1$s_index on %2$s (%3$s);",
                columns.length == 1 ? table + columns[0] : TextUtils.join("_", columns),
                table,
                TextUtils.join(",", columns));
    }

    protected final String createUniqueIndex(final String... columns) {
        return String.format("CREATE UNIQUE INDEX %1$s_index on %2$s (%3$s);",
                columns.length == 1 ? table + columns[0] : TextUtils.join("_", columns),
                table,
                TextUtils.join(",", columns));
    }

    protected final String createTable(final String... columns) {
        return String.format("CREATE TABLE %1$s (%2$s);", table, TextUtils.join(",", columns));
    }

    protected final String primaryKey(final String... columns) {
        return String.format("PRIMARY KEY (%1$s)", TextUtils.join(",", columns));
    }

    protected final String foreignKey(final String column, final Table foreign) {
        return String.format("FOREIGN KEY (%1$s) REFERENCES %2$s (%3$s)", column, foreign.getTableName(), foreign.getColumns()[0]);
    }

    abstract void onCreate(SQLiteDatabase db);

    void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion) {
        // nothing to do
    }

    final String table() {
        return table;
    }

    final String[] columns() {
        return columns;
    }

    final String[] getColumnsId() {
        return columnsId;
    }

}
