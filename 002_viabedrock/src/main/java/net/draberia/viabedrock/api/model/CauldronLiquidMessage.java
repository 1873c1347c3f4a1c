/*
 * Carries a cauldron's liquid state, which is water, a dye colour or a potion, over a plugin
 * channel. TYPE encodes the block position, then the kind's ordinal as one byte, then only the
 * fields that kind uses. The factory methods fill unused fields with 0, null or false.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record CauldronLiquidMessage(BlockPosition position, Kind kind, int argb, String potion, boolean legacyEffectColors) {

    public static final String CHANNEL = "viabedrock:cauldron_liquid_v2";
    public static final Type<CauldronLiquidMessage> TYPE = new Type<>(CauldronLiquidMessage.class) {
        @Override
        public CauldronLiquidMessage read(final ByteBuf buffer) {
            final var position = Types.BLOCK_POSITION1_14.read(buffer);
            // Read as unsigned, so the byte is 0..255; anything other than 0, 1 or 2 is rejected.
            final int kind = buffer.readUnsignedByte();
            final var message = switch (kind) {
                case 0 -> water(position);
                case 1 -> dye(position, buffer.readInt());
                case 2 -> potion(position, Types.STRING.read(buffer), buffer.readBoolean());
                default -> throw new IllegalArgumentException("Unknown cauldron liquid " + kind);
            };
            // Trailing bytes reject the whole message rather than being ignored.
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected cauldron liquid fields");
            return message;
        }

        @Override
        public void write(final ByteBuf buffer, final CauldronLiquidMessage value) {
            Types.BLOCK_POSITION1_14.write(buffer, value.position);
            // The ordinal is the wire value, so the order of Kind must match the cases in read.
            buffer.writeByte(value.kind.ordinal());
            switch (value.kind) {
                case WATER -> {
                }
                case DYE -> buffer.writeInt(value.argb);
                case POTION -> {
                    Types.STRING.write(buffer, value.potion);
                    buffer.writeBoolean(value.legacyEffectColors);
                }
            }
        }
    };

    public static CauldronLiquidMessage water(final BlockPosition position) {
        return new CauldronLiquidMessage(position, Kind.WATER, 0, null, false);
    }

    public static CauldronLiquidMessage dye(final BlockPosition position, final int argb) {
        return new CauldronLiquidMessage(position, Kind.DYE, argb, null, false);
    }

    public static CauldronLiquidMessage potion(final BlockPosition position, final String potion, final boolean legacyEffectColors) {
        return new CauldronLiquidMessage(position, Kind.POTION, 0, potion, legacyEffectColors);
    }

    /**
     * Constant order defines the encoded kind byte: WATER 0, DYE 1, POTION 2.
     */
    public enum Kind {
        WATER,
        DYE,
        POTION
    }
}
