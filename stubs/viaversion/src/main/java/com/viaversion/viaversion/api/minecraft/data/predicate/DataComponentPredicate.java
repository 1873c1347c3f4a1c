// Working replacement of the packet library's DataComponentPredicate: a component predicate's registry id and its arguments.
package com.viaversion.viaversion.api.minecraft.data.predicate;

import com.viaversion.nbt.tag.Tag;

public record DataComponentPredicate(int id, Tag predicate) {
}
