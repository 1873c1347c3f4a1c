/*
 * Supplies list logic for a loom screen that is generic over the pattern type. It decides which
 * patterns are shown, which one stays selected, whether choosing one returns an item, the
 * pattern's button index, and which inventory slot a returned item goes to. Callers supply a name
 * function, which is used for sorting.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

final class NativeLoomPatterns {
    private NativeLoomPatterns() {
    }

    /**
     * Patterns that need no item come first and offered ones after. Duplicates are dropped by
     * equals, and the rest are sorted by name; ties keep that concatenation order because the sort
     * is stable.
     */
    static <T> List<T> shown(final List<T> offered, final Collection<T> withoutItem, final Function<T, String> name) {
        return Stream.concat(withoutItem.stream(), offered.stream())
            .distinct()
            .sorted(Comparator.comparing(name))
            .toList();
    }

    static <T> T selected(final List<T> shown, final List<T> offered, final boolean patternItem, final T kept) {
        // When a pattern item is present and offers exist, a kept pattern that is not offered is
        // replaced by the first offered one. Otherwise the kept pattern survives only while it is
        // shown, falling back to the first shown pattern or null.
        if (patternItem && !offered.isEmpty() && !offered.contains(kept)) return offered.getFirst();
        if (kept != null && shown.contains(kept)) return kept;
        return shown.isEmpty() ? null : shown.getFirst();
    }

    static <T> boolean returnsItem(final List<T> offered, final boolean patternItem, final T pattern) {
        return patternItem && !offered.contains(pattern);
    }

    static <T> int button(final List<T> offered, final T pattern) {
        // The result is -1 both for null and for a pattern missing from offered.
        return pattern == null ? -1 : offered.indexOf(pattern);
    }

    // First empty hotbar slot, then first empty main inventory slot, or -1 if none.
    static int returnSlot(
        final List<Boolean> hotbarEmpty,
        final List<Boolean> mainEmpty,
        final int hotbarStart,
        final int mainStart
    ) {
        // Each index is offset by its region's start. For example, the third hotbar entry empty
        // with hotbarStart 30 gives 32.
        for (int i = 0; i < hotbarEmpty.size(); i++) {
            if (hotbarEmpty.get(i)) return hotbarStart + i;
        }
        for (int i = 0; i < mainEmpty.size(); i++) {
            if (mainEmpty.get(i)) return mainStart + i;
        }
        return -1;
    }
}
