package net.draberia.viabedrock.protocol.model;

import java.util.function.IntFunction;
import java.util.function.UnaryOperator;

/**
 * The resolved head of an item stack: its canonical definition, auxiliary value, count and the
 * block it places.
 */
public record ItemStackHeader(NativeItemDefinitions.Definition<?> definition, short auxiliary, int count, Block block) {

    /**
     * Resolves the id through the registry and its canonical definition. Without a given block,
     * the definition's associated block is used unless only the definition is wanted. A count
     * outside one unsigned byte gives null; an unknown id gives a header without a definition.
     */
    public static ItemStackHeader initialize(
        final int id,
        final short auxiliary,
        final int count,
        final Block block,
        final boolean definitionOnly,
        final BlockAssociation association,
        final IntFunction<? extends NativeItemDefinitions.Definition<?>> definitions,
        final UnaryOperator<NativeItemDefinitions.Definition<?>> canonical
    ) {
        if (count < 0 || count > 0xFF) {
            return null;
        }
        final NativeItemDefinitions.Definition<?> found = definitions.apply(id);
        final NativeItemDefinitions.Definition<?> definition = found == null ? null : canonical.apply(found);
        final Block placed = block != null || definitionOnly || definition == null ? block : association.associatedBlock(definition, auxiliary);
        return new ItemStackHeader(definition, auxiliary, count, placed);
    }

    /**
     * A block state by runtime id, with the auxiliary value that names it as an item (null when it
     * has none).
     */
    public record Block(int runtimeId, Short canonicalAuxiliary) {
    }

    @FunctionalInterface
    public interface BlockAssociation {
        Block associatedBlock(NativeItemDefinitions.Definition<?> definition, short auxiliary);
    }

}
