// Stand-in for the game's class net.minecraft.world.level.block.state.StateDefinition: every combination of the properties' values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final List<S> states;

    private StateDefinition(final O owner, final StateFactory<O, S> factory, final Map<String, Property<?>> properties) {
        this.owner = owner;
        this.propertiesByName = Map.copyOf(properties);
        // Builds combinations in the order the properties were added; the game sorts properties by
        // name, so the state order and any() can differ.
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (final Property<?> property : properties.values()) {
            final List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (final Map<Property<?>, Comparable<?>> combination : combinations) {
                for (final Comparable<?> value : property.getPossibleValues()) {
                    final Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(combination);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combinations = next;
        }
        final Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();
        final List<S> states = new ArrayList<>();
        for (final Map<Property<?>, Comparable<?>> combination : combinations) {
            final S state = factory.create(owner, combination);
            byValues.put(Map.copyOf(combination), state);
            states.add(state);
        }
        for (final S state : states) state.populateNeighbours(byValues);
        this.states = List.copyOf(states);
    }

    public List<S> getPossibleStates() {
        return this.states;
    }

    public S any() {
        return this.states.getFirst();
    }

    public O getOwner() {
        return this.owner;
    }

    public Collection<Property<?>> getProperties() {
        return this.propertiesByName.values();
    }

    public Property<?> getProperty(final String name) {
        return this.propertiesByName.get(name);
    }

    public interface StateFactory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(final O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(final Property<?>... properties) {
            for (final Property<?> property : properties) {
                // Checks only for duplicate names; the game also rejects badly formed names and
                // properties with fewer than two values.
                if (this.properties.containsKey(property.getName())) throw new IllegalArgumentException(this.owner + " has duplicate property " + property.getName());
                this.properties.put(property.getName(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create(final Function<O, S> defaultState, final StateFactory<O, S> factory) {
            // The defaultState argument is ignored here; the game uses it to build the state
            // codec.
            return new StateDefinition<>(this.owner, factory, this.properties);
        }
    }
}
