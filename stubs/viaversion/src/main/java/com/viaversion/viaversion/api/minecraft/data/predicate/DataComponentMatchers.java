// Working replacement of the packet library's DataComponentMatchers: components that must equal, and component predicates that must hold.
package com.viaversion.viaversion.api.minecraft.data.predicate;

import com.viaversion.viaversion.api.minecraft.data.StructuredData;

public record DataComponentMatchers(StructuredData<?>[] exactMatchers, DataComponentPredicate[] predicates) {
}
