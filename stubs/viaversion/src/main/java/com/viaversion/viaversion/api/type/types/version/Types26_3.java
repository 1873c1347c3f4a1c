// Working replacement of the packet library's types of the 26.3 Java protocol: items, item templates and entity data.
package com.viaversion.viaversion.api.type.types.version;

import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.minecraft.entitydata.types.EntityDataTypes26_3;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.types.entitydata.EntityDataListType;
import com.viaversion.viaversion.api.type.types.item.ItemType1_20_5;
import java.util.List;

public final class Types26_3 {

    public final Type<Item> item = new ItemType1_20_5(false, false);
    public final Type<Item> untrustedItem = new ItemType1_20_5(false, true);
    public final Type<Item> itemTemplate = new ItemType1_20_5(true, false);
    public final EntityDataTypes26_3 entityDataTypes = new EntityDataTypes26_3(this.item);
    public final Type<List<EntityData>> entityDataList = new EntityDataListType(this.entityDataTypes);

    public EntityDataTypes26_3 entityDataTypes() {
        return this.entityDataTypes;
    }
}
