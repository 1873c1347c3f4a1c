/*
 * Turns actor data into an optional last-death position in a Java dimension and encodes it for the
 * viabedrock:last_death_location_v1 channel.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.GlobalBlockPosition;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.data.enums.Dimension;

public record LastDeathLocation(GlobalBlockPosition position) {

    public static final String CHANNEL = "viabedrock:last_death_location_v1";
    /**
     * Holds a null position, which the codec writes as an absent optional.
     */
    public static final LastDeathLocation NONE = new LastDeathLocation(null);

    /**
     * Yields NONE unless hasDied is a nonzero number, position holds a BlockPosition, and
     * dimension is a number that Dimension.getByValue maps to a dimension. Otherwise that
     * dimension's key and the block coordinates form the global position.
     */
    public static LastDeathLocation fromActorData(final EntityData position, final EntityData dimension, final EntityData hasDied) {
        if (hasDied == null || !(hasDied.value() instanceof Number died) || died.byteValue() == 0 || position == null
                || !(position.value() instanceof BlockPosition block) || dimension == null || !(dimension.value() instanceof Number dimensionId)) {
            return NONE;
        }
        final Dimension javaDimension = Dimension.getByValue(dimensionId.intValue());
        return javaDimension == null ? NONE : new LastDeathLocation(new GlobalBlockPosition(javaDimension.getKey(), block.x(), block.y(), block.z()));
    }

    public static final Type<LastDeathLocation> TYPE = new Type<>(LastDeathLocation.class) {
        @Override
        public LastDeathLocation read(final ByteBuf buffer) {
            // The payload is a VAR_INT version of 1 followed by an optional global position;
            // trailing bytes are rejected.
            if (Types.VAR_INT.readPrimitive(buffer) != 1) {
                throw new IllegalArgumentException("Unsupported last death location payload version");
            }
            final LastDeathLocation packet = new LastDeathLocation(Types.OPTIONAL_GLOBAL_POSITION.read(buffer));
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected last death location payload fields");
            }
            return packet;
        }

        @Override
        public void write(final ByteBuf buffer, final LastDeathLocation value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.OPTIONAL_GLOBAL_POSITION.write(buffer, value.position());
        }
    };
}
