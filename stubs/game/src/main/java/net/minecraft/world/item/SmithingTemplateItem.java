// Stand-in for the game's class net.minecraft.world.item.SmithingTemplateItem.
package net.minecraft.world.item;

public class SmithingTemplateItem extends Item {
    public SmithingTemplateItem(final Properties properties) {
        super(properties);
    }
}
