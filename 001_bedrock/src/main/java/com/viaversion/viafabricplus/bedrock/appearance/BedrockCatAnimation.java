package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.Map;

import net.draberia.viabedrock.api.model.NativeActorBoundsMessage;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * The animation state one cat keeps for its native renderer: how far it has settled down on a
 * sleeping player, eased over game ticks (0 standing, 1 lying) and handed to the cat's animations
 * as variable.lie_on_player.
 */
public final class BedrockCatAnimation {
    private static final long TICK_NANOS = 50_000_000L;
    private static final float STEP = 0.1F;
    private static final float DEFAULT_WIDTH = 0.6F;
    private static final float DEFAULT_HEIGHT = 0.7F;

    private float previous;
    private float current;
    private long lastTick = System.nanoTime();

    /**
     * The box around the cat in which a sleeping player makes it lie down: its own box grown by one
     * block on every side. Without a bounds message the cat's default size is used.
     */
    public static Bounds playerSearchBounds(final Position3f position, final NativeActorMessage.Snapshot snapshot, final NativeActorBoundsMessage bounds) {
        final float scale = snapshot.scale() > 0F ? snapshot.scale() : 1F;
        final float width = (bounds == null || bounds.width() == null ? DEFAULT_WIDTH : bounds.width()) * scale;
        final float height = (bounds == null || bounds.height() == null ? DEFAULT_HEIGHT : bounds.height()) * scale;
        return new Bounds(position.x() - width / 2 - 1, position.y() - 1, position.z() - width / 2 - 1,
            position.x() + width / 2 + 1, position.y() + height + 1, position.z() + width / 2 + 1);
    }

    /**
     * Without a snapshot the cat is not a native actor yet and stands.
     */
    public synchronized Map<String, Float> variables(final NativeActorMessage.Snapshot snapshot, final float partialTick, final boolean lieOnPlayer) {
        final float target = snapshot != null && lieOnPlayer ? 1F : 0F;
        final long now = System.nanoTime();
        // At most one second of ticks is caught up, so a cat seen again after long starts over.
        final long ticks = Math.min(20L, (now - lastTick) / TICK_NANOS);
        for (long tick = 0; tick < ticks; tick++) {
            previous = current;
            current = current < target ? Math.min(target, current + STEP) : Math.max(target, current - STEP);
        }
        lastTick += ticks * TICK_NANOS;
        if (now - lastTick > TICK_NANOS) lastTick = now;
        return Map.of("lie_on_player", previous + (current - previous) * partialTick);
    }

    public record Bounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    }
}
