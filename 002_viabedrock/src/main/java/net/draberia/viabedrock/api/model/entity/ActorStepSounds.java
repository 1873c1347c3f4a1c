package net.draberia.viabedrock.api.model.entity;

import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.util.List;
import java.util.Set;
import java.util.function.DoubleSupplier;
import java.util.function.IntUnaryOperator;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * Tracks the distance an actor has moved to decide when step, climb or swim sounds play, and
 * holds the state of the bell chime and horse gallop sounds. Pure logic over injected lookups.
 */
public final class ActorStepSounds {

    /** Step sound offset at which the next step threshold is floored. */
    public static final float DEFAULT_DISTANCE_OFFSET = 1.0F;

    public static final Set<String> CLIMBABLE_BLOCKS = Set.of(
            "minecraft:ladder", "minecraft:vine", "minecraft:weeping_vines",
            "minecraft:twisting_vines", "minecraft:cave_vines",
            "minecraft:cave_vines_body_with_berries", "minecraft:cave_vines_head_with_berries"
    );

    public static final Set<String> STEP_ON_ABOVE_BLOCKS = Set.of(
            "minecraft:snow_layer", "minecraft:powder_snow", "minecraft:glow_lichen",
            "minecraft:resin_clump", "minecraft:sculk_vein", "minecraft:leaf_litter"
    );

    public static final Set<String> LIQUID_MATERIAL_BLOCKS = Set.of(
            "minecraft:water", "minecraft:flowing_water", "minecraft:lava", "minecraft:flowing_lava", "minecraft:bubble_column"
    );
    public static final Set<String> LAVA_BLOCKS = Set.of("minecraft:lava", "minecraft:flowing_lava");

    /** Sand, suspicious sand and concrete powder blocks of every colour. */
    public static final Set<String> CAMEL_SAND_BLOCKS = Set.of(
            "minecraft:sand", "minecraft:red_sand", "minecraft:suspicious_sand",
            "minecraft:white_concrete_powder", "minecraft:orange_concrete_powder", "minecraft:magenta_concrete_powder",
            "minecraft:light_blue_concrete_powder", "minecraft:yellow_concrete_powder", "minecraft:lime_concrete_powder",
            "minecraft:pink_concrete_powder", "minecraft:gray_concrete_powder", "minecraft:light_gray_concrete_powder",
            "minecraft:cyan_concrete_powder", "minecraft:purple_concrete_powder", "minecraft:blue_concrete_powder",
            "minecraft:brown_concrete_powder", "minecraft:green_concrete_powder", "minecraft:red_concrete_powder",
            "minecraft:black_concrete_powder"
    );

    private static final int HORSE_TYPE_HORSE = 0;
    private static final int HORSE_TYPE_DONKEY = 1;
    private static final int HORSE_TYPE_MULE = 2;
    private static final int HEAVY_STEP_COUNT = 4;
    private static final int GALLOP_INTERVAL = 3;
    private static final int BREATHE_CHANCE = 10;

    private static final float STANDING_QUERY_DEPTH = 0.2F;
    private static final float CLIMB_DISTANCE_SCALE = 0.3F;
    private static final float WALK_DISTANCE_SCALE = 0.6F;
    /**
     * One float ulp at 1.0, so an offset that differs from the default only by rounding still
     * counts as the default.
     */
    private static final float FLOAT_EPSILON = 1.1920929E-7F;

    private static final float SWIM_VOLUME_SCALE = 0.35F;
    private static final float SWIM_HORIZONTAL_WEIGHT = 0.2F;
    /**
     * The swim volume in [0, 1] is scaled onto 0..0xFFFFFF, so a volume of 0.5 packs to about
     * 8388607.
     */
    private static final int SWIM_VOLUME_RANGE = 0xFFFFFF;

    private Position3f previousPosition;
    private float distance;
    private float nextStep;

    /**
     * Accumulates the distance moved since the previous call. Returns null if no sound should be
     * emitted this call (the very first call, the next step threshold not yet reached, or flying
     * in water), else which {@link Mode} to emit and the swim sound's packed volume (or {@code -1}
     * for every non-swim mode).
     *
     * @param position        this tick's position
     * @param climbing        whether the actor is on a climbable block, see {@link #climbs}
     * @param inScaffolding   whether the actor is inside scaffolding
     * @param inWater         whether the actor is in water
     * @param onGround        whether the actor is on the ground
     * @param flying          whether the actor is flying
     * @param stepSoundOffset distance added to reach the next step threshold
     */
    public Movement tick(final Position3f position, final boolean climbing, final boolean inScaffolding, final boolean inWater, final boolean onGround, final boolean flying, final float stepSoundOffset) {
        // The stored position is replaced before the null check, so the first call still records
        // its position for the next call.
        final Position3f previous = this.previousPosition;
        this.previousPosition = position;
        if (previous == null) return null; // first call only records the position

        final float dx = position.x() - previous.x();
        final float dy = position.y() - previous.y();
        final float dz = position.z() - previous.z();
        final Mode mode;
        if (climbing) {
            // Climbing counts the full 3D distance, so a 1-block climb adds 0.3.
            this.distance += (float) Math.sqrt(dx * dx + dy * dy + dz * dz) * CLIMB_DISTANCE_SCALE;
            mode = Mode.LADDER;
        } else if (inScaffolding && dy != 0.0F) { // scaffolding counts only the vertical distance
            this.distance += Math.abs(dy) * CLIMB_DISTANCE_SCALE;
            mode = Mode.SCAFFOLDING;
        } else {
            // Walking, swimming and flying ignore vertical movement. For example, dx 3 and dz 4
            // add 5 * 0.6 = 3.0.
            this.distance += (float) Math.sqrt(dx * dx + dz * dz) * WALK_DISTANCE_SCALE;
            mode = inWater ? Mode.SWIM : onGround ? Mode.STEP : Mode.FLY;
        }

        // The check is strict, so reaching the threshold exactly stays silent. Since nextStep
        // starts at 0, the first real movement emits a sound.
        if (this.distance <= this.nextStep) return null;
        // Distance was already accumulated above, so the next sound comes as soon as the
        // flying-in-water state ends.
        if (inWater && flying) return null; // the next step threshold is left unchanged

        this.nextStep = this.distance + stepSoundOffset;
        // With the default offset the threshold is floored. Distance 3.4 gives 4.4, which becomes
        // 4.0, so the next sound plays once distance passes 4.
        if (Math.abs(stepSoundOffset - DEFAULT_DISTANCE_OFFSET) <= FLOAT_EPSILON) {
            this.nextStep = (float) Math.floor(this.nextStep);
        }

        if (mode != Mode.SWIM) return new Movement(mode, -1);
        // Horizontal movement is weighted by 0.2 and the result is capped at 1. Rising 1 block
        // with no horizontal movement gives 0.35, which packs to roughly 5.87 million.
        final float volume = Math.min(1.0F, (float) Math.sqrt(dx * dx * SWIM_HORIZONTAL_WEIGHT + dy * dy + dz * dz * SWIM_HORIZONTAL_WEIGHT) * SWIM_VOLUME_SCALE);
        return new Movement(mode, (int) (volume * SWIM_VOLUME_RANGE));
    }

    /**
     * data is -1 for every mode except SWIM.
     */
    public record Movement(Mode mode, int data) {
    }

    public enum Mode {LADDER, SCAFFOLDING, SWIM, STEP, FLY}

    /**
     * The climbable block at the actor's feet, or null if the actor can't climb or the block
     * there isn't climbable.
     */
    public static BlockPosition climbs(final boolean canClimbActor, final Position3f position, final float feetY, final BlockLookup blocks) {
        if (!canClimbActor) return null;
        // The block is taken at feetY, not at position.y().
        final BlockPosition block = new BlockPosition(floor(position.x()), floor(feetY), floor(position.z()));
        return CLIMBABLE_BLOCKS.contains(blocks.identifier(block)) ? block : null;
    }

    /**
     * Which block the actor is standing on: the highest collision box crossing the plane 0.2
     * units below the feet within the actor's horizontal bounds, falling back to the floored
     * position if there is none.
     */
    public static BlockPosition standingBlock(final Position3f position, final float minX, final float feetY, final float minZ, final float maxX, final float maxZ, final ShapeLookup shapes) {
        final float plane = feetY - STANDING_QUERY_DEPTH;
        final int y = floor(plane);
        boolean found = false;
        float bestMaxY = 0.0F;
        float bestMinX = 0.0F, bestMinY = 0.0F, bestMinZ = 0.0F;
        // Every block column the bounds overlap is visited. For example, minX 0.7 and maxX 1.3
        // give columns 0 and 1.
        for (int x = floor(minX); x < maxX; x++) {
            for (int z = floor(minZ); z < maxZ; z++) {
                // Only the single block layer containing the query plane is checked.
                final float[] boxes = shapes.boxesAt(x, y, z);
                if (boxes == null) continue;
                // Each box is six floats relative to its block, so they are shifted by the block
                // coordinates.
                for (int i = 0; i < boxes.length; i += 6) {
                    final float boxMinX = boxes[i] + x;
                    final float boxMinY = boxes[i + 1] + y;
                    final float boxMinZ = boxes[i + 2] + z;
                    final float boxMaxX = boxes[i + 3] + x;
                    final float boxMaxY = boxes[i + 4] + y;
                    final float boxMaxZ = boxes[i + 5] + z;
                    // All comparisons are strict, so a box whose top lies exactly on the plane
                    // doesn't count.
                    if (boxMinX < maxX && boxMaxX > minX && boxMinY < plane && boxMaxY > plane && boxMinZ < maxZ && boxMaxZ > minZ) {
                        // The strict > keeps the first box found on a tie in height, which means
                        // the lowest x column, then the lowest z.
                        if (!found || boxMaxY > bestMaxY) {
                            found = true;
                            bestMaxY = boxMaxY;
                            bestMinX = boxMinX;
                            bestMinY = boxMinY;
                            bestMinZ = boxMinZ;
                        }
                    }
                }
            }
        }
        // The result is the block holding the chosen box's min corner. The fallback uses
        // position.y(), not the query plane.
        return found ? new BlockPosition(floor(bestMinX), floor(bestMinY), floor(bestMinZ)) : new BlockPosition(floor(position.x()), floor(position.y()), floor(position.z()));
    }

    /**
     * This floors rather than truncating, so -0.5 maps to -1.
     */
    private static int floor(final float value) {
        return (int) Math.floor(value);
    }

    private static final int CHIME_INTERVAL_TICKS = 20;
    /** Per-tick decay factor of the chime intensity. */
    private static final double CHIME_DECAY = 0.997;
    /** Intensity added by each chime. */
    private static final float CHIME_STEP = 0.07F;

    private float chimeIntensity;
    private long lastChimeTick;

    /**
     * Plays a chime at most once every {@link #CHIME_INTERVAL_TICKS} ticks. The intensity decays
     * since the last chime and grows with each one; it is updated even when silent. Returns the
     * volume and pitch to play, or null if nothing should be played.
     */
    public Chime chime(final long tick, final boolean silenced, final DoubleSupplier random) {
        // lastChimeTick starts at 0, so nothing plays before tick 20. An early return leaves the
        // intensity untouched.
        if (tick < this.lastChimeTick + CHIME_INTERVAL_TICKS) return null;
        // Starting from 0.5, a chime 20 ticks later gives 0.5 * 0.997^20 + 0.07, or about 0.541.
        final float intensity = Math.min(1.0F, (float) (this.chimeIntensity * Math.pow(CHIME_DECAY, tick - this.lastChimeTick)) + CHIME_STEP);
        this.chimeIntensity = intensity;
        this.lastChimeTick = tick;
        if (silenced) return null;
        // Intensity is at least 0.07, so volume ranges from 0.184 to 1.3. With a random value in
        // [0, 1), pitch ranges from 0.5 to below 1.7.
        return new Chime(0.1F + intensity * 1.2F, 0.5F + intensity * (float) random.getAsDouble() * 1.2F);
    }

    public record Chime(float volume, float pitch) {
    }

    /**
     * Step sound names for a horse-like entity: unridden entities, donkeys and mules play "step";
     * ridden horses play "heavy.step" for the first steps, then "gallop" every third step, horses
     * sometimes with "breathe".
     */
    public List<String> gallop(final boolean ridden, final int horseType, final IntUnaryOperator nextInt) {
        // These cases return early and don't advance the gallop counter.
        if (!ridden || horseType == HORSE_TYPE_DONKEY || horseType == HORSE_TYPE_MULE) return List.of("step");
        // The counter is post-incremented and never reset in this class. Counts 0 to 4 are heavy
        // steps (five in all); after that, only multiples of three (6, 9, 12 and so on) gallop,
        // and 5, 7 and 8 stay silent.
        final int count = this.gallopCounter++;
        if (count <= HEAVY_STEP_COUNT) return List.of("heavy.step");
        if (count % GALLOP_INTERVAL != 0) return List.of();
        // Only horse type 0 may breathe, at one chance in BREATHE_CHANCE when nextInt returns a
        // value below its bound.
        return horseType == HORSE_TYPE_HORSE && nextInt.applyAsInt(BREATHE_CHANCE) == 0 ? List.of("gallop", "breathe") : List.of("gallop");
    }

    private int gallopCounter;

    @FunctionalInterface
    public interface BlockLookup {
        String identifier(BlockPosition position);
    }

    @FunctionalInterface
    public interface ShapeLookup {
        /** Collision boxes at the given block, relative to it, as groups of min/max XYZ, or null if there are none. */
        float[] boxesAt(int x, int y, int z);
    }
}
