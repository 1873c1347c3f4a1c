// Stand-in for the game's class net.minecraft.world.level.block.state.StateHolder: a state's property values and its neighbours.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    private Map<Map<Property<?>, Comparable<?>>, S> states;

    protected StateHolder(final O owner, final Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Map.copyOf(values);
    }

    void populateNeighbours(final Map<Map<Property<?>, Comparable<?>>, S> states) {
        this.states = states;
    }

    public Collection<Property<?>> getProperties() {
        return this.values.keySet();
    }

    public boolean hasProperty(final Property<?> property) {
        return this.values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(final Property<T> property) {
        final Comparable<?> value = this.values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this.owner);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> S setValue(final Property<T> property, final V value) {
        if (!this.values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this.owner);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this.owner);
        final Map<Property<?>, Comparable<?>> next = new HashMap<>(this.values);
        next.put(property, value);
        return this.states.get(next);
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return this.values;
    }

    @Override
    public String toString() {
        // Uses the map's own text, in the map's unspecified order; the game writes name=value
        // pairs inside square brackets.
        return this.owner + (this.values.isEmpty() ? "" : this.values.toString());
    }
}
