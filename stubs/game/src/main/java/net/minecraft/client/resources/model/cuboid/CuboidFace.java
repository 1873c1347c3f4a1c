// Stand-in for the game's client class CuboidFace (plain).
package net.minecraft.client.resources.model.cuboid;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.lang.reflect.Type;
import net.minecraft.core.Direction;
import org.jspecify.annotations.Nullable;

public class CuboidFace {
    private final @Nullable Direction cullForDirection;
    private final int tintIndex;
    private final String texture;

    public CuboidFace(final @Nullable Direction cullForDirection, final int tintIndex, final String texture) {
        this.cullForDirection = cullForDirection;
        this.tintIndex = tintIndex;
        this.texture = texture;
    }

    public @Nullable Direction cullForDirection() {
        return this.cullForDirection;
    }

    public int tintIndex() {
        return this.tintIndex;
    }

    public String texture() {
        return this.texture;
    }

    protected static class Deserializer implements JsonDeserializer<CuboidFace> {
        @Override
        public CuboidFace deserialize(final JsonElement json, final Type type, final JsonDeserializationContext context) throws JsonParseException {
            final JsonObject object = json.getAsJsonObject();
            final String cullface = object.has("cullface") ? object.get("cullface").getAsString() : "";
            if (!object.has("texture")) throw new JsonParseException("Missing texture");
            // An unknown cullface name throws here, while the game treats it as no cull direction;
            // this stub also skips the uv and rotation keys that the game reads.
            return new CuboidFace(cullface.isEmpty() ? null : direction(cullface), object.has("tintindex") ? object.get("tintindex").getAsInt() : -1, object.get("texture").getAsString());
        }

        static Direction direction(final String name) {
            for (final Direction direction : Direction.values()) {
                if (direction.name().equalsIgnoreCase(name)) return direction;
            }
            throw new JsonParseException("Unknown direction: " + name);
        }
    }
}
