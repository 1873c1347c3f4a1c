/*
 * Names the Java entity event ids; the only constant, ARMADILLO_PEEK, is 64.
 */
package net.draberia.viabedrock.protocol.data.enums.java;

/**
 * Java entity event ids.
 */
public enum EntityEvent {

    ARMADILLO_PEEK(64);

    private final int value;

    EntityEvent(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
