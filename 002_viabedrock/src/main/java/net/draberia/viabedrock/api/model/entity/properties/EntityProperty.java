package net.draberia.viabedrock.api.model.entity.properties;

import java.util.List;

/**
 * A property an actor type declares. Int, boolean and enum properties carry an int value (the
 * enum's index), float properties a float.
 */
public sealed interface EntityProperty permits EntityProperty.IntProperty, EntityProperty.FloatProperty, EntityProperty.BooleanProperty, EntityProperty.EnumProperty {

    String identifier();

    record IntProperty(String identifier) implements EntityProperty {
    }

    record FloatProperty(String identifier) implements EntityProperty {
    }

    record BooleanProperty(String identifier) implements EntityProperty {
    }

    record EnumProperty(String identifier, List<String> possibleValues) implements EntityProperty {
    }

}
