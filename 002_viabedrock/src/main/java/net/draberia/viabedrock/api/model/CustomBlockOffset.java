package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;

/**
 * A custom block's random offset (the minecraft:random_offset component): per axis a range and a
 * number of steps. Each block position gets a fixed offset from the range.
 */
public record CustomBlockOffset(Axis x, Axis y, Axis z) {

    public static final CustomBlockOffset NONE = new CustomBlockOffset(Axis.NONE, Axis.NONE, Axis.NONE);

    /**
     * NONE for a missing component; a missing axis has no offset.
     */
    public static CustomBlockOffset fromComponent(final CompoundTag component) {
        if (component == null) {
            return NONE;
        }
        return new CustomBlockOffset(axis(component.getCompoundTag("x")), axis(component.getCompoundTag("y")), axis(component.getCompoundTag("z")));
    }

    /**
     * The offset at a block position. An axis with n > 1 steps takes one of n evenly spaced values
     * from min to max; with fewer steps any value in the range.
     */
    public Offset at(final int blockX, final int blockY, final int blockZ) {
        long seed = blockX * 3129871L ^ blockZ * 116129781L ^ blockY;
        seed = seed * seed * 42317861L + seed * 11L;
        return new Offset(this.x.at(seed >>> 16), this.y.at(seed >>> 32), this.z.at(seed >>> 48));
    }

    private static Axis axis(final CompoundTag tag) {
        if (tag == null) {
            return Axis.NONE;
        }
        final CompoundTag range = tag.getCompoundTag("range");
        final float min = number(range, "min");
        final float max = number(range, "max");
        return new Axis(Math.min(min, max), Math.max(min, max), (int) number(tag, "steps"));
    }

    private static float number(final CompoundTag tag, final String key) {
        return tag != null && tag.get(key) instanceof final NumberTag number ? number.asFloat() : 0F;
    }

    public record Axis(float min, float max, int steps) {

        public static final Axis NONE = new Axis(0F, 0F, 0);

        private float at(final long bits) {
            if (this.min == this.max) {
                return this.min;
            }
            final float fraction = this.steps > 1
                ? (float) Math.floorMod(bits & 0xFFFF, this.steps) / (this.steps - 1)
                : (bits & 0xFFFF) / 65535F;
            return this.min + fraction * (this.max - this.min);
        }
    }

    public record Offset(float x, float y, float z) {
    }

}
