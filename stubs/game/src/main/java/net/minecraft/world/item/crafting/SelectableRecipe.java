// Stand-in for the game's record net.minecraft.world.item.crafting.SelectableRecipe: an option a menu lists.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public record SelectableRecipe<T>(SlotDisplay optionDisplay) {
    /**
     * Holds no input ingredient, unlike the game's entry.
     */
    public record SingleInputEntry<T>(SelectableRecipe<T> recipe) {
    }

    public record SingleInputSet<T>(List<SingleInputEntry<T>> entries) {
        public int size() {
            return this.entries.size();
        }

        public boolean isEmpty() {
            return this.entries.isEmpty();
        }
    }
}
