// Working replacement of the packet library's entity data list type: per entry an unsigned-byte index, a var-int serializer id and the value; 0xFF ends the list.
package com.viaversion.viaversion.api.type.types.entitydata;

import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityDataType;
import com.viaversion.viaversion.api.minecraft.entitydata.types.EntityDataTypes26_3;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.List;

public class EntityDataListType extends Type<List<EntityData>> {

    private static final int END = 0xFF;
    private final EntityDataTypes26_3 types;

    public EntityDataListType(final EntityDataTypes26_3 types) {
        super("Entity Data List", List.class);
        this.types = types;
    }

    @Override
    public List<EntityData> read(final ByteBuf buffer) {
        final List<EntityData> list = new ArrayList<>();
        int index;
        while ((index = buffer.readUnsignedByte()) != END) {
            final int typeId = Types.VAR_INT.readPrimitive(buffer);
            final EntityDataType type = this.types.byId(typeId);
            if (type == null) {
                throw new IllegalArgumentException("Unknown entity data serializer id " + typeId + " at index " + index);
            }
            list.add(new EntityData(index, type, type.type().read(buffer)));
        }
        return list;
    }

    @Override
    public void write(final ByteBuf buffer, final List<EntityData> list) {
        for (final EntityData data : list) {
            if (data.id() < 0 || data.id() >= END) {
                throw new IllegalArgumentException("Entity data index " + data.id() + " is out of range");
            }
            buffer.writeByte(data.id());
            Types.VAR_INT.writePrimitive(buffer, data.dataType().typeId());
            writeValue(buffer, data.dataType().type(), data.getValue());
        }
        buffer.writeByte(END);
    }

    @SuppressWarnings("unchecked")
    private static <T> void writeValue(final ByteBuf buffer, final Type<T> type, final Object value) {
        type.write(buffer, (T) value);
    }
}
