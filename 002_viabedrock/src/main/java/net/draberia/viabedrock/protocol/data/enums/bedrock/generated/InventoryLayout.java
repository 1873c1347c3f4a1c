/*
 * Names the Bedrock inventory layouts by wire id. The ids start at 1, so each is its ordinal plus
 * one.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

/**
 * Layouts of the Bedrock player inventory screen.
 */
public enum InventoryLayout {

    InventoryOnly(1),
    Default(2),
    RecipeBookOnly(3);

    private final int value;

    InventoryLayout(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
