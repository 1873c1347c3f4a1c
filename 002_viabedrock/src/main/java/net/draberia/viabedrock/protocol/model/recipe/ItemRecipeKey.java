package net.draberia.viabedrock.protocol.model.recipe;

import java.util.Objects;

/**
 * What a stack is as a recipe ingredient: its item name and auxiliary value.
 */
public record ItemRecipeKey(String identifier, int auxiliary) {

    /**
     * Never 0, which counters reserve for stacks without a descriptor.
     */
    public int descriptorHash() {
        final int hash = Objects.hash(this.identifier, this.auxiliary);
        return hash == 0 ? 1 : hash;
    }

}
