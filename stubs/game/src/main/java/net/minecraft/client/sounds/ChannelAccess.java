// Stand-in for the game's client class ChannelAccess (plain).
package net.minecraft.client.sounds;

import com.google.common.collect.Sets;
import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.jspecify.annotations.Nullable;

public class ChannelAccess {
    private final Set<ChannelHandle> channels = Sets.newIdentityHashSet();
    private final Library library;

    public ChannelAccess(final Library library) {
        this.library = library;
    }

    /**
     * Runs on the calling thread and returns a completed future; the game acquires the channel on
     * its sound executor.
     */
    public CompletableFuture<@Nullable ChannelHandle> createHandle(final Library.Pool pool) {
        final Channel channel = this.library.acquireChannel(pool);
        if (channel == null) return CompletableFuture.completedFuture(null);
        final ChannelHandle handle = new ChannelHandle(channel, pool);
        this.channels.add(handle);
        return CompletableFuture.completedFuture(handle);
    }

    public void clear() {
        this.channels.forEach(ChannelHandle::release);
        this.channels.clear();
    }

    public class ChannelHandle {
        private @Nullable Channel channel;
        private final Library.Pool pool;
        private boolean stopped;

        public ChannelHandle(final Channel channel, final Library.Pool pool) {
            this.channel = channel;
            this.pool = pool;
        }

        public boolean isStopped() {
            return this.stopped;
        }

        /**
         * Runs the task at once, not queued on the sound executor.
         */
        public void execute(final Consumer<Channel> task) {
            if (this.channel != null) task.accept(this.channel);
        }

        public void release() {
            this.stopped = true;
            if (this.channel != null) {
                this.channel.stop();
                this.channel = null;
                ChannelAccess.this.library.releaseChannel(this.pool);
            }
        }
    }
}
