// Working replacement of the packet library's EntityDataType: an entity data value type, by its serializer id and wire type.
package com.viaversion.viaversion.api.minecraft.entitydata;

import com.viaversion.viaversion.api.type.Type;

public interface EntityDataType {

    int typeId();

    Type<?> type();
}
