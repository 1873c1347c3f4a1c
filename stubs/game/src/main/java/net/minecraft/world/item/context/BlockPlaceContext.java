// Stand-in for the game's class net.minecraft.world.item.context.BlockPlaceContext.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class BlockPlaceContext {
    private final Level level;
    private final Player player;
    private final InteractionHand hand;
    private final ItemStack itemStack;
    private final BlockHitResult hitResult;
    private final BlockPos relativePos;
    private final boolean replaceClicked;

    public BlockPlaceContext(final Level level, final Player player, final InteractionHand hand, final ItemStack itemStack, final BlockHitResult hitResult) {
        this.level = level;
        this.player = player;
        this.hand = hand;
        this.itemStack = itemStack;
        this.hitResult = hitResult;
        this.relativePos = hitResult.getBlockPos().relative(hitResult.getDirection());
        // This stub treats only air as replaceable, whereas the game asks the clicked block
        // whether it can be replaced, so grass or water count there.
        this.replaceClicked = level.getBlockState(hitResult.getBlockPos()).isAir();
    }

    public Level getLevel() {
        return this.level;
    }

    public Player getPlayer() {
        return this.player;
    }

    public ItemStack getItemInHand() {
        return this.itemStack;
    }

    public BlockPos getClickedPos() {
        return this.replaceClicked ? this.hitResult.getBlockPos() : this.relativePos;
    }

    public Direction getClickedFace() {
        return this.hitResult.getDirection();
    }

    public Vec3 getClickLocation() {
        return this.hitResult.getLocation();
    }

    public boolean replacingClickedOnBlock() {
        return this.replaceClicked;
    }

    public boolean canPlace() {
        // This stub also accepts only air here, while the game accepts any block that can be
        // replaced.
        return this.level.getBlockState(getClickedPos()).isAir();
    }
}
