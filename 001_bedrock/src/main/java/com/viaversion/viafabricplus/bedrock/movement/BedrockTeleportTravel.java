/*
 * Holds two kinds of state: a per-instance teleport flag and a static set of chunk columns shared
 * by all instances. The flag is set by `markTeleported` and reset in a `finally` after each
 * `runTick`, so `skipsTravel` stays true for exactly one tick run; `capture` lets replay save and
 * restore it. The column set applies to a single level, held weakly, and is wiped whenever a
 * column arrives for a different level. `waitsForChunk` reads both the client chunk source and
 * this set.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.ref.WeakReference;

import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.draberia.viabedrock.api.model.ChunkColumnState;

/// Tracks whether travel is skipped for the tick after a teleport, and which chunk columns the
/// Bedrock side reports as loaded for the current level.
public final class BedrockTeleportTravel {

    /**
     * Keys come from `ChunkPos.pack`, and entries only count while `columnLevel` still points at
     * the same level.
     */
    private static final LongSet BEDROCK_COLUMNS = new LongOpenHashSet();
    /**
     * Held weakly so a dropped level is not kept alive; once cleared, the reference never matches
     * a live level, so every lookup returns false.
     */
    private static WeakReference<Level> columnLevel = new WeakReference<>(null);

    private boolean teleported;

    public void markTeleported() {
        teleported = true;
    }

    public boolean skipsTravel() {
        return teleported;
    }

    /**
     * True only when neither the client chunk source nor the Bedrock column set has the player's
     * column; for example, block x -1 maps to chunk x -1.
     */
    public static boolean waitsForChunk(final Entity player) {
        final int chunkX = SectionPos.blockToSectionCoord(player.getBlockX());
        final int chunkZ = SectionPos.blockToSectionCoord(player.getBlockZ());
        return !player.level().getChunkSource().hasChunk(chunkX, chunkZ)
            && !hasBedrockColumn(player.level(), chunkX, chunkZ);
    }

    public static boolean hasBedrockColumn(final Level level, final int chunkX, final int chunkZ) {
        return columnLevel.get() == level && BEDROCK_COLUMNS.contains(ChunkPos.pack(chunkX, chunkZ));
    }

    public static void acceptColumn(final Level level, final ChunkColumnState column) {
        // Switching levels empties the set first, so columns from the previous level are never
        // reported for the new one.
        if (columnLevel.get() != level) {
            clearColumns();
            columnLevel = new WeakReference<>(level);
        }
        if (column.loaded()) {
            BEDROCK_COLUMNS.add(ChunkPos.pack(column.chunkX(), column.chunkZ()));
        } else {
            BEDROCK_COLUMNS.remove(ChunkPos.pack(column.chunkX(), column.chunkZ()));
        }
    }

    public static void clearColumns() {
        BEDROCK_COLUMNS.clear();
        columnLevel = new WeakReference<>(null);
    }

    /**
     * Resetting in `finally` clears the flag even when the tick throws, so a teleport never skips
     * more than one tick.
     */
    public void runTick(final Runnable tick) {
        try {
            tick.run();
        } finally {
            teleported = false;
        }
    }

    public void capture(final PhysicalState.Builder builder) {
        builder.capture(Field.TELEPORTED, teleported, value -> teleported = value);
    }

    private enum Field {
        TELEPORTED
    }
}
