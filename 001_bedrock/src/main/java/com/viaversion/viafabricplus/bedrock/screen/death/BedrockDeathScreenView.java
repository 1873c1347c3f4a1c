/*
 * Draws a Bedrock-style death layout over a vanilla DeathScreen, reading its hardcore flag,
 * reason, player and buttons through DeathScreenAccess, and forwards clicks to those same buttons.
 * On each frame, drawBackground and draw call updateStage, which turns the screen's state into a
 * BedrockDeathScreenMotion stage; the opacities from the motion then control the gradient, title,
 * reason, buttons and progress spinner. draw stores the computed Layout, and mouseClicked and
 * mouseReleased hit-test against it in viewport units, so clicks are swallowed until one draw has
 * run. Spinner frames are uploaded as textures on first use and released by close, which hidden
 * also calls.
 */
package com.viaversion.viafabricplus.bedrock.screen.death;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen.DeathScreenAccess;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen.GuiGraphicsExtractorAccess;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;
import com.viaversion.viafabricplus.bedrock.render.oreui.OreUiAnimation;
import com.viaversion.viafabricplus.bedrock.render.oreui.OreUiAssets;
import com.viaversion.viafabricplus.bedrock.render.oreui.OreUiImages;
import com.viaversion.viafabricplus.bedrock.screen.form.BedrockDataDrivenText;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiViewport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

/**
 * Paints the OreUI death layout without replacing the vanilla screen.
 *
 * <p>The vanilla screen remains the model and input delegate. This view owns only presentation.
 */
public final class BedrockDeathScreenView implements AutoCloseable {

    /**
     * All sizes are viewport units: MAIN_WIDTH is 32 rem, or 160, and BUTTON_FACE is the 24-unit
     * button minus 2 units top and bottom, or 20.
     */
    static final float REM = 5f;
    static final float MAIN_WIDTH = 32f * REM;
    static final float BUTTON_HEIGHT = 24f;
    static final float BUTTON_FACE = BUTTON_HEIGHT - 2f * 2f;
    static final float BUTTON_GAP = 2f;
    static final float ACTION_END = 6f;
    static final float LABEL_PADDING = 10f;
    static final float LINE = 1f;
    static final float STRIP = 2f;
    static final float PROGRESS_BOTTOM = 32f;
    static final float PROGRESS_IMAGE = 10f;
    static final float PROGRESS_GAP = 2f;
    static final int TEXT_SHADOW = 0x4d000000;
    static final int TEXT = 0xffffffff;

    /**
     * Prefix for every localisation key passed to text(), so "youDied" is looked up as
     * "hbui.gameplay.DeathScreen.youDied".
     */
    private static final String KEYS = "hbui.gameplay.DeathScreen.";

    private final DeathScreen screen;
    private final OreUiAssets assets;
    private final BedrockDataDrivenText text;
    private final BedrockDeathScreenMotion motion = new BedrockDeathScreenMotion();
    /**
     * Time origin for the spinner animation, so frames advance from when this view was built.
     */
    private final long created = Util.getMillis();
    /**
     * Texture ids registered for the spinner, in the same order as spinner.frames(), so a frame's
     * index in one list finds its id in the other.
     */
    private final List<Identifier> frames = new ArrayList<>();
    private OreUiAnimation spinner;
    /**
     * Set by hidden; the next time buttons are shown, the stage becomes CONTENT_BUTTON_INSTANT
     * instead of CONTENT_BUTTON, and then the flag is cleared.
     */
    private boolean returning;
    /**
     * Button armed by mouseClicked; mouseReleased fires it only if the pointer is still over it.
     */
    private Button pressed;
    /**
     * Last layout from draw; null until the first draw.
     */
    private Layout layout;

    private BedrockDeathScreenView(final DeathScreen screen, final OreUiAssets assets) {
        this.screen = screen;
        this.assets = assets;
        this.text = new BedrockDataDrivenText(Minecraft.getInstance().font);
    }

    /**
     * True only while a DeathScreen is the open screen and the connection is Bedrock.
     */
    public static boolean coversHud() {
        return Minecraft.getInstance().gui.screen() instanceof DeathScreen && BedrockInputPermissions.isBedrockConnection();
    }

    /**
     * Returns null when the bundled OreUI assets cannot be loaded, after logging a warning;
     * callers must keep the vanilla screen in that case.
     */
    public static BedrockDeathScreenView create(final DeathScreen screen) {
        try {
            return new BedrockDeathScreenView(screen, OreUiAssets.bundled());
        } catch (final IOException | RuntimeException failure) {
            ViaFabricPlusBedrock.impl().logger().warn("The OreUI death screen is unavailable; using the Java screen", failure);
            return null;
        }
    }

    /**
     * Resets the motion to BACKGROUND, drops any armed press and releases the spinner textures;
     * the spinner is decoded again on next use because close clears it.
     */
    public void hidden() {
        this.motion.enter(BedrockDeathScreenMotion.Stage.BACKGROUND, Util.getMillis());
        this.returning = true;
        this.pressed = null;
        this.close();
    }

    /**
     * Picks a stage by priority: respawning first (RESPAWNING while loading, otherwise
     * CONTENT_END), then buttons shown, then message shown, then OVERLAY_START. Both
     * drawBackground and draw call it before reading any opacity.
     */
    private void updateStage(final long now) {
        final var respawning = BedrockDeathScreenUpdates.respawning(this.screen);
        final BedrockDeathScreenMotion.Stage stage;
        if (respawning) {
            stage = BedrockDeathScreenUpdates.loading(this.screen)
                ? BedrockDeathScreenMotion.Stage.RESPAWNING
                : BedrockDeathScreenMotion.Stage.CONTENT_END;
        } else if (BedrockDeathScreenStages.buttonsShown(this.screen, false)) {
            stage = this.returning
                ? BedrockDeathScreenMotion.Stage.CONTENT_BUTTON_INSTANT
                : BedrockDeathScreenMotion.Stage.CONTENT_BUTTON;
            // Cleared only once the button stage is reached, so a hide causes exactly one instant
            // button entry.
            this.returning = false;
        } else if (BedrockDeathScreenStages.messageShown(this.screen, false)) {
            stage = BedrockDeathScreenMotion.Stage.CONTENT_PROMPT;
        } else {
            stage = BedrockDeathScreenMotion.Stage.OVERLAY_START;
        }
        this.motion.enter(stage, now);
    }

    /**
     * Vertical positions plus the left edge of the button column; the title, reason lines and
     * progress items are centred horizontally at draw time instead.
     */
    record Layout(
        float mainX,
        float titleTop,
        float reasonTop,
        float primaryTop,
        float secondaryTop,
        float progressImageTop,
        float progressTextTop) {

        boolean inPrimary(final double pointerX, final double pointerY) {
            return inButton(pointerX, pointerY, this.primaryTop);
        }

        boolean inSecondary(final double pointerX, final double pointerY) {
            return inButton(pointerX, pointerY, this.secondaryTop);
        }

        /**
         * Half-open rectangle MAIN_WIDTH wide and BUTTON_HEIGHT tall, so a pointer on the shared
         * edge of the two buttons counts for the lower one.
         */
        private boolean inButton(final double pointerX, final double pointerY, final float top) {
            return pointerX >= this.mainX
                && pointerX < this.mainX + MAIN_WIDTH
                && pointerY >= top
                && pointerY < top + BUTTON_HEIGHT;
        }
    }

    static Layout layout(final NativeUiViewport viewport, final List<BedrockDeathScreenText.Line> reason) {
        return layout(viewport.width(), viewport.height(), reason);
    }

    /**
     * Space left after the message block (title plus one body line per reason line) and the action
     * block (24 + 2 + 24 + 6 = 56) is split 3/10 above the title and 5/10 between message and
     * primary button. For example, height 300 and message 100 give free 144, titleTop 43.2,
     * primaryTop 43.2 + 100 + 72 = 215.2 and secondaryTop 241.2.
     */
    static Layout layout(final float width, final float height, final List<BedrockDeathScreenText.Line> reason) {
        final var title = BedrockDataDrivenText.Face.TYPOGRAPHY_HEADER3.lineHeight;
        final var message = title + reason.size() * BedrockDataDrivenText.Face.TYPOGRAPHY_BODY.lineHeight;
        final var actions = BUTTON_HEIGHT + BUTTON_GAP + BUTTON_HEIGHT + ACTION_END;
        // Clamped at zero, so on a short viewport the title starts at the top and the buttons
        // follow the message directly.
        final var free = Math.max(0f, height - message - actions);
        final var titleTop = free * 3f / 10f;
        final var primaryTop = titleTop + message + free * 5f / 10f;
        final var secondaryTop = primaryTop + BUTTON_HEIGHT + BUTTON_GAP;
        // The progress label is anchored to the bottom edge regardless of the message, with the
        // spinner image STRIP units above it.
        final var progressTextTop = height - PROGRESS_BOTTOM - BedrockDataDrivenText.Face.TYPOGRAPHY_BODY.lineHeight;
        return new Layout(
            (width - MAIN_WIDTH) / 2f,
            titleTop,
            titleTop + title,
            primaryTop,
            secondaryTop,
            progressTextTop - STRIP - PROGRESS_IMAGE,
            progressTextTop
        );
    }

    /**
     * Adds a Gradient straight to the GUI render state with a pose scaled by renderScale, so its
     * vertices use viewport units; nothing is added once the wrapper is fully transparent.
     */
    public void drawBackground(final GuiGraphicsExtractor graphics) {
        final var now = Util.getMillis();
        this.updateStage(now);
        final var opacity = this.motion.wrapperOpacity(now);
        if (opacity <= 0f) return;
        final var viewport = NativeUiViewport.current();
        final var pose = new Matrix3x2f(graphics.pose()).scale(viewport.renderScale());
        ((GuiGraphicsExtractorAccess) graphics).bedrockGuiState().addGuiElement(new Gradient(
            pose, viewport.width(), viewport.height(), this.motion.backgroundScale(now), opacity));
    }

    public void draw(final GuiGraphicsExtractor graphics, final int javaMouseX, final int javaMouseY) {
        final var viewport = NativeUiViewport.current();
        // The scale is popped in finally so a failure while drawing cannot leave the shared pose
        // scaled for later GUI drawing.
        graphics.pose().pushMatrix();
        graphics.pose().scale(viewport.renderScale());
        try {
            this.draw(graphics, viewport, viewport.pointerX(javaMouseX), viewport.pointerY(javaMouseY));
        } finally {
            graphics.pose().popMatrix();
        }
    }

    private void draw(
        final GuiGraphicsExtractor graphics, final NativeUiViewport viewport,
        final double mouseX, final double mouseY
    ) {
        final var now = Util.getMillis();
        this.updateStage(now);
        final var access = (DeathScreenAccess) this.screen;
        final var hardcore = access.bedrockDeathHardcore();
        final var wrapper = this.motion.wrapperOpacity(now);
        final var width = viewport.width();
        // The reason is wrapped to MAIN_WIDTH with body-face widths; the resulting line count
        // feeds the layout.
        final var reason = BedrockDeathScreenText.lines(
            BedrockDeathScreenText.spans(this.reasonSource()),
            MAIN_WIDTH,
            span -> this.text.width(BedrockDataDrivenText.Face.TYPOGRAPHY_BODY, span.text())
        );
        final var layout = layout(viewport, reason);
        // Stored before the opacity check below, so mouse handling has a layout even on frames
        // where nothing is painted.
        this.layout = layout;
        if (wrapper <= 0f) return;
        // Each part's opacity is the wrapper opacity times that part's own, so fading the wrapper
        // fades everything.
        final var message = wrapper * this.motion.messageOpacity(now);
        if (message > 0f) {
            final var title = this.text(hardcore ? "gameOverTitle" : "youDied");
            this.text.draw(
                graphics,
                BedrockDataDrivenText.Face.TYPOGRAPHY_HEADER3,
                title,
                (width - this.text.width(BedrockDataDrivenText.Face.TYPOGRAPHY_HEADER3, title)) / 2f,
                layout.titleTop(),
                fade(TEXT, message),
                fade(TEXT_SHADOW, message)
            );
            var top = layout.reasonTop();
            for (final var line : reason) {
                // Each line is centred by its measured width, and the pen then advances by each
                // span's width plus the body letter spacing.
                var pen = (width - line.width()) / 2f;
                for (final var span : line.spans()) {
                    this.text.draw(
                        graphics,
                        BedrockDataDrivenText.Face.TYPOGRAPHY_BODY,
                        span.text(),
                        pen,
                        top,
                        fade(span.color() == 0 ? TEXT : span.color(), message),
                        fade(
                            span.color() == 0 ? TEXT_SHADOW : span.shadow(),
                            message
                        )
                    );
                    pen += this.text.width(BedrockDataDrivenText.Face.TYPOGRAPHY_BODY, span.text())
                        + BedrockDataDrivenText.Face.TYPOGRAPHY_BODY.letterSpacing;
                }
                top += BedrockDataDrivenText.Face.TYPOGRAPHY_BODY.lineHeight;
            }
        }
        // In hardcore mode the labels and button indices swap: primary is exit world on button 1
        // and secondary is spectate on button 0.
        final var primaryButton = this.primary();
        final var secondaryButton = this.secondary();
        this.button(graphics, Role.PRIMARY,
            this.text(hardcore ? "exitWorldButton" : "respawn"),
            layout.mainX(), layout.primaryTop(), wrapper * this.motion.primaryOpacity(now),
            primaryButton, layout.inPrimary(mouseX, mouseY));
        this.button(graphics, Role.SECONDARY,
            this.text(hardcore ? "spectateWorldButton" : "gameMenu"),
            layout.mainX(), layout.secondaryTop(), wrapper * this.motion.secondaryOpacity(now),
            secondaryButton, layout.inSecondary(mouseX, mouseY));
        final var progress = wrapper * this.motion.progressOpacity(now);
        if (progress > 0f) {
            // A null frame only skips the image; the progress label is still drawn.
            final var frame = this.spinnerFrame(now);
            final var imageX = (width - PROGRESS_IMAGE) / 2f;
            if (frame != null) {
                OreUiImages.image(
                    graphics,
                    frame,
                    imageX,
                    layout.progressImageTop(),
                    imageX + PROGRESS_IMAGE,
                    layout.progressImageTop() + PROGRESS_IMAGE,
                    fade(0xffffffff, progress)
                );
            }
            final var label = this.text(hardcore ? "savingWorld" : "respawning");
            this.text.draw(
                graphics,
                BedrockDataDrivenText.Face.TYPOGRAPHY_BODY,
                label,
                (width - this.text.width(BedrockDataDrivenText.Face.TYPOGRAPHY_BODY, label)) / 2f,
                layout.progressTextTop(),
                fade(TEXT, progress),
                0
            );
        }
    }

    /**
     * Prefers the exact Bedrock source text when BedrockNativeDeathText holds one for this
     * connection, player lifetime and projected string; otherwise returns the vanilla reason
     * string, or empty when the screen has none. With no player the lifetime is null, and no
     * lifetime match is required.
     */
    private String reasonSource() {
        final var access = (DeathScreenAccess) this.screen;
        final var projected = access.bedrockDeathReason() == null
            ? "" : access.bedrockDeathReason().getString();
        final var client = Minecraft.getInstance();
        final var lifetime = access.bedrockDeathPlayer() == null
            ? null : BedrockActorState.liveLifetime(access.bedrockDeathPlayer().getUUID());
        final var source = client.getConnection() == null ? null
            : BedrockNativeDeathText.source(client.getConnection().getConnection(), lifetime, projected);
        return source != null ? source : projected;
    }

    private String text(final String key) {
        return this.assets.text(Minecraft.getInstance().options.languageCode, KEYS + key);
    }

    /**
     * Button palette as ARGB colours: face, hovered face, pressed face, drop shadow, bevel
     * highlights for normal and hovered states, label and label shadow, plus the font face used
     * for the label.
     */
    enum Role {
        PRIMARY(
            0xff3c8527, 0xff2a641c, 0xff1d4d13, 0xff1d4d13, 0x33ffffff,
            0x1affffff, 0x66ffffff, 0x4dffffff, 0xffffffff, 0x4d000000,
            BedrockDataDrivenText.Face.TYPOGRAPHY_PRIMARY_BUTTON
        ),
        SECONDARY(
            0xffd0d1d4, 0xffb1b2b5, 0xffb1b2b5, 0xff58585a, 0x99ffffff,
            0x66ffffff, 0xccffffff, 0x99ffffff, 0xff1e1e1f, 0x00000000,
            BedrockDataDrivenText.Face.TYPOGRAPHY_BODY
        );

        /**
         * Outline colour shared by both roles.
         */
        static final int BORDER = 0xff1e1e1f;

        final int face;
        final int hovered;
        final int pressed;
        final int shadow;
        final int specularTop;
        final int specularBottom;
        final int hoveredTop;
        final int hoveredBottom;
        final int label;
        final int labelShadow;
        final BedrockDataDrivenText.Face type;

        Role(
            final int face, final int hovered, final int pressed, final int shadow,
            final int specularTop, final int specularBottom, final int hoveredTop,
            final int hoveredBottom, final int label, final int labelShadow,
            final BedrockDataDrivenText.Face type
        ) {
            this.face = face;
            this.hovered = hovered;
            this.pressed = pressed;
            this.shadow = shadow;
            this.specularTop = specularTop;
            this.specularBottom = specularBottom;
            this.hoveredTop = hoveredTop;
            this.hoveredBottom = hoveredBottom;
            this.label = label;
            this.labelShadow = labelShadow;
            this.type = type;
        }
    }

    /**
     * Paints a 1-unit border, a 2-unit shadow under the face when not pressed, a 1-unit bevel and
     * the face fill. Pressing moves the top down 2 and drops the shadow, so the bottom stays put:
     * unpressed y + 20 + 2 + 2 = y + 24, pressed y + 2 + 20 + 2 = y + 24.
     */
    private void button(
        final GuiGraphicsExtractor graphics, final Role role, final String label,
        final float x, final float y, final float opacity,
        final Button button, final boolean over
    ) {
        if (opacity <= 0f) return;
        // A missing or inactive button never shows hover or press.
        final var enabled = button != null && button.active;
        // Shown pressed only while the armed button is still under the pointer, so dragging off
        // releases the look before the mouse is released.
        final var down = enabled && this.pressed == button && over;
        final var hovered = enabled && over;
        final var top = y + (down ? 2f : 0f);
        final var right = x + MAIN_WIDTH;
        final var bottom = top + BUTTON_FACE + 2f * LINE + (down ? 0f : 2f);
        final var border = fade(Role.BORDER, opacity);
        fill(graphics, x, top, right, top + LINE, border);
        fill(graphics, x, bottom - LINE, right, bottom, border);
        fill(graphics, x, top + LINE, x + LINE, bottom - LINE, border);
        fill(graphics, right - LINE, top + LINE, right, bottom - LINE, border);

        final var faceLeft = x + LINE;
        final var faceTop = top + LINE;
        final var faceRight = right - LINE;
        final var faceBottom = faceTop + BUTTON_FACE;
        if (!down) {
            fill(graphics, faceLeft, faceBottom, faceRight, bottom - LINE, fade(role.shadow, opacity));
        }
        final var face = down ? role.pressed : hovered ? role.hovered : role.face;
        // Highlights are blended onto the current face colour first and then faded, so the bevel
        // tracks the hovered and pressed faces.
        final var specularTop = over(face, hovered ? role.hoveredTop : role.specularTop);
        final var specularBottom = over(face, hovered ? role.hoveredBottom : role.specularBottom);
        fill(graphics, faceLeft, faceTop, faceRight, faceTop + LINE, fade(specularTop, opacity));
        fill(graphics, faceLeft, faceTop + LINE, faceLeft + LINE, faceBottom, fade(specularTop, opacity));
        fill(graphics, faceLeft + LINE, faceBottom - LINE, faceRight, faceBottom, fade(specularBottom, opacity));
        fill(graphics, faceRight - LINE, faceTop + LINE, faceRight, faceBottom - LINE, fade(specularBottom, opacity));
        fill(graphics, faceLeft + LINE, faceTop + LINE, faceRight - LINE, faceBottom - LINE, fade(face, opacity));

        // Label room is 160 - 2 * (10 + 1) = 138 units; longer labels are ellipsized to fit.
        final var inner = MAIN_WIDTH - 2f * (LABEL_PADDING + LINE);
        final var shown = this.text.ellipsize(role.type, label, inner);
        // Roles with no label shadow, and disabled buttons, draw the label without a shadow.
        final var shadow = role.labelShadow == 0 || !enabled
            ? 0 : fade(role.labelShadow, opacity);
        this.text.draw(graphics, role.type, shown,
            x + (MAIN_WIDTH - this.text.width(role.type, shown)) / 2f,
            faceTop + (BUTTON_FACE - role.type.lineHeight) / 2f,
            fade(role.label, opacity),
            shadow
        );
    }

    /**
     * On first use, decodes the first .gif in the bundle and uploads each frame as its own
     * texture; afterwards, picks the frame for the time elapsed since creation. Any I/O or runtime
     * failure returns null.
     */
    private OreUiImages.Texture spinnerFrame(final long now) {
        try {
            if (this.spinner == null) {
                final var path = this.assets.images().stream()
                    .filter(name -> name.endsWith(".gif")).findFirst()
                    .orElseThrow(() -> new IOException("The OreUI bundle has no progress animation"));
                this.spinner = OreUiAnimation.decode(this.assets.image(path));
                for (final var frame : this.spinner.frames()) {
                    final var pixels = new NativeImage(this.spinner.width(), this.spinner.height(), false);
                    final var argb = frame.argb();
                    for (int y = 0; y < this.spinner.height(); y++) {
                        for (int x = 0; x < this.spinner.width(); x++) {
                            // Frame pixels are row-major, so pixel (x, y) is at y * width + x.
                            pixels.setPixel(x, y, argb[y * this.spinner.width() + x]);
                        }
                    }
                    final var id = Identifier.fromNamespaceAndPath(
                        "viafabricplus-bedrock", "oreui/death/" + UUID.randomUUID());
                    Minecraft.getInstance().getTextureManager().register(
                        id, new DynamicTexture(id::toString, pixels));
                    this.frames.add(id);
                }
            }
            // The frame object is looked up in the frame list to find the texture registered at
            // the same index.
            final var frame = this.spinner.frame(now - this.created);
            return new OreUiImages.Texture(
                this.frames.get(this.spinner.frames().indexOf(frame)),
                this.spinner.width(), this.spinner.height()
            );
        } catch (final IOException | RuntimeException failure) {
            return null;
        }
    }

    /**
     * Arms the active button under the pointer and disarms otherwise; it returns true in every
     * case, reporting the click as handled.
     */
    public boolean mouseClicked(final MouseButtonEvent event) {
        if (this.layout == null) return true;
        final var viewport = NativeUiViewport.current();
        final var x = viewport.pointerX(event.x());
        final var y = viewport.pointerY(event.y());
        final var target = this.layout.inPrimary(x, y) ? this.primary()
            : this.layout.inSecondary(x, y) ? this.secondary() : null;
        this.pressed = target != null && target.active ? target : null;
        return true;
    }

    /**
     * Fires the armed button only if it is still active and the release lands inside its own
     * rectangle, playing the click sound first; it always returns true.
     */
    public boolean mouseReleased(final MouseButtonEvent event) {
        final var target = this.pressed;
        this.pressed = null;
        if (target == null || this.layout == null || !target.active) return true;
        final var viewport = NativeUiViewport.current();
        final var x = viewport.pointerX(event.x());
        final var y = viewport.pointerY(event.y());
        // The target is compared with the current primary button to choose which rectangle to
        // test.
        final var over = target == this.primary()
            ? this.layout.inPrimary(x, y) : this.layout.inSecondary(x, y);
        if (over) {
            target.playDownSound(Minecraft.getInstance().getSoundManager());
            target.onPress(event);
        }
        return true;
    }

    /**
     * Non-hardcore maps primary to button 0 and secondary to button 1; hardcore swaps them.
     */
    private Button primary() {
        return this.button(((DeathScreenAccess) this.screen).bedrockDeathHardcore() ? 1 : 0);
    }

    private Button secondary() {
        return this.button(((DeathScreenAccess) this.screen).bedrockDeathHardcore() ? 0 : 1);
    }

    /**
     * Returns null when the screen has fewer buttons than the index needs.
     */
    private Button button(final int index) {
        final var buttons = ((DeathScreenAccess) this.screen).bedrockDeathButtons();
        return index < buttons.size() ? buttons.get(index) : null;
    }

    @Override
    public void close() {
        this.text.close();
        for (final var frame : this.frames) Minecraft.getInstance().getTextureManager().release(frame);
        this.frames.clear();
        this.spinner = null;
    }

    /**
     * Scales only the alpha byte, with opacity clamped to [0, 1]; for example 0x4d000000 at 0.5
     * gives round(77 * 0.5) = 39, or 0x27000000.
     */
    static int fade(final int argb, final float opacity) {
        final var alpha = Math.round((argb >>> 24) * Math.clamp(opacity, 0f, 1f));
        return (alpha << 24) | (argb & 0xffffff);
    }

    /**
     * Blends top over base per RGB channel using top's alpha and returns an opaque colour,
     * ignoring base's alpha; for example red 0x3c under 0x33ffffff gives 60 * 0.8 + 255 * 0.2 =
     * 99.
     */
    static int over(final int base, final int top) {
        final var alpha = (top >>> 24) / 255f;
        int out = 0xff000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            final var channel = (base >> shift & 0xff) * (1f - alpha)
                + (top >> shift & 0xff) * alpha;
            out |= Math.round(channel) << shift;
        }
        return out;
    }

    private static void fill(
        final GuiGraphicsExtractor graphics, final float x0, final float y0,
        final float x1, final float y1, final int color
    ) {
        // Skips fully transparent colours, rounds edges to whole units, and skips rectangles that
        // are empty after rounding.
        if (color >>> 24 == 0) return;
        final var left = Math.round(x0);
        final var top = Math.round(y0);
        final var right = Math.round(x1);
        final var bottom = Math.round(y1);
        if (left < right && top < bottom) graphics.fill(left, top, right, bottom, color);
    }

    /**
     * Full-viewport vignette built as a 48 by 32 grid of quads, each corner coloured by color(),
     * so the radial falloff is interpolated across each cell.
     */
    record Gradient(
        Matrix3x2fc pose, int width, int height, float scale, float opacity
    ) implements GuiElementRenderState {

        private static final int COLUMNS = 48;
        private static final int ROWS = 32;

        @Override
        public void buildVertices(final VertexConsumer vertices) {
            for (int row = 0; row < ROWS; row++) {
                for (int column = 0; column < COLUMNS; column++) {
                    final var x0 = width * column / (float) COLUMNS;
                    final var x1 = width * (column + 1) / (float) COLUMNS;
                    final var y0 = height * row / (float) ROWS;
                    final var y1 = height * (row + 1) / (float) ROWS;
                    this.vertex(vertices, x0, y0);
                    this.vertex(vertices, x0, y1);
                    this.vertex(vertices, x1, y1);
                    this.vertex(vertices, x1, y0);
                }
            }
        }

        private void vertex(final VertexConsumer vertices, final float x, final float y) {
            vertices.addVertexWith2DPose(this.pose, x, y).setColor(color(
                x, y, this.width, this.height, this.scale, this.opacity));
        }

        /**
         * t is the distance from the centre relative to an ellipse with half-axes width * scale /
         * 2 and height * scale / 2, capped at 1. The centre gets alpha 0.4 and black; the edge
         * gets alpha 0.8, red 36 / 0.8 = 45 and green and blue 3.2 / 0.8 = 4, with alpha also
         * multiplied by opacity.
         */
        static int color(
            final float x, final float y, final float width, final float height,
            final float scale, final float opacity
        ) {
            final var dx = (x - width / 2f) / (width * scale / 2f);
            final var dy = (y - height / 2f) / (height * scale / 2f);
            final var t = Math.min(1f, (float) Math.sqrt(dx * dx + dy * dy));
            final var alpha = 0.4f + 0.4f * t;
            final var red = 36f * t / alpha;
            final var other = 3.2f * t / alpha;
            return (Math.round(alpha * opacity * 255f) << 24)
                | (Math.round(red) << 16) | (Math.round(other) << 8) | Math.round(other);
        }

        @Override
        public RenderPipeline pipeline() {
            return RenderPipelines.GUI;
        }

        @Override
        public TextureSetup textureSetup() {
            return TextureSetup.noTexture();
        }

        @Override
        public ScreenRectangle scissorArea() {
            // No scissor, so the gradient is not clipped.
            return null;
        }

        @Override
        public ScreenRectangle bounds() {
            // Bounds are the viewport rectangle mapped through the scaled pose.
            return new ScreenRectangle(0, 0, this.width, this.height).transformMaxBounds(this.pose);
        }
    }
}
