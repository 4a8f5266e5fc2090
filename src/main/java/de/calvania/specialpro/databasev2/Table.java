/*
 * Lists every table entity. DBHelper creates and upgrades them in this declaration order, e.g.
 * OBJECTS before GEOMETRIES and GEOMETRIES before POINTS, whose foreign keys name them.
 */
package de.calvania.specialpro.databasev2;

public enum Table {

    COUNTRIES(Countries.ENTITY),
    OBJECTS(Objects.ENTITY),
    GEOMETRIES(Geometries.ENTITY),
    OBJECT_COUNTRIES(ObjectCountries.ENTITY),
    PROPERTIES(Properties.ENTITY),
    OBJECT_PROPERTIES(ObjectProperties.ENTITY),
    POINTS(Points.ENTITY),
    TYPES(Types.ENTITY),
    ;

    final Entity entity;

    Table(final Entity entity) {
        this.entity = entity;
    }

    public final String getTableName() {
        return entity.table();
    }

    public final String[] getColumns() {
        return entity.columns();
    }

    public final Entity getEntity() {
        return entity;
    }

    @Override
    public String toString() {
        // Returns the table name, so a constant prints as e.g. countries.
        return getTableName();
    }
}
