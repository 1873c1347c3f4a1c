package com.viaversion.viafabricplus.bedrock.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class BedrockNameTagsTest {

    /**
     * A name with line breaks becomes one line per row, ten pixels apart, each keeping the style
     * of its text; empty rows are dropped. The rows share one background around all of them.
     */
    @Test
    void multiLineNamesStackUnderOneBackground() {
        final Component name = Component.literal("Steve\n\n").append(Component.literal("Level 3").withStyle(ChatFormatting.GOLD));
        final List<BedrockNameTags.Line> lines = BedrockNameTags.layout(name, -10);
        assertEquals(List.of("Steve", "Level 3"), lines.stream().map(line -> line.text().getString()).toList());
        assertEquals(List.of(-10, 0), lines.stream().map(BedrockNameTags.Line::baseline).toList());
        assertEquals(TextColor.fromLegacyFormat(ChatFormatting.GOLD), lines.get(1).text().getSiblings().getFirst().getStyle().getColor());

        final BedrockNameTags.Box box = BedrockNameTags.sharedBackground(List.of(
                new BedrockNameTags.Part(new Matrix4f(), -15, -10, 30, -1, Font.DisplayMode.NORMAL, 0),
                new BedrockNameTags.Part(new Matrix4f(), -20, 0, 40, -1, Font.DisplayMode.NORMAL, 0)));
        assertEquals(new BedrockNameTags.Box(-21, -11, 20, 9), box);
    }

    /**
     * In a Bedrock context the normal pass of a hidden-behind-walls tag is faint and the
     * see-through pass opaque; elsewhere the Java color stays.
     */
    @Test
    void nativeTagsAreFaintBehindWalls() {
        assertEquals(0x20FFFFFF, BedrockNameTags.foregroundColor(true, false, Font.DisplayMode.NORMAL, 0xFFFFFFFF));
        assertEquals(0xFF123456, BedrockNameTags.foregroundColor(true, true, Font.DisplayMode.SEE_THROUGH, 0x20123456));
        assertEquals(0x20123456, BedrockNameTags.foregroundColor(false, true, Font.DisplayMode.SEE_THROUGH, 0x20123456));
    }
}
