/*
 * Names the Java container click types by id. Ids 2 and 3 are not listed.
 */
package net.draberia.viabedrock.protocol.data.enums.java.generated;

/**
 * Java container click types.
 */
public enum ContainerInput {

    PICKUP(0),
    QUICK_MOVE(1),
    THROW(4),
    QUICK_CRAFT(5);

    private final int value;

    ContainerInput(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
