/*
 * Loads one actor from a BedrockResourceLibrary for drawing in a GUI and samples its pose frame by
 * frame. The constructor reads the animation playback from the entity description, parses every
 * render controller in the library into a map keyed by identifier, and wraps the entity in a
 * client_entity document so BedrockEntityParser can read it for BedrockPlayerControllers. sample
 * fixes UI-specific queries, needs a current BedrockGuiActorContext for sounds and particles, and
 * returns the draws, pose, visibility and scale. model and image fetch lazily and cache per
 * instance in plain HashMaps with no locking.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.bedrock.json.GsonTrees;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorFrame;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorMaterialDefinitions;
import com.viaversion.viafabricplus.bedrock.render.BedrockGuiActorContext;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.api.model.NativeActorMessage;

import org.cube.converter.data.bedrock.controller.BedrockRenderController;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.cube.converter.parser.bedrock.controller.BedrockControllerParser;
import org.cube.converter.parser.bedrock.data.impl.BedrockEntityParser;

public final class BedrockGuiActorAppearance {
    private final BedrockResourceLibrary library;
    private final BedrockActorAnimation.Playback playback;
    private final BedrockPlayerControllers controllers;
    private final BedrockActorMaterialDefinitions materials;
    /**
     * Keyed by geometry identifier; filled only by model().
     */
    private final Map<String, BedrockGeometryModel> models = new HashMap<>();
    /**
     * A null from library.image is stored but never treated as a hit, so that path is looked up
     * again next time.
     */
    private final Map<String, BufferedImage> images = new HashMap<>();

    /**
     * The library is returned as Object; load casts it back, so anything else passed to load
     * throws ClassCastException.
     */
    public static Object resources() throws IOException {
        return BedrockServerResources.library();
    }

    public static BedrockGuiActorAppearance load(final Object resources, final String identifier) throws IOException {
        return new BedrockGuiActorAppearance((BedrockResourceLibrary) resources, identifier);
    }

    private BedrockGuiActorAppearance(final BedrockResourceLibrary library, final String identifier) throws IOException {
        this.library = library;
        materials = library.materials();
        final var entity = library.entity(identifier);
        if (entity == null) throw new IOException("Missing native GUI actor " + identifier);
        final var description = entity.getAsJsonObject("description");
        // No classic animation overrides are passed here.
        playback = BedrockActorAnimation.read(description, Map.of(), library).playback();
        final var document = new JsonObject();
        final var definitions = new JsonObject();
        // Every render controller in the library, not only the entity's, goes into one document
        // shaped like a render controller file so the parser reads them all at once.
        library.definitions("render_controllers", "render_controllers").forEach((name, value) -> definitions.add(name, value.value()));
        document.add("render_controllers", definitions);
        final Map<String, BedrockRenderController> controllers = new HashMap<>();
        // If two controllers share an identifier, the later one replaces the earlier.
        BedrockControllerParser.parse(document.toString()).forEach(value -> controllers.put(value.identifier(), value));
        final var wrapper = new JsonObject();
        wrapper.add("minecraft:client_entity", entity);
        this.controllers = new BedrockPlayerControllers(BedrockEntityParser.parse(wrapper.toString()), controllers);
    }

    public Frame sample(
        final float seconds,
        final NativeActorMessage.Snapshot actor,
        final int variant,
        final float pitch,
        final float yaw
    ) throws IOException {
        final var input = new BedrockActorFrame(seconds, yaw, 0D, 0D, -1D).input(actor);
        // Copied into a new map so the overrides below leave input's own map untouched.
        final var queries = new HashMap<>(input.queries());
        queries.put("variant", variant);
        // Fixed UI state: alive, in UI, looking along the given pitch and yaw, with movement speed
        // and distance held at zero.
        queries.put("is_in_ui", true);
        queries.put("is_alive", true);
        queries.put("target_x_rotation", pitch);
        queries.put("target_y_rotation", yaw);
        queries.put("modified_move_speed", 0F);
        queries.put("modified_distance_moved", 0F);
        final var gui = BedrockGuiActorContext.current();
        // Fails before sampling, so no sound or particle callback runs without a context.
        if (gui == null) {
            throw new IllegalStateException("GUI actor sample has no retained perspective");
        }
        final var pose = playback.sample(seconds,
            new BedrockActorAnimation.Frame(queries, Map.of()),
            true,
            gui::sound,
            gui::particle);
        // Called after playback.sample, the call that receives the sound and particle callbacks.
        gui.requireSupportedEffects();
        return new Frame(playback.renderControllers(controllers), pose, playback.visibility(), playback.scale());
    }

    public BedrockGeometryModel model(final String identifier) throws IOException {
        final var cached = models.get(identifier);
        if (cached != null) return cached;
        final var definition = library.model(identifier);
        if (definition == null) throw new IOException("Missing native GUI actor geometry " + identifier);
        // Converted to a ViaVersion Gson tree because BedrockGeometryModel.fromJson takes that
        // type.
        final var document = GsonTrees.toViaVersion(definition).getAsJsonObject();
        // A file can hold several geometries; only the exact identifier match is used, and no
        // match raises IOException.
        final var model = BedrockGeometryModel.fromJson(document).stream()
            .filter(value -> value.getIdentifier().equals(identifier))
            .findFirst()
            .orElseThrow(() -> new IOException("Invalid native GUI actor geometry " + identifier));
        models.put(identifier, model);
        return model;
    }

    public BedrockActorMaterialDefinitions materials() {
        return materials;
    }

    /**
     * Same library object this instance was built from.
     */
    public Object resourceGeneration() {
        return library;
    }

    public BufferedImage image(final String path) throws IOException {
        final var cached = images.get(path);
        if (cached != null) return cached;
        final var image = library.image(path);
        images.put(path, image);
        return image;
    }

    public record Frame(
        BedrockPlayerControllers.Selection draws,
        Map<String, BedrockBoneAnimation.Transform> pose,
        BedrockActorAnimation.Visibility visibility,
        BedrockBoneAnimation.Vector scale
    ) {
    }
}
