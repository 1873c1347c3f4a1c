// Stand-in for the game's interface net.minecraft.world.level.storage.ValueInput: typed reads of saved data.
package net.minecraft.world.level.storage;

import java.util.Optional;
import net.minecraft.nbt.CompoundTag;

public interface ValueInput {
    static ValueInput of(final CompoundTag tag) {
        return new ValueInput() {
            @Override
            public Optional<ValueInput> child(final String key) {
                return tag.getCompound(key).map(ValueInput::of);
            }

            @Override
            public boolean getBooleanOr(final String key, final boolean fallback) {
                return tag.getBooleanOr(key, fallback);
            }

            @Override
            public int getIntOr(final String key, final int fallback) {
                return tag.getIntOr(key, fallback);
            }

            @Override
            public float getFloatOr(final String key, final float fallback) {
                return tag.get(key) instanceof net.minecraft.nbt.NumericTag number ? number.box().floatValue() : fallback;
            }

            @Override
            public String getStringOr(final String key, final String fallback) {
                return tag.getStringOr(key, fallback);
            }
        };
    }

    Optional<ValueInput> child(String key);

    boolean getBooleanOr(String key, boolean fallback);

    int getIntOr(String key, int fallback);

    float getFloatOr(String key, float fallback);

    String getStringOr(String key, String fallback);
}
