package net.draberia.viabedrock.api.model;

import java.util.List;

/**
 * The contents of a bundle tooltip: the bundle's identity, how many slots it shows, the amount in
 * each slot (0 for an empty one), the name of its first item and the text shown when empty.
 */
public record NativeBundleTooltipData(int identity, int viewableSlots, List<Integer> amounts, String primaryName, String emptyDescription) {

    public NativeBundleTooltipData {
        amounts = List.copyOf(amounts);
    }
}
