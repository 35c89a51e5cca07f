/*
 * Carries one row key, the encoded terms to index (or unindex) for it, and the total encoded
 * length of those terms. The Builder encodes each Term as it is added and limits both each term's
 * length and the number of terms. build hands its term list directly to the new request.
 */
package org.allenex.client;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.allenex.schema.Term;

public class IndexRequest {

    private byte[] row;
    private List<byte[]> terms;
    /**
     * Sum of the encoded term lengths, built up by Builder.addTerm.
     */
    private int bytes;
    private boolean unindex;

    IndexRequest(byte[] row, List<byte[]> terms, int bytes, boolean unindex) {
        this.row = row;
        this.terms = terms;
        this.bytes = bytes;
        this.unindex = unindex;
    }

    public byte[] getRow() {
        return row;
    }


    public List<byte[]> getTerms() {
        return terms;
    }

    public int getBytes() {
        return bytes;
    }

    public boolean isUnindex() {
        return unindex;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * terms is only the starting capacity of the term list, not a limit.
     */
    public static Builder builder(int terms) {
        return new Builder(terms);
    }

    public static class Builder {

        private byte[] row;
        private List<byte[]> terms;
        private int bytes;
        private boolean unindex = false;

        private Builder() {
            terms = new ArrayList<>();
        }

        private Builder(int terms) {
            this.terms = new ArrayList<>(terms);
        }

        /**
         * Allocates a new list instead of clearing the old one, so a request already built keeps
         * its terms; unindex keeps its current value.
         */
        public Builder reset() {
            row = null;
            terms = new ArrayList<>();
            bytes = 0;
            return this;
        }

        public byte[] getRow() {
            return row;
        }

        public boolean isEmpty() {
            return terms.size() == 0;
        }

        public Builder setRow(byte[] row) {
            Preconditions.checkArgument(row != null && row.length > 0, "RowKey is empty");
            this.row = row;
            return this;
        }

        public Builder setUnindex(boolean unindex){
            this.unindex = unindex;
            return this;
        }

        /**
         * Each encoded term must be 1 to 32766 bytes long; a 40000-byte term throws
         * IllegalArgumentException and nothing is added or counted.
         */
        public Builder addTerm(Term term) {
            Preconditions.checkNotNull(term);
            Preconditions.checkArgument(!StringUtils.isEmpty(term.getField()));
            byte[] termBytes = term.toBytes();
            int tl = termBytes.length;
            Preconditions.checkArgument(tl > 0, "Term is empty");
            Preconditions.checkArgument(tl < 32767, "Term length " + tl + " is exceeding the maximum length 32767");
            this.terms.add(termBytes);
            bytes += tl;
            return this;
        }

        /**
         * Requires a row and between 1 and 32766 terms.
         */
        public IndexRequest build() {
            Preconditions.checkNotNull(row);
            int termCount = terms.size();
            Preconditions.checkArgument(termCount > 0, "Terms is empty");
            Preconditions.checkArgument(termCount < 32767, "Terms number " + termCount + "is exceeding the maximum number 32767");
            return new IndexRequest(row, terms, bytes, unindex);
        }
    }
}
