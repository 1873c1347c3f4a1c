/*
 * Carries structure block settings over a custom plugin channel and copies them into a structure
 * block's NBT. The TYPE codec reads and writes a fixed layout that starts with a marker value. The
 * compact constructor checks every instance, whether decoded or built directly, so position, enum
 * values and duration are valid before applyTo runs. applyTo writes fixed keys onto the caller's
 * CompoundTag and stores waterlog under the namespaced WATERLOG_KEY.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.AnimationMode;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.StructureRedstoneSaveMode;

public record StructureBlockSettings(
    BlockPosition position,
    boolean removeBlocks,
    int redstoneSaveMode,
    int animationMode,
    float animationSeconds,
    boolean waterlog
) {

    public static final String CHANNEL = "viabedrock:structure_block_settings_v2";
    public static final String WATERLOG_KEY = "viabedrock:waterlog";
    public static final Type<StructureBlockSettings> TYPE = new Type<>(StructureBlockSettings.class) {
        @Override
        public StructureBlockSettings read(final ByteBuf buffer) {
            // The leading varint must equal the marker that write emits. Any other value rejects
            // the payload before any field is read.
            if (Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported native structure block settings");
            }
            // Java evaluates constructor arguments left to right, so this argument order is the
            // wire order and must stay in step with write.
            final StructureBlockSettings settings = new StructureBlockSettings(
                Types.BLOCK_POSITION1_14.read(buffer), buffer.readBoolean(), Types.VAR_INT.readPrimitive(buffer),
                Types.VAR_INT.readPrimitive(buffer), buffer.readFloat(), buffer.readBoolean()
            );
            // Leftover bytes mean a layout this codec does not know, so the whole payload is
            // rejected instead of being partly accepted.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected structure block settings fields");
            }
            return settings;
        }

        @Override
        public void write(final ByteBuf buffer, final StructureBlockSettings settings) {
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.BLOCK_POSITION1_14.write(buffer, settings.position);
            buffer.writeBoolean(settings.removeBlocks);
            Types.VAR_INT.writePrimitive(buffer, settings.redstoneSaveMode);
            Types.VAR_INT.writePrimitive(buffer, settings.animationMode);
            buffer.writeFloat(settings.animationSeconds);
            buffer.writeBoolean(settings.waterlog);
        }
    };

    /**
     * Rejects a null position, mode values the generated enums do not recognise, and a duration
     * that is NaN, infinite or negative. For example, animationSeconds -0.5 throws, while 0 is
     * accepted.
     */
    public StructureBlockSettings {
        if (
            position == null
                || StructureRedstoneSaveMode.getByValue(redstoneSaveMode) == null
                || AnimationMode.getByValue(animationMode) == null
                || !Float.isFinite(animationSeconds)
                || animationSeconds < 0.0F
        ) {
            throw new IllegalArgumentException("Invalid native structure block settings");
        }
    }

    public void applyTo(final CompoundTag tag) {
        // Booleans become 0 or 1 byte tags, animationMode is stored as a byte tag and
        // redstoneSaveMode as an int tag.
        tag.putByte("removeBlocks", (byte) (this.removeBlocks ? 1 : 0));
        tag.putInt("redstoneSaveMode", this.redstoneSaveMode);
        tag.putByte("animationMode", (byte) this.animationMode);
        tag.putFloat("animationSeconds", this.animationSeconds);
        tag.putByte(WATERLOG_KEY, (byte) (this.waterlog ? 1 : 0));
    }

}
