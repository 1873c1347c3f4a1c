// Working replacement of the packet library's VillagerData: a villager's type, profession and level as registry ids.
package com.viaversion.viaversion.api.minecraft;

public record VillagerData(int type, int profession, int level) {
}
