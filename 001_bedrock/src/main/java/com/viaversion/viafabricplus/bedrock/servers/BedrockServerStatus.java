/*
 * Checks a Bedrock catalog server by sending an HTTP GET to its /v1/join path and reading the JSON
 * reply into a Status with player counts, name, version and round-trip latency. The future ping
 * returns completes with null when the server has no address, the URI cannot be built, the
 * transport fails or times out, the status is not 2xx, the body is blank or the JSON is bad.
 * Callers therefore test for null rather than for an exceptional future. One static HttpClient
 * serves every call.
 */
package com.viaversion.viafabricplus.bedrock.servers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;

public final class BedrockServerStatus {
    /**
     * Bounds both the connect phase and the wait for a response.
     */
    private static final Duration TIMEOUT = Duration.ofMillis(1200);
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(TIMEOUT)
        .build();

    private BedrockServerStatus() {
    }

    public static CompletableFuture<@Nullable Status> ping(final BedrockServerCatalog.Server server) {
        if (!server.hasAddress()) {
            return CompletableFuture.completedFuture(null);
        }
        final URI uri;
        try {
            uri = new URI("http", null, server.host(), server.port(), "/v1/join", null, null);
        } catch (final Exception ignored) {
            return CompletableFuture.completedFuture(null);
        }

        // Taken before sending and read before parse runs, so latency covers the network round
        // trip but not JSON parsing; e.g. 47,900,000 ns elapsed truncates to 47 ms.
        final long start = System.nanoTime();
        final HttpRequest request = HttpRequest.newBuilder(uri).timeout(TIMEOUT).GET().build();
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .handle((response, error) -> {
                // Checks error first: when it is set, response is null and the later checks would
                // throw.
                if (error != null
                    || response.statusCode() / 100 != 2
                    || response.body().isBlank()) {
                    return null;
                }

                try {
                    return parse(response.body(), (System.nanoTime() - start) / 1_000_000L);
                } catch (final IOException ignored) {
                    return null;
                }
            });
    }

    /**
     * A missing field, a non-object body or counts outside 0 ≤ players ≤ maxPlayers (e.g. 12 of
     * 10) all surface as IOException; the name field becomes motd.
     */
    static Status parse(final String body, final long latencyMillis) throws IOException {
        try {
            final JsonObject status = JsonParser.parseString(body).getAsJsonObject();
            final int players = status.get("players").getAsInt();
            final int maxPlayers = status.get("maxPlayers").getAsInt();
            if (players < 0 || maxPlayers < 0 || players > maxPlayers) {
                throw new IllegalArgumentException("Invalid player counts");
            }
            return new Status(
                players,
                maxPlayers,
                latencyMillis,
                status.get("name").getAsString(),
                status.get("version").getAsString()
            );
        } catch (final RuntimeException exception) {
            throw new IOException("Bedrock server sent invalid HTTP status metadata", exception);
        }
    }

    public record Status(
        int players,
        int maxPlayers,
        long latencyMillis,
        String motd,
        String version
    ) {
    }
}
