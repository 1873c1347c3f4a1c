// Stand-in for the game's client class PlayerSkinWidget (plain).
package net.minecraft.client.gui.components;

import java.util.function.Supplier;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerSkinWidget extends AbstractWidget {
    private final EntityModelSet models;
    private final Supplier<PlayerSkin> skin;
    private float rotationX = -5.0F;
    private float rotationY = 30.0F;

    public PlayerSkinWidget(final int width, final int height, final EntityModelSet models, final Supplier<PlayerSkin> skin) {
        super(0, 0, width, height, CommonComponents.EMPTY);
        this.models = models;
        this.skin = skin;
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY) {
        this.rotationX = Mth.clamp(this.rotationX - (float) dragY * 2.5F, -50.0F, 50.0F);
        this.rotationY += (float) dragX * 2.5F;
        return true;
    }

    /**
     * Draws nothing, whereas the game's widget renders the player model with the supplied skin and
     * the current rotation.
     */
    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput narration) {
    }
}
