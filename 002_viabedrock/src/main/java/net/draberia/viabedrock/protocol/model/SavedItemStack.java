/*
 * Rebuilds a BedrockItem from a saved NBT compound under the active item registry. read takes the
 * identifier from Name, a string id, or a numeric id upgraded through a legacy table loaded once
 * at class initialization from a bundled JSON resource. It then resolves the registry definition,
 * picks a block (saved or associated) that may switch the definition to the block's item, and
 * moves the auxiliary into the user tag's Damage for legacy durability items. Finally it builds
 * the item either through ItemStackHeader or directly, depending on Target. Context supplies the
 * registry and every block conversion.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.ShortTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.protocol.data.ProtocolConstants;

/**
 * Restores persisted Item stacks under the active native registry.
 */
public final class SavedItemStack {

    private static final String AIR = "minecraft:air";
    /**
     * Loaded during class initialization; any failure there makes the class unusable.
     */
    private static final LegacyIds LEGACY_IDS = loadLegacyIds();

    private SavedItemStack() {
    }

    public static String legacyIdentifier(final short id) {
        // Returns null for an id with no name.
        return LEGACY_IDS.names().get(id);
    }

    public static BedrockItem read(final CompoundTag source, final Context context, final Target target) {
        // A null source gives an empty item rather than an error.
        if (source == null) return BedrockItem.empty();

        // Damage seeds the auxiliary; if it is missing or not a short, the auxiliary is 0.
        short auxiliary = source.get("Damage") instanceof ShortTag damage ? damage.asShort() : 0;
        int unresolvedIdentifier = 0;
        String identifier = "";
        // A Name that is not a string leaves the identifier as "", so the registry lookup below
        // finds nothing.
        if (source.contains("Name")) {
            // Saved Items keep the item identifier under Name.
            if (source.get("Name") instanceof StringTag name) identifier = name.getValue();
        } else if (source.get("id") instanceof StringTag stringId) {
            identifier = stringId.getValue();
        } else {
            // Older records persist a numeric identifier, upgraded through the legacy id table.
            final short oldId = source.get("id") instanceof ShortTag id ? id.asShort() : 0;
            // Without an upgrade entry the key maps to itself, so the id and auxiliary stay as
            // saved.
            final LegacyKey upgraded = LEGACY_IDS.upgrades.getOrDefault(new LegacyKey(oldId, auxiliary), new LegacyKey(oldId, auxiliary));
            // Kept as the fallback id if the registry lookup fails; for string identifiers it
            // stays 0.
            unresolvedIdentifier = upgraded.identifier;
            auxiliary = upgraded.auxiliary;
            identifier = LEGACY_IDS.names.getOrDefault(upgraded.identifier, "");
        }
        if (identifier.equals("minecraft:spawn_egg") && source.contains("ItemIdentifier")) {
            // The ItemIdentifier string plus "_spawn_egg" becomes the identifier; a non-string
            // ItemIdentifier leaves just "_spawn_egg".
            identifier = (source.get("ItemIdentifier") instanceof StringTag item ? item.getValue() : "") + "_spawn_egg";
        }

        final ItemRegistry registry = context.registry();
        NativeItemDefinitions.Lookup<?> lookup = registry.lookup(identifier, auxiliary);
        final int unresolved;
        // A hit replaces both the numeric id and the auxiliary with the registry's values.
        if (lookup.definition() != null) {
            unresolved = lookup.definition().id();
            auxiliary = (short) lookup.auxiliary();
        } else {
            unresolved = unresolvedIdentifier;
        }
        // Built with auxiliary 0, count 1 and no block, only to validate the id and get its
        // canonical definition; a null result gives an empty item.
        final ItemStackHeader header = ItemStackHeader.initialize(
                unresolved, (short) 0, 1, null, true, context::associatedBlock, registry::definition, registry::canonicalDefinition);
        if (header == null || header.definition() == null) return BedrockItem.empty();
        NativeItemDefinitions.Definition<?> definition = header.definition();
        if (AIR.equals(definition.identifier())) return BedrockItem.empty();
        // Negative auxiliaries are clamped, so a Damage of -1 becomes 0.
        auxiliary = (short) Math.max(0, auxiliary);
        // A missing Count gives 0; the ITEM_STACK path reads it unsigned, so a stored byte of -1
        // becomes 255 there.
        final byte amount = source.get("Count") instanceof ByteTag count ? count.asByte() : 0;
        // Copied so that the Damage written below does not change the source compound.
        CompoundTag user = source.get("tag") instanceof CompoundTag tag ? tag.copy() : null;

        // Prefer the saved Block payload, otherwise the block associated with the definition.
        final ItemStackHeader.Block block = source.get("Block") instanceof CompoundTag tag
                ? context.serializedBlock(tag) : context.associatedBlock(definition, auxiliary);
        if (block != null) {
            final String blockIdentifier = context.blockIdentifier(block);
            // The definition is switched when the block's identifier differs from the item's, or
            // the identifier is a block group; a missed lookup keeps the current definition, while
            // a hit with no definition yields an empty item.
            if (!blockIdentifier.equals(definition.identifier()) || context.isBlockGroup(identifier)) {
                lookup = registry.lookup(blockIdentifier, 0);
                if (lookup.definition() != null) {
                    definition = registry.definition(lookup.definition().id());
                    auxiliary = (short) lookup.auxiliary();
                    if (definition == null) return BedrockItem.empty();
                }
            }
        }

        // Legacy durability items carry their damage in the user data instead of the auxiliary.
        final ItemStackingProperties properties = ((ItemDefinitionProperties) definition.receiver()).stacking();
        // Example: auxiliary 10, no block and a tag without Damage give a tag Damage of 10 and
        // auxiliary 0; an existing Damage in the tag is left as is.
        if (properties instanceof LegacyItemStackingProperties stacking
                && stacking.maximumDamage() > 0
                && (user == null || !user.contains("Damage"))) {
            if (user == null) user = new CompoundTag();
            user.putInt("Damage", effectiveAuxiliary(auxiliary, block));
            auxiliary = 0;
        }
        // With a block, the block's canonical auxiliary is what is compared here.
        if (effectiveAuxiliary(auxiliary, block) == Short.MAX_VALUE) auxiliary = 0;

        final BedrockItem result;
        // ITEM_STACK goes through the header with the block and an unsigned count; ITEM_INSTANCE
        // constructs directly with the signed byte count and sets the block runtime id.
        if (target == Target.ITEM_STACK) {
            final ItemStackHeader stack = ItemStackHeader.initialize(
                    definition.id(), auxiliary, Byte.toUnsignedInt(amount), block, false,
                    context::associatedBlock, registry::definition, registry::canonicalDefinition);
            result = ItemRegistry.construct(stack);
        } else {
            result = new BedrockItem(definition, auxiliary, amount);
            if (block != null) result.setBlockRuntimeId(block.runtimeId());
        }
        result.setTag(user);
        result.setCanPlace(strings(source, "CanPlaceOn"));
        result.setCanBreak(strings(source, "CanDestroy"));
        result.setWasPickedUp(source.get("WasPickedUp") instanceof ByteTag wasPickedUp && wasPickedUp.asByte() != 0);
        return result;
    }

    /**
     * With a block, its canonical auxiliary replaces the item's unless the item's is
     * Short.MAX_VALUE; a block without one makes read throw.
     */
    private static short effectiveAuxiliary(final short auxiliary, final ItemStackHeader.Block block) {
        if (block == null || auxiliary == Short.MAX_VALUE) return auxiliary;
        final Short blockAuxiliary = block.canonicalAuxiliary();
        if (blockAuxiliary == null) throw new IllegalArgumentException("Missing native Block auxiliary for saved Item");
        return blockAuxiliary;
    }

    private static String[] strings(final CompoundTag source, final String key) {
        // A missing or non-list entry gives an empty array, and non-string elements become "".
        if (!(source.get(key) instanceof ListTag<?> list)) return new String[0];
        return list.getValue().stream().map(value -> value instanceof StringTag string ? string.getValue() : "").toArray(String[]::new);
    }

    private static LegacyIds loadLegacyIds() {
        final String path = "/assets/viabedrock/data/bedrock/saved_item_ids.json";
        try (final InputStream stream = SavedItemStack.class.getResourceAsStream(path)) {
            if (stream == null) throw new IllegalStateException("Missing native saved Item IDs");
            final JsonObject data = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // The resource must have format 1 and the same protocol as BEDROCK_PROTOCOL_VERSION,
            // so a table for another protocol is rejected at load.
            if (data.get("format").getAsInt() != 1 || data.get("protocol").getAsInt() != ProtocolConstants.BEDROCK_PROTOCOL_VERSION) {
                throw new IllegalStateException("Saved Item IDs do not match the target protocol");
            }
            final Map<Short, String> names = new HashMap<>();
            // Keys are parsed as shorts; a non-numeric key throws and propagates, since only
            // IOException is wrapped.
            data.getAsJsonObject("names").entrySet().forEach(entry -> names.put(Short.parseShort(entry.getKey()), entry.getValue().getAsString()));
            final Map<LegacyKey, LegacyKey> upgrades = new HashMap<>();
            for (final var element : data.getAsJsonArray("upgrades")) {
                final JsonObject upgrade = element.getAsJsonObject();
                final LegacyKey source = new LegacyKey(upgrade.get("oldId").getAsShort(), upgrade.get("oldAux").getAsShort());
                final LegacyKey target = new LegacyKey(upgrade.get("newId").getAsShort(), upgrade.get("newAux").getAsShort());
                // Each old id and auxiliary pair may appear only once.
                if (upgrades.put(source, target) != null) throw new IllegalStateException("Duplicate saved Item ID upgrade");
            }
            return new LegacyIds(Map.copyOf(names), Map.copyOf(upgrades));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load native saved Item IDs", e);
        }
    }

    public enum Target {
        ITEM_INSTANCE,
        ITEM_STACK
    }

    /**
     * Map key compared on both shorts.
     */
    private record LegacyKey(short identifier, short auxiliary) {
    }

    private record LegacyIds(Map<Short, String> names, Map<LegacyKey, LegacyKey> upgrades) {
    }

    /**
     * Supplies the registry and the block conversions that read calls.
     */
    public interface Context {
        ItemRegistry registry();

        ItemStackHeader.Block associatedBlock(NativeItemDefinitions.Definition<?> definition, short auxiliary);

        ItemStackHeader.Block serializedBlock(CompoundTag tag);

        String blockIdentifier(ItemStackHeader.Block block);

        boolean isBlockGroup(String identifier);
    }
}
