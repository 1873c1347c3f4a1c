// Working replacement of the packet library's AdventureModePredicate: the block predicates of can-place-on / can-break.
package com.viaversion.viaversion.api.minecraft.item.data;

public record AdventureModePredicate(BlockPredicate[] predicates) {
}
