// Stand-in for the game's interface net.minecraft.network.chat.numbers.NumberFormat.
package net.minecraft.network.chat.numbers;

public interface NumberFormat {

}
