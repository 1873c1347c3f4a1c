// Stand-in for the game's class net.minecraft.world.entity.VecDeltaCodec: the last position sent, as the base of deltas.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class VecDeltaCodec {
    private Vec3 base;

    public VecDeltaCodec() {
        this(Vec3.ZERO);
    }

    VecDeltaCodec(final Vec3 base) {
        this.base = base;
    }

    public Vec3 getBase() {
        return this.base;
    }
}
