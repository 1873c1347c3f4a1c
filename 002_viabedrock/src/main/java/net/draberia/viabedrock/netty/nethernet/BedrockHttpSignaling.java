/*
 * Carries out the client side of NetherNet signaling over plain HTTP requests to the remote host.
 * connect sends a GET to /v1/join over HTTPS and falls back to plain HTTP when the TLS handshake
 * fails for a reason other than the certificate, then remembers which scheme worked. After
 * setSignalHandler supplies a connection id, sendDescription POSTs the SDP offer, and answer hands
 * a valid SDP reply to that handler as a connect response. One instance serves one connection, the
 * instance lock guards the shared state, and close cancels the request in flight and drops both
 * handlers.
 */
package net.draberia.viabedrock.netty.nethernet;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

import javax.net.ssl.SSLException;

import org.cloudburstmc.netty.channel.nethernet.NetherNetConstants;
import org.cloudburstmc.netty.channel.nethernet.signaling.IceServerInfo;
import org.cloudburstmc.netty.channel.nethernet.signaling.NetherNetClientSignaling;
import org.cloudburstmc.netty.channel.nethernet.signaling.NetherNetSignaling;

public final class BedrockHttpSignaling implements NetherNetClientSignaling {
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    /**
     * One client is shared by all instances and forced to HTTP/1.1; its connect limit matches the
     * 10 second timeout each request gets.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(TIMEOUT).version(HttpClient.Version.HTTP_1_1).build();
    /**
     * A random 64-bit value printed as an unsigned decimal, so it is never negative; it becomes
     * the last path segment of the offer URL.
     */
    private final String localNetworkId = Long.toUnsignedString(ThreadLocalRandom.current().nextLong());
    private InetSocketAddress address;
    private boolean secure;
    private boolean closed;
    private String connectionId;
    private NetherNetSignaling.SignalHandler handler;
    private FailureHandler failure;
    /**
     * Holds only the most recent request, so close can cancel it; each new request overwrites the
     * earlier future.
     */
    private CompletableFuture<?> pending;

    /**
     * No separate candidate messages are sent; the only exchange is the offer POST and its
     * response.
     */
    @Override
    public boolean usesTrickleIce() {
        return false;
    }

    @Override
    public synchronized CompletableFuture<List<IceServerInfo>> connect(final SocketAddress remoteAddress) {
        // An address set by an earlier call marks the instance as used, so a second connect fails
        // instead of reusing it.
        if (this.closed || this.address != null) return CompletableFuture.failedFuture(new IllegalStateException("Create HTTP signaling for each connection"));
        if (!(remoteAddress instanceof final InetSocketAddress endpoint)) return CompletableFuture.failedFuture(new IllegalArgumentException("HTTP signaling requires an internet socket address"));

        this.address = endpoint;
        // handle maps both outcomes to a future and thenCompose flattens it, which lets the
        // fallback probe itself run asynchronously.
        return this.probe(true).<CompletableFuture<List<IceServerInfo>>>handle((response, throwable) -> {
            if (throwable == null) return this.acceptProbe(response, true);

            final Throwable cause = unwrap(throwable);
            // Certificate errors and non-TLS failures, such as a refused connection, end the
            // attempt; only other SSLExceptions retry over plain HTTP.
            if (!plaintextFallback(cause)) return CompletableFuture.failedFuture(cause);
            return this.probe(false).thenCompose(fallback -> this.acceptProbe(fallback, false));
        }).thenCompose(Function.identity());
    }

    /**
     * Fetches the same /v1/join resource with its body, using connect's HTTPS-then-HTTP rule,
     * without needing an instance.
     */
    public static CompletableFuture<HttpResponse<String>> requestJoinInfo(final InetSocketAddress address) {
        return joinInfo(address, true).<CompletableFuture<HttpResponse<String>>>handle((response, throwable) -> {
            if (throwable == null) return CompletableFuture.completedFuture(response);

            final Throwable cause = unwrap(throwable);
            if (!plaintextFallback(cause)) return CompletableFuture.failedFuture(cause);
            return joinInfo(address, false);
        }).thenCompose(Function.identity());
    }

    private static CompletableFuture<HttpResponse<String>> joinInfo(final InetSocketAddress address, final boolean secure) {
        final HttpRequest request = HttpRequest.newBuilder(uri(address, secure, "/v1/join"))
                .timeout(TIMEOUT)
                .header("Accept", "application/json")
                .GET()
                .build();
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Example: a handshake SSLException whose cause chain holds a CertificateException returns
     * false, so no plaintext retry happens.
     */
    private static boolean plaintextFallback(final Throwable cause) {
        return cause instanceof SSLException && !certificateFailure(cause);
    }

    private synchronized CompletableFuture<HttpResponse<Void>> probe(final boolean secure) {
        if (this.closed) return CompletableFuture.failedFuture(new IllegalStateException("HTTP signaling is closed"));

        final HttpRequest request = HttpRequest.newBuilder(uri(this.address, secure, "/v1/join"))
                .timeout(TIMEOUT)
                .header("Accept", "application/json")
                .GET()
                .build();
        // The body is discarded because acceptProbe needs only the status code.
        final CompletableFuture<HttpResponse<Void>> future = HTTP.sendAsync(request, HttpResponse.BodyHandlers.discarding());
        this.pending = future;
        return future;
    }

    private synchronized CompletableFuture<List<IceServerInfo>> acceptProbe(final HttpResponse<?> response, final boolean secure) {
        if (this.closed) return CompletableFuture.failedFuture(new IllegalStateException("HTTP signaling is closed"));
        // Integer division checks the status class: 204 gives 2 and passes, while 301 gives 3 and
        // fails.
        if (response.statusCode() / 100 != 2) return CompletableFuture.failedFuture(new ConnectException("NetherNet capability check returned HTTP " + response.statusCode()));
        // Stored so that sendDescription uses the scheme the probe succeeded with.
        this.secure = secure;
        // The answer comes back in the HTTP response, so no ICE servers are offered.
        return CompletableFuture.completedFuture(List.of());
    }

    @Override
    public synchronized void sendDescription(final String targetNetworkId, final String description) {
        // After close, the offer is dropped silently instead of throwing.
        if (this.closed) return;
        // Requires connect and setSignalHandler to have run first.
        if (this.address == null || this.connectionId == null) throw new IllegalStateException("Connect and register a signal handler before sending an offer");

        final HttpRequest request = HttpRequest.newBuilder(uri(this.address, this.secure, "/v1/join/" + this.localNetworkId))
                .timeout(TIMEOUT)
                .header("Content-Type", "application/sdp")
                .header("Accept", "application/sdp")
                .POST(HttpRequest.BodyPublishers.ofString(description))
                .build();
        final CompletableFuture<HttpResponse<String>> future = HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString());
        this.pending = future;
        // answer runs on the completing thread and takes the instance lock, so it sees any close
        // or handler change made in the meantime.
        future.whenComplete(this::answer);
    }

    private synchronized void answer(final HttpResponse<String> response, final Throwable throwable) {
        if (this.closed) return;
        if (throwable != null) {
            this.fail("NetherNet signaling failed: " + unwrap(throwable).getClass().getSimpleName());
            return;
        }
        if (response.statusCode() / 100 != 2) {
            this.fail("NetherNet offer returned HTTP " + response.statusCode());
            return;
        }
        // Accepts an SDP version line ending in either CRLF or bare LF; any other body, including
        // an empty one, counts as a failure.
        if (!response.body().startsWith("v=0\r\n") && !response.body().startsWith("v=0\n")) {
            this.fail("NetherNet signaling did not return an SDP answer");
            return;
        }
        // If the handler was removed, the valid answer is dropped without any failure being
        // reported.
        if (this.handler != null) this.handler.onSignal(NetherNetConstants.buildSignalConnectResponse(this.connectionId, response.body()));
    }

    /**
     * Not synchronized itself, because its only caller, answer, already holds the lock.
     */
    private void fail(final String reason) {
        if (this.failure != null) this.failure.onFailure(reason);
    }

    private static URI uri(final InetSocketAddress address, final boolean secure, final String path) {
        final String host = !secure && !address.isUnresolved()
            ? address.getAddress().getHostAddress()
            : address.getHostString();
        return URI.create((secure ? "https://" : "http://") + (host.contains(":") ? "[" + host + "]" : host) + ":" + address.getPort() + path);
    }

    private static boolean certificateFailure(final Throwable throwable) {
        // Walks the whole cause chain, since a certificate error may be nested inside the
        // SSLException.
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            if (cause instanceof CertificateException || cause instanceof CertPathValidatorException) return true;
        }
        return false;
    }

    private static Throwable unwrap(final Throwable throwable) {
        // The async client's failures can arrive wrapped in CompletionException; the inner cause
        // is what the fallback check and the error messages inspect.
        return throwable instanceof CompletionException && throwable.getCause() != null ? throwable.getCause() : throwable;
    }

    @Override
    public synchronized void setSignalHandler(final String connectionId, final NetherNetSignaling.SignalHandler handler) {
        // A new id replaces the previous id and its handler.
        this.connectionId = connectionId;
        this.handler = handler;
    }

    @Override
    public synchronized void removeSignalHandler(final String connectionId) {
        // Clears only the handler; the id stays, so a later sendDescription still passes its
        // check.
        if (connectionId.equals(this.connectionId)) this.handler = null;
    }

    @Override
    public synchronized void setFailureHandler(final FailureHandler handler) {
        this.failure = handler;
    }

    @Override
    public String getLocalNetworkId() {
        return this.localNetworkId;
    }

    @Override
    public synchronized boolean isActive() {
        return !this.closed;
    }

    @Override
    public synchronized void close() {
        this.closed = true;
        this.handler = null;
        this.failure = null;
        // closed is already set before the cancel, so answer returns early when the cancelled
        // future completes.
        if (this.pending != null) this.pending.cancel(true);
    }
}
