package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

/**
 * Tabs of the left panel of the Bedrock player inventory screen.
 */
public enum InventoryLeftTabIndex {

    RecipeConstruction(1),
    RecipeEquipment(2),
    RecipeItems(3),
    RecipeNature(4),
    RecipeSearch(5);

    private final int value;

    InventoryLeftTabIndex(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
