package com.viaversion.viafabricplus.bedrock.render.hud;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.Resource;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import org.jetbrains.annotations.Nullable;

/**
 * The title image of a sidebar objective: a title whose text is the path of a server UI texture
 * (for example {@code textures/ui/sidebar_logo}) is drawn as that texture.
 */
public final class BedrockScoreboardImages {
    /**
     * Rows keep the height of one text line.
     */
    private static final int ROW_HEIGHT = 9;
    /**
     * The pixel size read per texture, reused while the same pack provides it, as the sidebar asks
     * each frame.
     */
    private static final Map<Identifier, Size> SIZES = new ConcurrentHashMap<>();

    private BedrockScoreboardImages() {
    }

    /**
     * Null when the title names no texture of the accepted server packs, or the texture can't be
     * read. The image is drawn at its pixel size, keeping its ratio.
     */
    public static @Nullable Image image(final Component title) {
        final String path = title.getString().trim();
        if (!path.startsWith("textures/")) return null;
        final Identifier texture;
        try {
            texture = Identifier.parse(JsonUiProgram.textureId(path));
        } catch (final IllegalArgumentException invalid) {
            return null;
        }
        final Resource resource = Minecraft.getInstance().getResourceManager().getResource(texture).orElse(null);
        if (resource == null) return null;
        Size size = SIZES.get(texture);
        if (size == null || size.source() != resource.source()) {
            try (final InputStream input = resource.open(); final NativeImage pixels = NativeImage.read(input)) {
                size = new Size(pixels.getWidth(), pixels.getHeight(), resource.source());
            } catch (final IOException | RuntimeException unreadable) {
                return null;
            }
            SIZES.put(texture, size);
        }
        return new Image(texture, size.width(), size.height(), size.width(), size.height(), 0, 0, ROW_HEIGHT, true, null);
    }

    private record Size(int width, int height, PackResources source) {
    }

    /**
     * A title image: its area on screen (width and height, moved by the offsets), the pixel size
     * of its source, the step between rows, and an optional background of its own.
     */
    public record Image(
            Identifier texture,
            int width,
            int height,
            int sourceWidth,
            int sourceHeight,
            int offsetX,
            int offsetY,
            int rowHeight,
            boolean keepRatio,
            @Nullable Background background
    ) {
    }

    /**
     * A nine-slice card background: corners of {@code slice} source pixels out of a
     * {@code baseWidth} by {@code baseHeight} texture, drawn with {@code alpha}; padding around the
     * card and an offset of the rows.
     */
    public record Background(
            Identifier texture,
            int slice,
            int baseWidth,
            int baseHeight,
            float alpha,
            int paddingX,
            int paddingY,
            int rowOffsetX,
            int rowOffsetY
    ) {
    }
}
