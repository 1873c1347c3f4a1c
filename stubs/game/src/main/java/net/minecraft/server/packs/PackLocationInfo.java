// Stand-in for the game's record net.minecraft.server.packs.PackLocationInfo.
package net.minecraft.server.packs;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackSource;

public record PackLocationInfo(String id, Component title, PackSource source) {
}
