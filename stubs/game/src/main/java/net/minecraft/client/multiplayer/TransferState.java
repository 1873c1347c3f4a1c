// Stand-in for the game's client class TransferState (plain).
package net.minecraft.client.multiplayer;

import java.util.Map;
import net.minecraft.resources.Identifier;

public record TransferState(Map<Identifier, byte[]> cookies) {
}
