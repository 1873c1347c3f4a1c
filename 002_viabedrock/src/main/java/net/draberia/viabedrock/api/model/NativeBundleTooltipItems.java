package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

/**
 * The preview item of every non-empty slot of a bundle tooltip, with its name. Encoded as a count,
 * then per entry its slot, Java item and name.
 */
public record NativeBundleTooltipItems(Map<Integer, Entry> entries) {

    public NativeBundleTooltipItems {
        entries = Map.copyOf(entries);
    }

    /**
     * Null when the bytes are malformed, or their entries don't cover exactly the slots that data
     * gives an amount.
     */
    public static NativeBundleTooltipItems decode(final byte[] encoded, final NativeBundleTooltipData data) {
        final ByteBuf buffer = Unpooled.wrappedBuffer(encoded);
        try {
            final int count = Types.VAR_INT.readPrimitive(buffer);
            if (count < 0 || count > data.amounts().size()) return null;
            final Map<Integer, Entry> entries = new HashMap<>();
            for (int i = 0; i < count; i++) {
                final int slot = Types.VAR_INT.readPrimitive(buffer);
                final Item item = VersionedTypes.V26_3.item.read(buffer);
                final String name = Types.STRING.read(buffer);
                if (slot < 0 || slot >= data.amounts().size() || data.amounts().get(slot) == 0 || item == null || item.isEmpty()
                    || entries.put(slot, new Entry(item, name)) != null) {
                    return null;
                }
            }
            if (buffer.isReadable() || entries.size() != data.amounts().stream().filter(amount -> amount != 0).count()) return null;
            return new NativeBundleTooltipItems(entries);
        } catch (final RuntimeException malformed) {
            return null;
        }
    }

    public record Entry(Item item, String primaryName) {
    }
}
