package net.draberia.viabedrock.protocol.data.enums.java.generated;

/**
 * Java equipment slots, in the order of their ids.
 */
public enum EquipmentSlot {

    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD,
    BODY,
    SADDLE;
}
