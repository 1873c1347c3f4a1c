// Stand-in for the game's interface net.minecraft.server.packs.resources.ResourceMetadata: the sections of a .mcmeta file.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import net.minecraft.server.packs.metadata.MetadataSectionType;

public interface ResourceMetadata {
    ResourceMetadata EMPTY = new ResourceMetadata() {
        @Override
        public <T> Optional<T> getSection(final MetadataSectionType<T> type) {
            return Optional.empty();
        }
    };

    static ResourceMetadata fromJsonStream(final InputStream input) {
        final JsonObject metadata = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        return new ResourceMetadata() {
            @Override
            public <T> Optional<T> getSection(final MetadataSectionType<T> type) {
                final JsonElement section = metadata.get(type.name());
                // A section that fails to decode throws IllegalStateException from the plain
                // getOrThrow(); the game throws JsonParseException instead.
                return section == null ? Optional.empty() : Optional.of(type.codec().parse(JsonOps.INSTANCE, section).getOrThrow());
            }
        };
    }

    <T> Optional<T> getSection(MetadataSectionType<T> type);
}
