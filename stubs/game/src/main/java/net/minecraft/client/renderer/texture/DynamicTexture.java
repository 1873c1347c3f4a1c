// Stand-in for the game's client class DynamicTexture (plain).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.function.Supplier;
import org.jspecify.annotations.Nullable;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private @Nullable NativeImage pixels;
    private int uploads;

    public DynamicTexture(final Supplier<String> label, final NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
        // The view only reports sizes; the game's constructor also creates a GPU texture behind
        // it.
        this.textureView = new PlainTextureView(pixels.getWidth(), pixels.getHeight());
        this.upload();
    }

    public DynamicTexture(final String label, final int width, final int height, final boolean zero) {
        this(() -> label, new NativeImage(width, height, zero));
    }

    /**
     * Only counts calls; the game's class copies the pixels into its GPU texture, which this stub
     * never creates.
     */
    public void upload() {
        if (this.pixels == null) throw new IllegalStateException("Tried to upload a null texture: " + this.label.get());
        this.uploads++;
    }

    public @Nullable NativeImage getPixels() {
        return this.pixels;
    }

    @Override
    public void close() {
        if (this.pixels != null) {
            this.pixels.close();
            this.pixels = null;
        }
        super.close();
    }

    private static final class PlainTextureView extends GpuTextureView {
        private final int width;
        private final int height;

        private PlainTextureView(final int width, final int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public int getWidth(final int mipLevel) {
            return Math.max(1, this.width >> mipLevel);
        }

        @Override
        public int getHeight(final int mipLevel) {
            return Math.max(1, this.height >> mipLevel);
        }
    }
}
