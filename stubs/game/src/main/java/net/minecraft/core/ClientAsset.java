// Stand-in for the game's interface net.minecraft.core.ClientAsset.
package net.minecraft.core;

public interface ClientAsset {

}
