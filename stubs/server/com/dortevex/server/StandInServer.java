// Stand-in for the app's server, which cannot be had. It answers the app's client
// (com.dortevex.xmj.api.ServiceApi) on 127.0.0.1 from an in-memory store loaded from
// stubs/server/seed.json.
package com.dortevex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves {@code POST /<method name>}: the handler of that name computes the answer from the store
 * and the request. An unknown method gets HTTP 404. Requests are handled one at a time on the
 * server's own thread, so the store needs no locking.
 */
public class StandInServer {

    private static final File SEED = new File("stubs/server/seed.json");

    private final HttpServer mServer;
    private final Map<String, Handler> mHandlers = new HashMap<>();

    private StandInServer(HttpServer server, Store store) throws org.json.JSONException {
        mServer = server;
        new UserHandlers(store).register(mHandlers);
        new AccountHandlers(store, server).register(mHandlers);
        new RentHandlers(store).register(mHandlers);
        new HomeHandlers(store).register(mHandlers);

        // Orders and faults
        new OrderHandlers(store, server).register(mHandlers);
        new FaultHandlers(store, server).register(mHandlers);

        // Publishing
        new PublishingHandlers(store).register(mHandlers);

        // Wallet, points and red envelopes
        new WalletHandlers(store).register(mHandlers);

        // Phone holders
        new HolderHandlers(store, server).register(mHandlers);

        // Investors
        new InvestorHandlers(store).register(mHandlers);

        // Places and devices
        new PlacesHandlers(store, server).register(mHandlers);

        // Factory
        new FactoryHandlers(store).register(mHandlers);

        // Life and esptouch
        new LifeHandlers().register(server);

        // Chat and friends
        new ChatHandlers(store).register(mHandlers);

        server.createContext("/", this::serve);
    }

    /** Starts on 127.0.0.1 at the given port, 0 for any free one. */
    public static StandInServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInServer standIn = new StandInServer(server, Store.load(SEED));
        server.start();
        return standIn;
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        System.out.println("Server stand-in runs on http://127.0.0.1:" + server.port() + "/");
    }

    private void serve(HttpExchange exchange) throws IOException {
        Handler handler = mHandlers.get(exchange.getRequestURI().getPath().substring(1));
        int status = 200;
        JSONObject answer;
        try {
            if (handler == null) {
                status = 404;
                answer = Handler.refuse(404, "No such method: " + exchange.getRequestURI().getPath());
            } else {
                answer = handler.handle(new Request(exchange));
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = Handler.refuse(500, String.valueOf(e));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
