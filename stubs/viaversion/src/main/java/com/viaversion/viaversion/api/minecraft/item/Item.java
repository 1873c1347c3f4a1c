// Working replacement of the packet library's Item: a Java item stack.
package com.viaversion.viaversion.api.minecraft.item;

import com.viaversion.viaversion.api.minecraft.data.StructuredDataContainer;

public interface Item {

    int identifier();

    int amount();

    StructuredDataContainer dataContainer();

    default boolean isEmpty() {
        return this.identifier() == 0 || this.amount() <= 0;
    }

    Item copy();
}
