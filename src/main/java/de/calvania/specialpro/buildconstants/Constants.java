/*
 * Empty final class with no members.
 */
package de.calvania.specialpro.buildconstants;

public final class Constants {
}
