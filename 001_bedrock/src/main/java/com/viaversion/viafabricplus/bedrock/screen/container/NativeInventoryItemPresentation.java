/*
 * Builds UI binding values and bundle tooltip contents for item stacks shown in native inventory
 * screens, reading data kept in the stack's custom data under `viabedrock:` keys. `values` turns
 * one stack into keyed JSON values for count, durability, lock, hover text and storage, drawing on
 * `storage`, `lock` and `hover`. `bundleTooltip` decodes a retained bundle snapshot into a
 * `BundleTooltip`, whose `view` feeds each contained stack back through `values`. A missing or
 * inconsistent storage, bundle or lock snapshot throws `IllegalArgumentException` instead of
 * showing partial data, while hover text that cannot be built is simply omitted.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.nbt.io.NBTIO;
import com.viaversion.nbt.limiter.TagLimiter;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.IntStream;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.draberia.viabedrock.api.model.NativeBundleTooltipData;
import net.draberia.viabedrock.api.model.NativeBundleTooltipItems;
import net.draberia.viabedrock.api.model.NativeItemHoverText;
import net.draberia.viabedrock.api.model.NativeItemStackData;
import net.draberia.viabedrock.api.model.NativeItemStorageData;
import net.draberia.viabedrock.api.resourcepack.ui.BundleTooltipUi;
import net.draberia.viabedrock.api.resourcepack.ui.InventoryStackCount;

final class NativeInventoryItemPresentation {
    private NativeInventoryItemPresentation() {
    }

    /**
     * Any non-null override replaces the formatted count as it stands.
     */
    static String countText(int count, String override) {
        return override != null ? override : InventoryStackCount.format(count);
    }

    /**
     * `showTags` is three-valued: null means the lock gamerule is unknown, which is only an error
     * for a non-empty stack that carries a lock.
     */
    static Map<String, JsonElement> values(
        ItemStack stack,
        boolean cursor,
        Boolean showTags
    ) {
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        // With no custom data, an empty compound stands in, so every key lookup below finds
        // nothing.
        var root = custom == null ? new CompoundTag() : custom.copyTag();
        // Storage is parsed before the lock check, so a broken storage snapshot throws first.
        var storage = storage(stack, root);
        int lock = lock(root);
        if (lock != 0 && !stack.isEmpty() && showTags == null) {
            throw new IllegalArgumentException("Native locked-item gamerule is unavailable");
        }
        boolean showLock = !stack.isEmpty() && Boolean.TRUE.equals(showTags);
        // For the cursor, durability and storage keys use `#selected_item_` while lock keys use
        // `#inventory_selected_item_`; a slot uses `#item_` for both.
        var prefix = cursor ? "#selected_item_" : "#item_";
        var media = cursor ? "#inventory_selected_item_" : "#item_";
        var values = new HashMap<String, JsonElement>();
        values.put(
            cursor ? "#inventory_selected_item_stack_count" : "#inventory_stack_count",
            new JsonPrimitive(stack.getCount())
        );
        values.put(
            prefix + "durability_visible",
            new JsonPrimitive(stack.isDamageableItem() && stack.isDamaged())
        );
        values.put(prefix + "durability_total_amount", new JsonPrimitive(stack.getMaxDamage()));
        // Remaining durability is the maximum minus the damage, e.g. a maximum of 250 with 50
        // damage gives 200.
        values.put(
            prefix + "durability_current_amount",
            new JsonPrimitive(stack.getMaxDamage() - stack.getDamageValue())
        );
        // Lock value 2 sets `lock_in_inventory`, 1 sets `lock_in_slot`, and any non-zero value
        // sets `lock`; a value of 3 sets only `lock`. All three stay false unless `showTags` is
        // TRUE and the stack is non-empty.
        values.put(media + "lock_in_inventory", new JsonPrimitive(showLock && lock == 2));
        values.put(media + "lock_in_slot", new JsonPrimitive(showLock && lock == 1));
        values.put(media + "lock", new JsonPrimitive(showLock && lock != 0));
        var hover = hover(stack, root);
        // A null hover omits the key entirely; an empty stack gets an empty string.
        if (hover != null) values.put("#hover_text", new JsonPrimitive(hover));
        if (storage != null) {
            values.put(prefix + "storage_visible", new JsonPrimitive(storage.visible()));
            values.put(prefix + "storage_total_amount", new JsonPrimitive(storage.capacity()));
            values.put(prefix + "storage_current_amount", new JsonPrimitive(storage.weight()));
        }
        return Map.copyOf(values);
    }

    /**
     * Accepts only version 1 with integer `modifier`, `weight` and `capacity`. Otherwise, a
     * present storage key or a bundle-like stack means an incomplete snapshot and throws, and any
     * other item gets null and no storage keys.
     */
    private static NativeItemStorageData storage(ItemStack stack, CompoundTag root) {
        if (root.get("viabedrock:item_storage") instanceof CompoundTag tag
            && tag.get("version") instanceof IntTag version
            && version.intValue() == 1
            && tag.get("modifier") instanceof IntTag modifier
            && tag.get("weight") instanceof IntTag weight
            && tag.get("capacity") instanceof IntTag capacity) {
            return new NativeItemStorageData(modifier.intValue(), weight.intValue(), capacity.intValue());
        }
        if (root.contains("viabedrock:item_storage") || bundle(stack, root)) {
            throw new IllegalArgumentException("Native storage item has no complete weight snapshot");
        }
        return null;
    }

    /**
     * Returns null for empty stacks and for items that are neither storage nor bundle; for those
     * items, every snapshot field must be present with the right tag type, and at most 64 amounts
     * are allowed.
     */
    static BundleTooltip bundleTooltip(
        ItemStack stack,
        Function<Item, ItemStack> decode
    ) {
        if (stack.isEmpty()) return null;
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        var root = custom == null ? new CompoundTag() : custom.copyTag();
        if (!root.contains("viabedrock:item_storage") && !bundle(stack, root)) return null;
        if (!(root.get("viabedrock:bundle_tooltip") instanceof CompoundTag tag)
            || !(tag.get("version") instanceof IntTag version) || version.intValue() != 1
            || !(tag.get("identity") instanceof IntTag identity)
            || !(tag.get("viewable_slots") instanceof IntTag viewable)
            || !(tag.get("amounts") instanceof IntArrayTag counts) || counts.size() > 64
            || !(tag.get("primary_name") instanceof StringTag primary)
            || !(tag.get("empty_description") instanceof StringTag empty)
            || !(tag.get("preview_items") instanceof ByteArrayTag encodedPreviews)) {
            throw new IllegalArgumentException("Native bundle tooltip snapshot is incomplete");
        }
        var data = new NativeBundleTooltipData(
            identity.intValue(),
            viewable.intValue(),
            Arrays.stream(counts.getAsIntArray()).boxed().toList(),
            primary.value(),
            empty.value()
        );
        var previews = NativeBundleTooltipItems.decode(encodedPreviews.getAsByteArray(), data);
        // A null result means the encoded previews do not agree with the snapshot data.
        if (previews == null) {
            throw new IllegalArgumentException("Native bundle previews differ from the source snapshot");
        }
        // Every amount slot starts as `EMPTY` with an empty name. Slots without a preview keep
        // count 0, so the record constructor accepts them only where the amount is 0.
        var items = new ArrayList<ItemStack>(Collections.nCopies(data.amounts().size(), ItemStack.EMPTY));
        var names = new ArrayList<String>(Collections.nCopies(data.amounts().size(), ""));
        for (var entry : previews.entries().entrySet()) {
            // Each decoded preview must be non-empty and match its slot's amount exactly, e.g. an
            // amount of 3 requires a stack of 3.
            var item = decode.apply(entry.getValue().item());
            if (item == null || item.isEmpty()
                || item.getCount() != data.amounts().get(entry.getKey())) {
                throw new IllegalArgumentException("Decoded native bundle preview changed its source count");
            }
            items.set(entry.getKey(), item);
            names.set(entry.getKey(), entry.getValue().primaryName());
        }
        // `storage` is re-read here, so a bundle without a complete storage snapshot throws
        // instead of returning a tooltip.
        return new BundleTooltip(data, storage(stack, root), names, items);
    }

    /**
     * Holds one decoded bundle: snapshot contents, storage data, and a display name and stack per
     * physical slot.
     */
    record BundleTooltip(
        NativeBundleTooltipData contents,
        NativeItemStorageData storage,
        List<String> names,
        List<ItemStack> items
    ) {
        /**
         * Copies the inputs so later changes by the caller cannot alter the record. It also checks
         * that names, items and amounts have the same length and that every stack count equals its
         * amount.
         */
        BundleTooltip {
            names = List.copyOf(names);
            items = items.stream().map(ItemStack::copy).toList();
            if (names.size() != contents.amounts().size() || items.size() != names.size()) {
                throw new IllegalArgumentException("Incomplete decoded native bundle contents");
            }
            for (int slot = 0; slot < items.size(); slot++) {
                if (items.get(slot).getCount() != contents.amounts().get(slot)) {
                    throw new IllegalArgumentException("Decoded native bundle source count changed");
                }
            }
        }

        @Override
        public List<ItemStack> items() {
            // Returns fresh copies on each call, so callers cannot mutate the retained stacks.
            return items.stream().map(ItemStack::copy).toList();
        }

        ItemStack item(int physicalSlot) {
            return items.get(physicalSlot).copy();
        }

        /**
         * Resolves a UI node to a retained stack. The node must carry numeric `bundle_identity`
         * and `bundle_slot`, and no inventory slot, recipe id or cursor flag.
         */
        ItemStack item(NativeUiScene.Node node) {
            var identity = node.get("bundle_identity");
            var reference = node.get("bundle_slot");
            if (identity == null || !identity.isJsonPrimitive()
                || !identity.getAsJsonPrimitive().isNumber()
                || reference == null || !reference.isJsonPrimitive()
                || !reference.getAsJsonPrimitive().isNumber()
                || node.has("inventory_slot") || node.has("recipe_id")
                || node.flag("inventory_cursor", false)) {
                throw new IllegalArgumentException("Invalid native bundle preview reference");
            }
            int slot;
            int source;
            try {
                // `intValueExact` rejects fractional or out-of-range numbers, e.g. 2.5 throws
                // `ArithmeticException`, which is rethrown as `IllegalArgumentException`.
                slot = reference.getAsBigDecimal().intValueExact();
                source = identity.getAsBigDecimal().intValueExact();
            } catch (ArithmeticException invalid) {
                throw new IllegalArgumentException("Invalid native bundle preview reference", invalid);
            }
            // The identity must match this snapshot, and the slot must be in range and hold a
            // non-zero amount.
            if (source != contents.identity()
                || slot < 0 || slot >= items.size()
                || contents.amounts().get(slot) == 0) {
                throw new IllegalArgumentException("Native bundle preview does not match its retained physical source");
            }
            return item(slot);
        }

        BundleTooltipUi.View view(
            int mode,
            int inputMode,
            boolean hidden,
            Integer selectedCell,
            Boolean showTags
        ) {
            // Cells are built with `cursor` false, so every cell's values use the `#item_` prefix.
            var cells = IntStream.range(0, items.size())
                .mapToObj(slot -> new BundleTooltipUi.Item(
                    names.get(slot),
                    NativeInventoryItemPresentation.values(items.get(slot), false, showTags)
                ))
                .toList();
            return new BundleTooltipUi.View(
                mode,
                inputMode,
                hidden,
                selectedCell,
                contents,
                storage,
                cells
            );
        }
    }

    // Caps how much retained item data may be serialized while building hover text.
    private static final class BoundedBytes extends ByteArrayOutputStream {
        @Override
        public synchronized void write(int value) {
            require(1);
            super.write(value);
        }

        @Override
        public synchronized void write(byte[] bytes, int offset, int length) {
            require(length);
            super.write(bytes, offset, length);
        }

        private void require(int length) {
            if (length < 0 || count > 1_048_576 - length) {
                throw new IllegalArgumentException("Retained native hover data exceeds its work limit");
            }
        }
    }

    /**
     * An empty stack gives an empty string. Retained text is used directly up to 32,768
     * characters, and longer text gives null. Otherwise a retained stack compound is converted to
     * text, and any failure gives null.
     */
    static String hover(ItemStack item, CompoundTag custom) {
        if (item.isEmpty()) return "";
        if (custom.get("viabedrock:hover_text") instanceof StringTag retainedText) {
            var text = retainedText.value();
            return text.length() <= 32_768 ? text : null;
        }
        if (!(custom.get("viabedrock:item_stack") instanceof CompoundTag retained)) return null;
        // A size pre-check rejects oversized compounds before any serialization work.
        if (retained.sizeInBytes() > 1_048_576) return null;
        try {
            var raw = new BoundedBytes();
            // The compound is written with Minecraft's NBT writer into the bounded buffer, then
            // read back with the ViaVersion NBT reader. The read is capped at 1_048_576 bytes and
            // 64 levels of nesting, which moves the data between the two NBT models.
            NbtIo.write(retained, new DataOutputStream(raw));
            var tag = (com.viaversion.nbt.tag.CompoundTag) NBTIO.readTag(
                new DataInputStream(new ByteArrayInputStream(raw.toByteArray())),
                TagLimiter.create(1_048_576, 64),
                true,
                com.viaversion.nbt.tag.CompoundTag.class
            );
            var snapshot = NativeItemStackData.fromTag(tag);
            return snapshot == null ? null : NativeItemHoverText.custom(false, snapshot.userData());
        } catch (IOException | IllegalArgumentException invalid) {
            return null;
        }
    }

    /**
     * Throws for any non-empty storage or bundle-like stack; other stacks pass silently.
     */
    static void requireTooltip(ItemStack stack) {
        if (stack.isEmpty()) return;
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        var root = custom == null ? new CompoundTag() : custom.copyTag();
        if (root.contains("viabedrock:item_storage") || bundle(stack, root)) {
            throw new IllegalArgumentException("Native storage item tooltip contents are not yet supported");
        }
    }

    /**
     * A stack counts as a bundle through its `BUNDLE_CONTENTS` component, the identifier
     * `minecraft:bundle`, or any `minecraft:` identifier ending in `_bundle`, such as
     * `minecraft:red_bundle`. A missing identifier defaults to an empty string, which matches
     * neither name check.
     */
    private static boolean bundle(ItemStack stack, CompoundTag root) {
        var identifier = root.getStringOr("viabedrock:item_identifier", "");
        return stack.has(DataComponents.BUNDLE_CONTENTS)
            || identifier.equals("minecraft:bundle")
            || identifier.startsWith("minecraft:") && identifier.endsWith("_bundle");
    }

    /**
     * With no retained stack, the result is 0. A retained value that is not a version 3 compound
     * throws. A missing or non-compound `user_data`, or a missing or non-byte lock entry, gives 0.
     */
    static int lock(CompoundTag root) {
        var retained = root.get("viabedrock:item_stack");
        if (retained == null) return 0;
        if (!(retained instanceof CompoundTag stack)
            || !(stack.get("version") instanceof IntTag version)
            || version.intValue() != 3) {
            throw new IllegalArgumentException("Invalid retained native inventory stack");
        }
        Tag userData = stack.get("user_data");
        if (userData instanceof CompoundTag custom) {
            // Read unsigned, so a stored byte of -1 gives 255.
            return custom.get("minecraft:item_lock") instanceof ByteTag value
                ? Byte.toUnsignedInt(value.byteValue())
                : 0;
        }
        return 0;
    }

}
