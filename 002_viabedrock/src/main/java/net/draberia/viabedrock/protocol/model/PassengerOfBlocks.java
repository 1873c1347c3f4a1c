package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;

/**
 * The block an actor sits on, with the seat offset from the block's corner and the seat yaw.
 */
public record PassengerOfBlocks(BlockPosition position, Position3f offset, float rotation) {
}
