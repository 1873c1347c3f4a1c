/*
 * Carries up to 64 boss bar colour tints, each a UUID with a 24-bit RGB value. TYPE encodes them
 * as a varint version 1, a varint count, then for each bar two longs for the UUID and an int for
 * the colour. Reading rejects any other version, a count above 64 and any trailing bytes, and
 * builds through the same checking constructor, so decoded values meet the same rules as built
 * ones.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public record NativeBossBarTints(List<Bar> bars) {

    public static final String CHANNEL = "viabedrock:boss_bar_tints_v1";
    public static final int MAX_BARS = 64;

    public NativeBossBarTints(final List<Bar> bars) {
        if (bars == null || bars.size() > MAX_BARS) {
            throw new IllegalArgumentException("Invalid boss bar tints");
        }
        // Copies the list so that later changes to the caller's list don't reach the record;
        // List.copyOf also rejects null elements.
        this.bars = List.copyOf(bars);
    }

    public static final Type<NativeBossBarTints> TYPE = new Type<>(NativeBossBarTints.class) {
        @Override
        public NativeBossBarTints read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1) {
                throw new IllegalArgumentException("Unsupported boss bar tint payload version");
            }
            final int count = Types.VAR_INT.readPrimitive(buffer);
            if (count < 0 || count > MAX_BARS) {
                throw new IllegalArgumentException("Invalid boss bar tint count");
            }
            final List<Bar> bars = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                bars.add(new Bar(new UUID(buffer.readLong(), buffer.readLong()),
                    buffer.readInt()));
            }
            // Any bytes left after the declared bars make the whole payload invalid.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected boss bar tint payload fields");
            }
            return new NativeBossBarTints(bars);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeBossBarTints value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, value.bars.size());
            for (final Bar bar : value.bars) {
                // The high half is written first, matching the order read uses to rebuild the
                // UUID.
                buffer.writeLong(bar.id.getMostSignificantBits()).writeLong(bar.id.getLeastSignificantBits());
                buffer.writeInt(bar.rgb);
            }
        }
    };

    public record Bar(UUID id, int rgb) {
        public Bar {
            // The top byte must be zero: 0x00FF8800 passes, while 0xFFFF8800 with a set top byte
            // is rejected.
            if (id == null || (rgb & 0xFF000000) != 0) {
                throw new IllegalArgumentException("Invalid boss bar tint");
            }
        }
    }
}
