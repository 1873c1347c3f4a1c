/*
 * Asks a host for NetherNet join info over HTTP and reports whether it answered with a 2xx status
 * within three seconds.
 */
package com.viaversion.viafabricplus.bedrock.protocoltranslator.network;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.draberia.viabedrock.netty.nethernet.BedrockHttpSignaling;

public final class NetherNetHttpProbe {

    private static final Duration TIMEOUT = Duration.ofSeconds(3);

    private NetherNetHttpProbe() {
    }

    public static boolean accepts(final String host, final int port) {
        final CompletableFuture<HttpResponse<String>> request =
            BedrockHttpSignaling.requestJoinInfo(InetSocketAddress.createUnresolved(host, port));
        try {
            // Integer division keeps the status class: 204 / 100 is 2 and passes, 301 / 100 is 3
            // and fails.
            return request.get(TIMEOUT.toMillis(), TimeUnit.MILLISECONDS).statusCode() / 100 == 2;
        } catch (final ExecutionException | TimeoutException ignored) {
            // A failed or slow request is cancelled and reads as not accepting.
            request.cancel(true);
            return false;
        } catch (final InterruptedException ignored) {
            request.cancel(true);
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
