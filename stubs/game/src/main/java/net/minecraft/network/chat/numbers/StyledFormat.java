// Stand-in for the game's class net.minecraft.network.chat.numbers.StyledFormat.
package net.minecraft.network.chat.numbers;

public class StyledFormat implements NumberFormat {

}
