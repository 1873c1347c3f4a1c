// Stand-in for the game's client class EnchantmentNames (plain).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.RandomSource;

public class EnchantmentNames {
    private static final EnchantmentNames INSTANCE = new EnchantmentNames();
    private static final String[] WORDS = "the elder scrolls klaatu berata niktu xyzzy bless curse light darkness fire air earth water hot dry cold wet ignite snuff embiggen twist shorten stretch fiddle destroy imbue galvanize enchant free limited range of towards inside sphere cube self other ball mental physical grow shrink demon elemental spirit animal creature beast humanoid undead fresh stale phnglui mglwnafh cthulhu rlyeh wgahnagl fhtagnbaguette".split(" ");
    private final RandomSource random = RandomSource.create();

    public static EnchantmentNames getInstance() {
        return INSTANCE;
    }

    public FormattedText getRandomName(final Font font, final int maxWidth) {
        final StringBuilder name = new StringBuilder();
        final int words = this.random.nextInt(2) + 3;
        for (int i = 0; i < words; i++) {
            if (i != 0) name.append(' ');
            name.append(WORDS[this.random.nextInt(WORDS.length)]);
        }
        return FormattedText.of(font.plainSubstrByWidth(name.toString(), maxWidth));
    }

    public void initSeed(final long seed) {
        this.random.setSeed(seed);
    }
}
