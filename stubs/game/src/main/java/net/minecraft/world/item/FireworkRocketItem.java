// Stand-in for the game's class net.minecraft.world.item.FireworkRocketItem.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class FireworkRocketItem extends Item {
    public FireworkRocketItem(final Properties properties) {
        super(properties);
    }

    // A rocket is used only while gliding.
    public InteractionResult use(final Level level, final Player player, final InteractionHand hand) {
        return player.isFallFlying() ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }
}
