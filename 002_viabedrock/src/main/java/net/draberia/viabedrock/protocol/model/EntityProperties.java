package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.libs.fastutil.ints.Int2IntMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;

/**
 * The synced property values of an actor, keyed by property index.
 */
public record EntityProperties(Int2IntMap intProperties, Int2ObjectMap<Float> floatProperties) {
}
