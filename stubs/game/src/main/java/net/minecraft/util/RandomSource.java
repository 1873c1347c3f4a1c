// Stand-in for the game's interface net.minecraft.util.RandomSource.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() {
        // Seeds from nanoTime alone; the game also mixes in a per-call uniquifier, so two calls in
        // one nanosecond still differ.
        return create(System.nanoTime());
    }

    static RandomSource create(final long seed) {
        final Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }

            @Override
            public int nextInt(final int bound) {
                return random.nextInt(bound);
            }

            @Override
            public int nextInt() {
                return random.nextInt();
            }

            @Override
            public boolean nextBoolean() {
                return random.nextBoolean();
            }

            @Override
            public long nextLong() {
                return random.nextLong();
            }
        };
    }

    float nextFloat();

    double nextDouble();

    int nextInt(int bound);

    int nextInt();

    boolean nextBoolean();

    long nextLong();
}
