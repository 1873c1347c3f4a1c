/*
 * Compares ViaVersion items and slot-keyed item maps; structured items match by identifier, amount
 * and component data, and maps apply that check per key.
 */
package net.draberia.viabedrock.api.util;

import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.minecraft.item.StructuredItem;

import java.util.Map;
import java.util.Objects;

public final class JavaItems {

    private JavaItems() {
    }

    public static boolean same(final Item first, final Item second) {
        if (first == second) {
            return true;
        }
        if (first instanceof final StructuredItem firstItem && second instanceof final StructuredItem secondItem) {
            return firstItem.identifier() == secondItem.identifier()
                && firstItem.amount() == secondItem.amount()
                && firstItem.dataContainer().data().equals(secondItem.dataContainer().data());
        }
        // Non-structured or mixed pairs, including nulls, fall back to Objects.equals, so two
        // nulls match.
        return Objects.equals(first, second);
    }

    public static boolean same(final Map<Integer, Item> first, final Map<Integer, Item> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (final Map.Entry<Integer, Item> entry : first.entrySet()) {
            // With equal sizes, a key missing from second yields null, which only matches a null
            // value in first.
            if (!same(entry.getValue(), second.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

}
