/*
 * Pairs the JSON rows of an upload batch with their stored row ids, so the sender can tell which
 * queued rows a batch covered.
 */
package common;

import org.json.JSONArray;

import java.util.ArrayList;

/** One page of queued rows for upload, with the ids of the rows it holds. */
public final class IdPage {
    public final JSONArray rows = new JSONArray();
    public final ArrayList<Long> ids;

    public IdPage(int capacity) {
        // capacity only presizes the list; it does not limit how many ids can be added.
        this.ids = new ArrayList<>(capacity);
    }
}
