package net.draberia.viabedrock.protocol.data.enums;

/**
 * The horizontal directions with their Bedrock horizontal id and their Java 3D data value.
 */
public enum Direction {

    SOUTH(0, 3),
    WEST(1, 4),
    NORTH(2, 2),
    EAST(3, 5);

    private final int horizontalId;
    private final int verticalId;

    Direction(final int horizontalId, final int verticalId) {
        this.horizontalId = horizontalId;
        this.verticalId = verticalId;
    }

    /**
     * Returns the direction of a Bedrock horizontal id (0 south, 1 west, 2 north, 3 east), or null.
     */
    public static Direction getFromHorizontalId(final int horizontalId) {
        for (final Direction direction : values()) {
            if (direction.horizontalId == horizontalId) {
                return direction;
            }
        }
        return null;
    }

    /**
     * The Java 3D data value: 2 north, 3 south, 4 west, 5 east.
     */
    public int verticalId() {
        return this.verticalId;
    }

}
