/*
 * Draws a custom cartography table screen for Bedrock connections, placing the menu's slots itself
 * and offering a map name field whose edits are sent to the server as rename packets. The
 * constructor moves every slot through the IBedrockSlotPosition accessor, and init adds the name
 * field and a close button. Server updates arrive through accept(), which takes over the server's
 * name only when CartographyNameSynchronization accepts the acknowledgement count. The
 * applyingName flag keeps that programmatic update from being sent back as a new edit. The
 * background is built from fill calls plus images from BedrockCartographyImages, which are closed
 * in removed().
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockCartographyImages;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockSlotPosition;
import com.viaversion.viafabricplus.bedrock.inventory.CartographyNameSynchronization;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundRenameItemPacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.model.CartographyState;

public final class BedrockCartographyScreen extends AbstractContainerScreen<CartographyTableMenu> {

    private static final int TEXT_COLOR = 0xFF373737;

    private final BedrockCartographyImages images = new BedrockCartographyImages();
    private final CartographyNameSynchronization names;
    private CartographyState state;
    private EditBox nameField;
    private boolean applyingName;
    private String mapName;

    public BedrockCartographyScreen(final CartographyTableMenu menu, final Inventory inventory, final Component title, final CartographyState state) {
        // The panel is 176 by 220 pixels; extractBackground's border fills use the same bounds
        // (175/219, 173/217).
        super(menu, inventory, title, 176, 220);
        this.state = state;
        names = new CartographyNameSynchronization(state.editAcknowledgements());
        mapName = state.name();
        inventoryLabelY = 130;
        // Slots 0 and 1 are the two inputs and slot 2 is the result, which containerTick reads for
        // the name hint.
        move(menu.getSlot(0), 8, 59);
        move(menu.getSlot(1), 8, 98);
        move(menu.getSlot(2), 149, 79);
        // Slots 3 to 29 form the three inventory rows, for example index 12 gives column 0, row 1,
        // which is (8, 158). Slots 30 to 38 are the hotbar at y 198.
        for (int index = 3; index < 30; index++) move(menu.getSlot(index), 8 + (index - 3) % 9 * 18, 140 + (index - 3) / 9 * 18);
        for (int index = 30; index < 39; index++) move(menu.getSlot(index), 8 + (index - 30) * 18, 198);
    }

    private static void move(final Slot slot, final int x, final int y) {
        final var position = (IBedrockSlotPosition) slot;
        position.viaFabricPlusBedrock$setX(x);
        position.viaFabricPlusBedrock$setY(y);
    }

    @Override
    protected void init() {
        super.init();
        final String previous = mapName;
        nameField = addRenderableWidget(new EditBox(font, leftPos + 9, topPos + 34, 158, 14, Component.translatable("cartography.viafabricplus.map_name")));
        // The close button sits just outside the panel's right edge, since the panel is 176 wide.
        addRenderableWidget(Button.builder(Component.literal("\u00D7"), ignored -> onClose()).bounds(leftPos + 176, topPos, 20, 20).build());
        nameField.setBordered(false);
        nameField.setMaxLength(30);
        nameField.setValue(previous);
        // The responder is attached after setValue, so restoring the stored name on re-init, such
        // as after a resize, sends no rename packet.
        nameField.setResponder(name -> {
            // accept() sets applyingName while it writes the server's name into the field, so only
            // typed changes become rename packets.
            if (!applyingName) editMapName(name);
        });
    }

    public String mapName() {
        return mapName;
    }

    /**
     * Stores the name locally even without a connection. The edit is counted and the packet sent
     * only when connected, so the edit count matches the packets actually sent.
     */
    public void editMapName(final String name) {
        mapName = name;
        final ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) {
            names.edited();
            connection.send(new ServerboundRenameItemPacket(name));
        }
    }

    @Override
    protected void containerTick() {
        final ItemStack result = menu.getSlot(2).getItem();
        // The hint is visible while the field is empty and offers the result item's current name.
        nameField.setHint(result.isEmpty() ? Component.empty() : result.getHoverName());
    }

    public void accept(final CartographyState state) {
        this.state = state;
        // The state is always stored. The name is taken over only when names.acknowledge returns
        // true for the new acknowledgement count and the server's name differs from the local one.
        if (names.acknowledge(state.editAcknowledgements()) && !mapName.equals(state.name())) {
            mapName = state.name();
            if (nameField != null) {
                applyingName = true;
                // finally resets the flag even if setValue throws; otherwise later typing would no
                // longer be sent.
                try {
                    nameField.setValue(state.name());
                } finally {
                    applyingName = false;
                }
            }
        }
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        super.extractBackground(graphics, mouseX, mouseY, delta);
        final int x = leftPos;
        final int y = topPos;
        // Three nested fills make the bevelled border: a dark outline, a white highlight, then the
        // grey body. The name field box below uses the same pattern.
        graphics.fill(x, y, x + imageWidth, y + imageHeight, TEXT_COLOR);
        graphics.fill(x + 1, y + 1, x + 175, y + 219, 0xFFFFFFFF);
        graphics.fill(x + 3, y + 3, x + 173, y + 217, 0xFFC6C6C6);
        graphics.fill(x + 6, y + 30, x + 170, y + 49, TEXT_COLOR);
        graphics.fill(x + 7, y + 31, x + 169, y + 48, 0xFFFFFFFF);
        graphics.fill(x + 8, y + 32, x + 168, y + 47, 0xFF5B5B5B);
        for (final Slot slot : menu.slots) slotFrame(graphics, x + slot.x, y + slot.y, 16);
        // A 24-pixel frame around the result slot at (149, 79), reaching 4 pixels past the slot on
        // each side.
        slotFrame(graphics, x + 145, y + 75, 24);
        images.draw(graphics, "anvil-plus", x + 9, y + 80, 13, 13);
        images.draw(graphics, "arrow", x + 32, y + 81, 16, 13);
        images.draw(graphics, "arrow", x + 125, y + 81, 16, 13);
        // Any operation name not listed here falls back to the plain map preview.
        final String preview = switch (state.operation()) {
            case "clone" -> "cartography_table_copy";
            case "extend" -> "cartography_table_zoom";
            case "lock" -> "cartography_table_glass";
            case "empty" -> "cartography_table_empty";
            default -> "cartography_table_map";
        };
        // draw returns false when the image is not available, and the text then says whether
        // images are still loading or missing.
        if (!images.draw(graphics, preview, x + 55, y + 55, 66, 66)) {
            graphics.textWithWordWrap(font, Component.translatable(images.loading() ? "cartography.viafabricplus.loading_images" : "cartography.viafabricplus.missing_images"), x + 55, y + 73, 66, TEXT_COLOR, false);
        }
    }

    private static void slotFrame(final GuiGraphicsExtractor graphics, final int x, final int y, final int size) {
        graphics.fill(x - 1, y - 1, x + size + 1, y + size + 1, 0xFFFFFFFF);
        graphics.fill(x - 1, y - 1, x + size, y + size, TEXT_COLOR);
        graphics.fill(x, y, x + size, y + size, 0xFF8B8B8B);
    }

    @Override
    protected void extractLabels(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        graphics.text(font, title, (imageWidth - font.width(title)) / 2, 6, TEXT_COLOR, false);
        graphics.text(font, Component.translatable("cartography.viafabricplus.map_name"), 6, 20, TEXT_COLOR, false);
        graphics.text(font, playerInventoryTitle, 6, inventoryLabelY, TEXT_COLOR, false);
        // The label key is built from the operation name, for example "lock" gives
        // cartography.viafabricplus.lock. The "empty" operation shows no label.
        if (!"empty".equals(state.operation())) {
            final var label = Component.translatable("cartography.viafabricplus." + state.operation());
            graphics.text(font, label, (imageWidth - font.width(label)) / 2, 122, TEXT_COLOR, false);
        }
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (event.isEscape()) {
            onClose();
            return true;
        }
        // While the name field can take input it keeps every key, so typing a letter bound to the
        // inventory key does not close the screen.
        if (nameField.keyPressed(event) || nameField.canConsumeInput()) return true;
        return super.keyPressed(event);
    }

    @Override
    protected void slotClicked(final Slot slot, final int id, final int button, final ContainerInput action) {
        // Shift-clicking the result slot (id 2) is passed on with button 0, whichever mouse button
        // was used.
        super.slotClicked(slot, id, id == 2 && action == ContainerInput.QUICK_MOVE ? 0 : button, action);
    }

    @Override
    public void removed() {
        // Releases the loaded images before the base class cleanup.
        images.close();
        super.removed();
    }

}
