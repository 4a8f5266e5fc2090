/*
 * Categories a water object can match; an object may hold several at once.
 */
package de.calvania.specialpro.modelsv2.objects;

public enum ObjectType {
    HARBOUR, BRIDGE, LOCK, WATERWAY, DISTANCE_MARK,GAS_STATION,LOCK_GATE
}
