package net.draberia.viabedrock.protocol.data.enums.java.generated;

/**
 * Java interaction hands.
 */
public enum InteractionHand {

    MAIN_HAND,
    OFF_HAND;
}
