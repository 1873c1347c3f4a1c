// Stand-in for the game's client class ItemInHandRenderer (plain): the first-person hands pass.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    public void submitHandsWithItems(final FirstPersonHandsAndItemsRenderState items, final float partialTick, final PoseStack poses,
                                     final SubmitNodeCollector nodes, final LocalPlayer player, final int light) {
        poses.mulPose(Axis.XP.rotationDegrees((player.getViewXRot(partialTick) - Mth.lerp(partialTick, player.xBobO, player.xBob)) * 0.1F));
        poses.mulPose(Axis.YP.rotationDegrees((player.getViewYRot(partialTick) - Mth.lerp(partialTick, player.yBobO, player.yBob)) * 0.1F));
        this.submitArmWithItem(player, partialTick, InteractionHand.MAIN_HAND, items.mainHandItem, poses, nodes, light);
        this.submitArmWithItem(player, partialTick, InteractionHand.OFF_HAND, items.offHandItem, poses, nodes, light);
    }

    /**
     * Empty here, so nothing is drawn; the game poses and submits the arm and held item for this
     * hand.
     */
    private void submitArmWithItem(final LocalPlayer player, final float partialTick, final InteractionHand hand, final ItemStack stack,
                                   final PoseStack poses, final SubmitNodeCollector nodes, final int light) {
    }
}
