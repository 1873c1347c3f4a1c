// Stand-in for the game's class net.minecraft.util.context.ContextMap.
package net.minecraft.util.context;

public class ContextMap {

}
