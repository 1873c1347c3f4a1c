package net.draberia.viabedrock.api.resourcepack.ui;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.model.NativeBundleTooltipData;

/**
 * Where the filled slots of a bundle sit in its tooltip grid: up to four columns, the newest slot
 * first, so keyboard and gamepad navigation moves between the cells the user sees.
 */
public record BundleTooltipLayout(int columns, int rows, List<Integer> cells) {

    public static final int MAX_COLUMNS = 4;

    public BundleTooltipLayout {
        cells = List.copyOf(cells);
    }

    /**
     * Cells hold physical slot indices, row by row.
     */
    public static BundleTooltipLayout resolve(final NativeBundleTooltipData contents) {
        final List<Integer> cells = new ArrayList<>();
        for (int slot = contents.amounts().size() - 1; slot >= 0; slot--) {
            if (contents.amounts().get(slot) > 0) cells.add(slot);
        }
        final int columns = Math.min(MAX_COLUMNS, cells.size());
        return new BundleTooltipLayout(columns, columns == 0 ? 0 : Math.ceilDiv(cells.size(), columns), cells);
    }

}
