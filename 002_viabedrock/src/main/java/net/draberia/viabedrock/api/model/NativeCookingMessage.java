/*
 * Sends the whole native furnace screen on CHANNEL: the menu view with its slots, cursor, progress
 * and recipe book, plus a map of preview items keyed by integer. The encoding starts with a VarInt
 * marker that must be 1, then context, menuId, sequence and updateSequence, then the view through
 * readView and writeView, then the item map through NativePlayerInventoryMessage's item helpers.
 * Presentations and progress are also encoded by NativePlayerInventoryMessage and
 * NativeCookingProgress, so their formats are part of this one. Each list count in the view is
 * bounded by MAX_ENTRIES on read, and read rejects trailing bytes.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;

/**
 * The native furnace screen of a menu: its view with the recipe book, and the preview item of
 * every catalog recipe. sequence names the presentation, updateSequence orders its updates.
 */
public record NativeCookingMessage(int context, int menuId, long sequence, long updateSequence, CookingUi.MenuView view,
                                   Map<Integer, Item> recipeItems) {

    public static final String CHANNEL = "viabedrock:native_cooking_v1";
    /**
     * Limit on each list count that count() reads. A count of 4097 or a negative one throws before
     * anything is read or added.
     */
    private static final int MAX_ENTRIES = 4096;

    public static final Type<NativeCookingMessage> TYPE = new Type<>(NativeCookingMessage.class) {
        @Override
        public NativeCookingMessage read(final ByteBuf buffer) {
            // A leading VarInt of 1 marks this layout, and write always emits it. Any other value
            // rejects the message before further fields are read.
            if (Types.VAR_INT.readPrimitive(buffer) != 1) throw new IllegalArgumentException("Unsupported native cooking message");
            final int context = Types.VAR_INT.readPrimitive(buffer);
            final int menuId = Types.VAR_INT.readPrimitive(buffer);
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            final long update = Types.VAR_LONG.readPrimitive(buffer);
            final CookingUi.MenuView view = readView(buffer);
            // The recipe item map follows the view and is the last field.
            final NativeCookingMessage value = new NativeCookingMessage(context, menuId, sequence, update, view, NativePlayerInventoryMessage.readItems(buffer));
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected native cooking fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingMessage value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, value.context);
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_LONG.writePrimitive(buffer, value.updateSequence);
            writeView(buffer, value.view);
            NativePlayerInventoryMessage.writeItems(buffer, value.recipeItems);
        }
    };

    /**
     * Map.copyOf makes recipeItems unmodifiable and refuses null keys or values. It also runs for
     * decoded messages.
     */
    public NativeCookingMessage {
        if (context < 0 || menuId < 0 || view == null) throw new IllegalArgumentException("Invalid native cooking message");
        recipeItems = Map.copyOf(recipeItems);
    }

    /**
     * Only the view's family picks the UI; the rest of the view is not passed.
     */
    public CookingUi ui(final JsonUiProgram program) {
        return CookingUi.forContext(program, this.view.family());
    }

    /**
     * Reads the view in exactly the order writeView writes it: menu id, family byte, title, slots,
     * cursor, progress, then the book fields. This menu id belongs to the view and is read apart
     * from the message's own menuId.
     */
    private static CookingUi.MenuView readView(final ByteBuf buffer) {
        final int menuId = Types.VAR_INT.readPrimitive(buffer);
        final int family = buffer.readUnsignedByte();
        // The family is a one-byte ordinal, checked here against the size of CookingUi.Family.
        if (family >= CookingUi.Family.values().length) throw new IllegalArgumentException("Unknown cooking family");
        final String title = Types.STRING.read(buffer);
        final List<ContainerUi.Slot> slots = new ArrayList<>();
        // Counts down from the bounded count. Each slot is a VarInt Java slot followed by a
        // presentation.
        for (int i = count(buffer); i > 0; i--) {
            slots.add(new ContainerUi.Slot(Types.VAR_INT.readPrimitive(buffer), NativePlayerInventoryMessage.readPresentation(buffer)));
        }
        final var cursor = NativePlayerInventoryMessage.readPresentation(buffer);
        // Progress is decoded by NativeCookingProgress, so its format must match writeProgress
        // there.
        final CookingUi.Progress progress = NativeCookingProgress.readProgress(buffer);
        final int layout = Types.VAR_INT.readPrimitive(buffer);
        final boolean forced = buffer.readBoolean();
        final int tab = Types.VAR_INT.readPrimitive(buffer);
        final boolean filtering = buffer.readBoolean();
        final int food = Types.VAR_INT.readPrimitive(buffer);
        final int items = Types.VAR_INT.readPrimitive(buffer);
        final int blocks = Types.VAR_INT.readPrimitive(buffer);
        final String tabLabel = Types.STRING.read(buffer);
        final String searchText = Types.STRING.read(buffer);
        // The selection is a collection string followed by an index VarInt.
        final CookingUi.Selection selection = new CookingUi.Selection(Types.STRING.read(buffer), Types.VAR_INT.readPrimitive(buffer));
        final List<CookingUi.Recipe> catalog = new ArrayList<>();
        for (int i = count(buffer); i > 0; i--) {
            // Each recipe is read as id, uniqueId, priority, unlocked, outputName, evaluation and
            // presentation. Argument order fixes this sequence, and writeView writes the same one.
            catalog.add(new CookingUi.Recipe(Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer),
                buffer.readBoolean(), Types.STRING.read(buffer), Types.VAR_INT.readPrimitive(buffer), NativePlayerInventoryMessage.readPresentation(buffer)));
        }
        final List<Integer> visible = new ArrayList<>();
        // The visible recipes are their own counted VarInt list, read last in the view.
        for (int i = count(buffer); i > 0; i--) visible.add(Types.VAR_INT.readPrimitive(buffer));
        // The family check above keeps this array index in range.
        return new CookingUi.MenuView(menuId, CookingUi.Family.values()[family], title, slots, cursor, progress,
            new CookingUi.Book(layout, forced, tab, filtering, food, items, blocks, tabLabel, searchText, selection, catalog, visible));
    }

    /**
     * Mirror of readView. Any field added, removed or moved here must change there too.
     */
    private static void writeView(final ByteBuf buffer, final CookingUi.MenuView view) {
        Types.VAR_INT.writePrimitive(buffer, view.menuId());
        // The family is a one-byte ordinal; readView checks its range.
        buffer.writeByte(view.family().ordinal());
        Types.STRING.write(buffer, view.title());
        Types.VAR_INT.writePrimitive(buffer, view.slots().size());
        for (final ContainerUi.Slot slot : view.slots()) {
            Types.VAR_INT.writePrimitive(buffer, slot.javaSlot());
            NativePlayerInventoryMessage.writePresentation(buffer, slot.presentation());
        }
        NativePlayerInventoryMessage.writePresentation(buffer, view.cursor());
        NativeCookingProgress.writeProgress(buffer, view.progress());
        final CookingUi.Book book = view.book();
        // The book fields follow in the order readView reads them: layout, forced flag, tab,
        // filtering, then the three counts.
        Types.VAR_INT.writePrimitive(buffer, book.layout());
        buffer.writeBoolean(book.forcedRecipeBookLayout());
        Types.VAR_INT.writePrimitive(buffer, book.tab());
        buffer.writeBoolean(book.filtering());
        Types.VAR_INT.writePrimitive(buffer, book.foodCount());
        Types.VAR_INT.writePrimitive(buffer, book.itemCount());
        Types.VAR_INT.writePrimitive(buffer, book.blockCount());
        Types.STRING.write(buffer, book.tabLabel());
        Types.STRING.write(buffer, book.searchText());
        // The selection is written as its collection string, then its index.
        Types.STRING.write(buffer, book.selection().collection());
        Types.VAR_INT.writePrimitive(buffer, book.selection().index());
        Types.VAR_INT.writePrimitive(buffer, book.catalog().size());
        // Each recipe writes its seven fields in the order readView passes them to the Recipe
        // constructor.
        for (final CookingUi.Recipe recipe : book.catalog()) {
            Types.VAR_INT.writePrimitive(buffer, recipe.id());
            Types.VAR_INT.writePrimitive(buffer, recipe.uniqueId());
            Types.VAR_INT.writePrimitive(buffer, recipe.priority());
            buffer.writeBoolean(recipe.unlocked());
            Types.STRING.write(buffer, recipe.outputName());
            Types.VAR_INT.writePrimitive(buffer, recipe.evaluation());
            NativePlayerInventoryMessage.writePresentation(buffer, recipe.presentation());
        }
        Types.VAR_INT.writePrimitive(buffer, book.visibleRecipes().size());
        for (final int recipe : book.visibleRecipes()) Types.VAR_INT.writePrimitive(buffer, recipe);
    }

    /**
     * Reads a VarInt list length and rejects one that is negative or above 4096. For example, 4096
     * passes and 4097 throws.
     */
    private static int count(final ByteBuf buffer) {
        final int count = Types.VAR_INT.readPrimitive(buffer);
        if (count < 0 || count > MAX_ENTRIES) throw new IllegalArgumentException("Invalid native cooking count");
        return count;
    }
}
