/*
 * Feature backed by a string tag map, readable whole or by key, that also gives a node id and a
 * country code.
 */
package de.calvania.specialpro.models.features;

import java.util.Map;

public interface MappableFeature extends Positionable, Reference {


    Map<String, String> getProperties();

    String getProperty(String key);

    @Override
    String getNode();

    String getCountryCode();
}
