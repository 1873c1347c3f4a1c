package net.draberia.viabedrock.api.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Sorting of lists that Bedrock sorts, where elements the comparator finds equal keep their order.
 */
public final class NativeSort {

    private NativeSort() {
    }

    /**
     * A sorted copy of the list; equal elements stay in their order.
     */
    public static <T> List<T> sorted(final List<T> list, final Comparator<? super T> comparator) {
        final List<T> sorted = new ArrayList<>(list);
        sorted.sort(comparator);
        return sorted;
    }

}
