// Stand-in for the game's client class EnchantmentNames (plain).
package net.minecraft.client.gui.screens.inventory;

import java.util.Random;

public class EnchantmentNames {
    private static final EnchantmentNames INSTANCE = new EnchantmentNames();
    private final Random random = new Random();

    public static EnchantmentNames getInstance() {
        return INSTANCE;
    }

    public void initSeed(final long seed) {
        this.random.setSeed(seed);
    }
}
