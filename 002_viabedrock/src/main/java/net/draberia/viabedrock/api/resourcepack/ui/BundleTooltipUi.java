package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.NativeBundleTooltipData;
import net.draberia.viabedrock.api.model.NativeItemStorageData;

/**
 * The bundle tooltip of a container scene: its bundle_items collection, one row per physical slot
 * of the bundle, and the values the tooltip panel binds.
 */
public final class BundleTooltipUi {

    private BundleTooltipUi() {
    }

    /**
     * #bundle_tooltip_visible, #bundle_empty (with #bundle_empty_description), the storage bar
     * values and #bundle_selected_item_name.
     */
    public static Map<String, JsonElement> bindings(final View view, final String emptyDescription) {
        final Map<String, JsonElement> values = new HashMap<>();
        final boolean visible = view.active() && !view.hidden();
        final boolean empty = view.contents() == null || view.contents().amounts().stream().allMatch(amount -> amount == 0);
        values.put("#bundle_tooltip_visible", new JsonPrimitive(visible));
        values.put("#bundle_input_mode", new JsonPrimitive(view.inputMode()));
        values.put("#bundle_empty", new JsonPrimitive(visible && empty));
        values.put("#bundle_empty_description", new JsonPrimitive(emptyDescription));
        values.put("#bundle_storage_visible", new JsonPrimitive(visible && view.storage() != null && view.storage().visible()));
        values.put("#bundle_storage_total_amount", new JsonPrimitive(view.storage() == null ? 0 : view.storage().capacity()));
        values.put("#bundle_storage_current_amount", new JsonPrimitive(view.storage() == null ? 0 : view.storage().weight()));
        final Item selected = view.selected();
        values.put("#bundle_selected_item_name", new JsonPrimitive(selected == null ? "" : selected.name()));
        values.put("#bundle_selected_item_visible", new JsonPrimitive(visible && selected != null));
        return values;
    }

    /**
     * One row per bundle slot with the slot's item values, #is_selected_bundle_item_slot and an
     * #item_renderer_data of {bundle_slot, bundle_identity}; no rows while the tooltip is inactive.
     */
    public static UiBindings.Collection collection(final View view) {
        final List<Map<String, JsonElement>> entries = new ArrayList<>();
        if (view.active()) {
            for (int slot = 0; slot < view.items().size(); slot++) {
                final Map<String, JsonElement> values = new HashMap<>(view.items().get(slot).values());
                final JsonObject reference = new JsonObject();
                reference.addProperty("bundle_slot", slot);
                reference.addProperty("bundle_identity", view.contents().identity());
                values.put("#item_renderer_data", reference);
                values.put("#collection_index", new JsonPrimitive(slot));
                values.put("#is_selected_bundle_item_slot", new JsonPrimitive(view.selectedCell() != null && view.selectedCell() == slot));
                entries.add(values);
            }
        }
        return new UiBindings.Collection(entries, Map.of("#collection_total_items", new JsonPrimitive(entries.size())));
    }

    /**
     * The tooltip of one bundle. mode 0 is inactive, 1 shows the tooltip and 2 also lets the user
     * pick a cell; inputMode is the input device the picking uses. items follow the physical slots
     * of contents.
     */
    public record View(int mode, int inputMode, boolean hidden, Integer selectedCell, NativeBundleTooltipData contents,
                       NativeItemStorageData storage, List<Item> items) {

        public View {
            items = List.copyOf(items);
            if (mode < 0 || mode > 2 || mode != 0 && contents == null
                || contents != null && contents.amounts().size() != items.size()
                || selectedCell != null && (selectedCell < 0 || selectedCell >= items.size())) {
                throw new IllegalArgumentException("Invalid bundle tooltip view");
            }
        }

        public static View inactive() {
            return new View(0, 0, true, null, null, null, List.of());
        }

        boolean active() {
            return this.mode != 0;
        }

        Item selected() {
            return this.selectedCell == null ? null : this.items.get(this.selectedCell);
        }

        /**
         * One selected_item_details_factory instance for a picked cell of a shown tooltip, with the
         * item's name as #selected_item_details_name.
         */
        public List<UiFactoryInstances.Instance> details() {
            final Item selected = this.selected();
            if (!this.active() || this.hidden || selected == null) return List.of();
            final JsonObject properties = new JsonObject();
            properties.addProperty("#selected_item_details_name", selected.name());
            return List.of(new UiFactoryInstances.Instance(this.selectedCell, properties));
        }
    }

    /**
     * A bundle slot's item: its name and the values of an item cell.
     */
    public record Item(String name, Map<String, JsonElement> values) {

        public Item {
            values = ContainerUi.copy(values);
        }
    }
}
