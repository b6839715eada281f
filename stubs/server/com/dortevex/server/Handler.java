// Stand-in for the app's server, which cannot be had: one method of it.
package com.dortevex.server;

import org.json.JSONObject;

import java.util.Map;

/** One server method: computes the answer to a request from the store. */
interface Handler {

    JSONObject handle(Request request) throws Exception;

    /** An answer with code 200, for the handler to add the fields its callers read. */
    static JSONObject ok() {
        return new JSONObject(Map.of("code", 200));
    }

    static JSONObject refuse(int code, String message) {
        return new JSONObject(Map.of("code", code, "message", message));
    }
}
