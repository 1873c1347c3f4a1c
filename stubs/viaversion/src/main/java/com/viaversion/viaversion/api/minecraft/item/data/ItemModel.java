// Working replacement of the packet library's item model component value: the model's identifier.
package com.viaversion.viaversion.api.minecraft.item.data;

public record ItemModel(String model) {
}
