// Working replacement of the packet library's BlockPredicate: blocks, state properties, block entity data and component matchers a block must meet.
package com.viaversion.viaversion.api.minecraft.item.data;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.minecraft.HolderSet;
import com.viaversion.viaversion.api.minecraft.data.predicate.DataComponentMatchers;

public record BlockPredicate(HolderSet holderSet, StatePropertyMatcher[] propertyMatchers, CompoundTag tag, DataComponentMatchers dataMatchers) {

    /** A state property that must have the given value. */
    public record StatePropertyMatcher(String name, String value) {
    }
}
