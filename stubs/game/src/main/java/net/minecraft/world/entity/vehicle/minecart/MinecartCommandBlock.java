// Stand-in for the game's class net.minecraft.world.entity.vehicle.minecart.MinecartCommandBlock.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BaseCommandBlock;
import net.minecraft.world.level.Level;

public class MinecartCommandBlock extends Entity {
    private final BaseCommandBlock commandBlock = new BaseCommandBlock();

    public MinecartCommandBlock(final EntityType<? extends MinecartCommandBlock> type, final Level level) {
        super(type, level);
    }

    public BaseCommandBlock getCommandBlock() {
        return this.commandBlock;
    }
}
