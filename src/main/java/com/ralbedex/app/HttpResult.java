/*
 * Lets callers branch on the status code and then read the raw body or the parsed JSON of one
 * request.
 */
package com.ralbedex.app;

import org.json.JSONObject;

/** The answer to one POST: the status code (-1 without one), the body, and the parsed JSON of a 2xx body. */
public final class HttpResult {
    public int code;
    public String body;
    public JSONObject json;
}
