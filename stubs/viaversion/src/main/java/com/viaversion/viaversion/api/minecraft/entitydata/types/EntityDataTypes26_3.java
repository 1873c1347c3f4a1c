// Working replacement of the packet library's EntityDataTypes26_3: the Java client's entity data value types, by serializer id.
package com.viaversion.viaversion.api.minecraft.entitydata.types;

import com.viaversion.viaversion.api.minecraft.EulerAngle;
import com.viaversion.viaversion.api.minecraft.Particle;
import com.viaversion.viaversion.api.minecraft.Quaternion;
import com.viaversion.viaversion.api.minecraft.Vector3f;
import com.viaversion.viaversion.api.minecraft.VillagerData;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityDataType;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.List;

/**
 * Only the serializer ids added below are known, so byId gives null for any other id. The
 * library's class registers every serializer the client has.
 */
public final class EntityDataTypes26_3 {

    public final EntityDataType byteType = this.add(0, Types.BYTE);
    public final EntityDataType varIntType = this.add(1, Types.VAR_INT);
    public final EntityDataType floatType = this.add(3, Types.FLOAT);
    public final EntityDataType stringType = this.add(4, Types.STRING);
    public final EntityDataType componentType = this.add(5, Types.TAG);
    public final EntityDataType optionalComponentType = this.add(6, Types.optional(Types.TAG));
    public final EntityDataType itemType;
    public final EntityDataType booleanType = this.add(8, Types.BOOLEAN);
    public final EntityDataType rotationsType = this.add(9, new Type<>("Rotations", EulerAngle.class) {
        @Override
        public EulerAngle read(final ByteBuf buffer) {
            return new EulerAngle(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
        }

        @Override
        public void write(final ByteBuf buffer, final EulerAngle value) {
            buffer.writeFloat(value.x());
            buffer.writeFloat(value.y());
            buffer.writeFloat(value.z());
        }
    });
    public final EntityDataType optionalBlockPositionType = this.add(11, Types.optional(Types.BLOCK_POSITION1_14));
    public final EntityDataType directionType = this.add(12, Types.VAR_INT);
    public final EntityDataType optionalUUIDType = this.add(13, Types.optional(Types.UUID));
    /** A block state id plus one, 0 for none. */
    public final EntityDataType optionalBlockStateType = this.add(15, Types.VAR_INT);
    /**
     * Reading always throws in this stub. The library's constructor takes a particle type that
     * reads the particle id and then that particle's arguments.
     */
    public final EntityDataType particleType = this.add(16, new Type<>("Particle", Particle.class) {
        @Override
        public Particle read(final ByteBuf buffer) {
            throw new UnsupportedOperationException("Particle arguments depend on the particle type");
        }

        @Override
        public void write(final ByteBuf buffer, final Particle value) {
            Types.VAR_INT.writePrimitive(buffer, value.id());
            value.writeArguments(buffer);
        }
    });
    public final EntityDataType villagerDataType = this.add(18, new Type<>("VillagerData", VillagerData.class) {
        @Override
        public VillagerData read(final ByteBuf buffer) {
            return new VillagerData(Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final VillagerData value) {
            Types.VAR_INT.writePrimitive(buffer, value.type());
            Types.VAR_INT.writePrimitive(buffer, value.profession());
            Types.VAR_INT.writePrimitive(buffer, value.level());
        }
    });
    public final EntityDataType catVariantType = this.add(21, Types.VAR_INT);
    public final EntityDataType catSoundVariant = this.add(22, Types.VAR_INT);
    public final EntityDataType cowVariantType = this.add(23, Types.VAR_INT);
    public final EntityDataType cowSoundVariant = this.add(24, Types.VAR_INT);
    public final EntityDataType wolfVariantType = this.add(25, Types.VAR_INT);
    public final EntityDataType wolfSoundVariantType = this.add(26, Types.VAR_INT);
    public final EntityDataType frogVariantType = this.add(27, Types.VAR_INT);
    public final EntityDataType pigVariantType = this.add(28, Types.VAR_INT);
    public final EntityDataType pigSoundVariant = this.add(29, Types.VAR_INT);
    public final EntityDataType chickenVariantType = this.add(30, Types.VAR_INT);
    public final EntityDataType chickenSoundVariant = this.add(31, Types.VAR_INT);
    public final EntityDataType snifferState = this.add(35, Types.VAR_INT);
    public final EntityDataType armadilloState = this.add(36, Types.VAR_INT);
    public final EntityDataType copperGolemState = this.add(37, Types.VAR_INT);
    public final EntityDataType weatheringCopperState = this.add(38, Types.VAR_INT);
    public final EntityDataType vector3FType = this.add(39, new Type<>("Vector3f", Vector3f.class) {
        @Override
        public Vector3f read(final ByteBuf buffer) {
            return new Vector3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
        }

        @Override
        public void write(final ByteBuf buffer, final Vector3f value) {
            buffer.writeFloat(value.x());
            buffer.writeFloat(value.y());
            buffer.writeFloat(value.z());
        }
    });
    public final EntityDataType quaternionType = this.add(40, new Type<>("Quaternion", Quaternion.class) {
        @Override
        public Quaternion read(final ByteBuf buffer) {
            return new Quaternion(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
        }

        @Override
        public void write(final ByteBuf buffer, final Quaternion value) {
            buffer.writeFloat(value.x());
            buffer.writeFloat(value.y());
            buffer.writeFloat(value.z());
            buffer.writeFloat(value.w());
        }
    });
    public final EntityDataType dyeColorType = this.add(43, Types.VAR_INT);

    private List<EntityDataType> types;

    public EntityDataTypes26_3(final Type<Item> itemType) {
        this.itemType = this.add(7, itemType);
    }

    private EntityDataType add(final int typeId, final Type<?> type) {
        if (this.types == null) {
            this.types = new ArrayList<>();
        }
        final EntityDataType dataType = new DataType(typeId, type);
        this.types.add(dataType);
        return dataType;
    }

    /** The type of a serializer id, or null for one this replacement does not know. */
    public EntityDataType byId(final int typeId) {
        for (final EntityDataType type : this.types) {
            if (type.typeId() == typeId) {
                return type;
            }
        }
        return null;
    }

    private record DataType(int typeId, Type<?> type) implements EntityDataType {
    }
}
