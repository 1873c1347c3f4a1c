package net.draberia.viabedrock.api.chunk;

import com.viaversion.viaversion.api.minecraft.blockentity.BlockEntity;

import java.util.List;

/**
 * A chunk column the Bedrock server sent, with the block entities in it.
 */
public record BedrockChunk(List<BlockEntity> blockEntities) {
}
