/*
 * Fetches a NetherNet host's join info over HTTP and parses the JSON body into this record.
 * Failures, timeouts, non-2xx statuses and malformed bodies all surface as IOException, while an
 * interrupt is rethrown unchanged after cancelling the request.
 */
package com.viaversion.viafabricplus.bedrock.protocoltranslator.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.draberia.viabedrock.netty.nethernet.BedrockHttpSignaling;

public record NetherNetServerStatus(
    String name,
    String version,
    int protocol,
    int players,
    int maxPlayers
) {

    /**
     * Longer than the probe's three seconds, since a full status reply is wanted.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    public static NetherNetServerStatus query(final String host, final int port) throws IOException, InterruptedException {
        final CompletableFuture<HttpResponse<String>> request =
            BedrockHttpSignaling.requestJoinInfo(InetSocketAddress.createUnresolved(host, port));
        final HttpResponse<String> response;
        try {
            response = request.get(TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
        } catch (final ExecutionException exception) {
            // The cause is unwrapped so callers see the underlying failure.
            throw new IOException("NetherNet status request failed", exception.getCause());
        } catch (final TimeoutException exception) {
            request.cancel(true);
            throw new IOException("NetherNet status request timed out", exception);
        } catch (final InterruptedException exception) {
            request.cancel(true);
            throw exception;
        }
        if (response.statusCode() / 100 != 2) {
            throw new IOException("NetherNet status request failed with HTTP " + response.statusCode());
        }

        try {
            // Bad JSON, a body that is not an object, a missing field or a wrong type each throw a
            // RuntimeException, which the catch below turns into an IOException.
            final JsonObject info = JsonParser.parseString(response.body()).getAsJsonObject();
            return new NetherNetServerStatus(
                info.get("name").getAsString(),
                info.get("version").getAsString(),
                info.get("protocol").getAsInt(),
                info.get("players").getAsInt(),
                info.get("maxPlayers").getAsInt()
            );
        } catch (final RuntimeException exception) {
            throw new IOException("Invalid NetherNet status response", exception);
        }
    }
}
