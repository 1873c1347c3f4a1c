package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * What a scene controller gives JsonUiProgram while it resolves: global values, collections and
 * their rows, per-row variables and bindings, factory instances and a last pass over each node.
 */
public interface UiBindings {

    Map<String, JsonElement> globals();

    /**
     * The collection a grid or collection_index uses when it names none.
     */
    String defaultCollection();

    boolean ownsCollection(String name);

    Collection collection(String name, Scope parent);

    /**
     * Values a row declares as variables; they replace the row values of the scope left behind.
     */
    Map<String, JsonElement> variables(Scope scope);

    Map<String, JsonElement> bindings(Scope scope);

    /**
     * State the controller keeps for a named control, such as a toggle's #toggle_state.
     */
    Map<String, JsonElement> controlBindings(String name);

    /**
     * Selects the control_ids entry of a "factory" control.
     */
    String factoryKey();

    /**
     * Instances for the named factory, or null to let the control's own declaration decide.
     */
    List<UiFactoryInstances.Instance> factoryInstances(String name, Scope scope);

    void decorate(JsonObject node, JsonObject control, Map<String, JsonElement> resolved, Scope scope);

    /**
     * State kept between resolves of the same scene, or null to keep none.
     */
    UiRetainedBindings retainedBindings();

    /**
     * The rows of a template grid to expand, or null to expand every row.
     */
    default Window window(final String key, final String collection, final Scope parent) {
        return null;
    }

    /**
     * Whether a factory instance may create a control from the named template.
     */
    default boolean createsFactoryControl(final String template) {
        return true;
    }

    /**
     * A row of a collection, nested in the row of its parent collection. Compared by identity where
     * JsonUiProgram keeps generated rows, and by value elsewhere.
     */
    record Scope(String collection, int index, Scope parent) {
    }

    /**
     * The rows of a collection and the values bound to the collection as a whole.
     */
    record Collection(List<Map<String, JsonElement>> entries, Map<String, JsonElement> details) {
    }

    /**
     * The visible rows start..start + count - 1 plus the retained rows kept around a focused cell.
     */
    record Window(int start, int count, int retainedStart, int retainedCount) {

        public Window(final int start, final int count) {
            this(start, count, 0, 0);
        }

        /**
         * Row indices to expand for a collection of the given size, ascending and without repeats.
         * Both ranges are clamped like the grid clamps them: 10 rows with start 15 and count 4 give
         * [9].
         */
        public List<Integer> indices(final int size) {
            final var indices = new TreeSet<Integer>();
            if (size <= 0) return List.of();
            final int first = Math.min(this.start, size - 1);
            for (int index = first; index < Math.min(size, first + this.count); index++) indices.add(index);
            if (this.retainedCount > 0) {
                final int retained = Math.min(this.retainedStart, size - 1);
                for (int index = retained; index < Math.min(size, retained + this.retainedCount); index++) indices.add(index);
            }
            return new ArrayList<>(indices);
        }
    }
}
