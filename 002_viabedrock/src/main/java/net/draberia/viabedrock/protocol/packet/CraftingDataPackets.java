/*
 * Turns the server's crafting data into recipe records kept on the connection and sent to the Java
 * client. readRecipes walks the packet's entries. It puts shaped, shapeless and smithing recipes
 * into the list it returns, and furnace entries into the cooking list it is given. The crafting
 * data handler hands both lists to CraftingDataTracker and CookingRecipeStorage with the same
 * replace flag, then sends the Java recipes. The unlocked recipes handler updates the tracker's
 * unlocked set. It then picks which ids earn a toast, from the game mode and two game rules, and
 * queues a HUD toast only when the native HUD listens.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.draberia.viabedrock.api.model.NativeHudInputs;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.NativeItemDefinitions;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.RecipeType;
import net.draberia.viabedrock.protocol.model.recipe.ShapedRecipe;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.model.recipe.SmithingRecipe;
import net.draberia.viabedrock.protocol.rewriter.GameTypeRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.rewriter.item.BedrockItemCodec;
import net.draberia.viabedrock.protocol.storage.CookingRecipeStorage;
import net.draberia.viabedrock.protocol.storage.CraftingDataStorage;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.GameRulesStorage;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.NativeToastQueue;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The server's recipes: kept on the connection and sent to the Java client as its recipes and
 * recipe book.
 */
public final class CraftingDataPackets {

    /**
     * Each entry begins with one of these var-int tags. The user data and chemistry variants share
     * their plain kind's layout, and the multi tag carries no recipe.
     */
    private static final int SHAPELESS = 0;
    private static final int SHAPED = 1;
    private static final int FURNACE = 2;
    private static final int FURNACE_DATA = 3;
    private static final int MULTI = 4;
    private static final int USER_DATA_SHAPELESS = 5;
    private static final int SHAPELESS_CHEMISTRY = 6;
    private static final int SHAPED_CHEMISTRY = 7;
    private static final int SMITHING_TRANSFORM = 8;
    private static final int SMITHING_TRIM = 9;

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.CRAFTING_DATA, null, wrapper -> {
            wrapper.cancel();
            // The whole rest of the payload is wrapped so readRecipes can read it in order. The
            // trailing flag can then be read by absolute index without parsing the potion,
            // container and material reducer data before it.
            final ByteBuf buffer = Unpooled.wrappedBuffer(wrapper.read(Types.REMAINING_BYTES));
            final ItemRewriter items = wrapper.user().get(ItemRewriter.class);
            final List<CookingRecipeStorage.Recipe> cooking = new ArrayList<>();
            final List<CraftingDataStorage> recipes = readRecipes(buffer, items, cooking);
            // Potion, container and material reducer data follow; the Java client has no use for
            // them. The last byte tells whether the recipes replace the known ones.
            final boolean clear = buffer.getBoolean(buffer.writerIndex() - 1);
            final CraftingDataTracker tracker = wrapper.user().get(CraftingDataTracker.class);
            // The tracker must hold the new recipes before sendJavaUpdateRecipes runs, or the Java
            // client would get the previous set.
            tracker.updateCraftingDataList(recipes, clear);
            // The cooking store gets the same flag, so a replacing packet also drops furnace
            // recipes from an earlier one.
            wrapper.user().get(CookingRecipeStorage.class).update(cooking, clear);
            tracker.sendJavaUpdateRecipes(wrapper.user());
        });
        // An int LE type (1 replaces the unlocked set, 2 adds, 3 removes, 4 clears) and
        // an unsigned var-int count of recipe ids. New unlocks are flagged in the Java recipe book
        // and shown as a recipe toast on the native HUD.
        protocol.registerClientbound(ClientboundBedrockPackets.UNLOCKED_RECIPES, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final int type = wrapper.read(BedrockTypes.INT_LE);
            final List<String> ids = new ArrayList<>();
            // The count is read once as the loop's start; a count of 0 leaves ids empty, and the
            // tracker still gets the type.
            for (int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); count > 0; count--) {
                ids.add(wrapper.read(BedrockTypes.STRING));
            }
            final CraftingDataTracker tracker = user.get(CraftingDataTracker.class);
            tracker.updateUnlockedRecipes(type, ids);
            final GameRulesStorage rules = user.get(GameRulesStorage.class);
            final ClientPlayerEntity player = user.get(EntityTracker.class).getClientPlayer();
            // Boolean.TRUE.equals counts a rule that was never received as false rather than
            // failing on null.
            final Set<String> toastIds = CraftingDataTracker.recipeToastIds(type, ids,
                GameTypeRewriter.isCreativeMode(player.gameType(), user.get(GameSessionStorage.class).getLevelGameType()),
                Boolean.TRUE.equals(rules.getGameRule("recipesUnlock")), Boolean.TRUE.equals(rules.getGameRule("showRecipeMessages")));
            tracker.sendJavaUpdateRecipes(user, toastIds);
            // A zero context means the client has no native HUD for this channel, so only the Java
            // recipe book is flagged.
            if (!toastIds.isEmpty() && ResourcePackStorage.nativeUiContext(user, NativeHudInputs.CHANNEL) != 0) {
                final List<String> items = tracker.recipeToastItems(ids);
                // No toast is queued when the tracker finds no items to show for these ids.
                if (!items.isEmpty()) {
                    HudPackets.presentToast(user, user.get(NativeToastQueue.class).add(new NativeToastQueue.RecipeUnlock(items)));
                }
            }
        });
    }

    /**
     * An unsigned var-int count of entries, each a var-int type and its fields. Furnace entries go
     * to cooking, multi entries are read past; chemistry recipes count as their plain kinds.
     */
    static List<CraftingDataStorage> readRecipes(final ByteBuf buffer, final ItemRewriter items, final List<CookingRecipeStorage.Recipe> cooking) {
        // The shield id is passed to each item read, so every result in every entry is decoded the
        // same way.
        final int shield = items.shieldId();
        final List<CraftingDataStorage> recipes = new ArrayList<>();
        for (int count = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer); count > 0; count--) {
            final int type = BedrockTypes.VAR_INT.read(buffer);
            switch (type) {
                case SHAPELESS, USER_DATA_SHAPELESS, SHAPELESS_CHEMISTRY -> {
                    final String id = BedrockTypes.STRING.read(buffer);
                    // Shapeless ingredients carry their own count, unlike shaped ones, whose count
                    // is width times height.
                    final List<ItemDescriptor> ingredients = descriptors(buffer, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer), items);
                    final List<BedrockItem> results = results(buffer, shield);
                    // The 16 bytes are skipped unread; nothing downstream uses the uuid.
                    buffer.skipBytes(16); // uuid
                    final String tag = BedrockTypes.STRING.read(buffer);
                    final int priority = BedrockTypes.VAR_INT.read(buffer);
                    // This must be read before the network id, because the unlocking ingredients
                    // sit between them on the wire.
                    final boolean alwaysUnlocked = unlockingRequirement(buffer, items);
                    final int networkId = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
                    // The user data variant keeps its own type, while a chemistry entry is stored
                    // as plain shapeless.
                    recipes.add(new CraftingDataStorage(new ShapelessRecipe(id, tag, priority, ingredients, results), networkId,
                        type == USER_DATA_SHAPELESS ? RecipeType.USER_DATA_SHAPELESS : RecipeType.SHAPELESS, alwaysUnlocked));
                }
                case SHAPED, SHAPED_CHEMISTRY -> {
                    final String id = BedrockTypes.STRING.read(buffer);
                    final int width = BedrockTypes.VAR_INT.read(buffer);
                    final int height = BedrockTypes.VAR_INT.read(buffer);
                    // Each descriptor takes at least two bytes, a kind byte and a var-int amount.
                    // So a grid with more cells than bytes left cannot be real, and it is refused
                    // before descriptors pre-sizes a list to that count. For example, a 3x3 grid
                    // needs at least 9 readable bytes, and a claimed 1000x1000 grid with 40 bytes
                    // left throws here.
                    if (width < 0 || height < 0 || width * height > buffer.readableBytes()) {
                        throw new DecoderException("Bad shaped recipe size " + width + "x" + height);
                    }
                    final List<ItemDescriptor> ingredients = descriptors(buffer, width * height, items);
                    final List<BedrockItem> results = results(buffer, shield);
                    buffer.skipBytes(16); // uuid
                    final String tag = BedrockTypes.STRING.read(buffer);
                    final int priority = BedrockTypes.VAR_INT.read(buffer);
                    // A single boolean byte follows the priority, only in shaped entries.
                    final boolean symmetric = buffer.readBoolean();
                    final boolean alwaysUnlocked = unlockingRequirement(buffer, items);
                    // The network id comes last in shaped entries, after the unlocking
                    // requirement.
                    final int networkId = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
                    // A symmetric pattern is the same mirrored, so only an asymmetric one is tried
                    // both ways.
                    recipes.add(new CraftingDataStorage(new ShapedRecipe(id, tag, priority, width, height, ingredients, results, !symmetric),
                        networkId, RecipeType.SHAPED, alwaysUnlocked));
                }
                case FURNACE, FURNACE_DATA -> {
                    // The input is a runtime id, with an auxiliary value for furnace data entries
                    // and any auxiliary value otherwise.
                    final NativeItemDefinitions.Definition<?> input = items.getItemRegistry().definition(BedrockTypes.VAR_INT.read(buffer));
                    // A plain furnace entry has no auxiliary field, so ANY_AUXILIARY lets any data
                    // value of the input match.
                    final int auxiliary = type == FURNACE_DATA ? BedrockTypes.VAR_INT.read(buffer) : ItemDescriptor.ANY_AUXILIARY;
                    // A furnace entry has exactly one output item, with no count prefix.
                    final BedrockItem output = BedrockItemCodec.readInstance(buffer, shield);
                    final String tag = BedrockTypes.STRING.read(buffer);
                    // An unknown runtime id still yields a recipe, whose input is an
                    // InvalidDescriptor of amount 1. Furnace entries get no network id or priority
                    // and go only to the cooking list.
                    cooking.add(new CookingRecipeStorage.Recipe(input == null ? new ItemDescriptor.InvalidDescriptor(1)
                        : new ItemDescriptor.ItemNameDescriptor(input.identifier(), auxiliary, 1), output, tag));
                }
                case MULTI -> {
                    // A multi entry holds a uuid and a network id; both are consumed only to reach
                    // the next entry.
                    buffer.skipBytes(16);
                    BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
                }
                case SMITHING_TRANSFORM, SMITHING_TRIM -> {
                    final String id = BedrockTypes.STRING.read(buffer);
                    final ItemDescriptor template = descriptor(buffer, items);
                    final ItemDescriptor base = descriptor(buffer, items);
                    final ItemDescriptor addition = descriptor(buffer, items);
                    // A trim entry has no result on the wire, so an empty item is stored, and the
                    // next field read is the tag.
                    final BedrockItem result = type == SMITHING_TRANSFORM ? BedrockItemCodec.readInstance(buffer, shield) : BedrockItem.empty();
                    final String tag = BedrockTypes.STRING.read(buffer);
                    final int networkId = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
                    recipes.add(new CraftingDataStorage(new SmithingRecipe(id, tag, template, base, addition, result), networkId,
                        type == SMITHING_TRANSFORM ? RecipeType.SMITHING_TRANSFORM : RecipeType.SMITHING_TRIM, true));
                }
                // Entries have no length prefix, so an unknown type leaves no way to find the next
                // entry, and the whole packet fails.
                default -> throw new DecoderException("Unknown crafting data type " + type);
            }
        }
        return recipes;
    }

    private static List<BedrockItem> results(final ByteBuf buffer, final int shield) {
        final List<BedrockItem> results = new ArrayList<>();
        // Results are count-prefixed; a count of 0 gives an empty list.
        for (int count = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer); count > 0; count--) {
            results.add(BedrockItemCodec.readInstance(buffer, shield));
        }
        return results;
    }

    private static List<ItemDescriptor> descriptors(final ByteBuf buffer, final int count, final ItemRewriter items) {
        // The list is pre-sized to count, which is why the shaped path bounds width times height
        // first.
        final List<ItemDescriptor> descriptors = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            descriptors.add(descriptor(buffer, items));
        }
        return descriptors;
    }

    /**
     * A byte kind, its fields and a var-int amount. Kind 1 names the item by runtime id (0 for a
     * blank), kind 2 is a Molang tag query, 3 an item tag, 4 an item name with auxiliary value, 5 a
     * complex alias (any data of the named item). An id the registry does not know, or an
     * unknown kind, makes an ingredient nothing can fill.
     */
    static ItemDescriptor descriptor(final ByteBuf buffer, final ItemRewriter items) {
        final int kind = buffer.readUnsignedByte();
        final ItemDescriptor descriptor = switch (kind) {
            // Kind 0 has no fields. A null here is turned into an InvalidDescriptor once the
            // amount is known.
            case 0 -> null;
            case 1 -> {
                final short id = buffer.readShortLE();
                // A runtime id of 0 has no auxiliary short after it, so returning early keeps the
                // buffer aligned.
                if (id == 0) {
                    yield null;
                }
                final short auxiliary = buffer.readShortLE();
                final NativeItemDefinitions.Definition<?> definition = items.getItemRegistry().definition(id);
                // An id the registry lacks keeps its auxiliary value but gets an empty name.
                yield definition == null ? new ItemDescriptor.ItemNameDescriptor("", auxiliary, 0) : new ItemDescriptor.ItemNameDescriptor(definition.identifier(), auxiliary, 0);
            }
            case 2 -> {
                final String expression = BedrockTypes.STRING.read(buffer);
                // The version byte is consumed and ignored; only the expression is kept.
                buffer.readByte(); // version
                yield new ItemDescriptor.MolangDescriptor(expression, 0);
            }
            case 3 -> new ItemDescriptor.ItemTagDescriptor(BedrockTypes.STRING.read(buffer), 0);
            case 4 -> {
                final String name = BedrockTypes.STRING.read(buffer);
                yield new ItemDescriptor.ItemNameDescriptor(name, buffer.readShortLE(), 0);
            }
            case 5 -> new ItemDescriptor.ItemNameDescriptor(BedrockTypes.STRING.read(buffer), ItemDescriptor.ANY_AUXILIARY, 0);
            // Any kind above 5 throws, aborting the whole crafting data packet.
            default -> throw new DecoderException("Unknown item descriptor kind " + kind);
        };
        // Every kind, including 0 and a blank id, ends with this var-int amount. That is why the
        // descriptors above are first built with amount 0.
        final int amount = BedrockTypes.VAR_INT.read(buffer);
        // Each placeholder is rebuilt with the real amount, keeping its other fields. For example,
        // an item tag descriptor read with amount 0 and then amount 4 comes back as the same tag
        // with amount 4.
        return switch (descriptor) {
            case null -> new ItemDescriptor.InvalidDescriptor(amount);
            case ItemDescriptor.ItemNameDescriptor named -> new ItemDescriptor.ItemNameDescriptor(named.fullName(), named.auxValue(), amount);
            case ItemDescriptor.MolangDescriptor molang -> new ItemDescriptor.MolangDescriptor(molang.tagExpression(), amount);
            case ItemDescriptor.ItemTagDescriptor tagged -> new ItemDescriptor.ItemTagDescriptor(tagged.itemTag(), amount);
            case ItemDescriptor.InvalidDescriptor invalid -> new ItemDescriptor.InvalidDescriptor(amount);
        };
    }

    /**
     * A byte context; context 0 lists the ingredients that unlock the recipe. Any other context
     * unlocks it without them.
     */
    private static boolean unlockingRequirement(final ByteBuf buffer, final ItemRewriter items) {
        // A non-zero context has no ingredient list after it, so nothing more is read.
        if (buffer.readUnsignedByte() != 0) {
            return true;
        }
        // The ingredients are decoded only to move the buffer past them; the list is discarded.
        descriptors(buffer, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer), items);
        return false;
    }

    private CraftingDataPackets() {
    }

}
