// Stand-in for the game's client class GuiGraphicsExtractor (plain).
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.state.GuiItemRenderState;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.model.object.book.BookModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public class GuiGraphicsExtractor {
    private final Minecraft minecraft;
    private final GuiRenderState guiRenderState;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<ScreenRectangle> scissorStack = new ArrayDeque<>();
    private final int mouseX;
    private final int mouseY;

    public GuiGraphicsExtractor(final Minecraft minecraft, final GuiRenderState guiRenderState, final int mouseX, final int mouseY) {
        this.minecraft = minecraft;
        this.guiRenderState = guiRenderState;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    public int guiWidth() {
        return this.minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return this.minecraft.getWindow().getGuiScaledHeight();
    }

    public Matrix3x2fStack pose() {
        return this.pose;
    }

    public void nextStratum() {
        this.guiRenderState.nextStratum();
    }

    public void enableScissor(final int x0, final int y0, final int x1, final int y1) {
        final ScreenRectangle rectangle = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformAxisAligned(this.pose);
        final ScreenRectangle outer = this.scissorStack.peekLast();
        this.scissorStack.addLast(outer == null ? rectangle : Objects.requireNonNullElse(outer.intersection(rectangle), ScreenRectangle.empty()));
    }

    public void disableScissor() {
        if (this.scissorStack.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        this.scissorStack.removeLast();
    }

    public boolean containsPointInScissor(final int x, final int y) {
        final ScreenRectangle scissor = this.scissorStack.peekLast();
        return scissor == null || scissor.containsPoint(x, y);
    }

    public @Nullable ScreenRectangle scissorArea() {
        return this.scissorStack.peekLast();
    }

    /**
     * Empty in this stub, so neither fill nor fillGradient records anything, unlike the game,
     * where each adds a coloured rectangle to the render state.
     */
    public void fill(final int x0, final int y0, final int x1, final int y1, final int color) {
    }

    public void fillGradient(final int x0, final int y0, final int x1, final int y1, final int colorFrom, final int colorTo) {
    }

    public void text(final Font font, final @Nullable String text, final int x, final int y, final int color) {
        this.text(font, text, x, y, color, true);
    }

    /**
     * Empty, as are the other text overloads that take a shadow flag, so no text reaches the
     * render state, whereas the game records the glyphs.
     */
    public void text(final Font font, final @Nullable String text, final int x, final int y, final int color, final boolean shadow) {
    }

    public void text(final Font font, final Component text, final int x, final int y, final int color) {
        this.text(font, text, x, y, color, true);
    }

    public void text(final Font font, final Component text, final int x, final int y, final int color, final boolean shadow) {
    }

    public void text(final Font font, final FormattedCharSequence text, final int x, final int y, final int color) {
        this.text(font, text, x, y, color, true);
    }

    public void text(final Font font, final FormattedCharSequence text, final int x, final int y, final int color, final boolean shadow) {
    }

    public void centeredText(final Font font, final String text, final int x, final int y, final int color) {
        this.text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(final Font font, final Component text, final int x, final int y, final int color) {
        this.text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(final Font font, final FormattedCharSequence text, final int x, final int y, final int color) {
        this.text(font, text, x - font.width(text) / 2, y, color);
    }

    public void textWithWordWrap(final Font font, final Component text, final int x, final int y, final int width, final int color) {
        this.textWithWordWrap(font, text, x, y, width, color, true);
    }

    public void textWithWordWrap(final Font font, final Component text, final int x, final int y, final int width, final int color, final boolean shadow) {
        int lineY = y;
        for (final FormattedCharSequence line : font.split(text, width)) {
            this.text(font, line, x, lineY, color, shadow);
            lineY += font.lineHeight;
        }
    }

    /**
     * Every blit and blitSprite overload is empty here, so no textured quad is recorded, unlike
     * the game.
     */
    public void blit(final RenderPipeline pipeline, final Identifier texture, final int x, final int y, final float u, final float v, final int width, final int height, final int textureWidth, final int textureHeight) {
    }

    public void blit(final RenderPipeline pipeline, final Identifier texture, final int x, final int y, final float u, final float v, final int width, final int height, final int textureWidth, final int textureHeight, final int color) {
    }

    public void blit(final RenderPipeline pipeline, final Identifier texture, final int x, final int y, final float u, final float v, final int width, final int height, final int srcWidth, final int srcHeight, final int textureWidth, final int textureHeight) {
    }

    public void blit(final RenderPipeline pipeline, final Identifier texture, final int x, final int y, final float u, final float v, final int width, final int height, final int srcWidth, final int srcHeight, final int textureWidth, final int textureHeight, final int color) {
    }

    public void blit(final Identifier texture, final int x0, final int y0, final int x1, final int y1, final float u0, final float u1, final float v0, final float v1) {
    }

    public void innerBlit(final RenderPipeline pipeline, final Identifier texture, final int x0, final int x1, final int y0, final int y1, final float u0, final float u1, final float v0, final float v1, final int color) {
    }

    public void blitSprite(final RenderPipeline pipeline, final Identifier sprite, final int x, final int y, final int width, final int height) {
    }

    public void blitSprite(final RenderPipeline pipeline, final Identifier sprite, final int x, final int y, final int width, final int height, final int color) {
    }

    public void blitSprite(final RenderPipeline pipeline, final Identifier sprite, final int textureWidth, final int textureHeight, final int u, final int v, final int x, final int y, final int width, final int height, final int color) {
    }

    public void blitSprite(final RenderPipeline pipeline, final TextureAtlasSprite sprite, final int x, final int y, final int width, final int height) {
    }

    public void blitSprite(final RenderPipeline pipeline, final TextureAtlasSprite sprite, final int x, final int y, final int width, final int height, final int color) {
    }

    public TextureAtlasSprite getSprite(final SpriteId sprite) {
        // Builds a new sprite spanning UVs 0 to 1 instead of looking it up in a loaded atlas as
        // the game does.
        return new TextureAtlasSprite(sprite.atlasLocation(), sprite.texture(), 0.0F, 1.0F, 0.0F, 1.0F);
    }

    public void item(final ItemStack stack, final int x, final int y) {
        // Only non-empty stacks are recorded, with a copy of the pose, the position and the
        // current scissor, while the game also resolves the item's model before recording it.
        if (!stack.isEmpty()) this.guiRenderState.submitItem(new GuiItemRenderState(new Matrix3x2f(this.pose), x, y, this.scissorArea()));
    }

    public void itemDecorations(final Font font, final ItemStack stack, final int x, final int y, final @Nullable String countText) {
    }

    /**
     * The tooltip setters are empty here, so no tooltip is shown, whereas the game draws it after
     * the frame's other elements.
     */
    public void setTooltipForNextFrame(final Font font, final Component text, final int x, final int y) {
    }

    public void setTooltipForNextFrame(final Font font, final List<FormattedCharSequence> lines, final int x, final int y) {
    }

    public void setTooltipForNextFrame(final Font font, final ItemStack stack, final int x, final int y) {
    }

    public void setComponentTooltipForNextFrame(final Font font, final List<Component> lines, final int x, final int y) {
    }

    public void entity(final EntityRenderState state, final float scale, final Vector3f translation, final Quaternionf rotation, final @Nullable Quaternionf overrideCameraAngle, final int x0, final int y0, final int x1, final int y1) {
    }

    public void book(final BookModel model, final Identifier texture, final float scale, final float open, final float flip, final int x0, final int y0, final int x1, final int y1) {
    }
}
