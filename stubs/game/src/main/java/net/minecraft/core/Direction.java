// Stand-in for the game's enum net.minecraft.core.Direction.
package net.minecraft.core;

import java.util.List;
import net.minecraft.world.phys.Vec3;

public enum Direction {
    DOWN(0, -1, 0, "down", -1),
    UP(0, 1, 0, "up", -1),
    NORTH(0, 0, -1, "north", 2),
    SOUTH(0, 0, 1, "south", 0),
    WEST(-1, 0, 0, "west", 1),
    EAST(1, 0, 0, "east", 3);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final String name;
    private final int data2d;

    Direction(final int stepX, final int stepY, final int stepZ, final String name, final int data2d) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.name = name;
        this.data2d = data2d;
    }

    public int get3DDataValue() {
        return ordinal();
    }

    public float toYRot() {
        return (this.data2d & 3) * 90;
    }

    public int getStepX() {
        return this.stepX;
    }

    public int getStepY() {
        return this.stepY;
    }

    public int getStepZ() {
        return this.stepZ;
    }

    public String getName() {
        return this.name;
    }

    public String getSerializedName() {
        return this.name;
    }

    public Axis getAxis() {
        return this.stepX != 0 ? Axis.X : this.stepY != 0 ? Axis.Y : Axis.Z;
    }

    public AxisDirection getAxisDirection() {
        return this.stepX + this.stepY + this.stepZ > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public static Direction get(final AxisDirection axisDirection, final Axis axis) {
        for (final Direction direction : values()) {
            if (direction.getAxis() == axis && direction.getAxisDirection() == axisDirection) return direction;
        }
        throw new IllegalArgumentException("No such direction: " + axisDirection + " " + axis);
    }

    public static Direction getNearest(final double x, final double y, final double z) {
        Direction best = NORTH;
        // A zero vector gives DOWN here, since every dot of 0 beats negative infinity; the game
        // starts from a tiny positive bound and gives NORTH.
        double bestDot = Double.NEGATIVE_INFINITY;
        for (final Direction direction : values()) {
            final double dot = x * direction.stepX + y * direction.stepY + z * direction.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return best;
    }

    public static Direction getNearest(final Vec3i offset, final Direction fallback) {
        Direction best = fallback;
        int bestDot = 0;
        for (final Direction direction : values()) {
            final int dot = offset.getX() * direction.stepX + offset.getY() * direction.stepY + offset.getZ() * direction.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return best;
    }

    public static Direction byName(final String name) {
        for (final Direction direction : values()) {
            if (direction.name.equals(name)) return direction;
        }
        return null;
    }

    public static Iterable<Axis> axisStepOrder(final Vec3 movement) {
        return Math.abs(movement.x) < Math.abs(movement.z) ? List.of(Axis.Y, Axis.Z, Axis.X) : List.of(Axis.Y, Axis.X, Axis.Z);
    }

    public enum Axis {
        X,
        Y,
        Z;

        public int choose(final int x, final int y, final int z) {
            return switch (this) {
                case X -> x;
                case Y -> y;
                case Z -> z;
            };
        }

        public double choose(final double x, final double y, final double z) {
            return switch (this) {
                case X -> x;
                case Y -> y;
                case Z -> z;
            };
        }

        public static Axis byName(final String name) {
            for (final Axis axis : values()) {
                if (axis.getName().equals(name)) return axis;
            }
            return null;
        }

        public String getName() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public enum AxisDirection {
        POSITIVE,
        NEGATIVE
    }
}
