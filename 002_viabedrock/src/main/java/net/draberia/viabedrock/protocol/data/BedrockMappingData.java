package net.draberia.viabedrock.protocol.data;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.DoubleTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.minecraft.Particle;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.api.model.ReservedJavaBlocks;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ParticleType;

/**
 * The mappings between Bedrock and Java ids that the translation needs, read from
 * /assets/viabedrock/data/mappings.json. Each section of the file is one mapping:
 * <ul>
 * <li>java_items: Java item name to id;</li>
 * <li>java_block_states: Java block states in id order, as "minecraft:name[key=value,...]";</li>
 * <li>bedrock_block_states: Bedrock block states in runtime id order, as Bedrock block state strings;</li>
 * <li>bedrock_to_java_block_states: Bedrock block state string to Java block state string;</li>
 * <li>bedrock_to_java_meta_items: Bedrock item name to {meta or "default": {identifier, tag}};</li>
 * <li>java_slot_displays: the Java slot display types in id order;</li>
 * <li>java_entity_data_fields: Java entity type name to its data field names in index order;</li>
 * <li>bedrock_to_java_level_event_particles: Bedrock particle type to Java particle id;</li>
 * <li>java_registries: the Java registries the translation reads, as plain JSON.</li>
 * </ul>
 * The build fills the sections but java_slot_displays and bedrock_to_java_level_event_particles
 * from the npm package minecraft-data (src/build/mappings.js).
 */
public class BedrockMappingData {

    private static final String FILE = "/assets/viabedrock/data/mappings.json";

    private final BiMap<String, Integer> javaItems = HashBiMap.create();
    private final Map<String, Integer> javaBlocks = new HashMap<>();
    private final BiMap<BlockState, Integer> javaBlockStates = HashBiMap.create();
    private final List<BlockState> bedrockBlockStates = new ArrayList<>();
    private final Map<String, BlockState> bedrockToJavaBlockStates = new HashMap<>();
    private final Map<String, Map<Integer, JavaItemMapping>> bedrockToJavaMetaItems = new HashMap<>();
    private final Map<String, Integer> javaSlotDisplayIds = new HashMap<>();
    private final Map<EntityTypes26_3, List<String>> javaEntityDataFields = new EnumMap<>(EntityTypes26_3.class);
    private final Map<ParticleType, JavaParticle> bedrockToJavaLevelEventParticles = new EnumMap<>(ParticleType.class);
    private final CompoundTag javaRegistries;
    private volatile ReservedJavaBlocks reservedJavaBlocks;

    public BedrockMappingData() {
        final JsonObject data = load();
        data.getAsJsonObject("java_items").asMap().forEach((name, id) -> this.javaItems.put(name, id.getAsInt()));

        final JsonArray blockStates = data.getAsJsonArray("java_block_states");
        for (int id = 0; id < blockStates.size(); id++) {
            final BlockState state = parseBlockState(blockStates.get(id).getAsString());
            this.javaBlockStates.put(state, id);
            // The blocks are numbered in the order of their states.
            this.javaBlocks.putIfAbsent(state.namespacedIdentifier(), this.javaBlocks.size());
        }
        data.getAsJsonArray("bedrock_block_states").forEach(state -> this.bedrockBlockStates.add(parseBlockState(state.getAsString())));
        data.getAsJsonObject("bedrock_to_java_block_states").asMap().forEach((bedrock, java) -> this.bedrockToJavaBlockStates.put(bedrock, parseBlockState(java.getAsString())));

        data.getAsJsonObject("bedrock_to_java_meta_items").asMap().forEach((bedrock, variants) -> {
            final Map<Integer, JavaItemMapping> byMeta = new HashMap<>();
            variants.getAsJsonObject().asMap().forEach((meta, mapping) -> {
                final JsonObject object = mapping.getAsJsonObject();
                final CompoundTag tag = object.has("tag") ? (CompoundTag) toTag(object.get("tag")) : null;
                // "default" is the mapping of every meta value without its own entry.
                byMeta.put(meta.equals("default") ? null : Integer.parseInt(meta), new JavaItemMapping(object.get("identifier").getAsString(), tag));
            });
            this.bedrockToJavaMetaItems.put(bedrock, Collections.unmodifiableMap(byMeta));
        });

        final JsonArray slotDisplays = data.getAsJsonArray("java_slot_displays");
        for (int id = 0; id < slotDisplays.size(); id++) {
            this.javaSlotDisplayIds.put(slotDisplays.get(id).getAsString(), id);
        }
        data.getAsJsonObject("java_entity_data_fields").asMap().forEach((type, fields) -> {
            final List<String> names = new ArrayList<>();
            fields.getAsJsonArray().forEach(field -> names.add(field.getAsString()));
            this.javaEntityDataFields.put(EntityTypes26_3.valueOf(type.toUpperCase(Locale.ROOT)), List.copyOf(names));
        });
        data.getAsJsonObject("bedrock_to_java_level_event_particles").asMap().forEach((type, particle) ->
            this.bedrockToJavaLevelEventParticles.put(ParticleType.valueOf(type), new JavaParticle(new Particle(particle.getAsInt()))));
        this.javaRegistries = (CompoundTag) toTag(data.getAsJsonObject("java_registries"));
    }

    public BiMap<String, Integer> getJavaItems() {
        return this.javaItems;
    }

    public Map<String, Integer> getJavaBlocks() {
        return this.javaBlocks;
    }

    public BiMap<BlockState, Integer> getJavaBlockStates() {
        return this.javaBlockStates;
    }

    public List<BlockState> getBedrockBlockStates() {
        return this.bedrockBlockStates;
    }

    public Map<String, BlockState> getBedrockToJavaBlockStates() {
        return this.bedrockToJavaBlockStates;
    }

    /**
     * The Java blocks the client reserved for custom Bedrock blocks, or null before it did.
     */
    public ReservedJavaBlocks getReservedJavaBlocks() {
        return this.reservedJavaBlocks;
    }

    /**
     * Takes over the blocks and states the client registered to show custom Bedrock blocks with,
     * so they can be mapped like the vanilla ones.
     */
    public synchronized void reserveJavaBlockStates(final Map<String, Integer> blocks, final Map<BlockState, Integer> states, final String emptyModel) {
        this.javaBlocks.putAll(blocks);
        this.javaBlockStates.putAll(states);
        this.reservedJavaBlocks = new ReservedJavaBlocks(Map.copyOf(blocks), Map.copyOf(states), emptyModel);
    }

    public CompoundTag getJavaRegistries() {
        return this.javaRegistries;
    }

    /**
     * Keyed by Bedrock item name, then by meta value; the null meta key holds the mapping of all
     * other meta values.
     */
    public Map<String, Map<Integer, JavaItemMapping>> getBedrockToJavaMetaItems() {
        return this.bedrockToJavaMetaItems;
    }

    public int getJavaSlotDisplayId(final String type) {
        final Integer id = this.javaSlotDisplayIds.get(type);
        if (id == null) {
            throw new IllegalArgumentException("Unknown Java slot display type " + type);
        }
        return id;
    }

    public Map<EntityTypes26_3, List<String>> getJavaEntityDataFields() {
        return this.javaEntityDataFields;
    }

    public Map<ParticleType, JavaParticle> getBedrockToJavaLevelEventParticles() {
        return this.bedrockToJavaLevelEventParticles;
    }

    private static JsonObject load() {
        try (final InputStream input = BedrockMappingData.class.getResourceAsStream(FILE)) {
            if (input == null) {
                throw new IllegalStateException("Missing mapping data " + FILE);
            }
            try (final Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (final IOException e) {
            throw new UncheckedIOException("Could not read mapping data " + FILE, e);
        }
    }

    /**
     * Parses "minecraft:name" or "minecraft:name[key=value,...]".
     */
    public static BlockState parseBlockState(final String value) {
        final int open = value.indexOf('[');
        if (open < 0) {
            return new BlockState(value, Map.of());
        }
        final Map<String, String> properties = new HashMap<>();
        for (final String property : value.substring(open + 1, value.length() - 1).split(",")) {
            final int equals = property.indexOf('=');
            properties.put(property.substring(0, equals), property.substring(equals + 1));
        }
        return new BlockState(value.substring(0, open), properties);
    }

    /**
     * Objects become compounds, arrays lists, strings string tags, whole numbers int tags and
     * other numbers double tags.
     */
    private static Tag toTag(final JsonElement element) {
        if (element.isJsonObject()) {
            final CompoundTag compound = new CompoundTag();
            element.getAsJsonObject().asMap().forEach((key, value) -> compound.put(key, toTag(value)));
            return compound;
        }
        if (element.isJsonArray()) {
            final ListTag<Tag> list = new ListTag<>();
            element.getAsJsonArray().forEach(value -> list.add(toTag(value)));
            return list;
        }
        final JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isString()) {
            return new StringTag(primitive.getAsString());
        }
        final double number = primitive.getAsDouble();
        return number == Math.rint(number) && Math.abs(number) <= Integer.MAX_VALUE ? new IntTag((int) number) : new DoubleTag(number);
    }

    public record JavaItemMapping(String identifier, CompoundTag overrideTag) {
    }

    public record JavaParticle(Particle particle) {
    }

}
