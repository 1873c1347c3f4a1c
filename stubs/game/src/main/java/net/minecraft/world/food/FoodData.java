// Stand-in for the game's class net.minecraft.world.food.FoodData.
package net.minecraft.world.food;

public class FoodData {

}
