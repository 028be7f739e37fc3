/*
 * Holds an HTTP status code, raw body and error, and parses the body as JSON on demand.
 */
package com.velvovik.internal.http;

import kotlin.text.Charsets;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class HttpResponse {

    public final int statusCode;
    public final byte[] body;
    public final Throwable error;

    /**
     * The 2 bit of i drops the body and the 4 bit drops the error, storing null in their place;
     * other bits change nothing here.
     */
    public HttpResponse(int statusCode, byte[] body, Throwable error, int i) {
        this.body = ((i & 2) != 0) ? null : body;
        this.error = ((i & 4) != 0) ? null : error;
        this.statusCode = statusCode;
    }

    /**
     * Returns null for a missing body or any parse failure, and an empty object for an empty body.
     */
    public final JSONObject toJsonObject() {
        if (body == null) return null;
        try {
            if (body.length == 0) return new JSONObject();
            JSONTokener tokener = new JSONTokener(new String(body, Charsets.UTF_8));
            Object value = tokener.nextValue();
            // Non-object JSON values are wrapped under the "data" key
            return value instanceof JSONObject ? (JSONObject) value : new JSONObject().put("data", value);
        } catch (Throwable e) {
            return null;
        }
    }
}
