// Stand-in for the game's class net.minecraft.world.item.ItemStack: an item, a count and the stack's components.
package net.minecraft.world.item;

import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.pattern.BlockInWorld;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    // The wire form: the count, then, unless empty, the item's id and the component patch (the
    // components added, then those removed, by their ids); the stand-in's components on the wire
    // are the custom data (id 0).
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(ItemStack::encode, ItemStack::decode);
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC = StreamCodec.of(
        (buffer, stacks) -> {
            buffer.writeVarInt(stacks.size());
            stacks.forEach(stack -> encode(buffer, stack));
        },
        buffer -> {
            final List<ItemStack> stacks = new ArrayList<>();
            for (int i = buffer.readVarInt(); i > 0; i--) stacks.add(decode(buffer));
            return stacks;
        });
    private static final int CUSTOM_DATA_ID = 0;
    private final Item item;
    private final DataComponentMap components;
    private int count;

    public ItemStack(final ItemLike item) {
        this(item, 1);
    }

    public ItemStack(final ItemLike item, final int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new DataComponentMap() : new DataComponentMap(this.item.components());
    }

    private ItemStack(final Item item, final int count, final DataComponentMap components) {
        this.item = item;
        this.count = count;
        this.components = new DataComponentMap(components);
    }

    private static ItemStack decode(final RegistryFriendlyByteBuf buffer) {
        final int count = buffer.readVarInt();
        if (count <= 0) return EMPTY;
        final ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.byId(buffer.readVarInt()), count);
        final int added = buffer.readVarInt();
        final int removed = buffer.readVarInt();
        for (int i = 0; i < added + removed; i++) {
            final int component = buffer.readVarInt();
            // Only custom data is known here, so any other component id throws, where the game
            // decodes every registered component.
            if (component != CUSTOM_DATA_ID) throw new IllegalArgumentException("Unknown data component id " + component);
            try {
                stack.set(DataComponents.CUSTOM_DATA, i < added ? CustomData.of((CompoundTag) NbtIo.readAnyTag(new ByteBufInputStream(buffer))) : null);
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return stack;
    }

    private static void encode(final RegistryFriendlyByteBuf buffer, final ItemStack stack) {
        buffer.writeVarInt(stack.getCount());
        if (stack.isEmpty()) return;
        buffer.writeVarInt(BuiltInRegistries.ITEM.getId(stack.item));
        final CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        buffer.writeVarInt(custom == null ? 0 : 1);
        buffer.writeVarInt(0);
        if (custom == null) return;
        buffer.writeVarInt(CUSTOM_DATA_ID);
        try {
            NbtIo.writeAnyTag(custom.copyTag(), new ByteBufOutputStream(buffer));
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean isSameItem(final ItemStack first, final ItemStack second) {
        return first.getItem() == second.getItem();
    }

    public static boolean isSameItemSameComponents(final ItemStack first, final ItemStack second) {
        return isSameItem(first, second) && (first.isEmpty() && second.isEmpty() || first.components.equals(second.components));
    }

    public static boolean matches(final ItemStack first, final ItemStack second) {
        return first == second || first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    /**
     * The stand-in's stacks carry no adventure-mode block lists, so no block is breakable by one.
     */
    public boolean canBreakBlockInAdventureMode(final BlockInWorld block) {
        return false;
    }

    public boolean isEmpty() {
        return this == EMPTY || this.item == null || this.count <= 0;
    }

    public Item getItem() {
        // This stub gives null for an empty stack, where the game gives the air item, so an empty
        // stack is(null) here.
        return isEmpty() ? null : this.item;
    }

    public boolean is(final Item item) {
        return getItem() == item;
    }

    public int getCount() {
        return isEmpty() ? 0 : this.count;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    public void grow(final int amount) {
        setCount(this.count + amount);
    }

    public void shrink(final int amount) {
        grow(-amount);
    }

    public int getMaxStackSize() {
        final Integer size = get(DataComponents.MAX_STACK_SIZE);
        return size == null ? 1 : size;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(this.item, this.count, this.components);
    }

    public ItemStack copyWithCount(final int count) {
        final ItemStack copy = copy();
        if (!copy.isEmpty()) copy.setCount(count);
        return copy;
    }

    public <T> T get(final DataComponentType<? extends T> type) {
        return this.components.get(type);
    }

    public <T> T getOrDefault(final DataComponentType<? extends T> type, final T fallback) {
        final T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(final DataComponentType<?> type) {
        return this.components.has(type);
    }

    public <T> T set(final DataComponentType<T> type, final T value) {
        return this.components.set(type, value);
    }

    public <T> T remove(final DataComponentType<T> type) {
        return this.components.set(type, null);
    }

    public Component getHoverName() {
        final Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        return isEmpty() ? Component.translatable("item.minecraft.air") : this.item.getName(this);
    }

    public boolean isDamageableItem() {
        // This stub ignores the unbreakable component, which makes a stack not damageable in the
        // game.
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, getMaxDamage());
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public boolean isEnchanted() {
        final var enchantments = get(DataComponents.ENCHANTMENTS);
        return enchantments != null && !enchantments.isEmpty();
    }

    public boolean hasFoil() {
        final Boolean override = get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        return override != null ? override : !isEmpty() && this.item.isFoil(this);
    }

    public ItemUseAnimation getUseAnimation() {
        return isEmpty() ? ItemUseAnimation.NONE : this.item.getUseAnimation(this);
    }

    public int getUseDuration(final LivingEntity entity) {
        return isEmpty() ? 0 : this.item.getUseDuration(this, entity);
    }

    public boolean useOnRelease() {
        return !isEmpty() && this.item.useOnRelease(this);
    }

    @Override
    public boolean equals(final Object other) {
        return this == other;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return getCount() + " " + Objects.toString(getItem());
    }
}
