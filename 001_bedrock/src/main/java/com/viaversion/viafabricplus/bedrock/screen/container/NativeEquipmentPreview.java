/*
 * Draws an armor stand wearing or holding an item inside a native UI box. equip clears every slot
 * of the shared render state and puts the item where its Equippable component says, or in the
 * right hand when it has none; draw re-equips only when the item changes, then sizes and rotates
 * the stand from the box and its node values. The PreviewState subclass marks this state so the
 * static lighting and bodyRenderType hooks can give flat item lighting and a cached GUI cutout
 * render type only to the preview, returning the fallback or null for every other entity.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.mojang.blaze3d.platform.Lighting;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorMaterialDefinitions;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorRenderTypes;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorUvTransform;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.state.ArmorStandRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SmithingTemplateItem;
import net.minecraft.world.item.equipment.Equippable;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class NativeEquipmentPreview {
    static final String RENDERER = "equipment_preview_renderer";
    /**
     * HEIGHT is the stand's drawn height in pixels, RAISE moves its centre up from the box centre,
     * and MARGIN pads each side of the drawing area.
     */
    private static final float HEIGHT = 51f, RAISE = 6f;
    private static final int MARGIN = 6;
    private static final float ARMOR_STAND_HEIGHT = 1.975f;
    private final ArmorStandRenderState state = new PreviewState();
    private ItemStack shown = ItemStack.EMPTY;

    NativeEquipmentPreview() {
        state.entityType = EntityTypes.ARMOR_STAND;
        state.showBasePlate = false;
        state.showArms = true;
    }

    /**
     * One render type per texture is built on first use and kept for later frames; entries are
     * never removed.
     */
    private static final Map<Identifier, RenderType> BODY_TYPES = new HashMap<>();

    public static Lighting.Entry lighting(EntityRenderState state, Lighting.Entry fallback) {
        return state instanceof PreviewState ? Lighting.Entry.ITEMS_FLAT : fallback;
    }

    public static RenderType bodyRenderType(EntityRenderState state, Identifier texture) {
        if (!(state instanceof PreviewState)) return null;
        return BODY_TYPES.computeIfAbsent(texture, id -> BedrockActorRenderTypes.createGui(
            List.of(id), BedrockActorMaterialDefinitions.Material.CUTOUT,
            false, 1f, BedrockActorUvTransform.IDENTITY));
    }

    EntityRenderState renderState() {
        return state;
    }

    static int templateType(ItemStack template) {
        return templateType(template.getItem());
    }

    /**
     * Returns 1 for the netherite upgrade template, 2 for any other smithing template and 0 for
     * anything else; the netherite test comes first so it gets its own value.
     */
    static int templateType(Item template) {
        if (template == Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE) return 1;
        return template instanceof SmithingTemplateItem ? 2 : 0;
    }

    void draw(GuiGraphicsExtractor graphics, NativeUiLayout.Box box, ItemStack result) {
        // shown is a copy, so a change to the passed stack is still noticed here and leads to a
        // fresh equip.
        if (!ItemStack.matches(result, shown)) equip(result);
        final NativeUiScene.Node node = box.node();
        final float rotationX = node.number("rotation_x", 0f);
        final float rotationY = node.number("rotation_y", 0f);
        // A rotation_y of 0 gives a body rotation of 180, and larger values turn the stand the
        // other way.
        state.bodyRot = 180f - rotationY;
        final NativeUiLayout.Rect bounds = box.bounds();
        final float centerX = bounds.x() + bounds.width() / 2f;
        final float centerY = bounds.y() + bounds.height() / 2f - RAISE;
        // For a box at x 10 with width 40, centerX is 30, x0 is round(4.5) - 6 = -1, and size is
        // 51 + 12 = 63, so the area runs from -1 to 62.
        final int x0 = Math.round(centerX - HEIGHT / 2f) - MARGIN;
        final int y0 = Math.round(centerY - HEIGHT / 2f) - MARGIN;
        final int size = Math.round(HEIGHT) + MARGIN * 2;
        // Scaling by HEIGHT over the stand's height in blocks, about 25.8, makes the whole stand
        // 51 pixels tall; rotation_x tilts it and the fixed pi about Z turns it the right way up.
        graphics.entity(state, HEIGHT / ARMOR_STAND_HEIGHT, new Vector3f(0f, 1f, 0f),
            new Quaternionf().rotationXYZ((float) Math.toRadians(rotationX), 0f, (float) Math.PI), null,
            x0, y0, x0 + size, y0 + size);
    }

    private void equip(ItemStack result) {
        shown = result.copy();
        // Every slot is emptied first so an item from an earlier result never stays on the stand;
        // an empty result leaves the stand bare.
        state.leftHandItemStack = ItemStack.EMPTY;
        state.leftHandItemState.clear();
        state.rightHandItemStack = ItemStack.EMPTY;
        state.rightHandItemState.clear();
        state.headEquipment = ItemStack.EMPTY;
        state.headItem.clear();
        state.chestEquipment = ItemStack.EMPTY;
        state.legsEquipment = ItemStack.EMPTY;
        state.feetEquipment = ItemStack.EMPTY;
        if (result.isEmpty()) return;
        final Equippable equippable = result.get(DataComponents.EQUIPPABLE);
        final EquipmentSlot slot = equippable == null ? EquipmentSlot.MAINHAND : equippable.slot();
        final Minecraft minecraft = Minecraft.getInstance();
        final ItemModelResolver resolver = minecraft.getItemModelResolver();
        switch (slot) {
            case HEAD -> {
                // Head items the armor layer can draw are worn as armor; any other head item is
                // resolved as a model placed on the head.
                if (HumanoidArmorLayer.shouldRender(result, EquipmentSlot.HEAD)) state.headEquipment = result.copy();
                else resolver.updateForTopItem(state.headItem, result, ItemDisplayContext.HEAD,
                    minecraft.level, null, 0);
            }
            case CHEST -> state.chestEquipment = result.copy();
            case LEGS -> state.legsEquipment = result.copy();
            case FEET -> state.feetEquipment = result.copy();
            case OFFHAND -> {
                state.leftHandItemStack = result.copy();
                resolver.updateForTopItem(state.leftHandItemState, result,
                    ItemDisplayContext.THIRD_PERSON_LEFT_HAND, minecraft.level, null, 0);
            }
            // Items with no Equippable component, or one naming another slot, are held in the
            // right hand.
            default -> {
                state.rightHandItemStack = result.copy();
                resolver.updateForTopItem(state.rightHandItemState, result,
                    ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, minecraft.level, null, 0);
            }
        }
    }

    private static final class PreviewState extends ArmorStandRenderState {
    }
}
