package com.viaversion.viafabricplus.bedrock.servers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.draberia.minecraftauth.bedrock.BedrockAuthManager;

/**
 * The featured Bedrock servers and their player counts, read from the catalogue service named by
 * the system property {@value #PROPERTY} (for example http://localhost:8080). Without the
 * property every request fails, so the servers screen shows its failed entry.
 */
public final class BedrockServerCatalog {
    public static final String PROPERTY = "bedrock.serverCatalog";
    private static final Duration TIMEOUT = Duration.ofSeconds(5);
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    private BedrockServerCatalog() {
    }

    /**
     * GET /servers: a JSON array of servers, asked for on behalf of the account.
     */
    public static CompletableFuture<List<Server>> load(final BedrockAuthManager account) {
        return request("/servers", account).thenApply(body -> {
            final List<Server> servers = new ArrayList<>();
            for (final JsonElement element : JsonParser.parseString(body).getAsJsonArray()) {
                servers.add(Server.of(element.getAsJsonObject()));
            }
            return List.copyOf(servers);
        });
    }

    /**
     * GET /counts: an object of player counts by experience id.
     */
    public static CompletableFuture<Map<String, Integer>> playerCounts(final BedrockAuthManager account) {
        return request("/counts", account).thenApply(body -> {
            final Map<String, Integer> counts = new HashMap<>();
            JsonParser.parseString(body).getAsJsonObject().entrySet().forEach(entry -> counts.put(entry.getKey(), entry.getValue().getAsInt()));
            return Map.copyOf(counts);
        });
    }

    private static CompletableFuture<String> request(final String path, final BedrockAuthManager account) {
        final String catalog = System.getProperty(PROPERTY);
        if (catalog == null || catalog.isBlank()) {
            return CompletableFuture.failedFuture(new IOException("No Bedrock server catalogue set (-D" + PROPERTY + ")"));
        }
        final HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(catalog + path)).timeout(TIMEOUT).header("X-Bedrock-Xuid", account.getXuid()).GET().build();
        } catch (final IllegalArgumentException exception) {
            return CompletableFuture.failedFuture(exception);
        }
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            if (response.statusCode() / 100 != 2) {
                throw new IllegalStateException("Bedrock server catalogue answered HTTP " + response.statusCode());
            }
            return response.body();
        });
    }

    /**
     * One catalogue entry. A server without a host is joined through its experience id only, and
     * has no status to ping.
     */
    public record Server(
        String id,
        String name,
        String creator,
        String description,
        String icon,
        String banner,
        String newsTitle,
        String news,
        boolean featured,
        String experienceId,
        String host,
        int port
    ) {
        public boolean hasAddress() {
            return !this.host.isBlank() && this.port > 0 && this.port <= 0xFFFF;
        }

        /**
         * Id and name are required; every other field defaults to empty, false or 0.
         */
        static Server of(final JsonObject json) {
            return new Server(
                json.get("id").getAsString(),
                json.get("name").getAsString(),
                string(json, "creator"),
                string(json, "description"),
                string(json, "icon"),
                string(json, "banner"),
                string(json, "newsTitle"),
                string(json, "news"),
                json.has("featured") && json.get("featured").getAsBoolean(),
                string(json, "experienceId"),
                string(json, "host"),
                json.has("port") ? json.get("port").getAsInt() : 0
            );
        }

        private static String string(final JsonObject json, final String key) {
            return json.has(key) ? json.get(key).getAsString() : "";
        }
    }
}
