// Stand-in for the game's class net.minecraft.world.level.block.state.properties.EnumProperty.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Values are named by their lowercased constant name here, while the game's EnumProperty uses each
 * value's serialized name.
 */
public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    private EnumProperty(final String name, final Class<T> clazz) {
        super(name, clazz);
        this.values = List.of(clazz.getEnumConstants());
    }

    public static <T extends Enum<T>> EnumProperty<T> create(final String name, final Class<T> clazz) {
        return new EnumProperty<>(name, clazz);
    }

    @Override
    public List<T> getPossibleValues() {
        return this.values;
    }

    @Override
    public String getName(final T value) {
        return value.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Optional<T> getValue(final String name) {
        return this.values.stream().filter(value -> this.getName(value).equals(name)).findFirst();
    }
}
