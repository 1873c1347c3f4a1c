package net.draberia.viabedrock.api.model.entity.properties;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.libs.fastutil.ints.Int2IntMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.draberia.viabedrock.protocol.model.EntityProperties;

/**
 * The properties an actor type declares, in the order of their index on the wire.
 */
public record EntityPropertyList(List<EntityProperty> properties) {

    private static final int INT = 0;
    private static final int FLOAT = 1;
    private static final int BOOLEAN = 2;
    private static final int ENUM = 3;

    /**
     * Reads the properties list of an actor type's property definition. Empty when the list is
     * missing or holds a property of an unknown kind.
     */
    public static Optional<EntityPropertyList> fromTag(final CompoundTag definition) {
        final ListTag<CompoundTag> list = definition.getListTag("properties", CompoundTag.class);
        if (list == null) return Optional.empty();
        final List<EntityProperty> properties = new ArrayList<>();
        for (final CompoundTag property : list) {
            final String name = property.getString("name");
            if (name == null) return Optional.empty();
            switch (property.getInt("type")) {
                case INT -> properties.add(new EntityProperty.IntProperty(name));
                case FLOAT -> properties.add(new EntityProperty.FloatProperty(name));
                case BOOLEAN -> properties.add(new EntityProperty.BooleanProperty(name));
                case ENUM -> {
                    final ListTag<StringTag> values = property.getListTag("enum", StringTag.class);
                    if (values == null) return Optional.empty();
                    final List<String> possibleValues = new ArrayList<>();
                    for (final Tag value : values) possibleValues.add(((StringTag) value).getValue());
                    properties.add(new EntityProperty.EnumProperty(name, List.copyOf(possibleValues)));
                }
                default -> {
                    return Optional.empty();
                }
            }
        }
        return Optional.of(new EntityPropertyList(List.copyOf(properties)));
    }

    /**
     * The values by property name: Integer, Boolean or the enum's String for int values, Float
     * for float values. Values whose index names no property of their kind are left out.
     */
    public Map<String, Object> resolveValues(final EntityProperties values) {
        final Map<String, Object> resolved = new HashMap<>();
        for (final IntValue value : this.resolveInts(values.intProperties())) {
            resolved.put(value.property().identifier(), switch (value.property()) {
                case EntityProperty.BooleanProperty ignored -> value.value() != 0;
                case EntityProperty.EnumProperty enumProperty when value.value() >= 0 && value.value() < enumProperty.possibleValues().size() -> enumProperty.possibleValues().get(value.value());
                default -> value.value();
            });
        }
        for (final FloatValue value : this.resolveFloats(values.floatProperties())) {
            resolved.put(value.property().identifier(), value.value());
        }
        return resolved;
    }

    /**
     * Pairs the int values with their int, boolean or enum properties, in index order.
     */
    public List<IntValue> resolveInts(final Int2IntMap values) {
        final List<IntValue> resolved = new ArrayList<>();
        for (int index = 0; index < this.properties.size(); index++) {
            final EntityProperty property = this.properties.get(index);
            if (!(property instanceof EntityProperty.FloatProperty) && values.containsKey(index)) {
                resolved.add(new IntValue(property, values.get(index)));
            }
        }
        return resolved;
    }

    /**
     * Pairs the float values with their float properties, in index order.
     */
    public List<FloatValue> resolveFloats(final Int2ObjectMap<Float> values) {
        final List<FloatValue> resolved = new ArrayList<>();
        for (int index = 0; index < this.properties.size(); index++) {
            final EntityProperty property = this.properties.get(index);
            if (property instanceof final EntityProperty.FloatProperty floatProperty && values.containsKey(index)) {
                resolved.add(new FloatValue(floatProperty, values.get(index)));
            }
        }
        return resolved;
    }

    public record IntValue(EntityProperty property, int value) {
    }

    public record FloatValue(EntityProperty property, float value) {
    }

}
