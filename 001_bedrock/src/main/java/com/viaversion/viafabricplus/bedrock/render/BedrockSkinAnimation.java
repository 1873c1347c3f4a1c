package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.protocol.model.SkinData;

import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;

/**
 * An animated skin surface: its frames lie stacked top to bottom in one image. A blinking face
 * (expression 1) shows frame 0 and runs through the others once every BLINK_PERIOD seconds; any
 * other animation loops through all frames.
 */
final class BedrockSkinAnimation {
    private static final float FRAME_SECONDS = 0.1F;
    private static final float BLINK_PERIOD = 4.0F;

    private final SkinData.AnimationData data;
    private final int count;
    private final int frameHeight;
    private int shown = -1;

    /**
     * @throws IllegalArgumentException when the image does not split into whole frames the size
     *                                  of the model's texture
     */
    BedrockSkinAnimation(final SkinData.AnimationData data, final BedrockGeometryModel model) {
        this.data = data;
        this.count = (int) data.frames();
        if (this.count < 1 || this.count != data.frames() || data.image().getHeight() % this.count != 0) {
            throw new IllegalArgumentException("Invalid skin animation frames");
        }
        this.frameHeight = data.image().getHeight() / this.count;
        if (model.getTextureSize().getX() != data.image().getWidth() || model.getTextureSize().getY() != this.frameHeight) {
            throw new IllegalArgumentException("Skin animation frame size does not match its geometry");
        }
    }

    /**
     * Sets the model's texture size to the size of one frame.
     */
    static void normalizeGeometry(final JsonObject model, final SkinData.AnimationData data) {
        final int count = Math.max(1, (int) data.frames());
        final JsonObject description = model.getAsJsonObject("description");
        description.addProperty("texture_width", data.image().getWidth());
        description.addProperty("texture_height", data.image().getHeight() / count);
    }

    BufferedImage frame(final int index) {
        return this.data.image().getSubimage(0, Math.floorMod(index, this.count) * this.frameHeight, this.data.image().getWidth(), this.frameHeight);
    }

    /**
     * Uploads the frame due at the given time to the texture, when it differs from the last one.
     */
    void update(final Identifier texture, final float seconds) {
        final int index;
        if (this.data.expression() == 1) {
            final int blink = (int) Math.floor(Math.max(0.0F, seconds) % BLINK_PERIOD / FRAME_SECONDS);
            index = blink < this.count ? blink : 0;
        } else {
            index = Math.floorMod((int) Math.floor(seconds / FRAME_SECONDS), this.count);
        }
        if (index == this.shown || !(Minecraft.getInstance().getTextureManager().getTexture(texture) instanceof DynamicTexture dynamic)) return;
        final NativeImage pixels = dynamic.getPixels();
        if (pixels == null) return;
        final BufferedImage frame = frame(index);
        final int[] abgr = BedrockSkinImages.abgrPixels(frame);
        for (int i = 0; i < abgr.length; i++) pixels.setPixelABGR(i % frame.getWidth(), i / frame.getWidth(), abgr[i]);
        dynamic.upload();
        this.shown = index;
    }
}
