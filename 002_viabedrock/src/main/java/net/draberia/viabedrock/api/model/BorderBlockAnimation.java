/*
 * Produces the dust particles shown around border blocks near a point for one tick. tick samples
 * random cells around the centre, and for each one the supplied predicate reports as a border
 * block, animate emits paired rising and falling particles.
 */
package net.draberia.viabedrock.api.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ParticleType;
import net.draberia.viabedrock.protocol.model.Position3f;

public final class BorderBlockAnimation {

    public static final int SAMPLES = 100;
    public static final int RANGE = 16;

    private BorderBlockAnimation() {
    }

    public static List<Particle> tick(final Position3f center, final Random random, final BorderBlocks blocks) {
        final List<Particle> particles = new ArrayList<>();
        // The same cell can be drawn more than once in a tick, adding particles each time.
        for (int i = 0; i < SAMPLES; i++) {
            // Flooring picks the block containing the point, so -0.5 becomes -1.
            final int x = (int) Math.floor(center.x() + offset(random));
            final int y = (int) Math.floor(center.y() + offset(random));
            final int z = (int) Math.floor(center.z() + offset(random));
            if (blocks.isBorderBlock(x, y, z)) animate(x, y, z, random, particles);
        }
        return particles;
    }

    static void animate(final int x, final int y, final int z, final Random random, final List<Particle> particles) {
        // Emits 1 to 5 pairs; rising dust sits in the upper 0.3 of the block near its centre,
        // falling dust one block lower.
        for (int i = 0, count = random.nextInt(5) + 1; i < count; i++) {
            final float px = x + 0.4F + random.nextFloat() * 0.2F;
            final float py = y + 0.7F + random.nextFloat() * 0.3F;
            final float pz = z + 0.4F + random.nextFloat() * 0.2F;
            particles.add(new Particle(ParticleType.RisingBorderDust, new Position3f(px, py, pz)));
            particles.add(new Particle(ParticleType.FallingBorderDust, new Position3f(px, py - 1, pz)));
        }
    }

    private static int offset(final Random random) {
        // Difference of two values in 0..15, so offsets span -15..15 and cluster near zero.
        return random.nextInt(RANGE) - random.nextInt(RANGE);
    }

    public record Particle(ParticleType type, Position3f position) {
    }

    @FunctionalInterface
    public interface BorderBlocks {
        boolean isBorderBlock(int x, int y, int z);
    }
}
