/*
 * Immutable holder of two values of possibly different types; both are fixed at construction and
 * may be null.
 */
package de.calvania.specialpro.models.map;

/**
 * Two values kept together, e.g. an old and a new marker.
 */
public final class Pair<F, L> {

    private final F first;
    private final L last;

    public Pair(F first, L last) {
        this.first = first;
        this.last = last;
    }

    public F getFirst() {
        return first;
    }

    public L getLast() {
        return last;
    }
}
