/*
 * Converts Bedrock attachable definitions into Java item models stored under the attachables
 * folder, and tags items so the Java client uses them. submitTasks queues one task per attachable,
 * and all of these tasks share one concurrent geometry map. Each task copies the referenced
 * textures and builds one model per geometry key: either a scaled compiled geometry or, for the
 * bow, a flat sprite. It records each converted key in the converter data as
 * "ca_<identifier>_<key>" and then generates the item definition with an inventory icon and, when
 * needed, a use-duration bow model. applyItemModel reads the flag for the default key, so it only
 * changes items whose default key was recorded.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.minecraft.item.data.ItemModel;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;
import com.viaversion.viaversion.util.Key;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.definition.AttachableDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.ItemDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.TextureDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.VanillaItemIcons;
import net.draberia.viabedrock.api.util.StringUtil;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;

/**
 * Reuses the superclass's item model content, texture copying and geometry compilation, configured
 * with the attachables sub folder.
 */
public class CustomAttachableResourceRewriter extends ItemModelResourceRewriter {

    private static final String SUB_FOLDER = "attachables";
    private static final String BOW = "minecraft:bow";
    private static final String SHIELD = "minecraft:shield";

    /**
     * The key is built from the viabedrock namespace, the attachables folder and the identifier
     * passed through makeIdentifierValueSafe, so one identifier always maps to the same model key.
     */
    public static ItemModel getItemModel(String attachableIdentifier) {
        return new ItemModel(Key.of("viabedrock", SUB_FOLDER + "/" + StringUtil.makeIdentifierValueSafe(attachableIdentifier)));
    }

    public static void applyItemModel(final ResourcePackStorage packs, final String identifier, final Item item) {
        // All three checks must pass, or the item is left unchanged. Boolean.TRUE.equals treats a
        // missing or non-Boolean flag as false.
        if (packs.isLoadedOnJavaClient() && packs.getAttachables().attachables().containsKey(identifier) && Boolean.TRUE.equals(packs.getConverterData().get("ca_" + identifier + "_default"))) {
            item.dataContainer().set(StructuredDataKey.ITEM_MODEL, getItemModel(identifier));
            // The custom model data is derived from "default", the same key whose converter flag
            // was checked above.
            item.dataContainer().set(StructuredDataKey.CUSTOM_MODEL_DATA1_21_4, getCustomModelData("default"));
        }
    }

    public CustomAttachableResourceRewriter() {
        super(SUB_FOLDER);
    }

    // The compiled geometries are shared across tasks so each geometry is compiled only once.
    @Override
    public void submitTasks(final ResourcePackStorage resourcePackStorage, final Consumer<Supplier<Content>> submitter) {
        // The map is created once per submitTasks call, and every queued lambda captures it along
        // with the storage and its own definition.
        final Map<BedrockGeometryModel, ItemModelResourceRewriter.CompiledGeometry> geometries = new ConcurrentHashMap<>();
        for (final AttachableDefinitions.AttachableDefinition attachableDefinition : resourcePackStorage.getAttachables().attachables().values()) {
            submitter.accept(() -> handleAttachableDefinition(resourcePackStorage, attachableDefinition, geometries));
        }
    }

    // An item definition's icon wins; the shield uses its own model; otherwise the vanilla icon name or the bare item name is looked up in the atlas.
    private static JsonObject inventoryIcon(final ResourcePackStorage packs, final String identifier, final JsonObject shield) {
        final ItemDefinitions.ItemDefinition definition = packs.getItems().get(identifier);
        if (definition != null && definition.iconComponent() != null) {
            // A null from atlasIcon is returned as is; it does not fall through to the shield or
            // vanilla lookups.
            return atlasIcon(packs, definition.iconComponent());
        }
        if (SHIELD.equals(identifier)) {
            return shield;
        }
        final String vanillaIcon = VanillaItemIcons.icon(identifier);
        // If this lookup also finds no atlas entry or image, the item gets no icon (null).
        return atlasIcon(packs, vanillaIcon != null ? vanillaIcon : Key.stripMinecraftNamespace(identifier));
    }

    // The shield item model: a textured native model in the gui context, the Java shield renderer everywhere else
    // and whenever the item has a base colour.
    private JsonObject shieldIcon(final ItemModelResourceRewriter.ItemModelContent content, final String texturePath) {
        // The Java shield is built first so it can serve as the early return and, deep-copied, as
        // both fallback branches below.
        final JsonObject java = javaShield();
        if (texturePath == null) {
            return java; // no usable texture, so the plain Java shield is used
        }
        final String texture = "viabedrock:" + getJavaTexturePath(texturePath);
        final JsonObject textures = new JsonObject();
        textures.addProperty("shield", texture);
        // The same texture is used for the faces and for the break particle.
        textures.addProperty("particle", texture);
        final JsonArray elements = new JsonArray();
        // The first box is a 12 by 22 by 1 plate spanning z 7.5 to 8.5. The second is a 2 by 6 by
        // 6 block starting at z 8.5, with its UVs starting at pixel column 26.
        elements.add(shieldBox(2, -3, 7.5f, 12, 22, 1, 0, 0));
        elements.add(shieldBox(7, 5, 8.5f, 2, 6, 6, 26, 0));
        final JsonObject gui = new JsonObject();
        gui.add("rotation", vector(30, 150, 0));
        gui.add("translation", vector(0.4f, 0, 0));
        gui.add("scale", vector(0.6875f, 0.6875f, 0.6875f));
        final JsonObject display = new JsonObject();
        display.add("gui", gui);
        final JsonObject model = new JsonObject();
        model.addProperty("gui_light", "front");
        model.add("textures", textures);
        model.add("elements", elements);
        model.add("display", display);
        // This writes the native model into this attachable's content as a side effect; the gui
        // case below refers to it as viabedrock:item/native/shield.
        content.putJson("assets/viabedrock/models/item/native/shield.json", model);
        final JsonObject nativeIcon = new JsonObject();
        nativeIcon.addProperty("type", "minecraft:model");
        nativeIcon.addProperty("model", "viabedrock:item/native/shield");
        final JsonObject guiCase = new JsonObject();
        guiCase.add("when", new JsonPrimitive("gui"));
        guiCase.add("model", nativeIcon);
        final JsonArray cases = new JsonArray();
        cases.add(guiCase);
        final JsonObject select = new JsonObject();
        select.addProperty("type", "minecraft:select");
        select.addProperty("property", "minecraft:display_context");
        select.add("cases", cases);
        // deepCopy keeps the two Java fallback branches as separate JSON trees rather than one
        // object inserted twice.
        select.add("fallback", java.deepCopy());
        // A shield with a base colour always uses the Java shield renderer.
        final JsonObject condition = new JsonObject();
        condition.addProperty("type", "minecraft:condition");
        condition.addProperty("property", "minecraft:has_component");
        condition.addProperty("component", "minecraft:base_color");
        condition.add("on_true", java.deepCopy());
        condition.add("on_false", select);
        return condition;
    }

    // One box of the shield model with box-UV mapped faces; UVs are given in texture pixels and scaled down by four.
    private static JsonObject shieldBox(final float x, final float y, final float z, final int w, final int h, final int d, final int u, final int v) {
        final JsonObject faces = new JsonObject();
        // For the first plate (w=12, h=22, d=1, u=0, v=0), the up face spans pixels 1,0 to 13,1,
        // which becomes uv [0.25, 0, 3.25, 0.25].
        faces.add("up", shieldFace(u + d, v, u + d + w, v + d));
        // The down face lists v+d before v, so its texture is flipped vertically relative to the
        // up face.
        faces.add("down", shieldFace(u + d + w, v + d, u + d + 2 * w, v));
        faces.add("west", shieldFace(u, v + d, u + d, v + d + h));
        faces.add("north", shieldFace(u + d, v + d, u + d + w, v + d + h));
        faces.add("east", shieldFace(u + d + w, v + d, u + 2 * d + w, v + d + h));
        faces.add("south", shieldFace(u + 2 * d + w, v + d, u + 2 * d + 2 * w, v + d + h));
        final JsonObject element = new JsonObject();
        element.add("from", vector(x, y, z));
        // For the first plate this gives from 2,-3,7.5 and to 14,19,8.5.
        element.add("to", vector(x + w, y + h, z + d));
        element.add("faces", faces);
        return element;
    }

    private static JsonObject shieldFace(final int u1, final int v1, final int u2, final int v2) {
        final JsonObject face = new JsonObject();
        // Float division keeps quarter-pixel values such as 0.25 instead of truncating them.
        face.add("uv", vector(u1 / 4f, v1 / 4f, u2 / 4f, v2 / 4f));
        face.addProperty("texture", "#shield");
        return face;
    }

    /**
     * This is a special model that runs the Java shield renderer on the minecraft:item/shield
     * base, with identity rotations.
     */
    private static JsonObject javaShield() {
        final JsonObject renderer = new JsonObject();
        renderer.addProperty("type", "minecraft:shield");
        final JsonObject model = new JsonObject();
        model.addProperty("type", "minecraft:special");
        model.addProperty("base", "minecraft:item/shield");
        model.add("model", renderer);
        final JsonObject transformation = new JsonObject();
        transformation.add("left_rotation", vector(0, 0, 0, 1));
        transformation.add("right_rotation", vector(0, 0, 0, 1));
        // A scale of 1,-1,-1 mirrors the rendered shield on the y and z axes.
        transformation.add("scale", vector(1, -1, -1));
        transformation.add("translation", vector(0, 0, 0));
        model.add("transformation", transformation);
        return model;
    }

    /**
     * The varargs cover both three-value vectors and four-value UV rectangles and quaternions.
     */
    private static JsonArray vector(final float... values) {
        final JsonArray vector = new JsonArray();
        for (final float value : values) {
            vector.add(value);
        }
        return vector;
    }

    // References the generated item texture model for the first texture of an atlas entry, if any pack has that image.
    private static JsonObject atlasIcon(final ResourcePackStorage packs, final String icon) {
        final List<TextureDefinitions.ItemTextureDefinition> textures = packs.getTextures().itemTextures().get(icon);
        if (textures == null || textures.isEmpty()) {
            return null; // no atlas entry, so no icon
        }
        // Only the first texture of the entry is considered.
        final String path = textures.getFirst().texturePath();
        // A texture that is listed in the atlas but present in no pack yields no icon.
        if (packs.getPackStackTopToBottom().stream().noneMatch(pack -> pack.content().getShortnameImage(path) != null)) {
            return null;
        }
        final JsonObject model = new JsonObject();
        model.addProperty("type", "minecraft:model");
        // The model path ends in 0, the index of the first entry checked above.
        model.addProperty("model", "viabedrock:item_textures/" + StringUtil.makeIdentifierValueSafe(icon) + "/0");
        return model;
    }

    private Content handleAttachableDefinition(final ResourcePackStorage resourcePackStorage, final AttachableDefinitions.AttachableDefinition attachableDefinition, final Map<BedrockGeometryModel, CompiledGeometry> geometries) {
        final ItemModelContent javaContent = new ItemModelContent(attachableDefinition.identifier());
        // Bow geometries without elements may fall back to a flat sprite model.
        final boolean bow = BOW.equals(attachableDefinition.identifier());
        // This becomes true only when the default key uses the bow sprite fallback, and it alone
        // decides whether bowModel is built.
        boolean spriteFallback = false;
        // The textures of all geometries, in geometry order.
        final Set<String> modelTextures = new LinkedHashSet<>();
        for (final String modelKey : attachableDefinition.attachableData().getGeometries().keySet()) {
            final String texture = attachableDefinition.attachableData().getTextures().get(modelKey);
            if (texture != null) {
                modelTextures.add(texture);
            }
        }
        // Keys whose texture is not in this returned set are skipped below.
        final Set<String> textures = copyTextures(resourcePackStorage, modelTextures, javaContent);

        for (final Map.Entry<String, String> modelEntry : attachableDefinition.attachableData().getGeometries().entrySet()) {
            final BedrockGeometryModel bedrockGeometry = resourcePackStorage.getModels().entityModels().get(modelEntry.getValue());
            final String bedrockTexturePath = attachableDefinition.attachableData().getTextures().get(modelEntry.getKey());
            final String modelKey = modelEntry.getKey();
            final boolean hasTexture = textures.contains(bedrockTexturePath);
            // This runs for every key before the skip, with both availability flags, so keys that
            // are then dropped are still reported.
            recordMissingAssets(resourcePackStorage, attachableDefinition.identifier(), modelKey, modelEntry.getValue(), bedrockTexturePath, bedrockGeometry != null, hasTexture);
            if (bedrockGeometry == null || !hasTexture) {
                continue;
            }
            final String javaTexturePath = getJavaTexturePath(bedrockTexturePath);
            // Different attachables may share a geometry; compile each one once.
            final CompiledGeometry geometry = geometries.computeIfAbsent(bedrockGeometry, CompiledGeometry::compile);
            final JsonObject itemModel;
            // The sprite path needs three things: the bow identifier, a compiled geometry without
            // elements, and texture meshes on the entity model.
            if (bow && !geometry.hasElements() && resourcePackStorage.getModels().hasEntityTextureMeshes(modelEntry.getValue())) {
                // No elements to draw: use the texture as a flat sprite on the vanilla bow model.
                spriteFallback |= "default".equals(modelKey);
                itemModel = new JsonObject();
                itemModel.addProperty("parent", "minecraft:item/bow");
                final JsonObject sprite = new JsonObject();
                sprite.addProperty("layer0", "viabedrock:" + javaTexturePath);
                itemModel.add("textures", sprite);
            } else {
                if (!Float.isFinite(geometry.scale())) {
                    // A NaN or infinite scale drops this key entirely: no geometry, no model and
                    // no converter flag.
                    continue;
                }
                javaContent.putGeometry(geometry);
                itemModel = geometry.withTexture("viabedrock:" + javaTexturePath);
                // The geometry's scale applies in every display context.
                final JsonArray scaling = new JsonArray();
                scaling.add(geometry.scale());
                scaling.add(geometry.scale());
                scaling.add(geometry.scale());
                final JsonObject value = new JsonObject();
                value.add("scale", scaling);

                final JsonObject display = new JsonObject();
                for (final String context : List.of("firstperson_righthand", "firstperson_lefthand", "thirdperson_righthand", "thirdperson_lefthand", "head", "gui", "ground", "fixed")) {
                    // The same JsonObject instance is added under all eight contexts.
                    display.add(context, value);
                }
                itemModel.add("display", display);
            }
            javaContent.putModel(modelKey, itemModel);
            // This is the flag applyItemModel checks for the default key; it is set only for keys
            // that produced a model.
            resourcePackStorage.getConverterData().put("ca_" + attachableDefinition.identifier() + "_" + modelKey, true);
        }
        // shieldIcon runs only for the shield and also writes the native shield model into
        // javaContent.
        final JsonObject icon = inventoryIcon(resourcePackStorage, attachableDefinition.identifier(), SHIELD.equals(attachableDefinition.identifier()) ? shieldIcon(javaContent, shieldTexture(attachableDefinition, textures)) : null);
        // The bow model is passed only when the default key used the sprite fallback; otherwise
        // the second argument is null.
        javaContent.generateItemDefinition(icon, spriteFallback ? bowModel(javaContent) : null);
        return javaContent;
    }

    private static String shieldTexture(final AttachableDefinitions.AttachableDefinition definition, final Set<String> textures) {
        final String texture = definition.attachableData().getTextures().get("default");
        // A default texture that is absent or was not copied yields null, which makes shieldIcon
        // return the plain Java shield.
        return textures.contains(texture) ? texture : null;
    }

    // The bow model: the default model when not in use, the pulling stages by use duration while in use.
    private static JsonObject bowModel(final ItemModelResourceRewriter.ItemModelContent content) {
        final JsonObject standby = content.modelReference("default");
        // Either reference may be null; the fallback choice and addBowStage below handle that.
        final JsonObject pulling = content.modelReference("bow_pulling_0");
        final JsonArray entries = new JsonArray();
        // Use-duration thresholds in ticks; missing stages are left out.
        addBowStage(entries, content.modelReference("bow_pulling_1"), 13);
        addBowStage(entries, content.modelReference("bow_pulling_2"), 18);
        final JsonObject range = new JsonObject();
        range.addProperty("type", "minecraft:range_dispatch");
        range.addProperty("property", "minecraft:use_duration");
        range.add("entries", entries);
        // If bow_pulling_0 is missing, the default model doubles as the pulling model.
        range.add("fallback", pulling == null ? standby : pulling);
        // Switches between the pulling models while the item is in use and the default model otherwise.
        final JsonObject condition = new JsonObject();
        condition.addProperty("type", "minecraft:condition");
        condition.addProperty("property", "minecraft:using_item");
        // With no stages the range could only ever yield its fallback, so the fallback is used
        // directly.
        condition.add("on_true", entries.isEmpty() ? range.get("fallback") : range);
        condition.add("on_false", standby);
        return condition;
    }

    private static void addBowStage(final JsonArray entries, final JsonObject model, final int ticks) {
        // A missing stage adds no entry, so the thresholds stay ascending as long as callers add
        // them in order.
        if (model != null) {
            final JsonObject entry = new JsonObject();
            entry.addProperty("threshold", ticks);
            entry.add("model", model);
            entries.add(entry);
        }
    }

}
