package org.allenex.json;

import java.util.List;

/**
 * The JSON body of the index service's answer to a LemonTable query.
 */
public class Results {
    private int count;
    private List<Integer> failureShard;
    private long queryContextId;
    private List<Result> results;

    public int getCount() {
        return count;
    }

    public List<Integer> getFailureShard() {
        return failureShard;
    }

    public long getQueryContextId() {
        return queryContextId;
    }

    public List<Result> getResults() {
        return results;
    }

    /**
     * One entity row: its key in hex and its columns.
     */
    public static class Result {
        private String row;
        private List<KeyValue> columns;

        public String getRow() {
            return row;
        }

        public List<KeyValue> getColumns() {
            return columns;
        }
    }

    /**
     * A column's family, qualifier and value, as strings.
     */
    public static class KeyValue {
        private String f;
        private String q;
        private String v;

        public String getF() {
            return f;
        }

        public String getQ() {
            return q;
        }

        public String getV() {
            return v;
        }
    }
}
