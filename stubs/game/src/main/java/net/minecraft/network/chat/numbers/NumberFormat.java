// Stand-in for the game's interface net.minecraft.network.chat.numbers.NumberFormat.
package net.minecraft.network.chat.numbers;

import net.minecraft.network.chat.MutableComponent;

public interface NumberFormat {
    MutableComponent format(int value);
}
