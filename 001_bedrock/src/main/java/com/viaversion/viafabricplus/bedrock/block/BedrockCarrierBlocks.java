/*
 * Fabric initializer that registers enough carrier blocks to cover a configurable number of
 * reserved slots. Once the blocks exist and the protocol translation has loaded, it hands every
 * state of those blocks to the Bedrock mappings. The two events can come in either order, and each
 * one calls reserve. Both paths lock the class, and the reserved flag makes the reservation happen
 * at most once.
 */
package com.viaversion.viafabricplus.bedrock.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.protocol.BedrockProtocol;

/**
 * Registers carrier blocks and reserves their states in the Bedrock protocol mappings.
 */
public final class BedrockCarrierBlocks implements ModInitializer {
    /**
     * Read with Integer.getInteger, so a missing or unparsable value falls back to DEFAULT_SIZE.
     */
    public static final String SIZE_PROPERTY = "viafabricplus.bedrock.reservedBlockStates";
    public static final String NAMESPACE = "viafabricplus-bedrock";
    public static final String EMPTY_MODEL = NAMESPACE + ":block/reserved_empty";
    /**
     * 4096 × 4 = 16384 slots, which by default means four carrier blocks.
     */
    private static final int DEFAULT_SIZE = BedrockCarrierBlock.STATES * 4;
    private static final List<Block> BLOCKS = new ArrayList<>();
    private static boolean protocolLoaded;
    private static boolean reserved;

    @Override
    public void onInitialize() {
        // Negative requests clamp to zero, and adding STATES - 1 makes the division below round
        // up. For example, 5000 becomes 9095, and 9095 / 4096 gives 2 blocks (8192 slots). A
        // request of zero gives 4095 / 4096 = 0 blocks, so reserve then returns early forever.
        final int states = Math.max(0, Integer.getInteger(SIZE_PROPERTY, DEFAULT_SIZE)) + BedrockCarrierBlock.STATES - 1;
        // Uses the same monitor as the static synchronized methods, so registration cannot
        // interleave with onProtocolTranslationLoaded.
        synchronized (BedrockCarrierBlocks.class) {
            for (int i = 0; i < states / BedrockCarrierBlock.STATES; i++) {
                // Blocks are named custom_carrier_0, custom_carrier_1 and so on, in registration
                // order.
                final ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath(NAMESPACE, "custom_carrier_" + i));
                BLOCKS.add(Registry.register(BuiltInRegistries.BLOCK, key, new BedrockCarrierBlock(
                    BlockBehaviour.Properties.of().setId(key).noOcclusion().noLootTable()
                )));
            }
            // Covers the case where the protocol translation loaded before the blocks were
            // registered.
            reserve();
        }
    }

    public static synchronized void onProtocolTranslationLoaded() {
        protocolLoaded = true;
        reserve();
    }

    private static synchronized void reserve() {
        // Waits until both conditions hold, and skips every call after the first successful
        // reservation.
        if (reserved || !protocolLoaded || BLOCKS.isEmpty()) {
            return;
        }
        reserved = true;
        final Map<String, Integer> blocks = new HashMap<>();
        final Map<BlockState, Integer> states = new HashMap<>();
        for (final Block block : BLOCKS) {
            final var id = BuiltInRegistries.BLOCK.getKey(block);
            // Maps each block's "namespace:path" string to its numeric block registry id.
            blocks.put(id.toString(), BuiltInRegistries.BLOCK.getId(block));
            for (final net.minecraft.world.level.block.state.BlockState state : block.getStateDefinition().getPossibleStates()) {
                // Every state, including both waterlogged values, is keyed by a protocol
                // BlockState whose property values are strings such as slot "12" and waterlogged
                // "true". Each key maps to that state's Java state id.
                states.put(new BlockState(
                    id.getNamespace(),
                    id.getPath(),
                    Map.of(
                        BedrockCarrierBlock.SLOT.getName(), state.getValue(BedrockCarrierBlock.SLOT).toString(),
                        BedrockCarrierBlock.WATERLOGGED.getName(), state.getValue(BedrockCarrierBlock.WATERLOGGED).toString()
                    )
                ), Block.getId(state));
            }
        }
        BedrockProtocol.MAPPINGS.reserveJavaBlockStates(blocks, states, EMPTY_MODEL);
    }
}
