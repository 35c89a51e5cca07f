/*
 * Generic base for index builders in which B is the concrete builder type, so setIndexName returns
 * that type and chained calls keep access to subclass methods.
 */
package org.allenex.index;

public abstract class IndexBuilder<I, B extends IndexBuilder<I, B>> {
    protected String name;
    protected IndexType type;
    protected IndexBuilder(IndexType indexType) {
        this.type = indexType;
    }

    public B setIndexName(String name) {
        this.name = name;
        return getThis();
    }

    public B getThis() {
        return (B) this;
    }

    public abstract I build();
}
