// Working replacement of the packet library's LodestoneTracker: the position a compass points at and whether it is tracked.
package com.viaversion.viaversion.api.minecraft.item.data;

import com.viaversion.viaversion.api.minecraft.GlobalBlockPosition;

public record LodestoneTracker(GlobalBlockPosition position, boolean tracked) {
}
