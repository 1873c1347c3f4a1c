// Stand-in for the game's class net.minecraft.gizmos.Gizmos.
package net.minecraft.gizmos;

public class Gizmos {

}
