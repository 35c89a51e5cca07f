package org.allenex.index;

/**
 * Defines automatically built secondary index behaviors shared
 * across all different index implementations.
 *
 */
public abstract class AutoIndex {
    public static final int OVERHEAD_SIZE = 2;

    protected IndexType type;

    /**
     * Each subclass fixes its IndexType when constructed, and getType reports it.
     */
    protected AutoIndex(IndexType type) {
        this.type = type;
    }

    public IndexType getType() {
        return type;
    }

}
