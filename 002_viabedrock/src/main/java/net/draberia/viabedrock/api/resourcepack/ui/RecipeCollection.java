package net.draberia.viabedrock.api.resourcepack.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a recipe book or creative tab: the valid entries in order, with filtering leaving
 * out those the source evaluates as unavailable (3), and grouping folding each run of entries with
 * the same header into one header row.
 */
public final class RecipeCollection<E, G> {

    /**
     * Evaluation that filtering leaves out.
     */
    static final int UNAVAILABLE = 3;

    private final Source<E, G> source;
    private List<Row<E, G>> rows = List.of();

    public RecipeCollection(final Source<E, G> source) {
        this.source = source;
    }

    /**
     * Rebuilds the rows from the entries. Every group is folded into its header row; nothing
     * expands a group yet, so resetExpansion has no expansion to reset.
     */
    public void refresh(final List<E> entries, final boolean grouping, final boolean filtering, final boolean resetExpansion) {
        final List<Row<E, G>> rows = new ArrayList<>();
        int groups = 0;
        Row<E, G> open = null;
        for (final E entry : entries) {
            if (!this.source.valid(entry) || filtering && this.source.evaluate(entry) == UNAVAILABLE) continue;
            final G header = grouping ? this.source.group(entry) : null;
            if (header == null) {
                open = null;
                rows.add(new Row<>(null, -1, new ArrayList<>(List.of(entry))));
                continue;
            }
            if (open != null && this.source.sameHeader(open.header(), header)) {
                open.entries().add(entry);
                continue;
            }
            open = new Row<>(header, groups++, new ArrayList<>(List.of(entry)));
            rows.add(open);
        }
        this.rows = rows.stream().map(row -> new Row<>(row.header(), row.group(), List.copyOf(row.entries()))).toList();
    }

    public interface Source<E, G> {

        int evaluate(E entry);

        boolean valid(E entry);

        /**
         * The header an entry is grouped under, or null for a row of its own.
         */
        G group(E entry);

        boolean sameHeader(G left, G right);
    }

    /**
     * A header row (header set, its group's entries) or a row of one entry.
     */
    private record Row<E, G>(G header, int group, List<E> entries) {
    }
}
