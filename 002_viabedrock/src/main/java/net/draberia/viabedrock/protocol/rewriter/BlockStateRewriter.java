package net.draberia.viabedrock.protocol.rewriter;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;

import com.viaversion.viaversion.libs.fastutil.ints.IntCollection;
import com.viaversion.viaversion.libs.fastutil.ints.IntOpenHashSet;
import com.viaversion.viaversion.libs.fastutil.ints.IntSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.chunk.blockstate.BlockRegistryNames;
import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.model.BlockProperties;

/**
 * The Bedrock block states of the session by runtime id, with the Java states they are shown as
 * and the components of the server's custom blocks. A new palette replaces the whole object.
 */
public class BlockStateRewriter extends StoredObject {

    private final List<BlockState> bedrockStates;
    private final Map<String, CompoundTag> blockComponents = new HashMap<>();
    private final Map<String, Integer> customJavaStates;
    private final BlockRegistryNames blockNames;

    public BlockStateRewriter(final UserConnection user, final List<BlockState> bedrockStates, final List<BlockProperties> blockProperties) {
        this(user, bedrockStates, blockProperties, Map.of());
    }

    /**
     * The custom blocks are shown as the Java carrier states their visuals were compiled onto.
     */
    public BlockStateRewriter(final UserConnection user, final List<BlockState> bedrockStates, final List<BlockProperties> blockProperties,
                              final Map<String, Integer> customJavaStates) {
        super(user);
        this.bedrockStates = List.copyOf(bedrockStates);
        this.customJavaStates = Map.copyOf(customJavaStates);
        this.blockNames = new BlockRegistryNames(this.bedrockStates.stream().map(BlockState::namespacedIdentifier).toList());
        for (final BlockProperties block : blockProperties) {
            final CompoundTag components = block.properties().getCompoundTag("components");
            if (components != null) this.blockComponents.put(block.name(), components);
        }
    }

    /**
     * The Java state id, or 0 (air) for an unknown runtime id or a state without Java mapping.
     */
    public int javaId(final int bedrockRuntimeId) {
        final BlockState bedrockState = this.bedrockState(bedrockRuntimeId);
        final Integer carrier = bedrockState == null ? null : this.customJavaStates.get(bedrockState.namespacedIdentifier());
        if (carrier != null) return carrier;
        final BlockState javaState = bedrockState == null ? null : BedrockProtocol.MAPPINGS.getBedrockToJavaBlockStates().get(bedrockState.toBlockStateString());
        final Integer javaId = javaState == null ? null : BedrockProtocol.MAPPINGS.getJavaBlockStates().get(javaState);
        return javaId == null ? 0 : javaId;
    }

    /**
     * The components of a custom block, or null for vanilla blocks and unknown runtime ids.
     */
    public CompoundTag blockComponents(final int bedrockRuntimeId) {
        final BlockState state = this.bedrockState(bedrockRuntimeId);
        return state == null ? null : this.blockComponents.get(state.namespacedIdentifier());
    }

    /**
     * The kind of block a container opens at: the block's name, with the colours of shulker boxes
     * left out. Null for an unknown runtime id.
     */
    public String tag(final int bedrockRuntimeId) {
        final BlockState state = this.bedrockState(bedrockRuntimeId);
        if (state == null) return null;
        return state.identifier().endsWith("shulker_box") ? "shulker_box" : state.identifier();
    }

    /**
     * The state a block item places: the block's first state, for aux value 0; null when the block
     * is unknown or the aux value names no state.
     */
    public BlockState blockItemState(final String blockIdentifier, final short aux) {
        if (aux != 0) return null;
        for (final BlockState state : this.bedrockStates) {
            if (state.namespacedIdentifier().equals(blockIdentifier)) return state;
        }
        return null;
    }

    /**
     * The session's block names, which resolve the block lists items carry.
     */
    public BlockRegistryNames blockNames() {
        return this.blockNames;
    }

    /**
     * The Java blocks the states of a Bedrock block are shown as, or null when none maps.
     */
    public IntCollection javaBlocks(final String blockIdentifier) {
        final IntSet blocks = new IntOpenHashSet();
        for (final BlockState state : this.bedrockStates) {
            if (!state.namespacedIdentifier().equals(blockIdentifier)) continue;
            final BlockState javaState = BedrockProtocol.MAPPINGS.getBedrockToJavaBlockStates().get(state.toBlockStateString());
            final Integer block = javaState == null ? null : BedrockProtocol.MAPPINGS.getJavaBlocks().get(javaState.namespacedIdentifier());
            if (block != null) blocks.add((int) block);
        }
        return blocks.isEmpty() ? null : blocks;
    }

    /**
     * The Bedrock state of a runtime id, or null for an unknown one.
     */
    public BlockState bedrockState(final int runtimeId) {
        return runtimeId >= 0 && runtimeId < this.bedrockStates.size() ? this.bedrockStates.get(runtimeId) : null;
    }

}
