/*
 * Works out what an anvil produces for Bedrock items, using rules from a bundled JSON resource:
 * which materials repair which items, maximum durability, which enchantments each item accepts,
 * and each enchantment's level cap, costs and conflicts. vanilla() builds the rule set once and
 * caches it. preview takes the left and right slots and an optional new name, resolving item ids
 * and tags through a caller-supplied Items lookup. It returns a Preview holding a modified copy of
 * the left item, the level cost and how many right-hand items are used up, or Preview.NONE when
 * nothing would change.
 */
package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.protocol.model.BedrockItem;

public final class AnvilRules {

    private static final String ENCHANTED_BOOK = "minecraft:enchanted_book";
    /**
     * Cached shared instance, null until the first successful vanilla() call.
     */
    private static AnvilRules vanilla;

    /**
     * Maximum durability per item id, the basis for both kinds of repair.
     */
    private final Map<String, Integer> durability = new HashMap<>();
    /**
     * Item id to allowed repair materials, each either an item id or a tag name prefixed with '#'.
     */
    private final Map<String, List<String>> repair;
    /**
     * Item id to the enchantment ids it may receive.
     */
    private final Map<String, Set<Integer>> supported;
    private final Map<Integer, Enchantment> enchantments;

    /**
     * Expects the four sections durability, repair, supported and enchantments. A missing section
     * makes getAsJsonObject return null and fails with an exception, and enchantment keys that are
     * not integers throw NumberFormatException.
     */
    AnvilRules(JsonObject root) {
        root.getAsJsonObject("durability").entrySet().forEach(e -> durability.put(e.getKey(), e.getValue().getAsInt()));
        this.repair = new HashMap<>();
        root.getAsJsonObject("repair").entrySet().forEach(e -> {
            List<String> list = new ArrayList<>();
            e.getValue().getAsJsonArray().forEach(i -> list.add(i.getAsString()));
            repair.put(e.getKey(), List.copyOf(list));
        });
        this.supported = new HashMap<>();
        root.getAsJsonObject("supported").entrySet().forEach(e -> supported.put(e.getKey(), ids(e.getValue())));
        this.enchantments = new HashMap<>();
        root.getAsJsonObject("enchantments").entrySet().forEach(e -> {
            JsonObject o = e.getValue().getAsJsonObject();
            enchantments.put(Integer.parseInt(e.getKey()), new Enchantment(o.get("max_level").getAsInt(), o.get("book_cost").getAsInt(), o.get("item_cost").getAsInt(), ids(o.get("conflicts"))));
        });
    }

    /**
     * Synchronized so concurrent first calls parse the resource only once. A missing resource or
     * read failure throws and leaves the cache null, so a later call tries again.
     */
    public static synchronized AnvilRules vanilla() {
        if (vanilla == null) {
            try (InputStream stream = AnvilRules.class.getResourceAsStream("/assets/viabedrock/data/custom/anvil_rules.json")) {
                if (stream == null) throw new IllegalStateException("Missing anvil rules");
                vanilla = new AnvilRules(JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return vanilla;
    }

    public Preview preview(BedrockItem left, BedrockItem right, String name, Items items) {
        if (left.isEmpty()) return Preview.NONE;
        String leftId = items.id(left);
        // All edits go to this copy, or to a fresh tag, which then becomes the result's tag.
        CompoundTag tag = left.tag() == null ? new CompoundTag() : left.tag().copy();
        int cost = 0;
        int consumed = 0;
        if (!right.isEmpty()) {
            String rightId = items.id(right);
            Integer max = durability.get(leftId);
            boolean changed = false;
            if (max != null && repairs(leftId, right, items)) {
                // Each consumed material restores a quarter of the maximum durability
                int damage = damage(tag), unit = max / 4;
                // An undamaged item, or a maximum durability below 4 (unit of zero), gives no
                // result.
                if (damage <= 0 || unit <= 0) return Preview.NONE;
                // Example: max 100 gives unit 25. Damage 60 with five materials goes 35, 10, 0, so
                // three are consumed and the cost is 3.
                while (damage > 0 && consumed < right.amount()) {
                    damage -= Math.min(damage, unit);
                    consumed++;
                }
                tag.putInt("Damage", damage);
                cost += consumed;
                changed = true;
            } else if (ENCHANTED_BOOK.equals(rightId) || rightId.equals(leftId)) {
                boolean book = ENCHANTED_BOOK.equals(rightId);
                if (!book && max != null && damage(tag) > 0) {
                    CompoundTag rightTag = right.tag();
                    // Remaining durability of both items plus a 12% bonus of the maximum
                    int remaining = max - damage(tag) + max - (rightTag == null ? 0 : damage(rightTag)) + max * 12 / 100;
                    // Example: max 100, left damage 70, right damage 50 gives remaining 30 + 50 +
                    // 12 = 92, so damage becomes 8.
                    tag.putInt("Damage", Math.max(0, max - remaining));
                    cost += 2;
                    changed = true;
                }
                Map<Integer, Integer> merged = enchantments(tag);
                // Null means the left item is a book, which accepts any known enchantment. Items
                // with no supported entry accept none.
                Set<Integer> accepted = ENCHANTED_BOOK.equals(leftId) ? null : supported.getOrDefault(leftId, Set.of());
                for (Map.Entry<Integer, Integer> added : enchantments(right.tag()).entrySet()) {
                    Enchantment enchantment = enchantments.get(added.getKey());
                    if (enchantment == null || accepted != null && !accepted.contains(added.getKey())) continue;
                    // Skips an enchantment when one already on the item appears in its conflict
                    // set. Only the incoming enchantment's set is checked.
                    if (merged.keySet().stream().anyMatch(id -> !id.equals(added.getKey()) && enchantment.conflicts().contains(id))) continue;
                    int current = merged.getOrDefault(added.getKey(), 0);
                    // Equal levels merge to one higher, capped at the maximum; otherwise the
                    // higher level wins. Example: 2 and 2 give 3, while 3 and 1 stay at 3 and are
                    // skipped below.
                    int level = current == added.getValue() ? Math.min(current + 1, enchantment.maxLevel()) : Math.max(current, added.getValue());
                    if (level <= current) continue;
                    // Charged per level gained, at the book rate or the item rate.
                    cost += (book ? enchantment.bookCost() : enchantment.itemCost()) * (level - current);
                    merged.put(added.getKey(), level);
                    changed = true;
                }
                writeEnchantments(tag, merged);
                consumed = 1;
            }
            // A right item that neither repairs nor adds anything gives no result, even if a
            // rename was also requested.
            if (!changed) return Preview.NONE;
        }
        // Renaming counts only for a non-empty name that differs from the current display name.
        boolean rename = name != null && !name.isEmpty() && !name.equals(customName(left));
        if (rename) {
            CompoundTag display = tag.get("display") instanceof CompoundTag value ? value : new CompoundTag();
            display.putString("Name", name);
            tag.put("display", display);
            cost++;
        } else if (right.isEmpty()) return Preview.NONE;
        // The earlier work penalties of both inputs are added to the cost.
        int leftPrior = priorWork(left.tag()), rightPrior = right.isEmpty() ? 0 : priorWork(right.tag());
        int total = cost + leftPrior + rightPrior;
        // Rename-only cost is capped at 39
        if (right.isEmpty()) total = Math.min(total, 39);
        // The next penalty is twice the larger prior plus one. For example, priors 3 and 1 give 7.
        tag.putInt("RepairCost", Math.max(leftPrior, rightPrior) * 2 + 1);
        BedrockItem result = left.copy();
        result.setTag(tag);
        return new Preview(result, total, consumed);
    }

    private boolean repairs(String item, BedrockItem material, Items items) {
        List<String> allowed = repair.get(item);
        if (allowed == null) return false;
        String id = items.id(material);
        for (String value : allowed) {
            // Entries starting with '#' match against the material's tag names; all others match
            // its item id.
            if (value.startsWith("#") ? items.tags(material).contains(value.substring(1)) : value.equals(id)) return true;
        }
        return false;
    }

    private static int damage(CompoundTag tag) {
        // A missing or non-numeric Damage counts as 0, and negative values are clamped to 0.
        return tag.get("Damage") instanceof NumberTag value ? Math.max(0, value.asInt()) : 0;
    }

    private static int priorWork(CompoundTag tag) {
        return tag != null && tag.get("RepairCost") instanceof NumberTag value ? Math.max(0, value.asInt()) : 0;
    }

    private static String customName(BedrockItem item) {
        return item.tag() != null && item.tag().get("display") instanceof CompoundTag display ? display.getString("Name", "") : "";
    }

    private static Map<Integer, Integer> enchantments(CompoundTag tag) {
        Map<Integer, Integer> result = new LinkedHashMap<>();
        // Missing or non-list "ench" data yields an empty map. Insertion order is kept so levels
        // are written back in the same order.
        if (tag == null || !(tag.get("ench") instanceof ListTag<?> list)) return result;
        for (Object entry : list) {
            // Entries lacking a numeric id or level are ignored, and for duplicate ids the highest
            // level is kept.
            if (entry instanceof CompoundTag data && data.get("id") instanceof NumberTag id && data.get("lvl") instanceof NumberTag level) {
                result.merge(id.asInt(), level.asInt(), Math::max);
            }
        }
        return result;
    }

    private static void writeEnchantments(CompoundTag tag, Map<Integer, Integer> enchantments) {
        // Writes nothing for an empty map, so no empty list is added to the tag.
        if (enchantments.isEmpty()) return;
        ListTag<CompoundTag> list = new ListTag<>(CompoundTag.class);
        enchantments.forEach((id, level) -> {
            CompoundTag entry = new CompoundTag();
            entry.putShort("id", id.shortValue());
            entry.putShort("lvl", level.shortValue());
            list.add(entry);
        });
        tag.put("ench", list);
    }

    /**
     * Returns an immutable set in which duplicate ids collapse.
     */
    private static Set<Integer> ids(JsonElement array) {
        Set<Integer> result = new HashSet<>();
        array.getAsJsonArray().forEach(value -> result.add(value.getAsInt()));
        return Set.copyOf(result);
    }

    record Enchantment(int maxLevel, int bookCost, int itemCost, Set<Integer> conflicts) {}

    public record Preview(BedrockItem result, int cost, int consumed) {
        /**
         * An empty item with zero cost and nothing consumed.
         */
        public static final Preview NONE = new Preview(BedrockItem.empty(), 0, 0);
    }

    /**
     * Lets the caller map an item to its namespaced id and to its tag names, given without the '#'
     * prefix.
     */
    public interface Items {
        String id(BedrockItem item);

        List<String> tags(BedrockItem item);
    }
}
