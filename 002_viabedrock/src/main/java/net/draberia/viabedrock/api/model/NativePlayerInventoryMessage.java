/*
 * Encodes the native player inventory screen. The layout is a VarInt version that must be 1, the
 * context and menu id, three VarLong counters, the recipe book State, then two slot-to-item maps
 * for the recipe previews and the crafting output. readState and writeState walk State field by
 * field in one fixed order, cells carry their presentation as JSON text, and readItems and
 * writeItems share the limit enforced by count. A read fails on leftover bytes, a bad count, a
 * duplicate slot, or values the compact constructor rejects.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.StringType;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.api.resourcepack.ui.PlayerInventoryUi;

/**
 * The native player inventory (or crafting table) screen of an opening: its recipe book state,
 * the preview item of each recipe cell and of the crafting output. generation identifies the
 * translator's inventory it belongs to; revision orders the updates of one opening.
 */
public record NativePlayerInventoryMessage(int context, int menuId, long opening, long generation, long revision,
                                           PlayerInventoryUi.State state, Map<Integer, Item> items, Map<Integer, Item> craftingPreview) {

    public static final String CHANNEL = "viabedrock:native_player_inventory_v1";
    /**
     * Caps each presentation JSON text at 1024 * 1024; the plain query and label strings use
     * Types.STRING instead.
     */
    private static final StringType TEXT = new StringType(1024 * 1024);
    /**
     * The upper bound for the cell count and for each item map's size. count checks it before any
     * list is allocated, so a huge or negative count on the wire cannot size the lists.
     */
    private static final int MAX_ENTRIES = 4096;

    public static final Type<NativePlayerInventoryMessage> TYPE = new Type<>(NativePlayerInventoryMessage.class) {
        @Override
        public NativePlayerInventoryMessage read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1) throw new IllegalArgumentException("Unsupported native player inventory");
            final int context = Types.VAR_INT.readPrimitive(buffer);
            final int menuId = Types.VAR_INT.readPrimitive(buffer);
            final long opening = Types.VAR_LONG.readPrimitive(buffer);
            final long generation = Types.VAR_LONG.readPrimitive(buffer);
            final long revision = Types.VAR_LONG.readPrimitive(buffer);
            final PlayerInventoryUi.State state = readState(buffer);
            // readItems runs twice in argument order: the first map is items and the second is
            // craftingPreview, matching the two writeItems calls in write.
            final NativePlayerInventoryMessage value = new NativePlayerInventoryMessage(context, menuId, opening, generation, revision, state, readItems(buffer), readItems(buffer));
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected native player inventory fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativePlayerInventoryMessage value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, value.context);
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.opening);
            Types.VAR_LONG.writePrimitive(buffer, value.generation);
            Types.VAR_LONG.writePrimitive(buffer, value.revision);
            writeState(buffer, value.state);
            writeItems(buffer, value.items);
            writeItems(buffer, value.craftingPreview);
        }
    };

    public NativePlayerInventoryMessage {
        // This also applies to read. Map.copyOf then makes both maps unmodifiable and throws
        // NullPointerException on a null map, key or value, so callers must pass both maps even
        // when they are empty.
        if (context < 0 || menuId < 0 || state == null) throw new IllegalArgumentException("Invalid native player inventory");
        items = Map.copyOf(items);
        craftingPreview = Map.copyOf(craftingPreview);
    }

    public PlayerInventoryUi ui(final JsonUiProgram program) {
        // Only the workbench flag chooses the UI; the rest of the state is not consulted here.
        return PlayerInventoryUi.forContext(program, this.state.workbench());
    }

    private static PlayerInventoryUi.State readState(final ByteBuf buffer) {
        final boolean workbench = buffer.readBoolean();
        final boolean creative = buffer.readBoolean();
        final int inventoryLayout = Types.VAR_INT.readPrimitive(buffer);
        final int craftingLayout = Types.VAR_INT.readPrimitive(buffer);
        final int leftTab = Types.VAR_INT.readPrimitive(buffer);
        final int rightTab = Types.VAR_INT.readPrimitive(buffer);
        final boolean filtering = buffer.readBoolean();
        final String query = Types.STRING.read(buffer);
        final String tabLabel = Types.STRING.read(buffer);
        final String craftingLabel = Types.STRING.read(buffer);
        // Exactly four category counts are read, with no length prefix. writeState writes every
        // element of categoryCounts, so that list must hold four values or every field after it
        // shifts.
        final List<Integer> counts = new ArrayList<>(4);
        for (int i = 0; i < 4; i++) counts.add(Types.VAR_INT.readPrimitive(buffer));
        final int cellCount = count(buffer);
        final List<PlayerInventoryUi.Cell> cells = new ArrayList<>(cellCount);
        for (int i = 0; i < cellCount; i++) {
            // The arguments are read left to right in the order writeState writes a cell: id,
            // sourceId, groupIndex, modifier, availability, quantity, disabled, needsTable,
            // groupName, presentation. The Cell constructor must take them in that order.
            cells.add(new PlayerInventoryUi.Cell(Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer),
                Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer), buffer.readBoolean(),
                buffer.readBoolean(), Types.STRING.read(buffer), readPresentation(buffer)));
        }
        // selectedCollection and selectedIndex follow the cells on the wire, so they are read
        // inside this constructor call, after the loop, as its last two arguments.
        return new PlayerInventoryUi.State(workbench, creative, inventoryLayout, craftingLayout, leftTab, rightTab, filtering, query, tabLabel,
            craftingLabel, counts, cells, Types.STRING.read(buffer), Types.VAR_INT.readPrimitive(buffer));
    }

    private static void writeState(final ByteBuf buffer, final PlayerInventoryUi.State state) {
        buffer.writeBoolean(state.workbench());
        buffer.writeBoolean(state.creative());
        Types.VAR_INT.writePrimitive(buffer, state.inventoryLayout());
        Types.VAR_INT.writePrimitive(buffer, state.craftingLayout());
        Types.VAR_INT.writePrimitive(buffer, state.leftTab());
        Types.VAR_INT.writePrimitive(buffer, state.rightTab());
        buffer.writeBoolean(state.filtering());
        Types.STRING.write(buffer, state.query());
        Types.STRING.write(buffer, state.tabLabel());
        Types.STRING.write(buffer, state.craftingLabel());
        for (final int count : state.categoryCounts()) Types.VAR_INT.writePrimitive(buffer, count);
        Types.VAR_INT.writePrimitive(buffer, state.cells().size());
        for (final PlayerInventoryUi.Cell cell : state.cells()) {
            Types.VAR_INT.writePrimitive(buffer, cell.id());
            Types.VAR_INT.writePrimitive(buffer, cell.sourceId());
            Types.VAR_INT.writePrimitive(buffer, cell.groupIndex());
            Types.VAR_INT.writePrimitive(buffer, cell.modifier());
            Types.VAR_INT.writePrimitive(buffer, cell.availability());
            Types.VAR_INT.writePrimitive(buffer, cell.quantity());
            buffer.writeBoolean(cell.disabled());
            buffer.writeBoolean(cell.needsTable());
            Types.STRING.write(buffer, cell.groupName());
            writePresentation(buffer, cell.presentation());
        }
        Types.STRING.write(buffer, state.selectedCollection());
        Types.VAR_INT.writePrimitive(buffer, state.selectedIndex());
    }

    /**
     * A presentation map travels as the text of one JSON object.
     */
    static Map<String, JsonElement> readPresentation(final ByteBuf buffer) {
        final Map<String, JsonElement> values = new LinkedHashMap<>();
        // The text must parse as a JSON object, otherwise Gson throws. Copying the entries into a
        // LinkedHashMap keeps the object's key order; for example, the text {"a":1,"b":2} gives a
        // map with a, then b.
        JsonParser.parseString(TEXT.read(buffer)).getAsJsonObject().entrySet().forEach(entry -> values.put(entry.getKey(), entry.getValue()));
        return values;
    }

    static void writePresentation(final ByteBuf buffer, final Map<String, JsonElement> values) {
        final JsonObject object = new JsonObject();
        // Keys are added in the map's iteration order, so a map built by readPresentation
        // round-trips with the same member order.
        values.forEach(object::add);
        TEXT.write(buffer, object.toString());
    }

    static Map<Integer, Item> readItems(final ByteBuf buffer) {
        final int count = count(buffer);
        final Map<Integer, Item> items = new HashMap<>();
        for (int i = 0; i < count; i++) {
            // put returns the earlier item when a slot repeats, so a second entry for the same
            // slot number fails the read instead of replacing the first.
            if (items.put(Types.VAR_INT.readPrimitive(buffer), VersionedTypes.V26_3.item.read(buffer)) != null) {
                throw new IllegalArgumentException("Duplicate native preview item");
            }
        }
        return items;
    }

    static void writeItems(final ByteBuf buffer, final Map<Integer, Item> items) {
        // The size goes first, then each slot and item pair in the map's iteration order. The
        // reader does not depend on that order, because it keys the entries by slot.
        Types.VAR_INT.writePrimitive(buffer, items.size());
        for (final Map.Entry<Integer, Item> entry : items.entrySet()) {
            Types.VAR_INT.writePrimitive(buffer, entry.getKey());
            VersionedTypes.V26_3.item.write(buffer, entry.getValue());
        }
    }

    private static int count(final ByteBuf buffer) {
        final int count = Types.VAR_INT.readPrimitive(buffer);
        // Accepts 0 to 4096 inclusive: for example, 4096 passes, while 4097 or -1 throws.
        if (count < 0 || count > MAX_ENTRIES) throw new IllegalArgumentException("Invalid native player inventory count");
        return count;
    }
}
