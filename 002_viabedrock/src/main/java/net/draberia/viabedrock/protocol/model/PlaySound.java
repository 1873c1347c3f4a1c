package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * A sound the server plays, at a position given in eighths of a block, or everywhere when global.
 * A loop count of -1 loops forever; the playback position (in seconds) and the server's handle of
 * the sound are optional.
 */
public record PlaySound(String name, BlockPosition positionEighths, float volume, float pitch, int loopCount, boolean global, Float playbackPosition, Long serverHandle) {

    public static final Type<PlaySound> TYPE = new Type<>(PlaySound.class) {
        @Override
        public PlaySound read(final ByteBuf buffer) {
            final String name = Types.STRING.read(buffer);
            final BlockPosition position = new BlockPosition(buffer.readInt(), buffer.readInt(), buffer.readInt());
            final float volume = buffer.readFloat();
            final float pitch = buffer.readFloat();
            final int loopCount = Types.VAR_INT.readPrimitive(buffer);
            final boolean global = buffer.readBoolean();
            final Float playbackPosition = buffer.readBoolean() ? buffer.readFloat() : null;
            return new PlaySound(name, position, volume, pitch, loopCount, global, playbackPosition, buffer.readBoolean() ? buffer.readLong() : null);
        }

        @Override
        public void write(final ByteBuf buffer, final PlaySound value) {
            Types.STRING.write(buffer, value.name);
            buffer.writeInt(value.positionEighths.x()).writeInt(value.positionEighths.y()).writeInt(value.positionEighths.z());
            buffer.writeFloat(value.volume).writeFloat(value.pitch);
            Types.VAR_INT.writePrimitive(buffer, value.loopCount);
            buffer.writeBoolean(value.global);
            buffer.writeBoolean(value.playbackPosition != null);
            if (value.playbackPosition != null) {
                buffer.writeFloat(value.playbackPosition);
            }
            buffer.writeBoolean(value.serverHandle != null);
            if (value.serverHandle != null) {
                buffer.writeLong(value.serverHandle);
            }
        }
    };

    /**
     * A positioned sound is heard up to 16 blocks away, or 16 times its volume when louder than 1;
     * a global sound everywhere.
     */
    public boolean passesListenerRange(final float x, final float y, final float z) {
        if (this.global) {
            return true;
        }
        final float range = 16F * Math.max(1F, this.volume);
        final float dx = this.positionEighths.x() / 8F - x;
        final float dy = this.positionEighths.y() / 8F - y;
        final float dz = this.positionEighths.z() / 8F - z;
        return dx * dx + dy * dy + dz * dz <= range * range;
    }

}
