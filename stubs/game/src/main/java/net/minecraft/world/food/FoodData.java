// Stand-in for the game's class net.minecraft.world.food.FoodData.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;

    public boolean hasEnoughFood() {
        return this.foodLevel > 6;
    }

    public boolean needsFood() {
        return this.foodLevel < 20;
    }
}
