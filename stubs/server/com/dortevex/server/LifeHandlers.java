// Stand-in for the app's server, which cannot be had: the self-update download, which serves the
// app's own package as built here (target/xmj.ap_) as the APK.
package com.dortevex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/** Serves the APK that HttpConnectService downloads at {@code /download/xmj.apk}. */
final class LifeHandlers {

    private static final File PACKAGE = new File("target/xmj.ap_");

    void register(HttpServer server) {
        server.createContext("/download/xmj.apk", this::apk);
    }

    private void apk(HttpExchange exchange) throws IOException {
        byte[] bytes = Files.readAllBytes(PACKAGE.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
