/*
 * Marker that Entity checks to expose a subclass as its own operations.
 */
package de.calvania.specialpro.databasev2;

public interface DB {
}
