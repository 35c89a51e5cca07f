/*
 * Abstract index base that only passes its index type up to AutoIndex.
 */
package org.allenex.index;

public abstract class InvertedIndex extends AutoIndex {
	protected InvertedIndex(IndexType type) {
		super(type);
	}
}
