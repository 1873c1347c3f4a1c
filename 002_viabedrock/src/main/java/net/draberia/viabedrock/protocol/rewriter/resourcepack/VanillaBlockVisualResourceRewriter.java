/*
 * Builds an in-memory set of Java resource pack files (PNG textures, block and item model JSON,
 * and item definitions) from the Bedrock packs held by the storage. submitTasks hands the sink a
 * supplier, and the work runs only when that supplier is called. convert writes everything into
 * one Content in a fixed order: torch visuals, beds, glass panes, carried icons, inventory shapes,
 * then mob heads. Each image lookup walks the pack stack from top to bottom and takes the first
 * pack that has the texture; nothing is written when that image fails to load or is wider or
 * taller than 1024 pixels. Most item definitions select on display context, so a native model is
 * shown in the gui and the Java model is used everywhere else.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.google.common.collect.BiMap;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;
import com.viaversion.viaversion.util.Key;

import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.definition.ItemDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.TextureDefinitions;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * Converts Bedrock's vanilla block and item visuals (torches, beds, glass panes, carried icons,
 * inventory shapes and mob heads) from the resource pack stack into Java models and item definitions.
 */
public final class VanillaBlockVisualResourceRewriter implements ResourcePackRewriter.Rewriter {

    // Java block models re-textured from a native Bedrock sprite through a Java template parent.
    private static final List<Visual> VISUALS = List.of(
            new Visual("redstone_torch", "redstone_torch_on", "template_torch", true),
            new Visual("redstone_torch_off", "redstone_torch_off", "template_torch", false),
            new Visual("redstone_wall_torch", "redstone_torch_on", "template_torch_wall", false),
            new Visual("redstone_wall_torch_off", "redstone_torch_off", "template_torch_wall", false)
    );

    // The sixteen dye colors, in the order of their texture indices.
    private static final List<String> BED_COLORS = List.of(
            "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"
    );

    // Items whose inventory icon uses Bedrock's carried texture instead of the placed block's.
    private static final List<CarriedIcon> CARRIED_ICONS = List.of(
            new CarriedIcon("grass_block", "grass_carried_top", Shape.GRASS, "minecraft:block/grass_block", grassTint()),
            new CarriedIcon("oak_leaves", "oak_leaves_carried", Shape.CUBE, "minecraft:block/oak_leaves", constantTint(0xFF48B518)),
            new CarriedIcon("spruce_leaves", "spruce_leaves_carried", Shape.CUBE, "minecraft:block/spruce_leaves", constantTint(0xFF619961)),
            new CarriedIcon("birch_leaves", "birch_leaves_carried", Shape.CUBE, "minecraft:block/birch_leaves", constantTint(0xFF80A755)),
            new CarriedIcon("jungle_leaves", "jungle_leaves_carried", Shape.CUBE, "minecraft:block/jungle_leaves", constantTint(0xFF48B518)),
            new CarriedIcon("acacia_leaves", "acacia_leaves_carried", Shape.CUBE, "minecraft:block/acacia_leaves", constantTint(0xFF48B518)),
            new CarriedIcon("dark_oak_leaves", "big_oak_leaves_carried", Shape.CUBE, "minecraft:block/dark_oak_leaves", constantTint(0xFF48B518)),
            new CarriedIcon("mangrove_leaves", "mangrove_leaves_carried", Shape.CUBE, "minecraft:block/mangrove_leaves", constantTint(0xFF92C648)),
            new CarriedIcon("vine", "vine_carried", Shape.SPRITE, "minecraft:item/vine", constantTint(0xFF48B518)),
            new CarriedIcon("lily_pad", "waterlily_carried", Shape.SPRITE, "minecraft:item/lily_pad", constantTint(0xFF71C35C)),
            new CarriedIcon("short_grass", "short_grass_carried", Shape.SPRITE, "minecraft:item/short_grass", grassTint()),
            new CarriedIcon("fern", "fern_carried", Shape.SPRITE, "minecraft:item/fern", grassTint()),
            new CarriedIcon("tall_grass", "tall_grass_carried", Shape.SPRITE, "minecraft:item/tall_grass", grassTint()),
            new CarriedIcon("large_fern", "large_fern_carried", Shape.SPRITE, "minecraft:item/large_fern", grassTint()),
            new CarriedIcon("bush", "bush_carried", Shape.SPRITE, "minecraft:item/bush", grassTint())
    );

    // Mob head items whose gui icon is built from the mob's entity texture.
    private static final List<MobHead> MOB_HEADS = List.of(
            new MobHead("skeleton_skull", "skeleton", "textures/entity/skeleton/skeleton"),
            new MobHead("wither_skeleton_skull", "wither_skeleton", "textures/entity/skeleton/wither_skeleton"),
            new MobHead("zombie_head", "zombie", "textures/entity/zombie/zombie"),
            new MobHead("creeper_head", "creeper", "textures/entity/creeper/creeper")
    );

    /**
     * Only queues the work: the lambda captures the storage and runs convert when the sink invokes
     * it, so no packs are read during submission.
     */
    @Override
    public void submitTasks(final ResourcePackStorage resourcePackStorage, final Consumer<Supplier<Content>> sink) {
        sink.accept(() -> convert(resourcePackStorage));
    }

    /**
     * Supplies the Java item identifiers from the protocol mappings; when the mappings hold no
     * Java item map, an empty set is passed and no inventory shape items are produced.
     */
    static Content convert(final ResourcePackStorage resourcePackStorage) {
        final BiMap<String, Integer> javaItems = BedrockProtocol.MAPPINGS.getJavaItems();
        return convert(resourcePackStorage, javaItems == null ? Set.of() : javaItems.keySet());
    }

    /**
     * Overload that takes the item list directly; every step writes into the same fresh
     * InMemoryContent, which is returned whole.
     */
    static Content convert(final ResourcePackStorage resourcePackStorage, final Collection<String> javaItems) {
        final Content content = new InMemoryContent();
        for (final Visual visual : VISUALS) {
            // Stack order decides priority: the topmost pack that has the texture wins, and lower
            // packs are never consulted for that visual.
            for (final ResourcePack pack : resourcePackStorage.getPackStackTopToBottom()) {
                final Content.LazyImage image = pack.content().getShortnameImage("textures/blocks/" + visual.nativeTexture);
                if (image == null) continue;

                final BufferedImage buffered = image.getImage();
                // Images larger than 1024 in either dimension are skipped, and the break below
                // still ends the search, so a lower pack's smaller copy is not used as a
                // substitute.
                if (buffered != null && buffered.getWidth() <= 1024 && buffered.getHeight() <= 1024) {
                    final String reference = "viabedrock:block/native/" + visual.nativeTexture;
                    // The PNG is written under the viabedrock namespace, while the model is
                    // written under the minecraft namespace so that it replaces the Java block
                    // model of the same name.
                    content.putPngImage("assets/viabedrock/textures/block/native/" + visual.nativeTexture + ".png", buffered);

                    final JsonObject textures = new JsonObject();
                    // The template parent reads its texture from the "torch" variable, so binding
                    // that key is enough to re-texture it.
                    textures.addProperty("torch", reference);
                    final JsonObject modelJson = new JsonObject();
                    modelJson.addProperty("parent", "minecraft:block/" + visual.javaTemplate);
                    modelJson.add("textures", textures);
                    content.putJson("assets/minecraft/models/block/" + visual.javaModel + ".json", modelJson);

                    // Only the standing lit redstone torch has a held item, so only that entry
                    // gets an item model, drawn as a flat generated sprite of the same texture.
                    if (visual.item) {
                        final JsonObject item = new JsonObject();
                        item.addProperty("parent", "minecraft:item/generated");
                        final JsonObject layers = new JsonObject();
                        layers.addProperty("layer0", reference);
                        item.add("textures", layers);
                        content.putJson("assets/minecraft/models/item/" + visual.javaModel + ".json", item);
                    }
                }
                // Reached after the first pack that has the image, whether or not the image was
                // usable.
                break;
            }
        }

        convertBeds(resourcePackStorage, content);
        convertGlassPanes(resourcePackStorage, content);
        convertCarriedIcons(resourcePackStorage, content);
        // Inventory shapes read no images, so this guard is what keeps them from being written
        // when no Bedrock pack is loaded at all.
        if (!resourcePackStorage.getPackStackTopToBottom().isEmpty()) {
            convertInventoryShapes(javaItems, content);
        }
        convertMobHeads(resourcePackStorage, content);
        return content;
    }

    /**
     * Strips the namespace from each item and classifies it by its first matching rule: banner,
     * stairs, slab, trapdoor, fence, wall, native cube, native view shape; items matching none are
     * skipped. For example, "minecraft:waxed_cut_copper_stairs" becomes block
     * "waxed_cut_copper_stairs" and uses the parent model minecraft:block/cut_copper_stairs, while
     * its files are still named after the waxed item.
     */
    static void convertInventoryShapes(final Collection<String> javaItems, final Content content) {
        for (final String item : javaItems) {
            final String block = Key.stripMinecraftNamespace(item);
            // Waxed variants use the models of their unwaxed block
            final String wood = block.startsWith("waxed_") ? block.substring("waxed_".length()) : block;
            // Only banners whose prefix is one of the sixteen colors qualify: "red_banner" yields
            // color "red", while "red_wall_banner" yields "red_wall" and falls through to the
            // later checks.
            if (block.endsWith("_banner") && BED_COLORS.contains(block.substring(0, block.length() - "_banner".length()))) {
                // The shared banner base model is rewritten once per colored banner with identical
                // content, so the final file does not depend on which banner came last.
                content.putJson("assets/viabedrock/models/item/native/banner.json", bannerModel());
                content.putJson("assets/minecraft/items/" + block + ".json", bannerItem(block.substring(0, block.length() - "_banner".length())));
                continue;
            }
            final String model;
            JsonObject shape;
            if (block.endsWith("_stairs")) {
                model = "minecraft:block/" + wood;
                // Stairs keep the Java block model as parent for its texture variables but replace
                // its geometry with the two boxes from stairsElements.
                shape = shapeModel(model, stairsElements());
            } else if (block.endsWith("_slab")) {
                model = "minecraft:block/" + wood;
                // Passing null elements leaves the slab's own geometry inherited from the parent;
                // only the gui transform changes.
                shape = shapeModel(model, null);
            } else if (block.endsWith("_trapdoor")) {
                // Trapdoors take their textures from the "_bottom" block model, which the single
                // 3-high box then reuses.
                model = "minecraft:block/" + wood + "_bottom";
                shape = shapeModel(model, trapdoorElements());
            } else if (block.endsWith("_fence") && !block.equals("bamboo_fence")) {
                // Fences and walls inherit from the block's "_inventory" model, the model whose
                // texture variables the replacement boxes reference.
                model = "minecraft:block/" + wood + "_inventory";
                shape = shapeModel(model, fenceElements());
            } else if (block.endsWith("_wall")) {
                model = "minecraft:block/" + wood + "_inventory";
                shape = shapeModel(model, wallElements());
            } else if (nativeCube(block) != null) {
                model = "minecraft:block/" + wood;
                shape = cubeModel(model, nativeCube(block));
            } else if (nativeViewShape(block) != null) {
                // The model is named by the returned string, not by the item: "scaffolding" maps
                // to minecraft:block/scaffolding_stable.
                model = "minecraft:block/" + nativeViewShape(block);
                shape = unshiftedModel(model, null);
            } else {
                continue;
            }
            // The native shape is only used in the gui, every other context keeps the Java model
            content.putJson("assets/viabedrock/models/item/native/shape/" + block + ".json", shape);
            final JsonObject gui = new JsonObject();
            // The "when" value is matched against the minecraft:display_context property, so this
            // case applies only to the gui.
            gui.add("when", new JsonPrimitive("gui"));
            gui.add("model", itemModel("viabedrock:item/native/shape/" + block, null));
            final JsonArray cases = new JsonArray();
            cases.add(gui);
            final JsonObject select = new JsonObject();
            select.addProperty("type", "minecraft:select");
            select.addProperty("property", "minecraft:display_context");
            select.add("cases", cases);
            // The fallback points straight at the Java model chosen above, with no tint.
            select.add("fallback", itemModel(model, null));
            final JsonObject root = new JsonObject();
            root.add("model", select);
            content.putJson("assets/minecraft/items/" + block + ".json", root);
        }
    }

    /**
     * For each mob head, the topmost pack that has the entity texture decides the result; if that
     * image is unusable, the loop breaks and no lower pack is tried. A usable image produces the
     * texture, a head cube model sized to it, and an item definition that shows the cube in the
     * gui and the Java skull renderer elsewhere.
     */
    private static void convertMobHeads(final ResourcePackStorage resourcePackStorage, final Content content) {
        for (final MobHead head : MOB_HEADS) {
            for (final ResourcePack pack : resourcePackStorage.getPackStackTopToBottom()) {
                final Content.LazyImage image = pack.content().getShortnameImage(head.texture);
                if (image == null) continue;
                final BufferedImage buffered = image.getImage();
                if (buffered == null || buffered.getWidth() > 1024 || buffered.getHeight() > 1024) break;
                final String reference = "viabedrock:block/native/" + head.javaItem;
                content.putPngImage("assets/viabedrock/textures/block/native/" + head.javaItem + ".png", buffered);
                content.putJson("assets/viabedrock/models/item/native/" + head.javaItem + ".json",
                        mobHeadModel(reference, buffered.getWidth(), buffered.getHeight()));

                final JsonObject gui = new JsonObject();
                gui.add("when", new JsonPrimitive("gui"));
                gui.add("model", itemModel("viabedrock:item/native/" + head.javaItem, null));
                final JsonArray cases = new JsonArray();
                cases.add(gui);
                final JsonObject select = new JsonObject();
                select.addProperty("type", "minecraft:select");
                select.addProperty("property", "minecraft:display_context");
                select.add("cases", cases);
                select.add("fallback", javaHead(head.kind));
                final JsonObject root = new JsonObject();
                root.add("model", select);
                content.putJson("assets/minecraft/items/" + head.javaItem + ".json", root);
                break;
            }
        }
    }

    // A single 8x8x8 cube mapped onto the head region of the entity texture, scaled to the texture's size.
    private static JsonObject mobHeadModel(final String reference, final int width, final int height) {
        // Model UVs run 0..16 across the whole texture, so a pixel coordinate p maps to p*16/size.
        // For a 64x64 texture, u = v = 0.25, so the top face spans pixels 8..16 by 0..8, giving
        // UVs 2..4 by 0..2; the head occupies the 32x8 pixel band above an 8-pixel-tall row of
        // faces.
        final float u = 16f / width, v = 16f / height;
        final JsonObject faces = new JsonObject();
        faces.add("up", textureFace(8 * u, 0, 16 * u, 8 * v));
        // The bottom face swaps its v values (8v to 0), which flips the sampled area vertically.
        faces.add("down", textureFace(16 * u, 8 * v, 24 * u, 0));
        faces.add("west", textureFace(0, 8 * v, 8 * u, 16 * v));
        faces.add("south", textureFace(8 * u, 8 * v, 16 * u, 16 * v));
        faces.add("east", textureFace(16 * u, 8 * v, 24 * u, 16 * v));
        faces.add("north", textureFace(24 * u, 8 * v, 32 * u, 16 * v));
        final JsonObject cube = new JsonObject();
        // An 8-unit cube centred in the 16-unit block space, matching the 8x8x8 head region.
        cube.add("from", vector(4, 4, 4));
        cube.add("to", vector(12, 12, 12));
        cube.add("faces", faces);
        final JsonArray elements = new JsonArray();
        elements.add(cube);
        final JsonObject textures = new JsonObject();
        textures.addProperty("head", reference);
        textures.addProperty("particle", reference);
        final JsonObject gui = new JsonObject();
        // The gui view is turned to show the top and two sides, then shrunk slightly to fit the
        // slot.
        gui.add("rotation", vector(30, 40, 0));
        gui.add("scale", vector(0.95f, 0.95f, 0.95f));
        final JsonObject display = new JsonObject();
        display.add("gui", gui);
        final JsonObject model = new JsonObject();
        model.addProperty("gui_light", "front");
        model.add("textures", textures);
        model.add("elements", elements);
        model.add("display", display);
        return model;
    }

    /**
     * Every face samples the "head" texture variable, which mobHeadModel binds to the copied
     * entity texture.
     */
    private static JsonObject textureFace(final float u1, final float v1, final float u2, final float v2) {
        final JsonObject face = new JsonObject();
        face.add("uv", vector(u1, v1, u2, v2));
        face.addProperty("texture", "#head");
        return face;
    }

    /**
     * One base model shared by all colored banners: it inherits the Java banner template and only
     * overrides how it is posed in the gui.
     */
    private static JsonObject bannerModel() {
        final JsonObject gui = new JsonObject();
        gui.add("rotation", vector(22f, 28f, 0f));
        gui.add("translation", vector(0.43f, -2.94f, 0f));
        gui.add("scale", vector(0.5176f, 0.5176f, 0.5176f));
        final JsonObject display = new JsonObject();
        display.add("gui", gui);
        final JsonObject model = new JsonObject();
        model.addProperty("parent", "minecraft:item/template_banner");
        model.add("display", display);
        return model;
    }

    /**
     * The special banner renderer draws the banner in the given color, on top of the shared base
     * model. Both rotations are identity quaternions, and the negative y and z scale values mirror
     * the renderer's output on those axes before it is moved to the block centre.
     */
    private static JsonObject bannerItem(final String color) {
        final JsonObject renderer = new JsonObject();
        renderer.addProperty("type", "minecraft:banner");
        renderer.addProperty("color", color);
        final JsonObject transformation = new JsonObject();
        transformation.add("left_rotation", vector(0f, 0f, 0f, 1f));
        transformation.add("right_rotation", vector(0f, 0f, 0f, 1f));
        transformation.add("scale", vector(0.6666667f, -0.6666667f, -0.6666667f));
        transformation.add("translation", vector(0.5f, 0f, 0.5f));
        final JsonObject model = new JsonObject();
        model.addProperty("type", "minecraft:special");
        model.addProperty("base", "viabedrock:item/native/banner");
        model.add("model", renderer);
        model.add("transformation", transformation);
        final JsonObject tree = new JsonObject();
        tree.add("model", model);
        return tree;
    }

    /**
     * Fallback for mob heads outside the gui: the special head renderer for the given kind, on the
     * Java skull template. The left rotation is the quaternion (1, 0, 0, 0), a half turn about the
     * X axis, which together with the translation places the head the way the Java template
     * expects.
     */
    private static JsonObject javaHead(final String kind) {
        final JsonObject renderer = new JsonObject();
        renderer.addProperty("type", "minecraft:head");
        renderer.addProperty("kind", kind);
        final JsonObject transformation = new JsonObject();
        transformation.add("left_rotation", vector(1f, 0f, 0f, 0f));
        transformation.add("right_rotation", vector(0f, 0f, 0f, 1f));
        transformation.add("scale", vector(1f, 1f, 1f));
        transformation.add("translation", vector(0.5f, 0f, 0.5f));
        final JsonObject model = new JsonObject();
        model.addProperty("type", "minecraft:special");
        model.addProperty("base", "minecraft:item/template_skull");
        model.add("model", renderer);
        model.add("transformation", transformation);
        return model;
    }

    // Visible faces of blocks whose inventory icon is a cube with specific face textures and rotations.
    static CubeFaces nativeCube(final String name) {
        // Returns only the up, west and south faces, the three visible at the gui angle set by
        // shapeModel. Each texture names a variable of the block's own Java model, and the
        // rotation is in degrees. Any name ending in "_glazed_terracotta" shares one layout;
        // anything else returns null.
        return switch (name) {
            case "barrel" -> new CubeFaces(new CubeFace("#side", 180), new CubeFace("#side", 90), new CubeFace("#top", 0));
            case "observer" -> new CubeFaces(new CubeFace("#top", 0), new CubeFace("#side", 180), new CubeFace("#front", 0));
            case "cartography_table" -> new CubeFaces(new CubeFace("#up", 0), new CubeFace("#west", 0), new CubeFace("#south", 0));
            case "fletching_table" -> new CubeFaces(new CubeFace("#up", 0), new CubeFace("#north", 0), new CubeFace("#east", 0));
            default -> name.endsWith("_glazed_terracotta")
                    ? new CubeFaces(new CubeFace("#pattern", 270), new CubeFace("#pattern", 90), new CubeFace("#pattern", 0))
                    : null;
        };
    }

    // Block model to show unshifted in the gui, or null if the item keeps its Java icon.
    static String nativeViewShape(final String name) {
        // Returns the block model name whose geometry is shown as-is, minus the default gui
        // offset; most names map to themselves.
        return switch (name) {
            case "stonecutter", "grindstone", "composter", "anvil", "chipped_anvil", "damaged_anvil", "azalea",
                 "flowering_azalea" -> name;
            case "sculk_sensor" -> "sculk_sensor_inactive";
            case "scaffolding" -> "scaffolding_stable";
            default -> null;
        };
    }

    /**
     * A single full cube with just the three faces from CubeFaces; the hidden faces are omitted
     * because they are never seen at the gui angle.
     */
    private static JsonObject cubeModel(final String parent, final CubeFaces cube) {
        final JsonObject faces = new JsonObject();
        faces.add("up", cube.up.json());
        faces.add("west", cube.west.json());
        faces.add("south", cube.south.json());
        final JsonObject element = new JsonObject();
        element.add("from", vector(0, 0, 0));
        element.add("to", vector(16, 16, 16));
        element.add("faces", faces);
        final JsonArray elements = new JsonArray();
        elements.add(element);
        return unshiftedModel(parent, elements);
    }

    /**
     * Builds the regular shape model and then overwrites its gui translation with zero, which
     * relies on shapeModel always creating display.gui.
     */
    private static JsonObject unshiftedModel(final String parent, final JsonArray elements) {
        final JsonObject model = shapeModel(parent, elements);
        model.getAsJsonObject("display").getAsJsonObject("gui").add("translation", vector(0, 0, 0));
        return model;
    }

    /**
     * Common gui pose for all native shapes: a 30/45 degree turn, 0.625 scale and a small downward
     * shift. When elements is null, the parent's geometry stays in effect.
     */
    private static JsonObject shapeModel(final String parent, final JsonArray elements) {
        final JsonObject gui = new JsonObject();
        gui.add("rotation", vector(30, 45, 0));
        gui.add("translation", vector(0, -0.15f, 0));
        gui.add("scale", vector(0.625f, 0.625f, 0.625f));
        final JsonObject display = new JsonObject();
        display.add("gui", gui);
        final JsonObject model = new JsonObject();
        model.addProperty("parent", parent);
        model.add("display", display);
        if (elements != null) model.add("elements", elements);
        return model;
    }

    /**
     * A bottom half slab over the full footprint, plus an upper box covering only the back half (z
     * 0..8).
     */
    private static JsonArray stairsElements() {
        final JsonArray elements = new JsonArray();
        elements.add(positionalBox(0, 0, 0, 16, 8, 16, "#bottom", "#top", "#side"));
        elements.add(positionalBox(0, 8, 0, 16, 16, 8, "#bottom", "#top", "#side"));
        return elements;
    }

    /**
     * One box over the full footprint, 3 units tall, using the texture on every face.
     */
    private static JsonArray trapdoorElements() {
        final JsonObject top = positionalBox(0, 0, 0, 16, 3, 16, "#texture", "#texture", "#texture");
        final JsonObject faces = top.getAsJsonObject("faces");
        // The side faces sample the top rows of the texture, flipped
        for (final String side : List.of("north", "south", "west", "east")) {
            // A uv of (16, 3, 0, 0) reverses both axes, so each side shows the top three rows of
            // the texture mirrored.
            faces.getAsJsonObject(side).add("uv", vector(16, 3, 0, 0));
        }
        final JsonArray elements = new JsonArray();
        elements.add(top);
        return elements;
    }

    /**
     * Two 4-unit-thick posts at the ends of the z axis, joined by two 2-unit-tall rails at heights
     * 5 and 13.
     */
    private static JsonArray fenceElements() {
        final JsonArray elements = new JsonArray();
        elements.add(positionalBox(6, 0, 0, 10, 16, 4, "#texture", "#texture", "#texture"));
        elements.add(positionalBox(6, 0, 12, 10, 16, 16, "#texture", "#texture", "#texture"));
        for (final int riser : List.of(5, 13)) {
            // Each rail is built in three pieces; the outer ones stick out 2 units past the block,
            // and wrap moves their UVs back inside the texture: z -2..0 samples v 14..16.
            elements.add(positionalBox(7, riser, -2, 9, riser + 2, 0, "#texture", "#texture", "#texture"));
            elements.add(positionalBox(7, riser, 0, 9, riser + 2, 16, "#texture", "#texture", "#texture"));
            elements.add(positionalBox(7, riser, 16, 9, riser + 2, 18, "#texture", "#texture", "#texture"));
        }
        return elements;
    }

    /**
     * Builds two 8-wide posts centred on x = 0 and x = 16, plus a lower 13-tall connecting piece
     * between them.
     */
    private static JsonArray wallElements() {
        final JsonArray elements = new JsonArray();
        for (final float arm : List.of(0f, 16f)) {
            // For arm 16 the UVs are first computed for x 16..24, and wrap shifts them back to
            // 0..8, so both posts sample the same region as a post lying inside the block.
            final JsonObject post = positionalBox(arm, 0, 4, arm + 8, 16, 12, "#wall", "#wall", "#wall");
            // The post is moved half a post to the side while keeping the UVs computed above
            post.add("from", vector(arm - 4, 0, 4));
            post.add("to", vector(arm + 4, 16, 12));
            elements.add(post);
        }
        elements.add(positionalBox(4, 0, 5, 12, 13, 11, "#wall", "#wall", "#wall"));
        return elements;
    }

    // A box whose face UVs are taken from its position inside the block.
    private static JsonObject positionalBox(
            final float x0, final float y0, final float z0, final float x1, final float y1, final float z1,
            final String down, final String up, final String side
    ) {
        // Each face samples the part of the texture that matches its position in a full block, so
        // pieces line up like cut-out parts of the block. V runs top-down, hence 16 - y: a box
        // with y 0..8 samples v 8..16. North and east mirror their horizontal axis because they
        // are seen from the opposite side; down mirrors z.
        final JsonObject faces = new JsonObject();
        faces.add("down", uvFace(wrap(x0, x1), wrap(16 - z1, 16 - z0), down));
        faces.add("up", uvFace(wrap(x0, x1), wrap(z0, z1), up));
        faces.add("north", uvFace(wrap(16 - x1, 16 - x0), wrap(16 - y1, 16 - y0), side));
        faces.add("south", uvFace(wrap(x0, x1), wrap(16 - y1, 16 - y0), side));
        faces.add("west", uvFace(wrap(z0, z1), wrap(16 - y1, 16 - y0), side));
        faces.add("east", uvFace(wrap(16 - z1, 16 - z0), wrap(16 - y1, 16 - y0), side));
        final JsonObject element = new JsonObject();
        element.add("from", vector(x0, y0, z0));
        element.add("to", vector(x1, y1, z1));
        element.add("faces", faces);
        return element;
    }

    // Shifts a UV range lying outside 0..16 by one whole texture.
    private static float[] wrap(final float from, final float to) {
        // Only the start value decides the shift: (-2, 0) becomes (14, 16) and (16, 18) becomes
        // (0, 2). A range that starts inside 0..16 is left as it is, even if its end lies outside.
        final float shift = from < 0 ? 16 : from >= 16 ? -16 : 0;
        return new float[]{from + shift, to + shift};
    }

    /**
     * u and v are two-element ranges as returned by wrap, written as [u0, v0, u1, v1].
     */
    private static JsonObject uvFace(final float[] u, final float[] v, final String texture) {
        final JsonObject face = new JsonObject();
        face.add("uv", vector(u[0], v[0], u[1], v[1]));
        face.addProperty("texture", texture);
        return face;
    }

    /**
     * Resolves each carried terrain texture through the texture definitions at tile 0 and skips
     * icons that have none. The topmost pack that has the image decides the result. A usable image
     * produces a model built by the icon's shape, plus an item definition that shows that model in
     * the gui and the tinted Java model elsewhere.
     */
    private static void convertCarriedIcons(final ResourcePackStorage resourcePackStorage, final Content content) {
        for (final CarriedIcon icon : CARRIED_ICONS) {
            final String texturePath = resourcePackStorage.getTextures().terrainTexture(icon.terrainTexture, 0);
            if (texturePath == null) continue;
            for (final ResourcePack pack : resourcePackStorage.getPackStackTopToBottom()) {
                final Content.LazyImage image = pack.content().getShortnameImage(texturePath);
                if (image == null) continue;
                final BufferedImage buffered = image.getImage();
                if (buffered != null && buffered.getWidth() <= 1024 && buffered.getHeight() <= 1024) {
                    // The reference has no namespace yet: it doubles as the file path suffix and,
                    // once prefixed with "viabedrock:", as the texture id inside the model.
                    final String reference = "block/native/" + icon.javaItem + "_carried";
                    content.putPngImage("assets/viabedrock/textures/" + reference + ".png", buffered);
                    content.putJson("assets/viabedrock/models/item/native/" + icon.javaItem + ".json",
                            icon.shape.model("viabedrock:" + reference));

                    final JsonObject gui = new JsonObject();
                    gui.add("when", new JsonPrimitive("gui"));
                    // Only the grass model has a tinted face, the other carried textures are already colored
                    gui.add("model", itemModel("viabedrock:item/native/" + icon.javaItem,
                            icon.shape == Shape.GRASS ? icon.javaTint : null));
                    final JsonArray cases = new JsonArray();
                    cases.add(gui);
                    final JsonObject select = new JsonObject();
                    select.addProperty("type", "minecraft:select");
                    select.addProperty("property", "minecraft:display_context");
                    select.add("cases", cases);
                    // The fallback always gets the icon's tint, since the Java model relies on
                    // tinting for its color in every context.
                    select.add("fallback", itemModel(icon.javaModel, icon.javaTint));
                    final JsonObject root = new JsonObject();
                    root.add("model", select);
                    content.putJson("assets/minecraft/items/" + icon.javaItem + ".json", root);
                }
                break;
            }
        }
    }

    /**
     * A minecraft:model item entry with an optional single tint. The tint is deep-copied, so the
     * objects held in CARRIED_ICONS are never placed into an output tree themselves.
     */
    private static JsonObject itemModel(final String model, final JsonObject tint) {
        final JsonObject rendering = new JsonObject();
        rendering.addProperty("type", "minecraft:model");
        rendering.addProperty("model", model);
        if (tint != null) {
            final JsonArray tints = new JsonArray();
            tints.add(tint.deepCopy());
            rendering.add("tints", tints);
        }
        return rendering;
    }

    /**
     * Builds a grass color tint from a fixed temperature of 0.5 and downfall of 1.0.
     */
    private static JsonObject grassTint() {
        final JsonObject tint = new JsonObject();
        tint.addProperty("type", "minecraft:grass");
        tint.addProperty("temperature", 0.5f);
        tint.addProperty("downfall", 1.0f);
        return tint;
    }

    /**
     * The color is written as a plain JSON integer holding the packed ARGB value.
     */
    private static JsonObject constantTint(final int color) {
        final JsonObject tint = new JsonObject();
        tint.addProperty("type", "minecraft:constant");
        tint.addProperty("value", color);
        return tint;
    }

    /**
     * Two overlapping full cubes: the base uses dirt for the bottom, the carried texture for the
     * top and the Java grass side for the sides, while the second cube draws the side overlay on
     * the four sides only. Only the overlay faces carry tintindex 0, so the tint colors just the
     * overlay, not the carried top.
     */
    private static JsonObject carriedGrassModel(final String top) {
        final JsonObject textures = new JsonObject();
        textures.addProperty("particle", "minecraft:block/dirt");
        textures.addProperty("bottom", "minecraft:block/dirt");
        textures.addProperty("top", top);
        textures.addProperty("side", "minecraft:block/grass_block_side");
        textures.addProperty("overlay", "minecraft:block/grass_block_side_overlay");
        final JsonObject base = new JsonObject();
        base.add("down", face("#bottom", false));
        base.add("up", face("#top", false));
        final JsonObject overlay = new JsonObject();
        for (final String side : List.of("north", "south", "west", "east")) {
            base.add(side, face("#side", false));
            overlay.add(side, face("#overlay", true));
        }
        final JsonArray elements = new JsonArray();
        elements.add(element(base));
        elements.add(element(overlay));
        final JsonObject model = new JsonObject();
        model.addProperty("parent", "minecraft:block/block");
        model.add("textures", textures);
        model.add("elements", elements);
        return model;
    }

    /**
     * A model that only inherits a parent and binds one texture variable, used for the cube and
     * sprite shapes.
     */
    private static JsonObject texturedModel(final String parent, final String key, final String texture) {
        final JsonObject textures = new JsonObject();
        textures.addProperty(key, texture);
        final JsonObject model = new JsonObject();
        model.addProperty("parent", parent);
        model.add("textures", textures);
        return model;
    }

    /**
     * A face covering the whole texture; tintindex 0 ties it to the first tint of the item entry.
     */
    private static JsonObject face(final String texture, final boolean indexed) {
        final JsonObject face = new JsonObject();
        face.add("uv", vector(0, 0, 16, 16));
        face.addProperty("texture", texture);
        if (indexed) face.addProperty("tintindex", 0);
        return face;
    }

    /**
     * A full 0..16 cube with the given faces.
     */
    private static JsonObject element(final JsonObject faces) {
        final JsonObject element = new JsonObject();
        element.add("from", vector(0, 0, 0));
        element.add("to", vector(16, 16, 16));
        element.add("faces", faces);
        return element;
    }

    /**
     * Finds the icon name from the bed item definition, or uses "bed" if it is absent, and then
     * looks up its list of item textures. With one texture, all sixteen colors share it. Otherwise
     * color i takes entry i and colors past the end of the list are skipped: with 5 entries, only
     * white through yellow are converted.
     */
    private static void convertBeds(final ResourcePackStorage resourcePackStorage, final Content content) {
        final ItemDefinitions.ItemDefinition bed = resourcePackStorage.getItems().get("minecraft:bed");
        final String icon = bed != null && bed.iconComponent() != null ? bed.iconComponent() : "bed";
        final List<TextureDefinitions.ItemTextureDefinition> definitions = resourcePackStorage.getTextures().itemTextures().get(icon);
        if (definitions == null || definitions.isEmpty()) return;
        for (int i = 0; i < BED_COLORS.size(); i++) {
            // A single texture is shared by all colors, otherwise the texture index is the color index
            final int tile = definitions.size() == 1 ? 0 : i;
            if (tile < definitions.size()) {
                convertItemSprite(resourcePackStorage, content, BED_COLORS.get(i) + "_bed", definitions.get(tile).texturePath(), false);
            }
        }
    }

    private static void convertGlassPanes(final ResourcePackStorage resourcePackStorage, final Content content) {
        // The plain pane uses tile 0 of the "glass" terrain texture; each stained pane uses the
        // tile with its color's index from "stained_glass".
        convertGlassPane(resourcePackStorage, content, "glass_pane", "minecraft:glass_pane", "glass", 0);
        for (int i = 0; i < BED_COLORS.size(); i++) {
            convertGlassPane(resourcePackStorage, content, BED_COLORS.get(i) + "_stained_glass_pane",
                    "minecraft:stained_glass_pane", "stained_glass", i);
        }
    }

    // Uses the pane's item icon if the pack defines one, otherwise the block's terrain texture shown turned like a block.
    private static void convertGlassPane(final ResourcePackStorage resourcePackStorage, final Content content, final String javaItem, final String blockIdentifier, final String terrainTexture, final int tileIndex) {
        // Prefers the definition for the pane's own item id, then the shared block identifier. If
        // the chosen definition has an icon but no matching item textures, nothing is written and
        // the terrain fallback is not tried.
        final ItemDefinitions.ItemDefinition definition = resourcePackStorage.getItems().get("minecraft:" + javaItem);
        ItemDefinitions.ItemDefinition chosen = definition != null ? definition : resourcePackStorage.getItems().get(blockIdentifier);
        if (chosen != null && chosen.iconComponent() != null) {
            final List<TextureDefinitions.ItemTextureDefinition> definitions = resourcePackStorage.getTextures().itemTextures().get(chosen.iconComponent());
            if (definitions != null && !definitions.isEmpty()) {
                convertItemSprite(resourcePackStorage, content, javaItem, definitions.getFirst().texturePath(), false);
            }
        } else {
            // Without an icon, the pane uses the block's terrain texture at the color's tile and
            // is shown turned.
            final String texture = resourcePackStorage.getTextures().terrainTexture(terrainTexture, tileIndex);
            convertItemSprite(resourcePackStorage, content, javaItem, texture, true);
        }
    }

    /**
     * Writes the sprite texture, a generated item model for it and an item definition that uses
     * that model in every display context. A null path writes nothing, and only the topmost pack
     * that has the image is considered.
     */
    private static void convertItemSprite(final ResourcePackStorage resourcePackStorage, final Content content, final String javaItem, final String texturePath, final boolean turned) {
        if (texturePath == null) return;
        for (final ResourcePack pack : resourcePackStorage.getPackStackTopToBottom()) {
            final Content.LazyImage image = pack.content().getShortnameImage(texturePath);
            if (image == null) continue;
            final BufferedImage buffered = image.getImage();
            if (buffered != null && buffered.getWidth() <= 1024 && buffered.getHeight() <= 1024) {
                final String reference = "viabedrock:item/native/" + javaItem;
                content.putPngImage("assets/viabedrock/textures/item/native/" + javaItem + ".png", buffered);

                final JsonObject model = new JsonObject();
                model.addProperty("parent", "minecraft:item/generated");
                final JsonObject layers = new JsonObject();
                layers.addProperty("layer0", reference);
                model.add("textures", layers);
                // Turned sprites get a 30/225 degree gui rotation at 0.75 scale, so a flat terrain
                // texture is shown at an angle like a block rather than as a flat icon.
                if (turned) {
                    final JsonObject gui = new JsonObject();
                    gui.add("rotation", vector(30, 225, 0));
                    gui.add("scale", vector(0.75f, 0.75f, 0.75f));
                    final JsonObject display = new JsonObject();
                    display.add("gui", gui);
                    model.add("display", display);
                }
                content.putJson("assets/viabedrock/models/item/native/" + javaItem + ".json", model);

                final JsonObject models = new JsonObject();
                models.addProperty("type", "minecraft:model");
                models.addProperty("model", reference);
                final JsonObject root = new JsonObject();
                root.add("model", models);
                content.putJson("assets/minecraft/items/" + javaItem + ".json", root);
            }
            break;
        }
    }

    /**
     * Packs the given floats, in order, into a JSON array used for coordinates, UVs, rotations and
     * quaternions.
     */
    private static JsonArray vector(final float... values) {
        final JsonArray vector = new JsonArray();
        for (final float value : values) {
            vector.add(value);
        }
        return vector;
    }

    /**
     * javaModel names the written model file, nativeTexture the Bedrock sprite under
     * textures/blocks, javaTemplate the parent model, and item whether an item model is also
     * written.
     */
    private record Visual(String javaModel, String nativeTexture, String javaTemplate, boolean item) {
    }

    /**
     * kind is passed to the special head renderer, and texture is the Bedrock entity texture path
     * used for the gui cube.
     */
    private record MobHead(String javaItem, String kind, String texture) {
    }

    /**
     * The three faces visible in the gui at the rotation used by shapeModel.
     */
    record CubeFaces(CubeFace up, CubeFace west, CubeFace south) {
    }

    record CubeFace(String texture, int rotation) {

        /**
         * Full-texture face; the rotation key is written only when it is non-zero.
         */
        JsonObject json() {
            final JsonObject face = new JsonObject();
            face.add("uv", vector(0, 0, 16, 16));
            face.addProperty("texture", texture);
            if (rotation != 0) face.addProperty("rotation", rotation);
            return face;
        }
    }

    /**
     * How a carried texture is turned into a model: a grass block with an overlay, a full cube, or
     * a flat sprite.
     */
    private enum Shape {
        GRASS, CUBE, SPRITE;

        private JsonObject model(final String texture) {
            return switch (this) {
                case GRASS -> carriedGrassModel(texture);
                case CUBE -> texturedModel("minecraft:block/cube_all", "all", texture);
                case SPRITE -> texturedModel("minecraft:item/generated", "layer0", texture);
            };
        }
    }

    /**
     * javaModel is the Java model used outside the gui; javaTint tints that fallback, and the gui
     * model too for the grass shape.
     */
    private record CarriedIcon(String javaItem, String terrainTexture, Shape shape, String javaModel, JsonObject javaTint) {
    }

}
