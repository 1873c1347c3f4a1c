// Stand-in for the game's enum net.minecraft.util.Unit.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
