/*
 * Runs ticks of each connection's ChunkTracker on that connection's own event loop, repeating with
 * no delay while the tracker reports more work. A shared set marks trackers with a tick queued or
 * running, so repeated calls to run never start a second chain for the same tracker. The chain
 * clears its mark when it stops, fails or cannot be queued.
 */
package net.draberia.viabedrock.protocol.task;

import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;

public class ChunkTrackerTickTask implements Runnable {

    // Trackers that currently have a tick queued on their event loop
    private final Set<ChunkTracker> scheduled = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    @Override
    public void run() {
        for (final UserConnection info : Via.getManager().getConnectionManager().getConnections()) {
            final ChunkTracker chunkTracker = info.get(ChunkTracker.class);
            // add returns false when a chain is already pending for this tracker, which skips it.
            if (chunkTracker == null || !this.scheduled.add(chunkTracker)) {
                continue;
            }
            try {
                info.getChannel().eventLoop().execute(() -> this.tick(info, chunkTracker));
            } catch (final RejectedExecutionException ignored) {
                // Unmarks so a later run can try again.
                this.scheduled.remove(chunkTracker);
            }
        }
    }

    private void tick(final UserConnection info, final ChunkTracker chunkTracker) {
        boolean continued = false;
        try {
            // Stops if the channel closed or the connection now holds a different tracker.
            if (!info.getChannel().isActive() || info.get(ChunkTracker.class) != chunkTracker) {
                return;
            }
            if (chunkTracker.tick()) {
                try {
                    // A zero-delay reschedule returns control to the event loop between ticks, and
                    // the mark stays set for the next tick.
                    info.getChannel().eventLoop().schedule(() -> this.tick(info, chunkTracker), 0, TimeUnit.NANOSECONDS);
                    continued = true;
                } catch (final RejectedExecutionException ignored) {
                    // Event loop is shutting down
                }
            }
        } catch (final Throwable e) {
            // Any failure kicks the connection; the finally block still unmarks the tracker.
            BedrockProtocol.kickForIllegalState(info, "Error ticking chunk tracker. See console for details.", e);
        } finally {
            if (!continued) {
                this.scheduled.remove(chunkTracker);
            }
        }
    }

}
