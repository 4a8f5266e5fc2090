/*
 * Declares an abstract class that has no members.
 */
package de.calvania.specialpro.adapters;

public abstract class RecyclerAdapter {}
