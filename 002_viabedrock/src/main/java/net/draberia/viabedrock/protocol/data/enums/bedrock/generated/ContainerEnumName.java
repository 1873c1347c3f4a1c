/*
 * Names the Bedrock container slot ids used in item stack requests and reads the numeric id
 * through getValue(). The ids are sparse, for example 7 is followed by 12 and 13 by 24, so
 * ordinals do not match ids. No reverse lookup is defined here.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

/**
 * Bedrock full container names, as ids of the item stack request slots.
 */
public enum ContainerEnumName {

    AnvilInputContainer(0),
    AnvilMaterialContainer(1),
    AnvilResultPreviewContainer(2),
    SmithingTableInputContainer(3),
    SmithingTableMaterialContainer(4),
    SmithingTableResultPreviewContainer(5),
    ArmorContainer(6),
    LevelEntityContainer(7),
    HotbarAndInventoryContainer(12),
    CraftingInputContainer(13),
    FurnaceFuelContainer(24),
    FurnaceIngredientContainer(25),
    FurnaceResultContainer(26),
    HotbarContainer(28),
    InventoryContainer(29),
    ShulkerBoxContainer(30),
    OffhandContainer(34),
    BlastFurnaceIngredientContainer(45),
    SmokerIngredientContainer(46),
    CartographyInputContainer(55),
    CartographyAdditionalContainer(56),
    CartographyResultPreviewContainer(57),
    BarrelContainer(58),
    CursorContainer(59),
    CreatedOutputContainer(60),
    SmithingTableTemplateContainer(61),
    CrafterBlockContainer(62),
    DynamicContainer(63);

    /**
     * The wire id, unrelated to the ordinal: HotbarAndInventoryContainer is ordinal 8 but id 12.
     */
    private final int value;

    ContainerEnumName(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
