// Stand-in for the game's class net.minecraft.gizmos.Gizmos: debug shapes collected for the current frame.
package net.minecraft.gizmos;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

public final class Gizmos {
    private static final List<Line> PENDING = new ArrayList<>();

    private Gizmos() {
    }

    public static void line(final Vec3 from, final Vec3 to, final int color, final float width) {
        synchronized (PENDING) {
            PENDING.add(new Line(from, to, color, width));
        }
    }

    public static TemporaryCollection withCollector() {
        synchronized (PENDING) {
            final TemporaryCollection collection = new TemporaryCollection(List.copyOf(PENDING));
            PENDING.clear();
            return collection;
        }
    }

    public record Line(Vec3 from, Vec3 to, int color, float width) {
    }

    public record TemporaryCollection(List<Line> lines) implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
