package com.viaversion.viafabricplus.bedrock.appearance;

import com.mojang.blaze3d.platform.NativeImage;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Draws the End sky with the server's textures/environment/end_sky while in the End: loaded once
 * per connection on the first End tick and put in place of the game's own End sky texture.
 */
public final class BedrockEndSkyTexture {
    static final String PATH = "textures/environment/end_sky";
    private static final Identifier END_SKY = Identifier.withDefaultNamespace(PATH + ".png");
    private static boolean requested;
    private static boolean registered;
    private static long generation;

    private BedrockEndSkyTexture() {
    }

    public static void tick() {
        if (requested) return;
        requested = true;
        final long expected = generation;
        CompletableFuture.supplyAsync(() -> {
            try {
                final byte[] file = BedrockServerResources.library().particleTexture(PATH);
                if (file == null) return null;
                final ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                ImageIO.write(BedrockParticleTexture.read(file), "png", encoded);
                return encoded.toByteArray();
            } catch (final Exception error) {
                ViaFabricPlusBedrock.impl().logger().warn("Could not load the native End sky", error);
                return null;
            }
        }).thenAccept(png -> Minecraft.getInstance().execute(() -> {
            if (png == null || generation != expected) return;
            try {
                Minecraft.getInstance().getTextureManager().register(END_SKY, new DynamicTexture(END_SKY::toString, NativeImage.read(png)));
                registered = true;
            } catch (final Exception error) {
                ViaFabricPlusBedrock.impl().logger().warn("Could not use the native End sky", error);
            }
        }));
    }

    /**
     * Gives the End sky back to the game's texture; the next End tick loads the server's again.
     */
    public static void clear() {
        generation++;
        requested = false;
        if (registered) {
            registered = false;
            Minecraft.getInstance().getTextureManager().release(END_SKY);
        }
    }
}
