/*
 * Collects what one upload cycle learnt; apply copies only correctly typed server settings, so a
 * null field means the server said nothing about it.
 */
package com.ralbedex.app;

import org.json.JSONObject;

/** What one upload cycle learnt for the session key: whether a batch went through, and the server's settings. */
public final class SyncResult {
    public boolean succeeded;
    /** The server's "trackingEnabled", null when it sent none. */
    public Boolean serverEnabled;
    /** The server's "intervalMinutes", null when it sent none. */
    public Integer serverInterval;

    /** Takes the settings from a server reply; a null body or one without them changes nothing. */
    public void apply(JSONObject reply) {
        if (reply == null) return;
        Object enabled = reply.opt("trackingEnabled");
        // A string such as "true" is ignored: only a JSON boolean counts.
        if (enabled instanceof Boolean) serverEnabled = (Boolean) enabled;
        Object interval = reply.opt("intervalMinutes");
        // A fractional value is truncated, e.g. 7.9 becomes 7.
        if (interval instanceof Number) serverInterval = ((Number) interval).intValue();
    }
}
