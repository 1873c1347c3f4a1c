// Working replacement of the packet library's BlockStateProperties: block state property names and values of an item.
package com.viaversion.viaversion.api.minecraft.item.data;

import java.util.Map;

public record BlockStateProperties(Map<String, String> properties) {
}
