// Stand-in for the app's server, which cannot be had: a request as its handlers read it.
package com.dortevex.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * What ServiceApi sends: form fields, a JSON body with the token in the "token" header, or
 * multipart fields with one "file".
 */
final class Request {

    /** Form fields, or the multipart fields other than the file. */
    final Map<String, String> params = new HashMap<>();
    /** The raw body, text of the JSON ones. */
    final String body;
    String fileName;
    byte[] file;
    private final String mTokenHeader;

    Request(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        body = new String(bytes, StandardCharsets.UTF_8);
        mTokenHeader = exchange.getRequestHeaders().getFirst("token");
        if (type.startsWith("application/x-www-form-urlencoded")) {
            readForm();
        } else if (type.startsWith("multipart/form-data")) {
            readMultipart(bytes, type.substring(type.indexOf("boundary=") + "boundary=".length()));
        }
    }

    String param(String name) {
        return params.get(name);
    }

    /** The "token" header of a JSON call, else the "token" field. */
    String token() {
        return mTokenHeader != null && !mTokenHeader.isEmpty() ? mTokenHeader : params.get("token");
    }

    JSONObject json() throws JSONException {
        return new JSONObject(body);
    }

    private void readForm() {
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
    }

    /** Bytes are read as ISO-8859-1 so that each char is one byte and the file comes back intact. */
    private void readMultipart(byte[] bytes, String boundary) {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            byte[] content = part.substring(headEnd + 4, part.lastIndexOf("\r\n"))
                    .getBytes(StandardCharsets.ISO_8859_1);
            String partFileName = attribute(head, "filename");
            if (partFileName != null) {
                fileName = partFileName;
                file = content;
            } else {
                params.put(attribute(head, "name"), new String(content, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String head, String name) {
        int start = head.indexOf("; " + name + "=\"");
        if (start < 0) {
            return null;
        }
        start += name.length() + 4;
        return head.substring(start, head.indexOf('"', start));
    }
}
