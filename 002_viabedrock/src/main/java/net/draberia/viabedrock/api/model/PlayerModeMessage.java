/*
 * Snapshots a player's game type, level game type, portal duration and ability layers into State.
 * The message wraps that State with an entity id, two UUIDs, a sequence number, a change flag and
 * an optional PlayerModeTiming, and TYPE moves it over CHANNEL. State.capture builds a State from
 * PlayerAbilities, and State.abilities rebuilds fresh PlayerAbilities from it, so the two convert
 * in both directions. read checks two leading numbers, caps the layer count and rejects trailing
 * bytes. write emits the same fields in the same order.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.draberia.viabedrock.protocol.data.enums.bedrock.SerializedAbilitiesData_SerializedAbilitiesLayer;
import net.draberia.viabedrock.protocol.model.PlayerAbilities;

/**
 * The player's game mode and abilities, carried on CHANNEL. Messages are numbered by sequence. A
 * change message marks a mode change at the tick in timing; timing is null when the change could
 * not be tied to an input frame and for plain snapshots.
 */
public record PlayerModeMessage(int entityId, UUID uuid, UUID lifetime, long sequence, State state, boolean change, PlayerModeTiming timing) {

    public static final String CHANNEL = "viabedrock:player_mode_v1";
    public static final Type<PlayerModeMessage> TYPE = new Type<>(PlayerModeMessage.class) {
        @Override
        public PlayerModeMessage read(final ByteBuf buffer) {
            // The two leading var-ints, 1 and 2225, must both match what write emits, or the
            // message is rejected before any field is read.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported player mode");
            }
            final int entityId = Types.VAR_INT.readPrimitive(buffer);
            final UUID uuid = Types.UUID.read(buffer);
            final UUID lifetime = Types.UUID.read(buffer);
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            final int gameType = Types.VAR_INT.readPrimitive(buffer);
            final int levelGameType = Types.VAR_INT.readPrimitive(buffer);
            final int portalDuration = Types.VAR_INT.readPrimitive(buffer);
            final int count = Types.VAR_INT.readPrimitive(buffer);
            // Only the known layer kinds can occur.
            if (count < 0 || count > SerializedAbilitiesData_SerializedAbilitiesLayer.values().length) {
                throw new IllegalArgumentException("Invalid player mode layers");
            }
            // With count capped, the list size is bounded by the enum size. Each layer is a
            // var-int id, two 8-byte longs and three 4-byte floats.
            final List<State.Layer> layers = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // Arguments are evaluated left to right, so fields come off the buffer in the
                // order id, declared, values, flySpeed, verticalFlySpeed, walkSpeed, which matches
                // write.
                layers.add(new State.Layer(Types.VAR_INT.readPrimitive(buffer), buffer.readLong(), buffer.readLong(),
                    buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));
            }
            final boolean change = buffer.readBoolean();
            // A presence boolean comes before six var-longs; false yields a null timing, and write
            // sets the flag from whether timing is null.
            final PlayerModeTiming timing = buffer.readBoolean() ? new PlayerModeTiming(
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer)
            ) : null;
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected player mode fields");
            }
            return new PlayerModeMessage(entityId, uuid, lifetime, sequence, new State(gameType, levelGameType, portalDuration, layers), change, timing);
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerModeMessage value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.entityId);
            Types.UUID.write(buffer, value.uuid);
            Types.UUID.write(buffer, value.lifetime);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_INT.writePrimitive(buffer, value.state.gameType());
            Types.VAR_INT.writePrimitive(buffer, value.state.levelGameType());
            Types.VAR_INT.writePrimitive(buffer, value.state.portalDuration());
            // read later checks this size against the number of layer kinds, so a State with more
            // layers than that would not read back.
            Types.VAR_INT.writePrimitive(buffer, value.state.layers().size());
            for (final State.Layer layer : value.state.layers()) {
                Types.VAR_INT.writePrimitive(buffer, layer.id());
                buffer.writeLong(layer.declared());
                buffer.writeLong(layer.values());
                buffer.writeFloat(layer.flySpeed());
                buffer.writeFloat(layer.verticalFlySpeed());
                buffer.writeFloat(layer.walkSpeed());
            }
            buffer.writeBoolean(value.change);
            buffer.writeBoolean(value.timing != null);
            if (value.timing != null) {
                // The six timing values go out in record order: tick, inputTick, inputFrame,
                // historyStartTick, sourceFrame, followingFrame.
                Types.VAR_LONG.writePrimitive(buffer, value.timing.tick());
                Types.VAR_LONG.writePrimitive(buffer, value.timing.inputTick());
                Types.VAR_LONG.writePrimitive(buffer, value.timing.inputFrame());
                Types.VAR_LONG.writePrimitive(buffer, value.timing.historyStartTick());
                Types.VAR_LONG.writePrimitive(buffer, value.timing.sourceFrame());
                Types.VAR_LONG.writePrimitive(buffer, value.timing.followingFrame());
            }
        }
    };

    /**
     * Only uuid, lifetime and state are required; timing may be null.
     */
    public PlayerModeMessage {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(lifetime, "lifetime");
        Objects.requireNonNull(state, "state");
    }

    /**
     * A frozen copy of the game types, the portal duration and the ability layers, compared by
     * value. The raw game type is also the mode a change event switches to.
     */
    public record State(int gameType, int levelGameType, int portalDuration, List<Layer> layers) {

        private static final int CREATIVE = 1;
        private static final int SURVIVAL = 0;
        private static final int ADVENTURE = 2;

        public State {
            // List.copyOf makes the layers unmodifiable and detached from the caller's list, so
            // later changes to that list cannot alter a State. It throws on a null list or a null
            // element.
            layers = List.copyOf(layers);
        }

        /**
         * Copies each layer in the abilities map, keyed by its enum's numeric value, in the map's
         * iteration order. The resulting list order is part of what State equality compares.
         */
        public static State capture(final int gameType, final int levelGameType, final int portalDuration, final PlayerAbilities abilities) {
            final List<Layer> layers = new ArrayList<>();
            for (final Map.Entry<SerializedAbilitiesData_SerializedAbilitiesLayer, PlayerAbilities.Layer> entry : abilities.layers().entrySet()) {
                final PlayerAbilities.Layer layer = entry.getValue();
                layers.add(new Layer(entry.getKey().getValue(), layer.declared(), layer.values(), layer.flySpeed(), layer.verticalFlySpeed(), layer.walkSpeed()));
            }
            return new State(gameType, levelGameType, portalDuration, layers);
        }

        /**
         * The ticks a player of this game type waits in a portal: 1 in creative, 80 in survival
         * and adventure; other game types keep the current duration.
         */
        public static int portalDuration(final int gameType, final int current) {
            // For example, portalDuration(3, 40) returns 40, while portalDuration(0, 40) returns
            // 80.
            return switch (gameType) {
                case CREATIVE -> 1;
                case SURVIVAL, ADVENTURE -> 80;
                default -> current;
            };
        }

        /**
         * A fresh copy each time, so callers may change it.
         */
        public PlayerAbilities abilities() {
            final PlayerAbilities abilities = new PlayerAbilities();
            for (final Layer layer : this.layers) {
                // Each stored id is matched against every enum constant, and a layer whose id
                // matches no constant is skipped.
                for (final SerializedAbilitiesData_SerializedAbilitiesLayer type : SerializedAbilitiesData_SerializedAbilitiesLayer.values()) {
                    if (type.getValue() == layer.id()) {
                        abilities.getOrCreateLayer(type).set(layer.declared(), layer.values(), layer.flySpeed(), layer.verticalFlySpeed(), layer.walkSpeed());
                    }
                }
            }
            return abilities;
        }

        /**
         * Returns the raw game type unchanged, so a change event carries the same number that
         * gameType holds.
         */
        public int eventMode() {
            return this.gameType;
        }

        /**
         * One ability layer: its layer id, the ability bits it declares and their values, and its
         * speeds.
         */
        public record Layer(int id, long declared, long values, float flySpeed, float verticalFlySpeed, float walkSpeed) {
        }
    }

}
