package net.draberia.viabedrock.api.resourcepack.ui;

/**
 * The count text drawn on an item cell.
 */
public final class InventoryStackCount {

    private InventoryStackCount() {
    }

    /**
     * A single item or none shows no count; more show the number, above 999 as "999+".
     */
    public static String format(final int count) {
        if (count <= 1) return "";
        return count > 999 ? "999+" : Integer.toString(count);
    }
}
