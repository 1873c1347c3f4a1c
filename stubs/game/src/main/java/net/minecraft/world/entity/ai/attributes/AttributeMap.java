// Stand-in for the game's class net.minecraft.world.entity.ai.attributes.AttributeMap.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();

    /**
     * This stub creates an instance for any attribute on demand, unlike the game, which has no
     * instance for an attribute the entity was not built with.
     */
    public AttributeInstance getInstance(final Holder<Attribute> attribute) {
        return this.attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getValue(final Holder<Attribute> attribute) {
        return getInstance(attribute).getValue();
    }

    public double getBaseValue(final Holder<Attribute> attribute) {
        return getInstance(attribute).getBaseValue();
    }
}
