/*
 * Serves as the layout's size metrics and draws the box types that have a built-in look: textured
 * images, labels and gradient custom nodes. Label sizes come from wrapping the node's text at a
 * split bound, so layout measurement and drawing share the same wrapped lines. Parsed text and
 * wrapped lines are cached per node identity; reset clears both, retain drops entries for nodes no
 * longer reachable from the given roots, and close also clears actor portraits. Text is parsed
 * once per node, so property changes are picked up only after the node's entry is cleared.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * Measures and draws UI nodes with Minecraft's font and GUI graphics, caching parsed and wrapped label text.
 */
public final class NativeUiRenderer implements NativeUiLayout.Metrics {
    public static final String GRADIENT_RENDERER = "gradient_renderer";

    private final NativeUiActorPortraits portraits = new NativeUiActorPortraits();
    private final Font font;
    private final NativeUiImages images;
    /**
     * Identity maps key on the node reference, so a rebuilt but equal node gets its own cache
     * entries.
     */
    private final Map<NativeUiScene.Node, Component> texts = new IdentityHashMap<>();
    private final Map<NativeUiScene.Node, WrappedText> wrapped = new IdentityHashMap<>();

    public NativeUiRenderer(Font font, NativeUiImages images) {
        this.font = font;
        this.images = images;
    }

    public void reset() {
        texts.clear();
        wrapped.clear();
    }

    public void retain(List<NativeUiScene.Node> roots) {
        // The live set collects every node reachable from the roots, so cache entries survive only
        // for nodes still in one of these trees.
        Set<NativeUiScene.Node> live = Collections.newSetFromMap(new IdentityHashMap<>());
        for (NativeUiScene.Node root : roots) {
            collect(root, live);
        }
        texts.keySet().retainAll(live);
        wrapped.keySet().retainAll(live);
    }

    private static void collect(NativeUiScene.Node node, Set<NativeUiScene.Node> live) {
        live.add(node);
        for (NativeUiScene.Node child : node.children()) {
            collect(child, live);
        }
    }

    public void close() {
        reset();
        portraits.clear();
    }

    public void prepare(NativeUiScene.Node root) {
        portraits.prepare(root);
    }

    public void portrait(GuiGraphicsExtractor graphics, NativeUiLayout.Box box, float mouseX, float mouseY,
                         float partialTick, float alpha) {
        portraits.draw(graphics, box, mouseX, mouseY, partialTick, alpha);
    }

    @Override
    public NativeUiLayout.Size constrained(NativeUiScene.Node node, float width) {
        if (!node.type().equals("label")) {
            return intrinsic(node);
        }
        Component text = text(node);
        int lines = lines(node, text, splitWidth(node, text, width)).lines.size();
        return NativeUiFont.constrained(node, width, lines);
    }

    /**
     * Widens the split bound to the widest paragraph when every paragraph fits the given width.
     *
     * @return the split bound
     */
    private int splitWidth(NativeUiScene.Node node, Component text, float width) {
        // Advances are unscaled font units, while width is in scaled units, so each paragraph is
        // converted before comparison with a 0.001 tolerance.
        int wrap = NativeUiFont.wrapWidth(node, width);
        float scale = NativeUiFont.scale(node);
        if (scale == 0) {
            return wrap;
        }

        float widest = 0;
        for (Component paragraph : NativeUiText.labelParagraphs(text)) {
            float advances = font.getSplitter().stringWidth(paragraph);
            if (NativeUiFont.lineWidth(advances, scale) * scale > width + 0.001F) {
                return wrap;
            }
            widest = Math.max(widest, advances);
        }
        // When every paragraph fits, the bound is raised to at least the widest paragraph's own
        // width so none of them splits.
        return Math.max(wrap, (int) Math.ceil(widest));
    }

    public void draw(GuiGraphicsExtractor graphics, NativeUiPresentation.Draw draw, NativeUiAnimations animations) {
        // Only textured images, labels and gradient custom nodes draw here; every other type
        // produces nothing.
        NativeUiScene.Node node = draw.box().node();
        if (node.type().equals("image") && !node.string("texture", "").isEmpty()) {
            images.draw(graphics, draw.box(), imageColor(node, draw.alpha(), animations), animations);
        } else if (node.type().equals("label")) {
            label(graphics, draw.box(), draw.alpha());
        } else if (node.type().equals("custom") && node.string("renderer", "").equals(GRADIENT_RENDERER)) {
            gradient(graphics, draw.box(), draw.alpha());
        }
    }

    static void gradient(GuiGraphicsExtractor graphics, NativeUiLayout.Box box, float alpha) {
        NativeUiLayout.Rect bounds = box.bounds();
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return;
        }
        // The gradient is drawn as a unit square scaled to the bounds; the finally block keeps the
        // pose stack balanced even if parsing color1 or color2 throws.
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(bounds.x(), bounds.y());
            graphics.pose().scale(bounds.width(), bounds.height());
            graphics.fillGradient(0, 0, 1, 1,
                NativeUiColor.parse(box.node().get("color1")).argb(alpha),
                NativeUiColor.parse(box.node().get("color2")).argb(alpha));
        } finally {
            graphics.pose().popMatrix();
        }
    }

    @Override
    public NativeUiLayout.Size intrinsic(NativeUiScene.Node node) {
        // Labels measure their widest paragraph; images without a texture are 0x0 and unresolved
        // images 16x16, buttons and toggles are 200x20 and all other types are 0x0.
        return switch (node.type()) {
            case "label" -> {
                List<Component> paragraphs = NativeUiText.labelParagraphs(text(node));
                float scale = NativeUiFont.scale(node);
                float width = (float) paragraphs.stream()
                    .mapToDouble(paragraph -> NativeUiFont.lineWidth(font.getSplitter().stringWidth(paragraph), scale))
                    .max()
                    .orElse(0);
                yield NativeUiFont.intrinsic(node, width, paragraphs.size());
            }
            case "image" -> {
                if (node.string("texture", "").isEmpty()) {
                    yield new NativeUiLayout.Size(0, 0);
                }
                NativeUiImages.Image image = images.image(node);
                yield image == null ? new NativeUiLayout.Size(16, 16) : new NativeUiLayout.Size(image.width(), image.height());
            }
            case "button", "toggle" -> new NativeUiLayout.Size(200, 20);
            default -> new NativeUiLayout.Size(0, 0);
        };
    }

    public void label(GuiGraphicsExtractor graphics, NativeUiLayout.Box box, float alpha) {
        label(graphics, box, alpha, text(box.node()));
    }

    public void label(GuiGraphicsExtractor graphics, NativeUiLayout.Box box, float alpha, Component text) {
        NativeUiScene.Node node = box.node();
        float scale = NativeUiFont.scale(node);
        // A zero scale draws nothing and also keeps the text scale below from collapsing.
        if (scale == 0) {
            return;
        }
        int width = NativeUiFont.wrapWidth(node, box.bounds().width());
        // Lines are limited to what fits the box height, and the last shown line gets an ellipsis
        // when text was cut.
        List<FormattedCharSequence> lines = lines(node, text, splitWidth(node, text, box.bounds().width()))
            .visible(font, NativeUiFont.visibleLines(node, box.bounds().height()));
        String alignment = node.string("text_alignment", "left");
        int uiScale = NativeUiViewport.current().scale();
        float y = box.bounds().y();
        boolean msdf = !node.flag("font_origin_snap", true);
        for (FormattedCharSequence line : lines) {
            int lineWidth = font.width(line);
            float x;
            if (msdf && alignment.equals("center")) {
                // Without origin snapping, centred lines are offset using the unrounded scaled line width.
                float nativeWidth = NativeUiFont.lineWidth(font.getSplitter().stringWidth(line), scale) * scale;
                x = NativeUiFont.msdfCenterOffset(box.bounds().width(), nativeWidth, scale, uiScale);
            } else {
                // Integer division truncates before scaling, for example width 101 and line width
                // 50 give an offset of 25 units times scale.
                x = (alignment.equals("center") ? (width - lineWidth) / 2 : alignment.equals("right") ? width - lineWidth : 0) * scale;
            }
            NativeUiFont.Origin origin = NativeUiFont.origin(node, box.bounds().x() + x, y, scale, uiScale);
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(origin.x(), origin.y());
                graphics.pose().scale(scale, scale);
                graphics.text(font, line, 0, 0, color(node, alpha), node.flag("shadow", false));
            } finally {
                graphics.pose().popMatrix();
            }
            // The next line starts one scaled line height lower.
            y += NativeUiFont.lineHeight(node) * scale;
        }
    }

    private WrappedText lines(NativeUiScene.Node node, Component text, int width) {
        WrappedText previous = wrapped.get(node);
        // A cache hit needs the same Component instance and the same bound; a new component from
        // styled or text() always rewraps.
        if (previous != null && previous.text == text && previous.width == width) {
            return previous;
        }
        WrappedText value = new WrappedText(text, width, NativeUiText.labelLines(font, text, width));
        wrapped.put(node, value);
        return value;
    }

    /** Label lines wrapped once for one component and wrap bound, with the last visible-line result cached. */
    private static final class WrappedText {
        final Component text;
        final int width;
        final List<NativeUiText.Line> lines;

        private int visible = -1;
        private List<FormattedCharSequence> display = List.of();

        WrappedText(Component text, int width, List<NativeUiText.Line> lines) {
            this.text = text;
            this.width = width;
            this.lines = lines;
        }

        List<FormattedCharSequence> visible(Font font, int limit) {
            // The display list is cached by count alone, which is enough because text, bound and
            // lines are fixed for one instance.
            int count = Math.min(limit, lines.size());
            if (visible == count) {
                return display;
            }
            List<FormattedCharSequence> result = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                NativeUiText.Line line = lines.get(i);
                result.add(i + 1 == count && count < lines.size() ? line.ellipsis(font, width) : line.text());
            }
            visible = count;
            return display = List.copyOf(result);
        }
    }

    public Component text(NativeUiScene.Node node) {
        return texts.computeIfAbsent(node, value -> {
            // A text_component is decoded with the component codec and throws if it is invalid;
            // otherwise localize treats text as a translation key, and plain text goes through
            // NativeUiText.component.
            Component text = value.has("text_component")
                ? ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, value.get("text_component")).getOrThrow()
                : value.flag("localize", false)
                    ? Component.translatable(value.string("text", ""))
                    : NativeUiText.component(value.string("text", ""));
            return styled(value, text);
        });
    }

    public Component styled(NativeUiScene.Node node, Component text) {
        String font = node.string("font", "");
        if (font.isEmpty()) {
            return text;
        }
        // The text is copied before styling so the caller's component is left unchanged;
        // Identifier.parse throws on an invalid font id.
        return text.copy().withStyle(style -> style.withFont(new FontDescription.Resource(Identifier.parse(font))));
    }

    static int imageColor(NativeUiScene.Node node, float alpha, NativeUiAnimations animations) {
        NativeUiColor animated = animations.color(node);
        // An animated colour, when present, replaces the node's static color property.
        return (animated == null ? NativeUiColor.parse(node.get("color")) : animated).argb(alpha);
    }

    public static int color(NativeUiScene.Node node, float alpha) {
        return color(node, "color", alpha);
    }

    static int color(NativeUiScene.Node node, String property, float alpha) {
        // A string value is parsed as a colour name; otherwise the three vector components are
        // read with a default of 1, so a missing property gives white.
        JsonElement value = node.get(property);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            NativeUiColor named = NativeUiColor.parse(value);
            return textChannel(alpha) << 24
                | textChannel(named.red()) << 16 | textChannel(named.green()) << 8 | textChannel(named.blue());
        }
        int r = textChannel(NativeUiLayout.vector(node, property, 0, 1));
        int g = textChannel(NativeUiLayout.vector(node, property, 1, 1));
        int b = textChannel(NativeUiLayout.vector(node, property, 2, 1));
        // Alpha goes in the top byte, for example alpha 0.5 becomes 127 and yields 0x7FFFFFFF for
        // white.
        return textChannel(alpha) << 24 | r << 16 | g << 8 | b;
    }

    /** Converts a 0-1 colour channel to a truncated byte clamped to 0-255. */
    private static int textChannel(float value) {
        // Truncation means 0.999 becomes 254; values outside 0-1 are clamped to 0 or 255.
        return Math.clamp((int) (value * 255), 0, 255);
    }
}
