// Stand-in for the game's class net.minecraft.world.level.block.entity.SignText: four lines of one face, color and glow.
package net.minecraft.world.level.block.entity;

import java.util.List;
import java.util.function.Function;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.DyeColor;

public class SignText {
    public static final int LINES = 4;
    public static final SignText EMPTY = new SignText();
    private final Component[] messages;
    private final Component[] filteredMessages;
    private final DyeColor color;
    private final boolean hasGlowingText;
    private FormattedCharSequence[] renderMessages;
    private boolean renderMessagedFiltered;

    public SignText() {
        this(emptyMessages(), emptyMessages(), DyeColor.BLACK, false);
    }

    public SignText(final Component[] messages, final Component[] filteredMessages, final DyeColor color, final boolean hasGlowingText) {
        this.messages = messages;
        this.filteredMessages = filteredMessages;
        this.color = color;
        this.hasGlowingText = hasGlowingText;
    }

    private static Component[] emptyMessages() {
        return new Component[]{CommonComponents.EMPTY, CommonComponents.EMPTY, CommonComponents.EMPTY, CommonComponents.EMPTY};
    }

    public boolean hasGlowingText() {
        return this.hasGlowingText;
    }

    public SignText setHasGlowingText(final boolean hasGlowingText) {
        return hasGlowingText == this.hasGlowingText ? this : new SignText(this.messages, this.filteredMessages, this.color, hasGlowingText);
    }

    public DyeColor getColor() {
        return this.color;
    }

    public SignText setColor(final DyeColor color) {
        return color == this.color ? this : new SignText(this.messages, this.filteredMessages, color, this.hasGlowingText);
    }

    public Component getMessage(final int line, final boolean filtered) {
        return (filtered ? this.filteredMessages : this.messages)[line];
    }

    public SignText setMessage(final int line, final Component message) {
        final Component[] messages = this.messages.clone();
        final Component[] filtered = this.filteredMessages.clone();
        messages[line] = message;
        filtered[line] = message;
        return new SignText(messages, filtered, this.color, this.hasGlowingText);
    }

    public List<Component> getMessages(final boolean filtered) {
        // Returns an unmodifiable list copy, where the game's method returns the message array
        // itself.
        return List.of(filtered ? this.filteredMessages : this.messages);
    }

    public FormattedCharSequence[] getRenderMessages(final boolean filtered, final Function<Component, FormattedCharSequence> prepare) {
        if (this.renderMessages == null || this.renderMessagedFiltered != filtered) {
            this.renderMessagedFiltered = filtered;
            this.renderMessages = new FormattedCharSequence[LINES];
            for (int i = 0; i < LINES; i++) this.renderMessages[i] = prepare.apply(getMessage(i, filtered));
        }
        return this.renderMessages;
    }
}
