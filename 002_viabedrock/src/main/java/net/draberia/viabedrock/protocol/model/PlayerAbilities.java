package net.draberia.viabedrock.protocol.model;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;
import net.draberia.viabedrock.protocol.data.enums.bedrock.SerializedAbilitiesData_SerializedAbilitiesLayer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;

/**
 * A Bedrock player's abilities, kept in layers. Each layer declares some abilities and gives them
 * values; an ability's value comes from the highest layer that declares it.
 */
public class PlayerAbilities {

    private static final float DEFAULT_FLY_SPEED = 0.05F;
    private static final float DEFAULT_VERTICAL_FLY_SPEED = 1F;
    private static final float DEFAULT_WALK_SPEED = 0.1F;

    private final Map<SerializedAbilitiesData_SerializedAbilitiesLayer, Layer> layers = new EnumMap<>(SerializedAbilitiesData_SerializedAbilitiesLayer.class);

    public Layer getOrCreateLayer(final SerializedAbilitiesData_SerializedAbilitiesLayer type) {
        return this.layers.computeIfAbsent(type, ignored -> new Layer());
    }

    public Map<SerializedAbilitiesData_SerializedAbilitiesLayer, Layer> layers() {
        return Collections.unmodifiableMap(this.layers);
    }

    /**
     * False when no layer declares the ability.
     */
    public boolean getBooleanValue(final AbilitiesIndex index) {
        final Layer layer = this.declaring(index);
        return layer != null && (layer.values & bit(index)) != 0;
    }

    /**
     * The speed of FlySpeed, VerticalFlySpeed or WalkSpeed; the default speed when no layer
     * declares it.
     */
    public float getFloatValue(final AbilitiesIndex index) {
        final Layer layer = this.declaring(index);
        return switch (index) {
            case FlySpeed -> layer == null ? DEFAULT_FLY_SPEED : layer.flySpeed;
            case VerticalFlySpeed -> layer == null ? DEFAULT_VERTICAL_FLY_SPEED : layer.verticalFlySpeed;
            case WalkSpeed -> layer == null ? DEFAULT_WALK_SPEED : layer.walkSpeed;
            default -> throw new IllegalArgumentException(index + " is not a speed");
        };
    }

    /**
     * Sets the base layer to what the game type allows. The default game type stands for the
     * level's game type.
     */
    public void applyGameType(final GameType gameType, final GameType levelGameType) {
        final GameType effective = gameType == GameType.Default ? levelGameType : gameType;
        final boolean creative = effective == GameType.Creative;
        final boolean spectator = effective == GameType.Spectator;
        final boolean adventure = effective == GameType.Adventure;
        final Layer base = this.getOrCreateLayer(SerializedAbilitiesData_SerializedAbilitiesLayer.Base);
        base.setAbility(AbilitiesIndex.Build, !adventure && !spectator);
        base.setAbility(AbilitiesIndex.Mine, !adventure && !spectator);
        base.setAbility(AbilitiesIndex.MayFly, creative || spectator);
        base.setAbility(AbilitiesIndex.Instabuild, creative);
        base.setAbility(AbilitiesIndex.Invulnerable, creative || spectator);
        base.setAbility(AbilitiesIndex.NoClip, spectator);
        // Leaving a game type that may fly ends flight; spectators always fly.
        base.setAbility(AbilitiesIndex.Flying, spectator || creative && this.getBooleanValue(AbilitiesIndex.Flying));
    }

    private Layer declaring(final AbilitiesIndex index) {
        final SerializedAbilitiesData_SerializedAbilitiesLayer[] types = SerializedAbilitiesData_SerializedAbilitiesLayer.values();
        for (int i = types.length - 1; i >= 0; i--) {
            final Layer layer = this.layers.get(types[i]);
            if (layer != null && (layer.declared & bit(index)) != 0) {
                return layer;
            }
        }
        return null;
    }

    private static long bit(final AbilitiesIndex index) {
        return 1L << index.getValue();
    }

    /**
     * The abilities one layer declares, as bits by ability index, with their values and speeds.
     */
    public static final class Layer {

        private long declared;
        private long values;
        private float flySpeed = DEFAULT_FLY_SPEED;
        private float verticalFlySpeed = DEFAULT_VERTICAL_FLY_SPEED;
        private float walkSpeed = DEFAULT_WALK_SPEED;

        public void setAbility(final AbilitiesIndex index, final boolean value) {
            this.declared |= bit(index);
            this.values = value ? this.values | bit(index) : this.values & ~bit(index);
        }

        /**
         * Replaces the whole layer, as when it is copied from another.
         */
        public void set(final long declared, final long values, final float flySpeed, final float verticalFlySpeed, final float walkSpeed) {
            this.declared = declared;
            this.values = values;
            this.flySpeed = flySpeed;
            this.verticalFlySpeed = verticalFlySpeed;
            this.walkSpeed = walkSpeed;
        }

        public long declared() {
            return this.declared;
        }

        public long values() {
            return this.values;
        }

        public float flySpeed() {
            return this.flySpeed;
        }

        public float verticalFlySpeed() {
            return this.verticalFlySpeed;
        }

        public float walkSpeed() {
            return this.walkSpeed;
        }

    }

}
