// Stand-in for the game's class net.minecraft.network.chat.ComponentSerialization: reads JSON text components.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.resources.Identifier;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Component> parse(final DynamicOps<T> ops, final T input) {
            // Only Gson JSON input is read, whatever the ops, while the game's codec works through
            // any DynamicOps, such as NBT.
            if (!(input instanceof JsonElement json)) return DataResult.error(() -> "Not a JSON text component: " + input);
            try {
                return DataResult.success(fromJson(json));
            } catch (final IllegalArgumentException | IllegalStateException | UnsupportedOperationException e) {
                return DataResult.error(() -> "Invalid text component: " + e.getMessage());
            }
        }
    };

    private ComponentSerialization() {
    }

    private static MutableComponent fromJson(final JsonElement json) {
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        if (json.isJsonArray()) {
            final JsonArray array = json.getAsJsonArray();
            if (array.isEmpty()) return Component.empty();
            final MutableComponent first = fromJson(array.get(0));
            for (int i = 1; i < array.size(); i++) first.append(fromJson(array.get(i)));
            return first;
        }
        final JsonObject object = json.getAsJsonObject();
        final MutableComponent component;
        if (object.has("translate")) {
            final List<Object> args = new ArrayList<>();
            if (object.has("with")) {
                for (final JsonElement arg : object.getAsJsonArray("with")) {
                    args.add(arg.isJsonPrimitive() && !arg.getAsJsonPrimitive().isString() ? arg.getAsString() : fromJson(arg));
                }
            }
            final String key = object.get("translate").getAsString();
            component = object.has("fallback")
                    ? Component.translatableWithFallback(key, object.get("fallback").getAsString(), args.toArray())
                    : Component.translatable(key, args.toArray());
        } else {
            // Objects that use the game's other content keys, such as keybind, score, selector or
            // nbt, become an empty literal here.
            component = Component.literal(object.has("text") ? object.get("text").getAsString() : "");
        }
        component.setStyle(style(object));
        if (object.has("extra")) {
            for (final JsonElement extra : object.getAsJsonArray("extra")) component.append(fromJson(extra));
        }
        return component;
    }

    /**
     * Only color, the five flags and font are read; keys the game also reads, such as shadow
     * color, insertion and click or hover events, are ignored here.
     */
    private static Style style(final JsonObject object) {
        Style style = Style.EMPTY;
        if (object.has("color")) {
            final String color = object.get("color").getAsString();
            if (color.startsWith("#")) {
                style = style.withColor(Integer.parseInt(color.substring(1), 16));
            } else {
                final ChatFormatting formatting = ChatFormatting.getByName(color);
                if (formatting == null || !formatting.isColor()) throw new IllegalArgumentException("Unknown color: " + color);
                style = style.withColor(formatting);
            }
        }
        if (object.has("bold")) style = style.withBold(object.get("bold").getAsBoolean());
        if (object.has("italic")) style = style.withItalic(object.get("italic").getAsBoolean());
        if (object.has("underlined")) style = style.withUnderlined(object.get("underlined").getAsBoolean());
        if (object.has("strikethrough")) style = style.withStrikethrough(object.get("strikethrough").getAsBoolean());
        if (object.has("obfuscated")) style = style.withObfuscated(object.get("obfuscated").getAsBoolean());
        if (object.has("font")) style = style.withFont(new FontDescription.Resource(Identifier.parse(object.get("font").getAsString())));
        return style;
    }
}
