// Stand-in for the game's client class EnchantmentNames (plain).
package net.minecraft.client.gui.screens.inventory;

import java.util.Optional;
import java.util.Random;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class EnchantmentNames {
    private static final EnchantmentNames INSTANCE = new EnchantmentNames();
    private final Random random = new Random();

    public static EnchantmentNames getInstance() {
        return INSTANCE;
    }

    /**
     * Builds words from random lowercase letters with no font style, unlike the game, which picks
     * from a word list and uses its alternate font.
     */
    public FormattedText getRandomName(final Font font, final int maxWidth) {
        final StringBuilder name = new StringBuilder();
        final int words = this.random.nextInt(2) + 3;
        for (int word = 0; word < words; word++) {
            if (word != 0) name.append(' ');
            final int letters = this.random.nextInt(5) + 2;
            for (int letter = 0; letter < letters; letter++) name.append((char) ('a' + this.random.nextInt(26)));
        }
        final String text = font.plainSubstrByWidth(name.toString(), maxWidth);
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(final StyledContentConsumer<T> consumer, final Style style) {
                return consumer.accept(style, text);
            }
        };
    }

    public void initSeed(final long seed) {
        this.random.setSeed(seed);
    }
}
