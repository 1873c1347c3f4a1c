package net.draberia.viabedrock.protocol.rewriter;

import com.viaversion.nbt.tag.ByteArrayTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntArrayTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataContainer;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.minecraft.item.StructuredItem;
import com.viaversion.viaversion.api.minecraft.item.data.AdventureModePredicate;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToIntBiFunction;

import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.BedrockMappingData;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.CreativeCatalog;
import net.draberia.viabedrock.protocol.model.CreativeInventoryModel;
import net.draberia.viabedrock.protocol.model.ItemAnimationData;
import net.draberia.viabedrock.protocol.model.ItemRegistry;
import net.draberia.viabedrock.protocol.model.ItemStackHeader;
import net.draberia.viabedrock.protocol.model.NativeItemDefinitions;
import net.draberia.viabedrock.protocol.model.SavedItemStack;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeKey;
import net.draberia.viabedrock.protocol.model.recipe.RecipeOutputKey;
import net.draberia.viabedrock.protocol.rewriter.item.AdventureModeBlocks;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.CustomAttachableResourceRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.PositionTrackingStorage;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * Turns Bedrock items into Java items under the server's item registry, and answers what the
 * recipe and creative views need to know about a stack. A new registry comes with a new rewriter,
 * so caches keyed on the rewriter's identity stay valid.
 */
public class ItemRewriter extends StoredObject {

    private static final int DEFAULT_STACK_SIZE = 64;
    private static final String AIR = "minecraft:air";
    private static final int NATIVE_STACK_VERSION = 3;

    private final ItemRegistry itemRegistry;
    private final Map<String, Integer> items;
    private CreativeCatalog creativeCatalog = CreativeCatalog.empty();

    public ItemRewriter(final UserConnection user, final ItemRegistry itemRegistry) {
        super(user);
        this.itemRegistry = itemRegistry;
        final Map<String, Integer> items = new HashMap<>();
        for (NativeItemDefinitions.Definition<?> definition : itemRegistry.definitions()) {
            items.put(definition.identifier(), definition.id());
        }
        this.items = Collections.unmodifiableMap(items);
    }

    public ItemRegistry getItemRegistry() {
        return this.itemRegistry;
    }

    /**
     * Bedrock item name to runtime id.
     */
    public Map<String, Integer> getItems() {
        return this.items;
    }

    /** The shield's runtime id, whose stacks carry an extra field on the wire; -1 when unknown. */
    public int shieldId() {
        return this.getItems().getOrDefault("minecraft:shield", -1);
    }

    public CreativeCatalog getCreativeCatalog() {
        return this.creativeCatalog;
    }

    public void setCreativeCatalog(final CreativeCatalog creativeCatalog) {
        this.creativeCatalog = creativeCatalog;
    }

    /**
     * The Java stack: the item the mappings give for the name and auxiliary value (the name itself
     * when unmapped). Its custom data keeps the Bedrock name, the Bedrock stack (version 3: id,
     * auxiliary value, user data) and the item's animation metadata; a lodestone compass gets its
     * tracked target and an item with a converted attachable its model. Items without a Java
     * counterpart give an empty stack. A bundle also carries its contents.
     */
    public Item javaItem(final BedrockItem item) {
        final NativeItemDefinitions.Definition<?> definition = this.itemRegistry.definition(item);
        if (definition == null) {
            return StructuredItem.empty();
        }
        final Map<Integer, BedrockMappingData.JavaItemMapping> variants = BedrockProtocol.MAPPINGS.getBedrockToJavaMetaItems().get(definition.identifier());
        BedrockMappingData.JavaItemMapping mapping = null;
        if (variants != null) {
            mapping = variants.getOrDefault((int) item.data(), variants.get(null));
        }
        final Integer javaId = BedrockProtocol.MAPPINGS.getJavaItems().get(mapping != null ? mapping.identifier() : definition.identifier());
        if (javaId == null) {
            return StructuredItem.empty();
        }
        final CompoundTag custom = mapping != null && mapping.overrideTag() != null ? mapping.overrideTag().copy() : new CompoundTag();
        custom.putString("viabedrock:item_identifier", definition.identifier());
        final CompoundTag stack = new CompoundTag();
        stack.putInt("version", NATIVE_STACK_VERSION);
        stack.putInt("identifier", item.identifier());
        stack.putShort("data", item.data());
        if (item.tag() != null) {
            stack.put("user_data", item.tag().copy());
        }
        custom.put("viabedrock:item_stack", stack);
        if (definition.identifier().equals("minecraft:bundle") || definition.identifier().startsWith("minecraft:") && definition.identifier().endsWith("_bundle")) {
            this.putBundle(custom, item);
        }
        final ItemAnimationData animation = ItemRegistry.properties(definition).animation();
        if (!animation.equals(ItemAnimationData.EMPTY)) {
            custom.put("viabedrock:item_animation", animation.renderTag());
            if (animation.useDurationTicks() != null) {
                custom.putInt("viabedrock:item_use_duration", animation.useDurationTicks());
            }
        }
        final StructuredDataContainer data = new StructuredDataContainer();
        data.set(StructuredDataKey.CUSTOM_DATA, custom);
        // The blocks the stack may be placed on and may break in adventure mode, under the session's block names.
        final BlockStateRewriter blocks = this.user().get(BlockStateRewriter.class);
        if (blocks != null) {
            final AdventureModePredicate canPlaceOn = AdventureModeBlocks.predicate(item.canPlace(), blocks.blockNames()::restrictionBlocks, blocks::javaBlocks);
            if (canPlaceOn != null) data.set(StructuredDataKey.CAN_PLACE_ON, canPlaceOn);
            final AdventureModePredicate canBreak = AdventureModeBlocks.predicate(item.canBreak(), blocks.blockNames()::restrictionBlocks, blocks::javaBlocks);
            if (canBreak != null) data.set(StructuredDataKey.CAN_BREAK, canBreak);
        }
        // A compass bound to a lodestone carries the server's tracking handle; its target is asked
        // for once and filled in when the broadcast arrives.
        final Integer trackingHandle = PositionTrackingStorage.trackingHandle(item.tag());
        if (trackingHandle != null) {
            data.set(StructuredDataKey.LODESTONE_TRACKER, this.user().get(PositionTrackingStorage.class).tracker(trackingHandle));
        }
        final StructuredItem javaItem = new StructuredItem(javaId, item.amount(), data);
        // The server's packs are only known once their stack arrived.
        final ResourcePackStorage packs = this.user().get(ResourcePackStorage.class);
        if (packs != null) {
            CustomAttachableResourceRewriter.applyItemModel(packs, definition.identifier(), javaItem);
        }
        return javaItem;
    }

    /**
     * A bundle's storage (version 1: modifier, weight, capacity) and tooltip (version 1: its
     * dynamic id as identity, the filled slot count, the amount per slot, the newest stack's name,
     * an empty description and the encoded previews of the filled slots), from the contents the
     * server sent for its dynamic container; none are known for a bundle it did not send.
     */
    private void putBundle(final CompoundTag custom, final BedrockItem item) {
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        final Integer dynamicId = InventoryTracker.bundleId(item);
        final BedrockItem[] contents = dynamicId == null || inventory.getDynamicContainer(dynamicId) == null ? new BedrockItem[0]
            : inventory.getDynamicContainer(dynamicId);
        final int[] amounts = new int[contents.length];
        final ByteBuf previews = Unpooled.buffer();
        String primaryName = "";
        int filled = 0;
        for (int slot = 0; slot < contents.length; slot++) {
            if (!contents[slot].isEmpty()) {
                amounts[slot] = contents[slot].amount();
                primaryName = this.itemPrimaryName(contents[slot]);
                Types.VAR_INT.writePrimitive(previews, slot);
                VersionedTypes.V26_3.item.write(previews, this.javaItem(contents[slot]));
                Types.STRING.write(previews, primaryName);
                filled++;
            }
        }
        final ByteBuf encoded = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(encoded, filled);
        encoded.writeBytes(previews);
        final CompoundTag storage = new CompoundTag();
        storage.putInt("version", 1);
        storage.putInt("modifier", 0);
        storage.putInt("weight", inventory.bundleWeight(contents));
        storage.putInt("capacity", InventoryTracker.BUNDLE_CAPACITY);
        custom.put("viabedrock:item_storage", storage);
        final CompoundTag tooltip = new CompoundTag();
        tooltip.putInt("version", 1);
        tooltip.putInt("identity", dynamicId == null ? 0 : dynamicId);
        tooltip.putInt("viewable_slots", filled);
        tooltip.put("amounts", new IntArrayTag(amounts));
        tooltip.putString("primary_name", primaryName);
        tooltip.putString("empty_description", "");
        tooltip.put("preview_items", new ByteArrayTag(ByteBufUtil.getBytes(encoded)));
        custom.put("viabedrock:bundle_tooltip", tooltip);
    }

    /**
     * A saved stack ({Name, Count, Damage, tag}) as a Java stack.
     */
    public Item javaItemStack(final CompoundTag stack) {
        return this.javaItem(this.bedrockItem(stack));
    }

    /**
     * A saved stack as Java item data ({id, count}), or null when it has no Java counterpart.
     */
    public CompoundTag javaItem(final CompoundTag stack) {
        final Item item = this.javaItemStack(stack);
        final String identifier = item.isEmpty() ? null : BedrockProtocol.MAPPINGS.getJavaItems().inverse().get(item.identifier());
        if (identifier == null) {
            return null;
        }
        final CompoundTag java = new CompoundTag();
        java.putString("id", identifier);
        java.putInt("count", item.amount());
        return java;
    }

    private BedrockItem bedrockItem(final CompoundTag stack) {
        return SavedItemStack.read(stack, this.savedItems, SavedItemStack.Target.ITEM_STACK);
    }

    /**
     * Saved stacks are restored under this registry. No block runtime id is looked up for them:
     * no block is associated and a saved Block payload is not resolved.
     */
    private final SavedItemStack.Context savedItems = new SavedItemStack.Context() {
        @Override
        public ItemRegistry registry() {
            return ItemRewriter.this.itemRegistry;
        }

        @Override
        public ItemStackHeader.Block associatedBlock(final NativeItemDefinitions.Definition<?> definition, final short auxiliary) {
            return null;
        }

        @Override
        public ItemStackHeader.Block serializedBlock(final CompoundTag tag) {
            return null;
        }

        @Override
        public String blockIdentifier(final ItemStackHeader.Block block) {
            return "";
        }

        @Override
        public boolean isBlockGroup(final String identifier) {
            return false;
        }
    };

    /**
     * Air gives an empty stack.
     */
    public BedrockItem createDefinitionItem(final NativeItemDefinitions.Definition<?> definition, final int auxiliary, final int count) {
        return AIR.equals(definition.identifier()) ? BedrockItem.empty() : new BedrockItem(definition, (short) auxiliary, (byte) count);
    }

    /**
     * An empty stack for an item the registry does not know.
     */
    public BedrockItem createRecipePreview(final ItemRecipeDescriptor descriptor, final int amount) {
        final NativeItemDefinitions.Definition<?> definition = this.itemRegistry.lookup(descriptor.key().identifier(), descriptor.key().auxiliary()).definition();
        return definition == null ? BedrockItem.empty() : this.createDefinitionItem(definition, descriptor.key().auxiliary(), amount);
    }

    /**
     * Null for an empty stack or an unknown item.
     */
    public ItemRecipeDescriptor recipeDescriptor(final BedrockItem item) {
        final NativeItemDefinitions.Definition<?> definition = this.itemRegistry.definition(item);
        return definition == null ? null : new ItemRecipeDescriptor(new ItemRecipeKey(definition.identifier(), item.data()), this.itemRegistry.tags(definition));
    }

    public ItemRecipeKey recipeKey(final BedrockItem item) {
        final ItemRecipeDescriptor descriptor = this.recipeDescriptor(item);
        return descriptor == null ? null : descriptor.key();
    }

    /**
     * The key a query stack looks up recipe outputs by; null when it cannot be keyed.
     */
    public RecipeOutputKey recipeOutputKey(final BedrockItem item) {
        final String identifier = this.itemIdentifier(item);
        return identifier == null ? null : new RecipeOutputKey(identifier);
    }

    /**
     * The key a recipe output is registered under. Outputs are registered by the same key queries
     * use, so an output is found by any stack of its item.
     */
    public RecipeOutputKey recipeOutputRegistrationKey(final BedrockItem output) {
        return output == null ? null : this.recipeOutputKey(output);
    }

    /**
     * Whether both stacks are the same item: id, auxiliary value and block.
     */
    public boolean matchesStackIdentity(final BedrockItem first, final BedrockItem second) {
        return !first.isEmpty() && !second.isEmpty() && first.identifier() == second.identifier()
            && first.data() == second.data() && first.blockRuntimeId() == second.blockRuntimeId();
    }

    /**
     * Whether the query selects the stack: the same item with the same user data.
     */
    public boolean matchesStackQuery(final BedrockItem query, final BedrockItem stack) {
        return this.matchesStackIdentity(query, stack) && !query.isDifferent(stack);
    }

    public boolean isValidRecipeOutput(final BedrockItem item) {
        return this.itemRegistry.definition(item) != null && !AIR.equals(this.itemIdentifier(item));
    }

    /**
     * The Bedrock item name, or null for an empty stack or an unknown item.
     */
    public String itemIdentifier(final BedrockItem item) {
        final NativeItemDefinitions.Definition<?> definition = this.itemRegistry.definition(item);
        return definition == null ? null : definition.identifier();
    }

    /**
     * The stack's custom name, else its item name in words ("minecraft:oak_planks" gives
     * "Oak Planks"); "" for an unknown item.
     */
    public String itemPrimaryName(final BedrockItem item) {
        final CompoundTag display = item.tag() == null ? null : item.tag().getCompoundTag("display");
        if (display != null && display.get("Name") instanceof final StringTag name) {
            return name.getValue();
        }
        final String identifier = this.itemIdentifier(item);
        if (identifier == null) {
            return "";
        }
        final StringBuilder words = new StringBuilder();
        for (String word : identifier.substring(identifier.indexOf(':') + 1).split("_")) {
            if (!word.isEmpty()) {
                words.append(words.isEmpty() ? "" : " ").append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
            }
        }
        return words.toString();
    }

    /**
     * The stack's lore, one line per entry; "" without lore.
     */
    public String itemSecondaryDescription(final BedrockItem item) {
        final CompoundTag display = item.tag() == null ? null : item.tag().getCompoundTag("display");
        final ListTag<StringTag> lore = display == null ? null : display.getListTag("Lore", StringTag.class);
        return lore == null ? "" : String.join("\n", lore.getValue().stream().map(StringTag::getValue).toList());
    }

    public int maxStackSize(final BedrockItem item) {
        final NativeItemDefinitions.Definition<?> definition = this.itemRegistry.definition(item);
        return definition == null ? DEFAULT_STACK_SIZE : ItemRegistry.properties(definition).stacking().maximumStackSize();
    }

    /**
     * The creative rows of the current catalog, each stack evaluated per view.
     */
    public CreativeInventoryModel creativeInventoryModel(final ToIntBiFunction<CreativeInventoryModel.View, BedrockItem> evaluation) {
        return new CreativeInventoryModel(this.creativeCatalog, evaluation, this::matchesStackIdentity);
    }

}
