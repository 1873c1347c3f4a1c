// Stand-in for the game's record net.minecraft.world.item.component.CustomModelData.
package net.minecraft.world.item.component;

import java.util.List;

public record CustomModelData(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
}
