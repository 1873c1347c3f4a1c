// Stand-in for the game's class net.minecraft.world.food.FoodData.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() {
        return this.foodLevel;
    }

    public void setFoodLevel(final int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturationLevel() {
        return this.saturationLevel;
    }

    public void setSaturation(final float saturationLevel) {
        this.saturationLevel = saturationLevel;
    }

    public boolean hasEnoughFood() {
        return this.foodLevel > 6;
    }

    public boolean needsFood() {
        return this.foodLevel < 20;
    }
}
