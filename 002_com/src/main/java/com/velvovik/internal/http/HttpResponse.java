/*
 * Holds an HTTP status code with an optional body and error, and parses the body as JSON on
 * demand. The shorter constructors fill the body and error with null.
 */
package com.velvovik.internal.http;

import androidx.annotation.Nullable;

import kotlin.text.Charsets;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class HttpResponse {

    public final int statusCode;
    public final byte[] body;
    public final Throwable error;

    public HttpResponse(int statusCode,
                        @Nullable byte[] body,
                        @Nullable Throwable error) {
        this.statusCode = statusCode;
        this.body = body;
        this.error = error;
    }

    public HttpResponse(int statusCode, @Nullable byte[] body) {
        this(statusCode, body, null);
    }

    public HttpResponse(int statusCode) {
        this(statusCode, null, null);
    }

    @Nullable
    public final JSONObject toJsonObject() {
        byte[] body = this.body;
        // A missing body gives null, while an empty body gives an empty object.
        if (body == null) return null;
        try {
            if (body.length == 0) return new JSONObject();
            Object obj = new JSONTokener(new String(body, Charsets.UTF_8)).nextValue();
            // Only the first JSON value is read; a non-object value such as [1,2] is wrapped as
            // {"data":[1,2]}.
            return obj instanceof JSONObject ? (JSONObject) obj : new JSONObject().put("data", obj);
        } catch (Throwable ignore) {
            // Any parse or decoding failure gives null instead of throwing.
            return null;
        }
    }
}
