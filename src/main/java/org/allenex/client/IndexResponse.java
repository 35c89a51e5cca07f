/*
 * Result of an index write: every success shares one preallocated instance, while each failure
 * gets a new one wrapping its IndexException.
 */
package org.allenex.client;

public class IndexResponse extends ActionResponse {

    private static final IndexResponse NORMAL_RESPONSE = new IndexResponse();

    IndexResponse() {
    }

    IndexResponse(IndexException exception) {
        super(exception);
    }

    public static IndexResponse failureResponse(IndexException exception) {
        return new IndexResponse(exception);
    }

    public static IndexResponse normalResponse() {
        return NORMAL_RESPONSE;
    }
}
