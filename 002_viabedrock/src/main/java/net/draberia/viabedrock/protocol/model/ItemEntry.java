package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;

/**
 * One entry of the server's item registry: name, runtime id, whether the item is defined by its
 * components, and those components (may be null).
 */
public record ItemEntry(String identifier, int id, boolean componentBased, CompoundTag components) {
}
