/*
 * Names the Java game modes by id, 0–3. Spectator is 3 here, while the Bedrock GameType uses 6.
 */
package net.draberia.viabedrock.protocol.data.enums.java.generated;

/**
 * Java game modes.
 */
public enum GameMode {

    SURVIVAL(0),
    CREATIVE(1),
    ADVENTURE(2),
    SPECTATOR(3);

    private final int value;

    GameMode(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
