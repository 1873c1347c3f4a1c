package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.viaversion.api.minecraft.item.data.CustomModelData1_21_4;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.util.StringUtil;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.cube.converter.converter.enums.RotationType;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.cube.converter.model.impl.java.JavaItemModel;
import org.cube.converter.util.element.Direction;

/**
 * The base of rewriters that turn Bedrock geometries into Java item models. For an item X of the
 * sub folder S it writes the item definition viabedrock:S/X, one model viabedrock:S/X/KEY per
 * model key, chosen by the first custom model data string, and the textures under
 * viabedrock:item/S/.
 */
public abstract class ItemModelResourceRewriter implements ResourcePackRewriter.Rewriter {

    private final String subFolder;

    protected ItemModelResourceRewriter(final String subFolder) {
        this.subFolder = subFolder;
    }

    /**
     * The custom model data that selects the model of that key.
     */
    public static CustomModelData1_21_4 getCustomModelData(final String modelKey) {
        return new CustomModelData1_21_4(new float[0], new boolean[0], new String[]{modelKey}, new int[0]);
    }

    /**
     * The Java texture path (in the item atlas) of a Bedrock texture path without extension.
     */
    protected String getJavaTexturePath(final String bedrockTexturePath) {
        return "item/" + this.subFolder + "/" + StringUtil.makeIdentifierValueSafe(bedrockTexturePath);
    }

    /**
     * Copies each texture from the highest pack that has it, as PNG. Gives the textures that were
     * copied; one that no pack has or that does not decode is left out.
     */
    protected Set<String> copyTextures(final ResourcePackStorage storage, final Set<String> textures, final ItemModelContent content) {
        final Set<String> copied = new LinkedHashSet<>();
        for (final String texture : textures) {
            for (final ResourcePack pack : storage.getPackStackTopToBottom()) {
                final Content.LazyImage image = pack.content().getShortnameImage(texture);
                if (image == null) continue;
                final BufferedImage decoded = image.getImage();
                if (decoded != null) {
                    content.putPngImage("assets/viabedrock/textures/" + this.getJavaTexturePath(texture) + ".png", decoded);
                    copied.add(texture);
                }
                break;
            }
        }
        return copied;
    }

    /**
     * Logs a model key whose geometry or texture is missing, which the item then shows without.
     */
    protected void recordMissingAssets(final ResourcePackStorage storage, final String identifier, final String modelKey, final String geometry, final String texture, final boolean hasGeometry, final boolean hasTexture) {
        if (hasGeometry && hasTexture) return;
        final Logger logger = ViaBedrock.getPlatform() != null ? ViaBedrock.getPlatform().getLogger() : Logger.getLogger("ViaBedrock");
        logger.fine("Model " + modelKey + " of " + identifier + " in " + this.subFolder + " lacks" + (hasGeometry ? "" : " geometry " + geometry) + (hasTexture ? "" : " texture " + texture));
    }

    /**
     * A Bedrock geometry as a Java model whose faces all use one texture, written once as a parent
     * model viabedrock:item/geometry/HASH.
     */
    public static final class CompiledGeometry {

        private final String id;
        private final JsonObject model;
        private final float scale;

        private CompiledGeometry(final String id, final JsonObject model, final float scale) {
            this.id = id;
            this.model = model;
            this.scale = scale;
        }

        public static CompiledGeometry compile(final BedrockGeometryModel geometry) {
            final JavaItemModel javaModel = geometry.toJavaItemModel(new EnumMap<>(Direction.class), RotationType.POST_1_21_11);
            final JsonObject model = javaModel.compile();
            model.remove("textures");
            try {
                final byte[] hash = MessageDigest.getInstance("SHA-256").digest(model.toString().getBytes(StandardCharsets.UTF_8));
                return new CompiledGeometry(HexFormat.of().formatHex(hash, 0, 16), model, javaModel.getScale());
            } catch (final NoSuchAlgorithmException impossible) {
                throw new IllegalStateException(impossible);
            }
        }

        public boolean hasElements() {
            return !this.model.getAsJsonArray("elements").isEmpty();
        }

        /**
         * How much the model was shrunk to fit Java's bounds; the display scale brings it back.
         */
        public float scale() {
            return this.scale;
        }

        /**
         * A model of this geometry drawn with the texture.
         */
        public JsonObject withTexture(final String texture) {
            final JsonObject textures = new JsonObject();
            // The geometry's faces name their direction ("#north").
            for (final Direction direction : Direction.values()) {
                textures.addProperty(direction.name().toLowerCase(Locale.ROOT), texture);
            }
            textures.addProperty("particle", texture);
            final JsonObject model = new JsonObject();
            model.addProperty("parent", "viabedrock:item/geometry/" + this.id);
            model.add("textures", textures);
            return model;
        }

    }

    /**
     * The files of one item.
     */
    public class ItemModelContent extends InMemoryContent {

        private final String name;
        private final Map<String, JsonObject> models = new LinkedHashMap<>();

        public ItemModelContent(final String identifier) {
            this.name = StringUtil.makeIdentifierValueSafe(identifier);
        }

        public void putGeometry(final CompiledGeometry geometry) {
            this.putJson("assets/viabedrock/models/item/geometry/" + geometry.id + ".json", geometry.model);
        }

        public void putModel(final String modelKey, final JsonObject model) {
            final String path = ItemModelResourceRewriter.this.subFolder + "/" + this.name + "/" + StringUtil.makeIdentifierValueSafe(modelKey);
            this.putJson("assets/viabedrock/models/" + path + ".json", model);
            final JsonObject reference = new JsonObject();
            reference.addProperty("type", "minecraft:model");
            reference.addProperty("model", "viabedrock:" + path);
            this.models.put(modelKey, reference);
        }

        /**
         * An item model that shows the model of the key, or null if there is none.
         */
        public JsonObject modelReference(final String modelKey) {
            final JsonObject reference = this.models.get(modelKey);
            return reference == null ? null : reference.deepCopy();
        }

        /**
         * Writes the item definition: the model of the first custom model data string (the
         * "default" one otherwise), the icon in the inventory.
         *
         * @param icon     the inventory model, or null to show the item's model there too
         * @param bowModel a model that replaces the "default" one, or null
         */
        public void generateItemDefinition(final JsonObject icon, final JsonObject bowModel) {
            final JsonArray cases = new JsonArray();
            for (final String modelKey : this.models.keySet()) {
                final JsonObject entry = new JsonObject();
                entry.addProperty("when", modelKey);
                entry.add("model", bowModel != null && modelKey.equals("default") ? bowModel : this.modelReference(modelKey));
                cases.add(entry);
            }
            JsonObject model = null;
            if (!cases.isEmpty()) {
                model = new JsonObject();
                model.addProperty("type", "minecraft:select");
                model.addProperty("property", "minecraft:custom_model_data");
                model.addProperty("index", 0);
                model.add("cases", cases);
                final JsonObject fallback = bowModel != null ? bowModel : this.modelReference("default");
                if (fallback != null) model.add("fallback", fallback.deepCopy());
            }
            if (icon != null) {
                final JsonObject gui = new JsonObject();
                gui.addProperty("when", "gui");
                gui.add("model", icon);
                final JsonArray contexts = new JsonArray();
                contexts.add(gui);
                final JsonObject select = new JsonObject();
                select.addProperty("type", "minecraft:select");
                select.addProperty("property", "minecraft:display_context");
                select.add("cases", contexts);
                if (model != null) select.add("fallback", model);
                model = select;
            }
            if (model != null) {
                final JsonObject definition = new JsonObject();
                definition.add("model", model);
                this.putJson("assets/viabedrock/items/" + ItemModelResourceRewriter.this.subFolder + "/" + this.name + ".json", definition);
            }
        }

    }

}
