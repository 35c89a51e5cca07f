/*
 * Holds the row keys returned by an action, or a failure that carries an exception and no key
 * list. For failures the list is null. size, contains and iterator treat that as empty, while
 * keys() returns the null itself.
 */
package org.allenex.client;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.allenex.common.Bytes;
import org.allenex.exceptions.ActionException;

public class KeyList extends ActionResponse implements Iterable<byte[]> {

    /**
     * Shared empty result handed out by emptyResponse.
     */
    private static final KeyList EMPTY_LIST = new KeyList(Lists.newArrayList());

    private List<byte[]> keys;

    KeyList(List<byte[]> keys) {
        this.keys = keys;
    }

    KeyList(String message, IOException exception) {
        withRemoteException(message, exception);
    }

    @Override
    public Iterator<byte[]> iterator() {
        // Empty for failure responses, which hold no key list.
        if (keys == null) {
            return Collections.emptyIterator();
        }
        return keys.iterator();
    }

    public List<byte[]> keys() {
        return keys;
    }

    public int size() {
        if (keys == null) {
            return 0;
        }
        return keys.size();
    }

    /**
     * Linear scan comparing contents, so a different array with the same bytes counts as present;
     * each call costs time proportional to the list size.
     */
    public boolean contains(byte[] key) {
        if (keys == null) {
            return false;
        }
        for (byte[] k : keys) {
            if (Bytes.equals(key, k)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the message in a local exception when there is no IOException to attach.
     */
    static KeyList failureResponse(String message) {
        return new KeyList(message, ActionException.localException(message));
    }

    static KeyList failureResponse(String message, IOException exception) {
        return new KeyList(message, exception);
    }

    static KeyList normalResponse(List<byte[]> keys) {
        return new KeyList(keys);
    }

    static KeyList emptyResponse() {
        return EMPTY_LIST;
    }
}
