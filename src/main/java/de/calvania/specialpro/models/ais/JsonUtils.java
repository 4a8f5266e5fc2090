/*
 * Has no members, and its private constructor stops any instance being created.
 */
package de.calvania.specialpro.models.ais;

final class JsonUtils {

    private JsonUtils() {
    }
}
