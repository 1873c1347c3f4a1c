package net.draberia.viabedrock.protocol.data.enums;

/**
 * Bedrock dimensions by network id, with the Java dimension key of each.
 */
public enum Dimension {

    OVERWORLD("minecraft:overworld"),
    NETHER("minecraft:the_nether"),
    END("minecraft:the_end");

    private final String key;

    Dimension(final String key) {
        this.key = key;
    }

    /**
     * Returns the dimension of a Bedrock network id (0 overworld, 1 nether, 2 end), or null.
     */
    public static Dimension getByValue(final int value) {
        return value >= 0 && value < values().length ? values()[value] : null;
    }

    public String getKey() {
        return this.key;
    }

}
