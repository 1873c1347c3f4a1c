package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;

/**
 * A custom block definition from the start of the game: its name and its component tag.
 */
public record BlockProperties(String name, CompoundTag properties) {
}
