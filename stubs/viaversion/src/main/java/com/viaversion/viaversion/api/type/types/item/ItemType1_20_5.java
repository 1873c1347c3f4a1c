// Working replacement of the packet library's structured item type: count, then item id and the component patch (added, then removed).
package com.viaversion.viaversion.api.type.types.item;

import com.viaversion.viaversion.api.minecraft.data.StructuredData;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataContainer;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.minecraft.item.StructuredItem;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;

public class ItemType1_20_5 extends Type<Item> {

    /** {@code template}: no leading count, item id then count, never empty (an item stack template). */
    private final boolean template;
    /** {@code untrusted}: each added component's value follows its length (the creative slot a client sends). */
    private final boolean untrusted;

    public ItemType1_20_5(final boolean template, final boolean untrusted) {
        super(template ? "Item Template" : untrusted ? "Untrusted Item" : "Item", Item.class);
        this.template = template;
        this.untrusted = untrusted;
    }

    @Override
    public Item read(final ByteBuf buffer) {
        final int amount;
        final int id;
        if (this.template) {
            id = Types.VAR_INT.readPrimitive(buffer);
            amount = Types.VAR_INT.readPrimitive(buffer);
        } else {
            amount = Types.VAR_INT.readPrimitive(buffer);
            if (amount <= 0) {
                return StructuredItem.empty();
            }
            id = Types.VAR_INT.readPrimitive(buffer);
        }
        return new StructuredItem(id, amount, readPatch(buffer, this.untrusted));
    }

    @Override
    public void write(final ByteBuf buffer, final Item item) {
        if (this.template) {
            Types.VAR_INT.writePrimitive(buffer, item.identifier());
            Types.VAR_INT.writePrimitive(buffer, item.amount());
        } else {
            if (item == null || item.isEmpty()) {
                Types.VAR_INT.writePrimitive(buffer, 0);
                return;
            }
            Types.VAR_INT.writePrimitive(buffer, item.amount());
            Types.VAR_INT.writePrimitive(buffer, item.identifier());
        }
        writePatch(buffer, item.dataContainer(), this.untrusted);
    }

    private static StructuredDataContainer readPatch(final ByteBuf buffer, final boolean untrusted) {
        final int added = Types.VAR_INT.readPrimitive(buffer);
        final int removed = Types.VAR_INT.readPrimitive(buffer);
        if (added < 0 || removed < 0 || added + removed > buffer.readableBytes()) {
            throw new IllegalArgumentException("Component counts " + added + "/" + removed + " exceed the " + buffer.readableBytes() + " readable bytes");
        }
        final StructuredDataContainer container = new StructuredDataContainer();
        for (int i = 0; i < added; i++) {
            final StructuredDataKey<?> key = key(Types.VAR_INT.readPrimitive(buffer));
            if (untrusted) {
                Types.VAR_INT.readPrimitive(buffer);
            }
            readValue(buffer, key, container);
        }
        for (int i = 0; i < removed; i++) {
            container.setEmpty(key(Types.VAR_INT.readPrimitive(buffer)));
        }
        return container;
    }

    private static <T> void readValue(final ByteBuf buffer, final StructuredDataKey<T> key, final StructuredDataContainer container) {
        container.set(key, key.type().read(buffer));
    }

    private static StructuredDataKey<?> key(final int id) {
        final StructuredDataKey<?> key = StructuredDataKey.byId(id);
        if (key == null) {
            throw new IllegalArgumentException("Unknown data component id " + id);
        }
        return key;
    }

    private static void writePatch(final ByteBuf buffer, final StructuredDataContainer container, final boolean untrusted) {
        final List<StructuredData<?>> added = new ArrayList<>();
        final List<StructuredData<?>> removed = new ArrayList<>();
        for (final StructuredData<?> data : container.data().values()) {
            (data.isEmpty() ? removed : added).add(data);
        }
        Types.VAR_INT.writePrimitive(buffer, added.size());
        Types.VAR_INT.writePrimitive(buffer, removed.size());
        for (final StructuredData<?> data : added) {
            Types.VAR_INT.writePrimitive(buffer, data.key().id());
            if (untrusted) {
                final ByteBuf value = Unpooled.buffer();
                writeValue(value, data);
                Types.VAR_INT.writePrimitive(buffer, value.readableBytes());
                buffer.writeBytes(value);
            } else {
                writeValue(buffer, data);
            }
        }
        for (final StructuredData<?> data : removed) {
            Types.VAR_INT.writePrimitive(buffer, data.key().id());
        }
    }

    private static <T> void writeValue(final ByteBuf buffer, final StructuredData<T> data) {
        data.key().type().write(buffer, data.value());
    }
}
