/*
 * Keeps the client's view of world clocks from two sources. One is a legacy overworld time set
 * through setLegacyTime and advanced by game time. The other is packet clocks: a registry names
 * clock ids, later syncs update them by id, and their time advances by client ticks. While the
 * legacy clock is set it answers overworld queries; any packet update for the overworld drops it,
 * and setLegacyTime in turn drops packet overworld samples. Every returned update passes through
 * resolve, so an overworld clock reads as paused while the daylight cycle is off.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.exception.InformativeException;
import com.viaversion.viaversion.util.Key;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

public class WorldClockTracker implements StorableObject {

    /**
     * Packet mode ids, read as the first unsigned var int; any other value reads nothing more and
     * yields an empty list.
     */
    private static final int SYNC_STATE = 0;
    private static final int INITIALIZE_REGISTRY = 1;
    /**
     * Caps both the clock count and each clock's marker count in one packet.
     */
    private static final int MAX_CLOCKS = 256;

    /**
     * Id to name, filled only by a registry packet; sync entries whose id is absent here are read
     * and dropped.
     */
    private final Map<Long, String> clockNames = new HashMap<>();
    /**
     * Latest sample per id; insertion order sets the order of currentClocks and which overworld
     * clock overworldTime finds first.
     */
    private final Map<Long, ClockSample> clocks = new LinkedHashMap<>();
    /**
     * Non-null only between setLegacyTime and the next packet update naming the overworld; while
     * set it takes precedence in updateDayCycle and overworldTime.
     */
    private LegacyClock legacyOverworld;
    private boolean daylightCycle = true;

    public void setLegacyTime(final long gameTime, final long time, final boolean daylightCycle) {
        // Drops packet-fed overworld samples so they cannot compete with the legacy clock; the id
        // stays in clockNames so a later sync can bring it back.
        this.clocks.values().removeIf(clock -> Key.namespaced(clock.wireUpdate().name()).equals("minecraft:overworld"));
        this.legacyOverworld = new LegacyClock(gameTime, time, daylightCycle);
        this.daylightCycle = daylightCycle;
    }

    public Optional<ClockUpdate> updateDayCycle(final long gameTime, final int clientTick, final boolean daylightCycle) {
        if (this.legacyOverworld != null) {
            this.daylightCycle = daylightCycle;
            // Legacy path: only a change in the running state emits an update.
            if (this.legacyOverworld.running() == daylightCycle) {
                return Optional.empty();
            }

            // Example: time 1000 stored at game time 50 and running; at game time 80 with the
            // cycle turned off this gives 1030, stored as stopped and sent as paused. A stopped
            // clock, or a game time behind the stored one, adds nothing.
            final long projected = this.legacyOverworld.time() + (this.legacyOverworld.running() ? Math.max(0, gameTime - this.legacyOverworld.gameTime()) : 0);
            this.setLegacyTime(gameTime, projected, daylightCycle);
            return Optional.of(new ClockUpdate("minecraft:overworld", projected, !daylightCycle));
        }

        if (this.daylightCycle == daylightCycle) {
            return Optional.empty();
        }

        // If several overworld samples exist, all are re-based and the last in map order is
        // returned.
        ClockUpdate changed = null;
        for (final Map.Entry<Long, ClockSample> entry : this.clocks.entrySet()) {
            final ClockSample sample = entry.getValue();
            if (!Key.namespaced(sample.wireUpdate().name()).equals("minecraft:overworld")) {
                continue;
            }

            // Re-base the sample at the current tick before the day cycle state changes
            final ClockUpdate current = this.project(sample, clientTick);
            // Keeps the wire paused flag, not the projected one, so resolve can apply the
            // day-cycle pause afresh once the flag changes.
            changed = new ClockUpdate(sample.wireUpdate().name(), current.time(), sample.wireUpdate().paused());
            entry.setValue(new ClockSample(changed, clientTick));
        }

        // Must follow the re-basing: project used the old state, so ticks elapsed before the
        // toggle count under it, while resolve below reports paused for the new state.
        this.daylightCycle = daylightCycle;
        return changed != null ? Optional.of(this.resolve(changed, 0)) : Optional.empty();
    }

    public List<ClockUpdate> readUpdates(final PacketWrapper wrapper) throws InformativeException {
        return this.readUpdates(wrapper, 0);
    }

    public List<ClockUpdate> readUpdates(final PacketWrapper wrapper, final int clientTick) throws InformativeException {
        final int type = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
        final List<ClockUpdate> updates = new ArrayList<>();

        if (type == INITIALIZE_REGISTRY) {
            // A registry replaces all known clocks, including ids it no longer lists.
            this.clockNames.clear();
            this.clocks.clear();
            final int count = readCount(wrapper);
            for (int i = 0; i < count; i++) {
                final long id = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
                final String name = wrapper.read(BedrockTypes.STRING);
                final int time = wrapper.read(BedrockTypes.VAR_INT);
                final boolean paused = wrapper.read(Types.BOOLEAN);
                final ClockUpdate update = new ClockUpdate(name, time, paused);
                this.clockNames.put(id, name);
                this.clocks.put(id, new ClockSample(update, clientTick));
                // Zero elapsed: the time is the wire time, but the paused flag already reflects
                // the daylight cycle.
                updates.add(this.resolve(update, 0));

                // Time markers are read but not tracked
                final int markerCount = readCount(wrapper);
                // Each marker is consumed field by field so reading stays aligned for the next
                // clock; the int follows only when the flag is true.
                for (int j = 0; j < markerCount; j++) {
                    wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
                    wrapper.read(BedrockTypes.STRING);
                    wrapper.read(BedrockTypes.VAR_INT);
                    if (wrapper.read(Types.BOOLEAN)) {
                        wrapper.read(BedrockTypes.INT_LE);
                    }
                }
            }
        } else if (type == SYNC_STATE) {
            final int count = readCount(wrapper);
            for (int i = 0; i < count; i++) {
                final long id = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
                final int time = wrapper.read(BedrockTypes.VAR_INT);
                final boolean paused = wrapper.read(Types.BOOLEAN);
                final String name = this.clockNames.get(id);
                // Unknown ids are skipped after their fields are read, so later entries still
                // parse.
                if (name != null) {
                    final ClockUpdate update = new ClockUpdate(name, time, paused);
                    this.clocks.put(id, new ClockSample(update, clientTick));
                    updates.add(this.resolve(update, 0));
                }
            }
        }

        if (updates.stream().anyMatch(update -> Key.namespaced(update.name()).equals("minecraft:overworld"))) {
            this.legacyOverworld = null;
        }
        return updates;
    }

    /**
     * Legacy time advances by gameTime, packet time by clientTick; empty if neither source has an
     * overworld clock.
     */
    public OptionalLong overworldTime(final long gameTime, final int clientTick) {
        if (this.legacyOverworld != null) {
            return OptionalLong.of(this.legacyOverworld.time() + (this.legacyOverworld.running() ? Math.max(0, gameTime - this.legacyOverworld.gameTime()) : 0));
        }

        for (final ClockUpdate clock : this.currentClocks(clientTick)) {
            if (Key.namespaced(clock.name()).equals("minecraft:overworld")) {
                return OptionalLong.of(clock.time());
            }
        }
        return OptionalLong.empty();
    }

    public List<ClockUpdate> currentClocks(final int clientTick) {
        return this.clocks.values().stream().map(sample -> this.project(sample, clientTick)).toList();
    }

    private ClockUpdate project(final ClockSample sample, final int clientTick) {
        // Elapsed ticks since the sample, clamped at zero; the long cast keeps the subtraction
        // from overflowing. Example: time 6000 sampled at tick 100, queried at tick 120, gives
        // 6020 unless paused.
        return this.resolve(sample.wireUpdate(), Math.max(0, (long) clientTick - sample.clientTick()));
    }

    private ClockUpdate resolve(final ClockUpdate update, final long elapsed) {
        // An overworld clock counts as paused whenever the daylight cycle is off, even if the wire
        // said running; other clocks follow only their wire flag.
        final boolean paused = update.paused() || !this.daylightCycle && Key.namespaced(update.name()).equals("minecraft:overworld");
        return new ClockUpdate(update.name(), update.time() + (paused ? 0 : elapsed), paused);
    }

    private static int readCount(final PacketWrapper wrapper) throws InformativeException {
        final int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
        // Exceeding the cap throws IllegalArgumentException rather than InformativeException.
        if (count > MAX_CLOCKS) {
            throw new IllegalArgumentException("Too many world clocks or time markers: " + count);
        }
        return count;
    }

    public record ClockUpdate(String name, long time, boolean paused) {
    }

    private record LegacyClock(long gameTime, long time, boolean running) {
    }

    /**
     * Wire state plus the client tick it arrived at, from which project derives the current time.
     */
    private record ClockSample(ClockUpdate wireUpdate, int clientTick) {
    }

}
