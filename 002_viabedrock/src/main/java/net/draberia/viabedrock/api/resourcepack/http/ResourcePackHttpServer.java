package net.draberia.viabedrock.api.resourcepack.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves converted packs over HTTP to the Java client on this machine, so the client downloads
 * them as server resource packs. Bound to the loopback address only, on a free port.
 */
public final class ResourcePackHttpServer {

    private final HttpServer server;
    private final String baseUrl;
    private final Map<String, ConvertedResourcePackCache.Pack> served = new ConcurrentHashMap<>();

    public ResourcePackHttpServer() throws IOException {
        final InetAddress loopback = InetAddress.getLoopbackAddress();
        this.server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        this.server.createContext("/", this::handle);
        this.server.setExecutor(Executors.newSingleThreadExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "ViaBedrock Resource Pack Server");
            thread.setDaemon(true);
            return thread;
        }));
        this.server.start();
        final String host = loopback.getHostAddress().contains(":") ? "[" + loopback.getHostAddress() + "]" : loopback.getHostAddress();
        this.baseUrl = "http://" + host + ":" + this.server.getAddress().getPort() + "/";
    }

    /**
     * Serves the pack and gives the URL the client downloads it from.
     */
    public String serve(final ConvertedResourcePackCache.Pack pack) {
        this.served.put(pack.id(), pack);
        return this.baseUrl + pack.id() + ".zip";
    }

    /**
     * The pack served at the URL, or null if the URL is not one of this server's.
     */
    public ConvertedResourcePackCache.Pack getServedPack(final String url) {
        if (!url.startsWith(this.baseUrl) || !url.endsWith(".zip")) {
            return null;
        }
        return this.served.get(url.substring(this.baseUrl.length(), url.length() - 4));
    }

    public void stop() {
        this.server.stop(0);
        ((ExecutorService) this.server.getExecutor()).shutdown();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            final URI uri = exchange.getRequestURI();
            final ConvertedResourcePackCache.Pack pack = exchange.getRequestMethod().equals("GET") ? this.getServedPack(this.baseUrl + uri.getPath().substring(1)) : null;
            if (pack == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, pack.size());
            try (final OutputStream body = exchange.getResponseBody()) {
                if (pack.bytes() != null) {
                    body.write(pack.bytes());
                } else {
                    Files.copy(pack.path(), body);
                }
            }
        }
    }

}
