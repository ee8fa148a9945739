/*
 * Sends a request whose body is a caller-supplied string encoded as UTF-8 and always labelled as
 * JSON; the parent string request handles the response.
 */
package com.android.volley.toolbox;

import com.android.volley.Response;

import java.nio.charset.StandardCharsets;

/**
 * A string request that sends a body (UTF-8 JSON) with its method.
 */
public class StringRequestWithBody extends StringRequest {
    private final String body;

    public StringRequestWithBody(int method, String url, String body, Response.Listener<String> listener,
                                 Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.body = body;
    }

    @Override
    public byte[] getBody() {
        // A null body gives null rather than an empty array.
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }
}
