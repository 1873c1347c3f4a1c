// Stand-in for the game's client class StructureBlockEditScreen (plain).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.state.properties.StructureMode;

public class StructureBlockEditScreen extends Screen {
    private static final Component STRICT_LABEL = Component.translatable("structure_block.strict");
    private final StructureBlockEntity structure;
    private StructureMode initialMode;
    private CycleButton<Boolean> strictButton;

    public StructureBlockEditScreen(final StructureBlockEntity structure) {
        super(Component.translatable("block.minecraft.structure_block"));
        this.structure = structure;
        this.initialMode = StructureMode.LOAD;
    }

    @Override
    protected void init() {
        this.strictButton = this.addRenderableWidget(CycleButton.onOffBuilder(false).create(this.width / 2 + 32, 180, 40, 20, STRICT_LABEL));
        this.updateMode(this.initialMode);
    }

    private void updateMode(final StructureMode mode) {
        this.initialMode = mode;
        this.strictButton.visible = mode == StructureMode.LOAD;
    }

    /**
     * Builds and sends no packet and ignores the update type; it only reports whether a connection
     * exists.
     */
    private boolean sendToServer(final StructureBlockEntity.UpdateType updateType) {
        return this.minecraft.getConnection() != null;
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (this.initialMode == StructureMode.LOAD) graphics.text(this.font, STRICT_LABEL, this.width / 2 + 32, 170, 0xFFA0A0A0);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
