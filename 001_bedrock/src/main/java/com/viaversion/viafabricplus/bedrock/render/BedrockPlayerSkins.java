/*
 * Keeps one Appearance per player UUID for Bedrock skins and drives everything drawn from it. Skin
 * data arrives either whole or as native fragments that SKIN_ASSEMBLER joins. It is size-checked,
 * uploaded as dynamic textures, parsed into classic or persona geometry, and stored in
 * APPEARANCES, with PLAYER_BY_TEXTURE mapping the body texture id back to the UUID. Renderers,
 * third-person poses, server costume selection, first-person frames and GUI previews all look that
 * record up and fill its lazily built caches. Those caches are rebuilt when the renderer epoch or
 * the server pack storage changes. Textures are released whenever an appearance is replaced,
 * forgotten, pruned after a long absence, or cleared. First-person drawing runs in two phases:
 * prepareFirstPerson may presample a pose, then submitFirstPerson publishes a FirstPersonFrame
 * that the submit and query methods read only while its submission runs.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorQueries;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockClassicAssets;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockClassicModel;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockClassicOptions;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEmotePlayback;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEntityResources;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockItemAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockItemMetadata;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockParticleAttachment;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockPlayerAnimations;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockPlayerControllers;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockQueryLayer;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockVanillaSkins;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.ClientAsset;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeSkinAssembler;
import net.draberia.viabedrock.api.model.NativeSkinFragment;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.definition.EntityDefinitions;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class BedrockPlayerSkins {

    private static final Logger LOGGER = LogManager.getLogger("ViaFabricPlus Bedrock");

    /**
     * Upper bound on the width and on the height of every image uploaded here. supportedImage
     * rejects a 2048x1024 skin, and also a 0x64 one, so such data is never registered as a
     * texture.
     */
    private static final int MAX_TEXTURE_DIMENSION = 1024;
    /**
     * Persona geometry JSON whose minecraft:geometry array holds more than this many models is
     * rejected by personaGeometry before any model is read.
     */
    private static final int MAX_PERSONA_MODELS = 64;
    /**
     * Installed appearances by player UUID. Previews use random UUIDs in the same map, so every
     * lookup by UUID or by body texture also finds preview appearances.
     */
    private static final Map<UUID, Appearance> APPEARANCES = new HashMap<>();
    /**
     * UUIDs created by preview(). prune skips these, because no player info or level entity will
     * ever exist for them; only Preview.close removes them.
     */
    private static final Set<UUID> PREVIEWS = new HashSet<>();
    /**
     * 600 ticks, about 30 seconds at 20 ticks per second. prune compares this with its own
     * pruneTick counter, so an absent player's appearance survives at least this long after
     * absence is first noticed.
     */
    private static final int ABSENT_TICKS = 20 * 30;
    /**
     * Advanced only by prune, and only while APPEARANCES is non-empty, because the isEmpty check
     * short-circuits the increment.
     */
    private static int pruneTick;
    /**
     * Reverse index from body texture id to UUID. It lets callers that hold only a PlayerSkin or
     * texture id, such as options, renderer(PlayerSkin, float) and previewModel, find the
     * appearance. Every path that adds to or removes from APPEARANCES updates it too.
     */
    private static final Map<Identifier, UUID> PLAYER_BY_TEXTURE = new HashMap<>();
    /**
     * Holds partially received skins between fragments. Mixing fragments from two connections or
     * keeping a broken sequence would corrupt later skins, so it is cleared on a connection
     * change, on any failure, and in clear().
     */
    private static final NativeSkinAssembler SKIN_ASSEMBLER = new NativeSkinAssembler();
    /**
     * Connection whose fragments SKIN_ASSEMBLER currently holds. It is compared by identity in
     * accept to detect a new connection.
     */
    private static Connection skinConnection;

    /**
     * Wrapped renderer context set by rendererContext(). renderer(UUID) returns null until it
     * exists.
     */
    private static volatile EntityRendererProvider.Context rendererContext;
    /**
     * Bumped on every new renderer context. An appearance whose stored rendererEpoch differs
     * rebuilds its AvatarRenderer, so models are never reused across a context reload.
     */
    private static volatile long rendererEpoch;
    /**
     * Frame for the first-person submission in progress. submitFirstPerson sets it and restores
     * the previous value afterwards, so outside a submission the readers see null or an outer
     * frame.
     */
    private static FirstPersonFrame firstPersonFrame;

    private BedrockPlayerSkins() {
    }

    /**
     * Joins one native skin fragment on the client thread. A fragment queued before a disconnect
     * or server switch is dropped by isCurrent. When a different connection starts sending, the
     * old partial state is cleared first. Once the assembler yields a full SkinData, it goes to
     * the UUID overload, which defers again to the client thread. A fragment flagged as the local
     * player is filed under the local game profile id rather than fragment.player().
     */
    public static void accept(final Connection connection, final NativeSkinFragment fragment) {
        Minecraft.getInstance().execute(() -> {
            if (!isCurrent(connection)) return;
            if (skinConnection != connection) {
                SKIN_ASSEMBLER.clear();
                skinConnection = connection;
            }
            try {
                final SkinData skin = SKIN_ASSEMBLER.accept(fragment);
                // Null means more fragments are still needed for this skin.
                if (skin == null) return;
                final UUID uuid = fragment.localPlayer() ? Minecraft.getInstance().getConnection().getLocalGameProfile().id() : fragment.player();
                accept(connection, uuid, skin);
            } catch (final RuntimeException e) {
                // Any failure throws away all partial fragments, so one malformed sequence cannot
                // leave stale pieces to be joined with later ones.
                SKIN_ASSEMBLER.clear();
                ViaFabricPlusBedrock.impl().logger().warn("Could not receive native player skin", e);
            }
        });
    }

    /**
     * A skin whose image is null removes the player's appearance, so they fall back to whatever
     * skin the caller passes as fallback. A null skin, or an image that fails the size checks, is
     * ignored and leaves any installed appearance in place. Removal and installation both run
     * later on the client thread and are skipped if the connection is no longer current by then.
     */
    public static void accept(final Connection connection, final UUID uuid, final SkinData skin) {
        if (skin != null && skin.skinData() == null) {
            Minecraft.getInstance().execute(() -> {
                if (!isCurrent(connection)) return;
                forget(uuid);
            });
            return;
        }
        if (skin == null || !supportedImage(skin.skinData())) {
            return;
        }
        Minecraft.getInstance().execute(() -> {
            if (!isCurrent(connection)) return;
            install(uuid, skin);
        });
    }

    /**
     * True only while the connection is open and is the very one the client's packet listener
     * uses. Deferred tasks check this so a skin from a previous server never lands in the current
     * session.
     */
    private static boolean isCurrent(final Connection connection) {
        final ClientPacketListener listener = Minecraft.getInstance().getConnection();
        return connection.isConnected() && listener != null && listener.getConnection() == connection;
    }

    /**
     * Installs a skin for display outside the world under a fresh random UUID, and marks it in
     * PREVIEWS so prune keeps it. Unlike accept, it runs on the calling thread. A missing or
     * out-of-range image gives IllegalArgumentException. IOException comes when install returns
     * null, which only happens for persona skins whose geometry cannot be built. The caller owns
     * the returned Preview and must close it to release its textures.
     */
    public static Preview preview(final SkinData skin) throws IOException {
        if (skin == null || skin.skinData() == null || !supportedImage(skin.skinData())) {
            throw new IllegalArgumentException("Invalid skin preview");
        }
        final UUID id = UUID.randomUUID();
        final PlayerSkin playerSkin = install(id, skin);
        if (playerSkin == null) {
            throw new IOException("The skin preview geometry is unsupported");
        }
        PREVIEWS.add(id);
        return new Preview(id, playerSkin);
    }

    /**
     * Handle to one preview appearance. play and stop set or clear the bone animation that
     * previewModel layers over the actor pose. close removes the id from PREVIEWS, APPEARANCES and
     * PLAYER_BY_TEXTURE and releases every texture it registered.
     */
    public record Preview(UUID id, PlayerSkin skin) implements AutoCloseable {

        public void play(final BedrockBoneAnimation animation) {
            final Appearance appearance = APPEARANCES.get(this.id);
            if (appearance != null) {
                // The start is taken from System.nanoTime; previewModel turns the elapsed
                // nanoseconds into seconds, e.g. 1.5e9 ns into 1.5, before sampling.
                appearance.playback = new PreviewPlayback(animation, animation.playback(), System.nanoTime());
            }
        }

        public void stop() {
            final Appearance appearance = APPEARANCES.get(this.id);
            if (appearance != null) {
                appearance.playback = null;
            }
        }

        @Override
        public void close() {
            PREVIEWS.remove(this.id);
            final Appearance appearance = APPEARANCES.remove(this.id);
            if (appearance != null) {
                PLAYER_BY_TEXTURE.remove(appearance.bodyId);
                release(appearance);
            }
        }
    }

    /**
     * Removes the appearance and its reverse-index entry and releases its textures. An unknown
     * UUID is a no-op.
     */
    private static void forget(final UUID uuid) {
        final Appearance previous = APPEARANCES.remove(uuid);
        if (previous != null) {
            PLAYER_BY_TEXTURE.remove(previous.bodyId);
            release(previous);
        }
    }

    /**
     * Builds and stores the appearance for a skin. If the same skin data is already installed, the
     * existing PlayerSkin is returned, so repeated skin packets do not upload textures again.
     * Otherwise the old appearance is forgotten first. Then the body, optional head and cape, and
     * one texture per animated persona surface are registered. Slimness and options are derived,
     * animations start loading, and the result is indexed by UUID and body texture id.
     */
    private static PlayerSkin install(final UUID uuid, final SkinData skin) {
        final Appearance installed = APPEARANCES.get(uuid);
        if (installed != null && BedrockSkinImages.sameSkin(installed.source, skin)) {
            return installed.skin;
        }

        forget(uuid);
        final Geometry geometry = geometry(skin);
        // Persona skins are unusable without their custom geometry, so null is returned. The
        // earlier appearance was already forgotten above, so the player is left without any
        // Bedrock appearance.
        if (skin.persona() && geometry == null) {
            return null;
        }
        final Identifier bodyId = textureId(uuid, "body");
        register(bodyId, skin.skinData());
        // javaHeadTexture may hand back the body image itself. The identity check then reuses the
        // body id, so only one texture is registered and release skips the head.
        final BufferedImage headImage = BedrockSkinImages.javaHeadTexture(skin.skinData(), geometry == null ? null : geometry.model());
        final Identifier headId = headImage == skin.skinData() ? bodyId : textureId(uuid, "head");
        if (!headId.equals(bodyId)) {
            register(headId, headImage);
        }
        // A cape is registered only when its image passes the same size checks as the skin, so an
        // oversized cape simply means no cape.
        final Identifier capeId = supportedImage(skin.capeData()) ? textureId(uuid, "cape") : null;
        if (capeId != null) {
            register(capeId, skin.capeData());
        }
        final List<AnimatedSurface> surfaces = new ArrayList<>();
        if (geometry != null) {
            // Each animated persona surface gets its own texture, named by its animation type (1
            // to 3) and seeded with frame 0. renderer(PlayerSkin, float) and previewSurfaces later
            // advance these frames in place.
            for (Surface surface : geometry.surfaces()) {
                final Identifier id = textureId(uuid, "animation_" + surface.animation().type());
                final BedrockSkinAnimation animation = new BedrockSkinAnimation(surface.animation(), surface.model());
                register(id, animation.frame(0));
                surfaces.add(new AnimatedSurface(surface, id, animation));
            }
        }
        // Slim when the arm size says "slim" in any case, or when the default geometry name
        // contains "slim", e.g. geometry.humanoid.customSlim; otherwise wide.
        final boolean slim = "slim".equalsIgnoreCase(skin.armSize()) || geometryName(skin).toLowerCase(Locale.ROOT).contains("slim");
        final PlayerModelType modelType = slim ? PlayerModelType.SLIM : PlayerModelType.WIDE;
        // The body id serves as both id and path of the ResourceTexture. No elytra texture is set.
        final PlayerSkin playerSkin = PlayerSkin.insecure(new ClientAsset.ResourceTexture(bodyId, bodyId), capeId == null ? null : new ClientAsset.ResourceTexture(capeId, capeId), null, modelType);
        final Appearance appearance = new Appearance(
                playerSkin,
                headId.equals(bodyId) ? playerSkin : PlayerSkin.insecure(new ClientAsset.ResourceTexture(headId, headId), null, null, modelType),
                headId, geometry, slim, bodyId, capeId, List.copyOf(surfaces), options(skin)
        );
        // Animations load asynchronously and BedrockPlayerAnimations wraps the future. A load
        // failure is only logged, so installation never waits on or fails because of it.
        final CompletableFuture<BedrockActorAnimation> animations = BedrockClassicAssets.animations(appearance.options);
        appearance.animations = new BedrockPlayerAnimations(animations);
        animations.whenComplete((loaded, error) -> {
            if (error != null) LOGGER.warn("Could not load native player animations", error);
        });
        // Kept so the next install for this UUID can compare skins with sameSkin and skip
        // rebuilding.
        appearance.source = skin;
        APPEARANCES.put(uuid, appearance);
        PLAYER_BY_TEXTURE.put(bodyId, uuid);
        return playerSkin;
    }

    /**
     * Returns the installed Bedrock skin, or the caller's fallback when none is installed.
     */
    public static PlayerSkin skin(final UUID uuid, final PlayerSkin fallback) {
        final Appearance appearance = APPEARANCES.get(uuid);
        return appearance == null ? fallback : appearance.skin;
    }

    /**
     * Same as skin, but returns the head-only skin. That is the body skin itself when no separate
     * head texture was needed.
     */
    public static PlayerSkin headSkin(final UUID uuid, final PlayerSkin fallback) {
        final Appearance appearance = APPEARANCES.get(uuid);
        return appearance == null ? fallback : appearance.headSkin;
    }

    public static boolean hasInstalledSkins() {
        return !APPEARANCES.isEmpty();
    }

    /**
     * Resolves options through the body texture id. It returns EMPTY for a null skin, a skin
     * without body texture, or a texture not installed here.
     */
    public static BedrockClassicOptions options(final PlayerSkin skin) {
        if (skin == null || skin.body() == null) {
            return BedrockClassicOptions.EMPTY;
        }
        final UUID uuid = PLAYER_BY_TEXTURE.get(skin.body().id());
        final Appearance appearance = uuid == null ? null : APPEARANCES.get(uuid);
        return appearance == null ? BedrockClassicOptions.EMPTY : appearance.options;
    }

    /**
     * Parses the resource patch JSON into options. A null, blank or unparseable patch yields
     * EMPTY; only the parse failure is logged.
     */
    private static BedrockClassicOptions options(final SkinData skin) {
        if (skin.skinResourcePatch() == null || skin.skinResourcePatch().isBlank()) {
            return BedrockClassicOptions.EMPTY;
        }
        try {
            return BedrockClassicOptions.read(JsonParser.parseString(skin.skinResourcePatch()).getAsJsonObject());
        } catch (IOException | RuntimeException e) {
            ViaFabricPlusBedrock.impl().logger().warn("Failed to parse Bedrock skin options", e);
            return BedrockClassicOptions.EMPTY;
        }
    }

    /**
     * Returns the custom renderer for a player, or null when it lacks an appearance or geometry,
     * or when no renderer context exists yet. Server state is compared on each call. When the
     * server's pack storage object or the presence of a player animation graph changes, all server
     * caches on the appearance are dropped and rebuilt. That covers costume textures, materials,
     * controllers, actor playback and the renderer. Controllers and materials are loaded only when
     * server packs override the player.
     */
    public static AvatarRenderer<?> renderer(final UUID uuid) {
        final Appearance appearance = APPEARANCES.get(uuid);
        final BedrockEntityResources.Definition nativeDefinition = serverDefinition();
        final ResourcePackStorage packs = nativeDefinition == null ? null : nativeDefinition.packs();
        final ServerResources resources = serverResources(nativeDefinition);
        final boolean serverPlayer = resources != null && resources.override();
        final boolean graphActive = resources != null;
        // Pack storage is compared by identity, so any new storage object, even one with equal
        // contents, triggers a rebuild.
        if (appearance != null && (appearance.serverPacks != packs || appearance.serverGraphActive != graphActive)) {
            appearance.releaseServerTextures();
            appearance.serverPacks = packs;
            appearance.serverMaterials = serverPlayer ? BedrockActorMaterialDefinitions.load(packs) : null;
            appearance.serverGraphActive = graphActive;
            appearance.serverControllers = null;
            appearance.serverSelection = null;
            appearance.serverActor = null;
            appearance.renderer = null;
            if (serverPlayer) {
                // serverResources only returns non-null override data when the storage defines a
                // minecraft:player entity, so the definition looked up here exists.
                final EntityDefinitions.EntityDefinition definition = packs.getEntities().get("minecraft:player");
                appearance.serverControllers = new BedrockPlayerControllers(definition.entityData(), packs.getRenderControllers().renderControllers(), resources.uvAnimations());
            }
            // The server actor playback needs the animation graph. If its aliases fail to load,
            // serverActor stays null and actor() falls back to the classic animations.
            if (graphActive && resources.graph() != null) {
                try {
                    appearance.serverActor = nativeDefinition.animation(appearance.options).playback();
                } catch (IOException invalid) {
                    LOGGER.warn("Could not load native skin animation aliases", invalid);
                }
            }
        }
        // A skin without its own geometry still gets the standard humanoid geometry when server
        // packs override the player, an emote is playing, or an actor playback exists. Otherwise
        // there is no geometry and no custom renderer.
        final Geometry geometry = geometry(appearance, serverPlayer || BedrockEmotePlayback.playing(uuid) || actor(appearance) != null);
        if (appearance == null || geometry == null || rendererContext == null) {
            return null;
        }
        // Rebuilt after a renderer context reload (epoch mismatch) or after the server reset above
        // cleared it. The body model and one model per animated surface are all built from the
        // current context.
        if (appearance.renderer == null || appearance.rendererEpoch != rendererEpoch) {
            final List<BedrockPlayerRenderer.Surface> surfaces = appearance.surfaces.stream()
                    .map(surface -> new BedrockPlayerRenderer.Surface(BedrockGeometry.playerModel(surface.geometry().model(), appearance.slim, surface.geometry().meshes()), surface.texture()))
                    .toList();
            appearance.renderer = BedrockPlayerLayerModels.construct(rendererContext, () -> new BedrockPlayerRenderer(
                    rendererContext,
                    BedrockGeometry.playerModel(geometry.model(), appearance.slim, geometry.meshes()),
                    appearance.slim,
                    surfaces
            ));
            appearance.rendererEpoch = rendererEpoch;
        }
        return appearance.renderer;
    }

    /**
     * Looks up the server's minecraft:player entity definition among the current actor resources;
     * null when there is none.
     */
    private static BedrockEntityResources.Definition serverDefinition() {
        return BedrockEntityResources.get(BedrockActorResources.get(), "minecraft:player");
    }

    /**
     * Per-storage results: uv animations by render controller name, the player animation graph
     * (may be null), and whether server packs override the player.
     */
    private record ServerResources(
            Map<String, BedrockPlayerControllers.UvAnimation> uvAnimations,
            BedrockActorAnimation graph,
            boolean override
    ) {
    }

    /**
     * One-entry cache keyed by the identity of the pack storage, including null, so the pack scan
     * below runs once per storage object.
     */
    private static ResourcePackStorage cachedServerPacks;
    private static ServerResources cachedServerResources;

    /**
     * Scans the server's packs once per storage object. Null means there are no packs or no
     * minecraft:player entity. That null is cached as well, since cachedServerPacks is set before
     * the check. override becomes true when any server pack ships animation, animation controller
     * or render controller JSON, or an entity file whose client_entity identifier is
     * minecraft:player. A graph that fails to load is logged and left null, but the result is
     * still cached.
     */
    private static ServerResources serverResources(final BedrockEntityResources.Definition definition) {
        final ResourcePackStorage packs = definition == null ? null : definition.packs();
        if (cachedServerPacks == packs) return cachedServerResources;
        cachedServerPacks = packs;
        cachedServerResources = null;
        if (packs == null || packs.getEntities() == null || packs.getEntities().get("minecraft:player") == null) {
            return null;
        }

        boolean override = false;
        for (final ResourcePack pack : packs.getPackStackTopToBottom()) {
            if (!packs.isServerPack(pack)) continue;
            if (!pack.content().getFilesDeep("animations/", ".json").isEmpty()
                    || !pack.content().getFilesDeep("animation_controllers/", ".json").isEmpty()
                    || !pack.content().getFilesDeep("render_controllers/", ".json").isEmpty()) {
                override = true;
            }
            for (final String path : pack.content().getFilesDeep("entity/", ".json")) {
                final JsonObject entity = pack.content().getJson(path).getAsJsonObject("minecraft:client_entity");
                // Only server packs are checked. A base pack defining the player does not count as
                // an override.
                if (entity != null && "minecraft:player".equals(entity.getAsJsonObject("description").get("identifier").getAsString())) {
                    override = true;
                }
            }
        }
        BedrockActorAnimation graph = null;
        try {
            graph = definition.animation();
        } catch (IOException e) {
            LOGGER.warn("Could not load the server's player animation graph", e);
        }
        cachedServerResources = new ServerResources(override ? uvAnimations(packs) : Map.of(), graph, override);
        return cachedServerResources;
    }

    /**
     * Collects uv_anim expressions per render controller name, walking packs bottom to top so a
     * higher pack wins. Example: a lower pack gives controller.render.player a uv_anim. A higher
     * pack then defines the same controller without uv_anim, and the entry is removed. A higher
     * pack whose offset or scale is not a two-element array leaves the lower entry untouched.
     */
    private static Map<String, BedrockPlayerControllers.UvAnimation> uvAnimations(final ResourcePackStorage packs) {
        final Map<String, BedrockPlayerControllers.UvAnimation> result = new HashMap<>();
        for (final ResourcePack pack : packs.getPackStackBottomToTop()) {
            for (final String path : pack.content().getFilesDeep("render_controllers/", ".json")) {
                final JsonObject controllers = pack.content().getJson(path).getAsJsonObject("render_controllers");
                if (controllers == null) continue;
                for (final Map.Entry<String, JsonElement> entry : controllers.entrySet()) {
                    final JsonObject uv = entry.getValue().getAsJsonObject().getAsJsonObject("uv_anim");
                    if (uv == null) {
                        result.remove(entry.getKey());
                        continue;
                    }
                    final JsonArray offset = uv.getAsJsonArray("offset");
                    final JsonArray scale = uv.getAsJsonArray("scale");
                    if (offset == null || offset.size() != 2 || scale == null || scale.size() != 2) continue;
                    result.put(entry.getKey(), new BedrockPlayerControllers.UvAnimation(
                            offset.get(0).getAsString(), offset.get(1).getAsString(), scale.get(0).getAsString(), scale.get(1).getAsString()));
                }
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Appearance for a render state's skin, via its body texture id; null when not installed here.
     */
    private static Appearance appearance(final PlayerSkin skin) {
        final UUID uuid = skin == null || skin.body() == null ? null : PLAYER_BY_TEXTURE.get(skin.body().id());
        return uuid == null ? null : APPEARANCES.get(uuid);
    }

    /**
     * Picks which server render controller surfaces apply to a render state. First, a GUI context
     * that already holds a selection returns it. Then the appearance cache is used when age, actor
     * snapshot identity and emoting flag all match. Then, when PendingPose.finish just sampled
     * this very state at this age and no emote runs, the controllers are read from the sampled
     * server actor. Otherwise they are evaluated from a query map built here. A failure is logged
     * once and yields null, so the normal body is drawn.
     */
    private static BedrockPlayerControllers.Selection serverSelection(final AvatarRenderState state) {
        final Appearance appearance = appearance(state.skin);
        if (appearance == null || appearance.serverControllers == null) return null;
        final UUID uuid = PLAYER_BY_TEXTURE.get(appearance.bodyId);
        final NativeActorMessage.Snapshot actorState = BedrockActorState.state(uuid);
        final boolean emoting = BedrockActorQueries.isEmoting(uuid, actorState);
        final BedrockGuiActorContext gui = BedrockGuiActorContext.frame(state);
        // GUI frames keep their selection in the GUI context, never in the appearance, so an
        // inventory preview cannot overwrite the cache of the in-world render.
        if (gui != null && gui.selection() != null) return gui.selection();

        if (gui == null && appearance.serverSelection != null && appearance.selectionAge == state.ageInTicks
                && appearance.selectionActor == actorState && appearance.selectionEmoting == emoting) {
            return appearance.serverSelection;
        }
        try {
            // sampledState and sampledAge are set by PendingPose.finish, so this shortcut needs
            // the pose to have been finished for the same render state object first.
            if (gui == null && !emoting && appearance.serverActor != null
                    && appearance.sampledState == state && appearance.sampledAge == state.ageInTicks) {
                return cacheSelection(appearance, actorState, emoting, state,
                        appearance.serverActor.renderControllers(appearance.serverControllers));
            }
            final Map<String, Object> queries = new HashMap<>();
            queries.put("is_emoting", emoting);
            queries.put("mark_variant", actorState == null ? 0 : actorState.markVariant());
            queries.put("variant", actorState == null ? 0 : actorState.variant());
            queries.put("is_sneaking", state.isCrouching);
            queries.put("is_gliding", state.isFallFlying);
            queries.put("is_swimming", state.isVisuallySwimming);
            queries.put("is_riding", state.isPassenger);
            queries.put("is_alive", true);
            queries.put("target_x_rotation", state.xRot);
            queries.put("head_x_rotation", BedrockPlayerQueries.headPitch(state.xRot));
            // targetYaw wraps the yaw and clamps it to plus or minus 85 degrees; GUI frames use
            // the context's yaw instead.
            queries.put("target_y_rotation", gui == null ? targetYaw(state.yRot) : gui.yaw());
            queries.put("modified_move_speed", state.walkAnimationSpeed);
            queries.put("modified_distance_moved", state.walkAnimationPos);
            if (gui != null) queries.put("is_in_ui", true);
            // Time in seconds is ageInTicks / 20, e.g. 100 ticks gives 5.0.
            final BedrockPlayerControllers.Selection selection = appearance.serverControllers.select(
                    state.ageInTicks / 20F,
                    actorState == null ? Map.of() : actorState.properties(),
                    queries,
                    Map.of(
                            "is_first_person", 0F,
                            "is_paperdoll", 0F,
                            "map_face_icon", 0F,
                            "attack_time", state.swingAnimation,
                            "player_x_rotation", state.xRot,
                            "player_y_rotation", gui == null ? state.yRot : gui.yaw(),
                            "gliding_speed_value", Math.max(1F, state.speedValue)
                    ),
                    Map.of(),
                    true
            );
            if (gui != null) {
                gui.selection(selection);
                return selection;
            }
            appearance.serverSelection = selection;
            appearance.selectionAge = state.ageInTicks;
            appearance.selectionActor = actorState;
            appearance.selectionEmoting = emoting;
            return appearance.serverSelection;
        } catch (IOException | RuntimeException e) {
            // controllerError keeps a broken controller from logging every frame. Only
            // releaseServerTextures resets it, when server state changes.
            if (!appearance.controllerError) {
                LOGGER.warn("Could not evaluate the server's player render controllers", e);
            }
            appearance.controllerError = true;
            return null;
        }
    }

    /**
     * Stores a selection together with the four values serverSelection compares for its next cache
     * hit, and returns it.
     */
    private static BedrockPlayerControllers.Selection cacheSelection(
            final Appearance appearance,
            final NativeActorMessage.Snapshot actorState,
            final boolean emoting,
            final AvatarRenderState state,
            final BedrockPlayerControllers.Selection selection
    ) {
        appearance.serverSelection = selection;
        appearance.selectionAge = state.ageInTicks;
        appearance.selectionActor = actorState;
        appearance.selectionEmoting = emoting;
        return selection;
    }

    /**
     * With no server selection the body is visible. Otherwise the selection must show the body and
     * no costume draw may replace it. The nested costumes call evaluates the selection again,
     * which normally hits the cache just filled.
     */
    public static boolean serverBodyVisible(final AvatarRenderState state) {
        final BedrockPlayerControllers.Selection selection = serverSelection(state);
        return selection == null || selection.bodyVisible() && costumes(state).stream().noneMatch(CostumeSurface::replacesBody);
    }

    /**
     * Resolves each selected controller surface into costume draws. A surface that only draws the
     * native body under a single wildcard material is skipped, unless that material is masked,
     * because normal body rendering already covers it. Humanoid custom geometry names use the
     * player's own geometry; other names come from the server pack models. A surface is added only
     * when all its material groups resolve, and for native-body surfaces every animated skin layer
     * too. Partial results are dropped.
     */
    static List<CostumeSurface> costumes(final AvatarRenderState state) {
        final BedrockPlayerControllers.Selection selection = serverSelection(state);
        final Appearance appearance = appearance(state.skin);
        if (selection == null || appearance == null) return List.of();
        final List<CostumeSurface> surfaces = new ArrayList<>();
        final Set<CostumeKey> materials = new HashSet<>();
        for (final BedrockPlayerControllers.Surface surface : selection.surfaces()) {
            final BedrockActorMaterialDefinitions.Material global = appearance.serverMaterials
                    .material(surface.materials().getOrDefault("*", "")).orElse(null);
            if (surface.nativeBody() && surface.materials().keySet().equals(Set.of("*"))
                    && (global == null || !global.masked())) continue;
            final boolean nativeBody = surface.geometry().equals("geometry.humanoid.custom")
                    || surface.geometry().equals("geometry.humanoid.customSlim");
            final Geometry skinGeometry = nativeBody ? geometry(appearance, true) : null;
            final BedrockGeometryModel geometry = skinGeometry != null ? null
                    : appearance.serverPacks.getModels().entityModels().get(surface.geometry());
            if (geometry == null && skinGeometry == null) {
                unresolvedCostume(appearance, "geometry", surface.geometry());
                continue;
            }
            final List<CostumeSurface> selected = new ArrayList<>();
            boolean complete = costumeDraws(appearance, surface, surface.geometry(),
                    geometry == null ? skinGeometry.model() : geometry,
                    geometry == null ? skinGeometry.meshes() : Map.of(), null, selected, materials);
            if (complete && surface.nativeBody()) {
                for (final AnimatedSurface layer : appearance.surfaces) {
                    if (costumeDraws(appearance, surface, "skin:" + layer.texture(),
                            layer.geometry().model(), layer.geometry().meshes(), layer.texture(), selected, materials)) continue;
                    complete = false;
                    break;
                }
            }
            if (complete) surfaces.addAll(selected);
        }
        // After the pass, model and render type caches keep only entries used in this call.
        // Costumes that stopped being selected do not keep their models.
        appearance.costumeModels.values().retainAll(surfaces.stream().map(CostumeSurface::model).toList());
        appearance.costumeMaterials.keySet().retainAll(materials);
        return List.copyOf(surfaces);
    }

    /**
     * Appends one draw per material group of a geometry, caching a model per identity and bone
     * set. When a group has no material definition, native-body surfaces fail. Other surfaces use
     * their first texture with the surface's uv crop. They get a translucent render type when the
     * group's material name contains alphablend or transfluent, and cutout otherwise. Returns
     * false at the first unresolved item; entries already appended stay in draws, which is why
     * callers collect into a separate list.
     */
    private static boolean costumeDraws(
            final Appearance appearance,
            final BedrockPlayerControllers.Surface surface,
            final String identity,
            final BedrockGeometryModel geometry,
            final Map<String, JsonObject> meshes,
            final Identifier primary,
            final List<CostumeSurface> draws,
            final Set<CostumeKey> activeMaterials
    ) {
        final BedrockActorAnimation.Visibility visibility = costumeVisibility(surface);
        for (final Map.Entry<String, Set<String>> group : BedrockGeometry.partitionMaterials(
                geometry, meshes, surface.materials()).entrySet()) {
            final BedrockActorMaterialDefinitions.Material material = appearance.serverMaterials.material(group.getKey()).orElse(null);
            final CostumeModelKey modelKey = new CostumeModelKey(identity, group.getValue());
            final BedrockPlayerCostumeModel model = appearance.costumeModels.computeIfAbsent(modelKey,
                    computedKey -> new BedrockPlayerCostumeModel(BedrockGeometry.playerModel(
                            geometry, appearance.slim, meshes, group.getValue())));
            if (material == null) {
                if (surface.nativeBody()) {
                    unresolvedCostume(appearance, "material", group.getKey());
                    return false;
                }
                final Identifier texture = costumeTexture(appearance, surface.textures().getFirst(), surface.uv());
                if (texture == null) {
                    unresolvedCostume(appearance, "texture", surface.textures().getFirst());
                    return false;
                }
                draws.add(new CostumeSurface(model, group.getKey().contains("alphablend") || group.getKey().contains("transfluent")
                        ? RenderTypes.entityTranslucent(texture)
                        : RenderTypes.entityCutout(texture), false, false, visibility));
                continue;
            }
            final List<Identifier> bindings = costumeTextures(appearance, surface, material);
            if (bindings == null) return false;
            final List<Identifier> textures = new ArrayList<>(bindings);
            // For a skin layer the layer's own animated texture replaces sampler 0, so the layer
            // is drawn with the surface's material but its own pixels.
            if (primary != null) textures.set(0, primary);
            final CostumeKey key = new CostumeKey(surface.controller(), modelKey);
            activeMaterials.add(key);
            draws.add(new CostumeSurface(model, costumeRenderType(appearance, key, List.copyOf(textures),
                    costumeMaterial(surface, material)),
                    surface.ignoreLighting(), surface.nativeBody(), visibility));
        }
        return true;
    }

    /**
     * The first costume's model is posed for this state and its player model is returned, so
     * equipment follows the costume. The fallback is returned when no costume is drawn.
     */
    static PlayerModel equipmentOwner(final AvatarRenderState state, final PlayerModel fallback) {
        final List<CostumeSurface> surfaces = costumes(state);
        if (surfaces.isEmpty()) return fallback;
        final CostumeSurface surface = surfaces.getFirst();
        surface.model().setupAnim(new BedrockPlayerCostumeModel.Draw(state, surface.visibility()));
        return surface.model().player();
    }

    /**
     * Warns once per kind and name for each appearance. The set is cleared with the other server
     * caches, so a new server state can warn again.
     */
    private static void unresolvedCostume(final Appearance appearance, final String kind, final String name) {
        if (appearance.unresolvedCostumes.add(kind + ":" + name)) {
            LOGGER.warn("Unresolved server player costume {}: {}", kind, name);
        }
    }

    /**
     * Render types are cached per controller and model key. They are rebuilt when the bound
     * textures, the material settings or the nether lighting flag differ from the cached entry.
     */
    private static RenderType costumeRenderType(
            final Appearance appearance,
            final CostumeKey key,
            final List<Identifier> textures,
            final SurfaceMaterial material
    ) {
        final boolean nether = BedrockActorRenderTypes.usesNetherLighting();
        CostumeRenderType cached = appearance.costumeMaterials.get(key);
        if (cached == null || !cached.textures().equals(textures) || !cached.material().equals(material)
                || cached.nether() != nether) {
            cached = new CostumeRenderType(textures, material, nether, BedrockActorRenderTypes.create(
                    textures, material.material(), material.ignoreLighting(), material.multiplier(), material.uv(), nether));
            appearance.costumeMaterials.put(key, cached);
        }
        return cached.renderType();
    }

    /**
     * Wraps a surface's part visibility rules as one controller entry of an enabled Visibility.
     */
    private static BedrockActorAnimation.Visibility costumeVisibility(final BedrockPlayerControllers.Surface surface) {
        return new BedrockActorAnimation.Visibility(true, List.of(surface.visibility().stream()
                .map(rule -> new BedrockActorAnimation.PartVisibility(rule.compiled(), rule.visible())).toList()));
    }

    /**
     * The surface's uv offset and scale become a transform only when the material declares uv
     * animation; otherwise the identity transform is used.
     */
    private static SurfaceMaterial costumeMaterial(
            final BedrockPlayerControllers.Surface surface,
            final BedrockActorMaterialDefinitions.Material material
    ) {
        final BedrockPlayerControllers.Uv uv = surface.uv();
        return new SurfaceMaterial(material, surface.ignoreLighting(), surface.lightMultiplier(),
                material.uvAnimation() ? new BedrockActorUvTransform(uv.offsetX(), uv.offsetY(), uv.scaleX(), uv.scaleY())
                        : BedrockActorUvTransform.IDENTITY);
    }

    /**
     * Binds exactly as many textures as the material has samplers; the surface must list at least
     * that many. Sampler 0 of a native-body surface is always the player's body texture. The
     * others are loaded from the packs uncropped. Any missing texture logs and returns null, so
     * the whole draw is skipped.
     */
    private static List<Identifier> costumeTextures(
            final Appearance appearance,
            final BedrockPlayerControllers.Surface surface,
            final BedrockActorMaterialDefinitions.Material material
    ) {
        if (surface.textures().size() < material.textureCount()) {
            unresolvedCostume(appearance, "samplers", surface.controller());
            return null;
        }
        final List<Identifier> textures = new ArrayList<>();
        for (int index = 0; index < material.textureCount(); index++) {
            final String path = surface.textures().get(index);
            final Identifier texture = index == 0 && surface.nativeBody() ? appearance.bodyId
                    : costumeTexture(appearance, path, BedrockPlayerControllers.Uv.IDENTITY);
            if (texture == null) {
                unresolvedCostume(appearance, "texture", path);
                return null;
            }
            textures.add(texture);
        }
        return List.copyOf(textures);
    }

    /**
     * Loads a pack texture, cropped by a uv rectangle given as fractions, and caches it by path
     * plus uv. Packs are searched top to bottom. The first pack that has the name decides, and an
     * oversized image there ends the search with null. Example: a 64x32 image with offset (0.5, 0)
     * and scale (0.5, 1) crops x=32, y=0, 32x32. A crop reaching outside the image returns null
     * and is not cached, so it is tried again next time.
     */
    private static Identifier costumeTexture(
            final Appearance appearance,
            final String path,
            final BedrockPlayerControllers.Uv uv
    ) {
        final String key = path + ":" + uv;
        final Identifier cached = appearance.costumeTextures.get(key);
        if (cached != null) return cached;
        for (final ResourcePack pack : appearance.serverPacks.getPackStackTopToBottom()) {
            final Content.LazyImage resource = pack.content().getShortnameImage(path);
            if (resource == null) continue;
            final BufferedImage image = resource.getImage();
            if (!supportedImage(image)) return null;
            final int x = Math.round(uv.offsetX() * image.getWidth());
            final int y = Math.round(uv.offsetY() * image.getHeight());
            final int width = Math.round(uv.scaleX() * image.getWidth());
            final int height = Math.round(uv.scaleY() * image.getHeight());
            if (x < 0 || y < 0 || width < 1 || height < 1
                    || x + width > image.getWidth() || y + height > image.getHeight()) return null;
            // The id uses the body texture path with slashes replaced, plus the current cache
            // size, e.g. the third texture gets suffix 2. Ids therefore stay unique until
            // releaseServerTextures clears the cache.
            final Identifier id = Identifier.fromNamespaceAndPath("viafabricplus-bedrock",
                    "costumes/" + appearance.bodyId.getPath().replace('/', '_') + "/" + appearance.costumeTextures.size());
            register(id, image.getSubimage(x, y, width, height));
            appearance.costumeTextures.put(key, id);
            return id;
        }
        return null;
    }

    /**
     * One costume draw. replacesBody is true only for material-defined draws of native-body
     * surfaces, which serverBodyVisible uses to hide the plain body.
     */
    record CostumeSurface(BedrockPlayerCostumeModel model, RenderType renderType, boolean ignoreLighting,
                          boolean replacesBody, BedrockActorAnimation.Visibility visibility) {
    }

    /**
     * Identity of a costume model: geometry name, or "skin:" plus layer texture, together with the
     * bones of one material group.
     */
    private record CostumeModelKey(String geometry, Set<String> bones) {
    }

    /**
     * Cache key for costume render types: controller name plus model key.
     */
    private record CostumeKey(String controller, CostumeModelKey model) {
    }

    /**
     * Cached render type with the inputs it was built from, so costumeRenderType can tell when it
     * is stale.
     */
    private record CostumeRenderType(List<Identifier> textures, SurfaceMaterial material, boolean nether, RenderType renderType) {
    }

    /**
     * Returns the skin's own geometry when it has one. Otherwise, only when animated is true, it
     * returns the standard humanoid geometry, built once per appearance. It is null for a missing
     * appearance, or for a classic skin without geometry when not animated.
     */
    private static Geometry geometry(final Appearance appearance, final boolean animated) {
        if (appearance == null) return null;
        if (appearance.geometry != null) return appearance.geometry;
        if (!animated) return null;
        if (appearance.standardGeometry == null) appearance.standardGeometry = standardGeometry(appearance.slim);
        return appearance.standardGeometry;
    }

    /**
     * Picks geometry.humanoid.custom or geometry.humanoid.customSlim from the vanilla skin
     * geometry definitions. It has no meshes or animated surfaces, and is null if the name is
     * absent.
     */
    static Geometry standardGeometry(final boolean slim) {
        final JsonObject definitions = BedrockVanillaSkins.geometry();
        final String name = "geometry.humanoid.custom" + (slim ? "Slim" : "");
        final BedrockGeometryModel model = BedrockGeometryModel.fromJson(definitions).stream()
                .filter(value -> value.getIdentifier().equals(name)).findFirst().orElse(null);
        return model == null ? null : new Geometry(model, Map.of(), List.of(), BedrockModelLocators.read(definitions, name));
    }

    /**
     * The server actor playback, when loaded, takes precedence over the classic body animations.
     */
    private static BedrockActorAnimation.Playback actor(final Appearance appearance) {
        if (appearance != null && appearance.serverActor != null) return appearance.serverActor;
        return appearance == null ? null : appearance.animations.body();
    }

    /**
     * Visibility of the actor's bones for this player. In a GUI context the playback is routed
     * through the context. UNSPECIFIED is returned when there is no playback.
     */
    public static BedrockActorAnimation.Visibility bodyVisibility(final UUID uuid) {
        final BedrockGuiActorContext gui = BedrockGuiActorContext.current();
        final BedrockActorAnimation.Playback playback = gui == null
                ? actor(APPEARANCES.get(uuid))
                : gui.playback(actor(APPEARANCES.get(uuid)));
        return playback == null ? BedrockActorAnimation.Visibility.UNSPECIFIED : playback.visibility();
    }

    /**
     * First-person playback derived from the current actor; the always-use-Java-hand setting is
     * passed through.
     */
    private static BedrockActorAnimation.Playback firstPersonActor(final Appearance appearance) {
        return appearance == null ? null : appearance.animations.firstPerson(
                actor(appearance), ViaFabricPlusBedrock.impl().settings().alwaysUseJavaHand().isActive());
    }

    /**
     * Builds actor queries for the entity and samples a full pose in one call.
     */
    public static Map<String, BedrockBoneAnimation.Transform> pose(final Avatar entity, final AvatarRenderState state, final float partialTick) {
        return pose(entity, state, partialTick, actorQueries(entity, state, partialTick));
    }

    /**
     * Runs prepare, sample and finish back to back. Callers that need the steps apart use
     * preparePose and PendingPose directly.
     */
    public static Map<String, BedrockBoneAnimation.Transform> pose(
            final Avatar entity,
            final AvatarRenderState state,
            final float partialTick,
            final Map<String, Object> actorQueries
    ) {
        final PendingPose pose = preparePose(entity, state, partialTick, actorQueries);
        pose.sample();
        return pose.finish();
    }

    /**
     * Prepares the third-person pose of a player. In a GUI context the pose is computed at once by
     * guiPose. Otherwise emotes are sampled first, and if one is playing or yields bones, that
     * pose wins and its effects play right away. With no actor playback the pose is empty.
     * Otherwise a PendingPose is returned with the time since installation in seconds, e.g. 2.5e9
     * ns gives 2.5. Sound and particle events are enabled only while the game is not paused.
     */
    public static PendingPose preparePose(
            final Avatar entity,
            final AvatarRenderState state,
            final float partialTick,
            final Map<String, Object> actorQueries
    ) {
        final Appearance appearance = APPEARANCES.get(entity.getUUID());
        final BedrockGuiActorContext gui = BedrockGuiActorContext.current();
        if (gui != null) return new PendingPose(guiPose(gui, appearance, entity, state, partialTick));
        final BedrockActorAnimation.Playback actor = actor(appearance);
        final List<BedrockActorAnimation.SoundCue> sounds = new ArrayList<>();
        final List<BedrockActorAnimation.ParticleCue> particles = new ArrayList<>();
        final boolean eventsEnabled = !Minecraft.getInstance().isPaused();
        final Geometry geometry = geometry(appearance, true);
        final Map<String, Object> queries = BedrockQueryLayer.of(
                actorQueries, geometry == null ? Map.of() : geometry.queries());
        if (appearance != null) {
            // Saved for particleAttachment, which samples attached particles later with the same
            // queries.
            appearance.particleQueries = queries;
        }
        final Map<String, BedrockBoneAnimation.Transform> emote = BedrockEmotePlayback.sample(entity.getUUID(), entity.position(), queries,
                eventsEnabled, sound -> {
                    if (actor != null) {
                        final BedrockActorAnimation.SoundCue cue = actor.soundCue(sound);
                        if (cue != null) sounds.add(cue);
                    }
                }, particle -> {
                    if (actor != null) {
                        final BedrockActorAnimation.ParticleCue cue = actor.particleCue(particle);
                        if (cue != null) particles.add(cue);
                    }
                });
        if (BedrockEmotePlayback.playing(entity.getUUID()) || !emote.isEmpty()) {
            playEffects(appearance, entity, state, emote, sounds, particles);
            return new PendingPose(emote);
        }
        if (actor == null) return new PendingPose(Map.of());
        // Animation commands from the native actor state must reach the playback before it is
        // sampled.
        actor.commands(BedrockActorState.animations(entity.getUUID()));
        final BedrockActorAnimation.Frame frame = new BedrockActorAnimation.Frame(queries, actorVariables(entity, state, false));
        return new PendingPose(appearance, actor, entity, state, (System.nanoTime() - appearance.started) / 1_000_000_000F,
                frame.withParentSetup(BedrockPlayerAttachables.parentSetup(entity, state, frame, false, null, null)),
                eventsEnabled, sounds, particles);
    }

    /**
     * A pose split into sample and finish so the caller controls when sampling happens. The
     * single-map constructor wraps a pose that is already done: sample does nothing and finish
     * returns it as is.
     */
    public static final class PendingPose {

        private final Appearance appearance;
        private final BedrockActorAnimation.Playback actor;
        private final Avatar entity;
        private final AvatarRenderState state;
        private final float time;
        private final BedrockActorAnimation.Frame frame;
        private final boolean eventsEnabled;
        private final List<BedrockActorAnimation.SoundCue> sounds;
        private final List<BedrockActorAnimation.ParticleCue> particles;
        private Map<String, BedrockBoneAnimation.Transform> pose;
        private RuntimeException failure;

        private BedrockPlayerControllers.Selection selection;

        PendingPose(final Map<String, BedrockBoneAnimation.Transform> pose) {
            this(null, null, null, null, 0F, null, false, null, null);
            this.pose = pose;
        }

        private PendingPose(
                final Appearance appearance,
                final BedrockActorAnimation.Playback actor,
                final Avatar entity,
                final AvatarRenderState state,
                final float time,
                final BedrockActorAnimation.Frame frame,
                final boolean eventsEnabled,
                final List<BedrockActorAnimation.SoundCue> sounds,
                final List<BedrockActorAnimation.ParticleCue> particles
        ) {
            this.appearance = appearance;
            this.actor = actor;
            this.entity = entity;
            this.state = state;
            this.time = time;
            this.frame = frame;
            this.eventsEnabled = eventsEnabled;
            this.sounds = sounds;
            this.particles = particles;
        }

        /**
         * Keeps a sampling failure instead of throwing, so finish rethrows it in the caller's
         * context. For the server actor it also reads render controllers from the freshly sampled
         * state, which serverSelection can then reuse.
         */
        public void sample() {
            if (this.actor == null) return;
            try {
                this.pose = this.actor.sample(this.time, this.frame, this.eventsEnabled, this.sounds::add, this.particles::add);
            } catch (final RuntimeException failure) {
                this.failure = failure;
                return;
            }
            if (this.appearance.serverActor == this.actor && this.appearance.serverControllers != null) {
                try {
                    this.selection = this.actor.renderControllers(this.appearance.serverControllers);
                } catch (IOException | RuntimeException ignored) {
                    // The selection is optional; serverSelection evaluates the controllers itself.
                }
            }
        }

        /**
         * Rethrows any sampling failure, then records this state and age as sampled. The selection
         * is cached only when the state's skin still maps to this appearance and no emote is
         * running. It then hands actor variables to attachables and plays the collected sounds and
         * particles.
         */
        public Map<String, BedrockBoneAnimation.Transform> finish() {
            if (this.failure != null) throw this.failure;
            if (this.actor == null) return this.pose;
            this.appearance.sampledState = this.state;
            this.appearance.sampledAge = this.state.ageInTicks;
            if (this.selection != null && BedrockPlayerSkins.appearance(this.state.skin) == this.appearance) {
                final UUID uuid = BedrockPlayerSkins.PLAYER_BY_TEXTURE.get(this.appearance.bodyId);
                final NativeActorMessage.Snapshot actorState = BedrockActorState.state(uuid);
                final boolean emoting = BedrockActorQueries.isEmoting(uuid, actorState);
                if (!emoting) {
                    BedrockPlayerSkins.cacheSelection(this.appearance, actorState, false, this.state, this.selection);
                }
            }
            BedrockPlayerAttachables.ownerVariables(this.entity, this.actor.variables());
            BedrockPlayerSkins.playEffects(this.appearance, this.entity, this.state, this.pose, this.sounds, this.particles);
            return this.pose;
        }
    }

    /**
     * GUI version of preparePose. Queries gain is_in_ui and the geometry queries, which overwrite
     * same-named actor queries. Emotes come from the GUI context's own emote, and the time is
     * gui.seconds(). Sounds and particles go to the GUI context rather than the world.
     */
    private static Map<String, BedrockBoneAnimation.Transform> guiPose(
            final BedrockGuiActorContext gui,
            final Appearance appearance,
            final Avatar entity,
            final AvatarRenderState state,
            final float partialTick
    ) {
        final BedrockActorAnimation.Playback actor = gui.playback(actor(appearance));
        final HashMap<String, Object> queries = new HashMap<>(actorQueries(entity, state, partialTick));
        queries.put("is_in_ui", true);
        final Geometry geometry = geometry(appearance, true);
        if (geometry != null) queries.putAll(geometry.queries());
        final Map<String, BedrockBoneAnimation.Transform> emote = gui.emote().sample(entity.getUUID(), queries, sound -> {
            if (actor != null) {
                final BedrockActorAnimation.SoundCue cue = actor.soundCue(sound);
                if (cue != null) gui.sound(cue);
            }
        }, particle -> {
            if (actor != null) {
                final BedrockActorAnimation.ParticleCue cue = actor.particleCue(particle);
                if (cue != null) gui.particle(cue);
            }
        });
        if (BedrockEmotePlayback.playing(entity.getUUID()) || !emote.isEmpty()) return emote;
        if (actor == null) return Map.of();
        actor.commands(BedrockActorState.animations(entity.getUUID()));
        final BedrockActorAnimation.Frame frame = new BedrockActorAnimation.Frame(queries, actorVariables(entity, state, false));
        return actor.sample(gui.seconds(), frame.withParentSetup(BedrockPlayerAttachables.parentSetup(entity, state, frame, false, null, null)), true,
                gui::sound, gui::particle);
    }

    /**
     * Haste shortens the swing by 1 + amplifier ticks. Otherwise mining fatigue lengthens it by 2
     * * (1 + amplifier). A negative amplifier means the effect is absent, and haste is checked
     * first. Examples: base 6 with Haste II (amplifier 1) gives 4; base 6 with Mining Fatigue I
     * (amplifier 0) gives 8.
     */
    static int modifiedSwingTicks(final int baseTicks, final int digSpeedAmplifier, final int fatigueAmplifier) {
        if (digSpeedAmplifier >= 0) return baseTicks - (1 + digSpeedAmplifier);
        if (fatigueAmplifier >= 0) return baseTicks + (1 + fatigueAmplifier) * 2;
        return baseTicks;
    }

    /**
     * Variables shared by the third- and first-person samples: item-use variables first, then
     * swing, rotations, held-hand flags and swim amounts. bob_animation defaults to 1 and is
     * overwritten by the first-person path.
     */
    private static Map<String, Float> actorVariables(final Avatar entity, final AvatarRenderState state, final boolean firstPerson) {
        final Map<String, Float> variables = new HashMap<>();
        final ItemStack useItem = entity.getUseItem();
        final ItemStack carriedItem = entity.getMainHandItem();
        variables.putAll(new BedrockItemAnimation.Use(
                item(useItem, entity), item(carriedItem, entity),
                remainingUseTicks(entity), action(carriedItem.getUseAnimation())
        ).variables());
        variables.put("attack_time", state.swingAnimation);
        variables.put("player_x_rotation", state.xRot);
        variables.put("player_y_rotation", BedrockGuiActorContext.current() == null ? state.yRot : BedrockGuiActorContext.current().yaw());
        variables.put("gliding_speed_value", Math.max(1F, state.speedValue));
        variables.put("is_holding_right", state.rightHandItemStack == null || state.rightHandItemStack.isEmpty() ? 0F : 1F);
        variables.put("is_holding_left", state.leftHandItemStack == null || state.leftHandItemStack.isEmpty() ? 0F : 1F);
        variables.put("swim_amount", state.swimAmount);
        variables.put("leftarmswim_amount", state.swimAmount);
        variables.put("rightarmswim_amount", state.swimAmount);
        variables.put("bob_animation", 1F);
        variables.put("is_first_person", firstPerson ? 1F : 0F);
        variables.put("is_paperdoll", 0F);
        variables.put("map_face_icon", 0F);
        return variables;
    }

    /**
     * Publishes a first-person frame only for the duration of the submission. The previous frame
     * is restored even when building the frame or the submission throws, so a nested call leaves
     * the outer frame in place.
     */
    public static void submitFirstPerson(
            final float partialTick,
            final AvatarRenderState state,
            final net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState items,
            final Runnable submission
    ) {
        final FirstPersonFrame previous = firstPersonFrame;
        try {
            firstPersonFrame = firstPersonFrame(state, items, partialTick);
            submission.run();
        } finally {
            firstPersonFrame = previous;
        }
    }

    /**
     * Pose sample prepared ahead of submission. The next firstPersonFrame consumes and clears it
     * whether or not it matches.
     */
    private static FirstPersonSample presampledFirstPerson;

    /**
     * Resets any earlier presample, then prepares a first-person sample when the local player uses
     * the native renderer. It returns the Runnable that performs the sampling, or null when
     * nothing native is drawn. firstPersonFrame uses the result only if it ran and its inputs
     * still match.
     */
    public static Runnable prepareFirstPerson(
            final AvatarRenderState state,
            final net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState items,
            final float partialTick
    ) {
        presampledFirstPerson = null;
        final LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || state == null || BedrockFirstPersonItemRendering.usesJavaRenderer(
                items.mainHandItem, items.offHandItem, player.getUseItem())) return null;
        final FirstPersonSample sample = firstPersonSample(player, state, items, partialTick);
        if (sample == null) return null;
        presampledFirstPerson = sample;
        return sample::run;
    }

    /**
     * Captures everything needed to sample the forked first-person playback once. run fills pose
     * or failure; matches tells firstPersonFrame whether the result can be reused.
     */
    private static final class FirstPersonSample implements Runnable {
        private final AvatarRenderState state;
        private final net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState items;
        private final float partialTick;
        private final Appearance appearance;
        private final BedrockActorAnimation.Playback actor;
        private final Geometry geometry;
        private final boolean viewBobbing;
        private final BedrockActorAnimation.Frame frame;
        private final BedrockActorAnimation.Frame input;
        private final float time;
        private Map<String, BedrockBoneAnimation.Transform> pose;
        private RuntimeException failure;

        private FirstPersonSample(
                final AvatarRenderState state,
                final net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState items,
                final float partialTick,
                final Appearance appearance,
                final Geometry geometry,
                final boolean viewBobbing,
                final BedrockActorAnimation.Frame frame,
                final BedrockActorAnimation.Frame input
        ) {
            this.state = state;
            this.items = items;
            this.partialTick = partialTick;
            this.appearance = appearance;
            this.actor = appearance.firstPersonActor;
            this.geometry = geometry;
            this.viewBobbing = viewBobbing;
            this.frame = frame;
            this.input = input;
            // Time is fixed when the sample is created, not when it runs.
            this.time = (System.nanoTime() - appearance.started) / 1_000_000_000F;
        }

        @Override
        public void run() {
            try {
                // Events are disabled here and no callbacks are given, so first-person sampling
                // plays no sounds or particles.
                this.pose = this.actor.sample(this.time, this.input, false, null, null);
            } catch (final RuntimeException error) {
                this.failure = error;
            }
        }

        private boolean matches(
                final AvatarRenderState state,
                final net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState items,
                final float partialTick
        ) {
            // All inputs are compared by identity or exact value. The fork must still be current,
            // because a replaced fork would make the pose stale.
            return this.pose != null && this.state == state && this.items == items
                    && this.partialTick == partialTick && this.appearance.firstPersonActor == this.actor;
        }
    }

    /**
     * Builds a first-person sample for the local player. firstPersonAppearance only returns an
     * appearance with a first-person playback, so a source exists. When that source changes, it is
     * forked so first-person sampling keeps state apart from the third-person playback. Queries
     * add is_first_person, is_spectator and geometry queries. bob_animation follows the view
     * bobbing option. Hand heights and items are bound as first-person input for this partial
     * tick.
     */
    private static FirstPersonSample firstPersonSample(
            final LocalPlayer player,
            final AvatarRenderState state,
            final net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState items,
            final float partialTick
    ) {
        final Appearance appearance = firstPersonAppearance(state);
        if (appearance == null) return null;
        final BedrockActorAnimation.Playback source = firstPersonActor(appearance);
        if (appearance.firstPersonSource != source) {
            appearance.firstPersonSource = source;
            appearance.firstPersonActor = source.fork();
        }
        final Map<String, Object> firstPerson = new HashMap<>();
        firstPerson.put("is_first_person", true);
        firstPerson.put("is_spectator", state.isSpectator);
        final Geometry geometry = geometry(appearance, true);
        if (geometry != null) firstPerson.putAll(geometry.queries());
        final Map<String, Object> queries = BedrockQueryLayer.owning(
                actorQueries(player, state, partialTick), firstPerson);
        final boolean viewBobbing = Minecraft.getInstance().options.bobView().get();
        final Map<String, Float> variables = actorVariables(player, state, true);
        variables.put("bob_animation", viewBobbing ? 1F : 0F);
        final BedrockActorAnimation.Frame frame = BedrockFirstPersonInput.bind(new BedrockActorAnimation.Frame(
                queries, variables, Map.of("is_first_person", 1)
        ), itemAnimation(player, items.mainHandItem, items.offHandItem),
                items.oldMainHandHeight, items.mainHandHeight,
                items.oldOffHandHeight, items.offHandHeight, partialTick);
        appearance.firstPersonActor.commands(BedrockActorState.animations(player.getUUID()));
        return new FirstPersonSample(state, items, partialTick, appearance, geometry, viewBobbing, frame,
                frame.withParentSetup(BedrockPlayerAttachables.parentSetup(
                        player, state, frame, true, items.mainHandItem, items.offHandItem)));
    }

    /**
     * Builds the frame that submitFirstPersonActor and the query methods read. A matching
     * presample is used; otherwise the sample runs here, and any failure is rethrown. Camera
     * rotation is sampled only with view bobbing. Server costumes replace the skin models when
     * they resolve. The skin models (body plus animated layers) are built once per appearance.
     * Drawing needs a visible player, specified visibility and at least one surface. The root
     * matrix uses eye height 1.62001 and player scale / 16.
     */
    private static FirstPersonFrame firstPersonFrame(
            final AvatarRenderState state,
            final net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState items,
            final float partialTick
    ) {
        final LocalPlayer player = Minecraft.getInstance().player;
        final FirstPersonSample presampled = presampledFirstPerson;
        presampledFirstPerson = null;
        if (player == null || BedrockFirstPersonItemRendering.usesJavaRenderer(items.mainHandItem, items.offHandItem, player.getUseItem())) return null;
        final FirstPersonSample sample;
        if (presampled != null && presampled.matches(state, items, partialTick)) sample = presampled;
        else {
            sample = firstPersonSample(player, state, items, partialTick);
            if (sample == null) return null;
            sample.run();
        }
        if (sample.failure != null) throw sample.failure;
        final Appearance appearance = sample.appearance;
        final Geometry geometry = sample.geometry;
        final boolean viewBobbing = sample.viewBobbing;
        final BedrockActorAnimation.Frame frame = sample.frame;
        final Map<String, BedrockBoneAnimation.Transform> pose = sample.pose;
        final BedrockFirstPersonCamera.Rotation camera = viewBobbing
                ? appearance.firstPersonCamera.sample(player.xRotO, player.getXRot(), player.yRotO,
                player.getYRot(), partialTick, System.nanoTime() / 1_000_000_000D)
                : BedrockFirstPersonCamera.Rotation.ZERO;
        final BedrockBoneAnimation.Vector scale = appearance.firstPersonActor.scale();
        final NativeActorMessage.Snapshot nativeState = BedrockActorState.state(player.getUUID());
        // Costume surfaces are posed inside firstPersonDraws, which is why only the skin models
        // are posed below.
        final HandSelection selection = appearance.serverControllers == null
                ? null : firstPersonCostumes(appearance, pose);
        final BedrockActorAnimation.Visibility visibility = selection == null
                ? appearance.firstPersonActor.visibility() : selection.visibility();
        if (geometry != null && appearance.firstPersonModels == null) {
            final List<FirstPersonSurface> surfaces = new ArrayList<>();
            surfaces.add(new FirstPersonSurface(BedrockGeometry.animatedModel(
                    geometry.model(), geometry.meshes()), List.of(appearance.bodyId)));
            for (final AnimatedSurface surface : appearance.surfaces) {
                surfaces.add(new FirstPersonSurface(BedrockGeometry.animatedModel(surface.geometry().model(),
                        surface.geometry().meshes()), List.of(surface.texture())));
            }
            appearance.firstPersonModels = List.copyOf(surfaces);
        }
        final List<FirstPersonSurface> draws = selection == null ? appearance.firstPersonModels : selection.surfaces();
        // Even when nothing is drawn, the frame is returned with empty surfaces, so camera
        // rotation and hand visibility still come from it.
        final boolean nativeDrawing = !state.isInvisible && visibility.specified() && draws != null && !draws.isEmpty();
        if (nativeDrawing && selection == null) {
            for (final FirstPersonSurface surface : draws) {
                surface.model.pose(pose);
                surface.model.visibility(visibility);
            }
        }
        final List<BedrockPlayerAttachables.Surface> attachables = nativeDrawing
                ? BedrockPlayerAttachables.firstPerson(player, state, partialTick, items.mainHandItem, items.offHandItem, frame, appearance.firstPersonActor.variables())
                : List.of();
        return new FirstPersonFrame(appearance.bodyId, visibility, camera,
                nativeDrawing ? draws : List.of(), attachables,
                nativeDrawing ? BedrockFirstPersonActor.root(
                1.62001F, player.getScale() / 16F, new Vector3f(scale.x(), scale.y(), scale.z()), false,
                BedrockFirstPersonActor.global(player.deathTime, partialTick,
                        nativeState == null ? "" : nativeState.name(), player.getBbHeight())) : null);
    }

    /**
     * First-person version of costumes, but all or nothing. Any unresolved geometry, material or
     * texture, or an evaluation error, returns null and the plain skin models are drawn instead.
     * The visibility holds one controller entry per selected surface. The finally block trims the
     * cache to keys touched in this call, even on failure.
     */
    private static HandSelection firstPersonCostumes(
            final Appearance appearance,
            final Map<String, BedrockBoneAnimation.Transform> pose
    ) {
        final List<FirstPersonSurface> draws = new ArrayList<>();
        final Set<FirstPersonCostumeKey> active = new HashSet<>();
        final List<List<BedrockActorAnimation.PartVisibility>> controllers = new ArrayList<>();
        try {
            final BedrockPlayerControllers.Selection selection = appearance.firstPersonActor
                    .renderControllers(appearance.serverControllers);
            for (final BedrockPlayerControllers.Surface surface : selection.surfaces()) {
                final BedrockActorAnimation.Visibility visibility = costumeVisibility(surface);
                controllers.add(visibility.controllers().getFirst());
                final boolean skinModel = surface.geometry().equals("geometry.humanoid.custom")
                        || surface.geometry().equals("geometry.humanoid.customSlim");
                final Geometry original = skinModel ? geometry(appearance, true) : null;
                final BedrockGeometryModel geometry = original != null ? null
                        : appearance.serverPacks.getModels().entityModels().get(surface.geometry());
                if (geometry == null && original == null) {
                    unresolvedCostume(appearance, "geometry", surface.geometry());
                    return null;
                }
                if (!firstPersonDraws(appearance, surface, surface.geometry(),
                        geometry == null ? original.model() : geometry,
                        geometry == null ? original.meshes() : Map.of(), null,
                        pose, visibility, draws, active)) return null;
                if (surface.nativeBody()) for (final AnimatedSurface layer : appearance.surfaces) {
                    if (firstPersonDraws(appearance, surface, "skin:" + layer.texture(),
                            layer.geometry().model(), layer.geometry().meshes(),
                            layer.texture(), pose, visibility, draws, active)) continue;
                    return null;
                }
            }
        } catch (IOException | RuntimeException invalid) {
            if (!appearance.controllerError) {
                LOGGER.warn("Could not evaluate first-person player render controllers", invalid);
            }
            appearance.controllerError = true;
            return null;
        } finally {
            appearance.firstPersonCostumes.keySet().retainAll(active);
        }
        return new HandSelection(List.copyOf(draws),
                new BedrockActorAnimation.Visibility(true, List.copyOf(controllers)));
    }

    /**
     * Poses and appends one first-person draw per material group. Every group needs a material
     * definition here; there is no single-texture fallback as in costumeDraws. The key includes
     * the bound textures, so changed bindings produce a new model rather than mutating a cached
     * one.
     */
    private static boolean firstPersonDraws(
            final Appearance appearance,
            final BedrockPlayerControllers.Surface surface,
            final String identity,
            final BedrockGeometryModel geometry,
            final Map<String, JsonObject> meshes,
            final Identifier primary,
            final Map<String, BedrockBoneAnimation.Transform> pose,
            final BedrockActorAnimation.Visibility visibility,
            final List<FirstPersonSurface> draws,
            final Set<FirstPersonCostumeKey> active
    ) {
        for (final Map.Entry<String, Set<String>> group : BedrockGeometry.partitionMaterials(
                geometry, meshes, surface.materials()).entrySet()) {
            final BedrockActorMaterialDefinitions.Material material = appearance.serverMaterials
                    .material(group.getKey()).orElse(null);
            if (material == null) {
                unresolvedCostume(appearance, "material", group.getKey());
                return false;
            }
            final List<Identifier> bindings = costumeTextures(appearance, surface, material);
            if (bindings == null) return false;
            final List<Identifier> textures = new ArrayList<>(bindings);
            if (primary != null) textures.set(0, primary);
            final FirstPersonCostumeKey key = new FirstPersonCostumeKey(
                    surface.controller(), identity, List.copyOf(textures), group.getValue());
            active.add(key);
            final FirstPersonSurface draw = appearance.firstPersonCostumes.computeIfAbsent(key,
                    computedKey -> new FirstPersonSurface(BedrockGeometry.animatedModel(
                            geometry, meshes, group.getValue()), List.copyOf(textures)));
            prepareFirstPerson(draw, pose, visibility, costumeMaterial(surface, material));
            draws.add(draw);
        }
        return true;
    }

    /**
     * Applies pose, visibility and material to a surface. A changed material clears its cached
     * render types.
     */
    private static void prepareFirstPerson(
            final FirstPersonSurface surface,
            final Map<String, BedrockBoneAnimation.Transform> pose,
            final BedrockActorAnimation.Visibility visibility,
            final SurfaceMaterial material
    ) {
        surface.model.pose(pose);
        surface.model.visibility(visibility);
        surface.material(material);
    }

    /**
     * Cache key for first-person costume models: controller, geometry identity, bound textures and
     * bone set.
     */
    private record FirstPersonCostumeKey(
            String controller,
            String geometry,
            List<Identifier> textures,
            Set<String> bones
    ) {
    }

    /**
     * Resolved first-person costume draws with their combined visibility.
     */
    private record HandSelection(
            List<FirstPersonSurface> surfaces,
            BedrockActorAnimation.Visibility visibility
    ) {
    }

    /**
     * Draws the current frame's surfaces under its root matrix. The first surface uses order 0 and
     * the rest order 1. Attachables are deformed with the first surface's bone matrices. It does
     * nothing without a frame or surfaces, and the pose stack is popped even if a submission
     * throws.
     */
    public static void submitFirstPersonActor(final PoseStack poses, final SubmitNodeCollector collector, final int packedLight) {
        final FirstPersonFrame frame = firstPersonFrame;
        if (frame == null || frame.surfaces.isEmpty()) return;
        poses.pushPose();
        try {
            poses.mulPose(frame.root);
            for (int i = 0; i < frame.surfaces.size(); i++) {
                final FirstPersonSurface surface = frame.surfaces.get(i);
                collector.order(i == 0 ? 0 : 1).submitModelPart(surface.model.model().root(), poses, surface.material(),
                        BedrockActorRenderTypes.lightCoords(packedLight, surface.material.ignoreLighting()),
                        OverlayTexture.NO_OVERLAY, null);
            }
            final BedrockAnimatedModel owner = frame.surfaces.getFirst().model;
            for (final BedrockPlayerAttachables.Surface surface : frame.attachables) {
                collector.order(1).submitModel(surface.model(), new BedrockPlayerAttachables.Draw(
                        owner.deformations(), owner.boneMatrices(), surface.bindings(), surface.selection(), surface.pose()),
                        poses, surface.renderType(), BedrockActorRenderTypes.lightCoords(
                                packedLight, surface.selection().ignoreLighting()), OverlayTexture.NO_OVERLAY, 0);
            }
        } finally {
            poses.popPose();
        }
    }

    /**
     * Reports whether an attachable for that hand's equipment slot is part of the current frame;
     * false outside a frame or when no surfaces are drawn.
     */
    public static boolean firstPersonItemSubmitted(final InteractionHand hand) {
        if (firstPersonFrame == null || firstPersonFrame.surfaces.isEmpty()) return false;
        final EquipmentSlot slot = hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
        return firstPersonFrame.attachables.stream().anyMatch(surface -> surface.slot() == slot);
    }

    public static boolean firstPersonActorSubmitted() {
        return firstPersonFrame != null && !firstPersonFrame.surfaces.isEmpty();
    }

    /**
     * Pitch or yaw from the frame's camera rotation, or the caller's fallback when no frame is
     * active.
     */
    public static float firstPersonRotation(final boolean pitch, final float fallback) {
        final FirstPersonFrame frame = firstPersonFrame;
        if (frame == null) return fallback;
        return pitch ? frame.camera.pitch() : frame.camera.yaw();
    }

    /**
     * Applies the Bedrock walking view-bob matrix when the local player provides a walking
     * animation and has a native first-person appearance. Otherwise the pose stack is untouched
     * and false is returned.
     */
    public static boolean firstPersonBobbing(final AvatarRenderState state, final PoseStack poses, final float partialTick) {
        if (!(Minecraft.getInstance().player instanceof BedrockWalkingAnimation.Provider walking)
                || firstPersonAppearance(state) == null) return false;
        final BedrockWalkingAnimation animation = walking.bedrockWalkingAnimation();
        poses.mulPose(animation.viewBobbing.matrix(animation.sample(partialTick), partialTick));
        return true;
    }

    /**
     * Near plane 0.025 and a Bedrock field of view from FOV effects, water fog, health and death
     * time. Null when the state is not the local player's native first-person appearance.
     */
    public static FirstPersonProjection firstPersonProjection(
            final AvatarRenderState state,
            final net.minecraft.world.level.material.FogType fog,
            final float partialTick
    ) {
        if (firstPersonAppearance(state) == null) return null;
        final Minecraft client = Minecraft.getInstance();
        final LocalPlayer player = client.player;
        final float fov = BedrockFirstPersonProjection.fieldOfView(
                client.options.fovEffectScale().get() > 0.0D,
                fog == net.minecraft.world.level.material.FogType.WATER,
                player.getHealth() > 0F, player.deathTime, partialTick);
        return new FirstPersonProjection(0.025F, fov);
    }

    public record FirstPersonProjection(float nearPlane, float fieldOfView) { }

    /**
     * True when the local player's held and used items do not need the Java renderer and a
     * first-person playback exists.
     */
    public static boolean hasNativeFirstPersonAppearance(final LocalPlayer player) {
        if (BedrockFirstPersonItemRendering.usesJavaRenderer(player.getMainHandItem(),
                player.getOffhandItem(), player.getUseItem())) return false;
        return firstPersonAppearance(player.getUUID()) != null;
    }

    /**
     * Only the local player's own render state qualifies, and only while its items do not need the
     * Java renderer.
     */
    private static Appearance firstPersonAppearance(final AvatarRenderState state) {
        final LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || state == null || state.id != player.getId()) return null;
        if (BedrockFirstPersonItemRendering.usesJavaRenderer(player.getMainHandItem(),
                player.getOffhandItem(), player.getUseItem())) return null;
        return firstPersonAppearance(player.getUUID());
    }

    /**
     * An appearance counts only when it yields a first-person playback.
     */
    private static Appearance firstPersonAppearance(final UUID uuid) {
        final Appearance appearance = APPEARANCES.get(uuid);
        return firstPersonActor(appearance) == null ? null : appearance;
    }

    /**
     * Arm and sleeve visibility for a first-person hand drawn with the given texture. When no
     * frame is active or the texture is not the frame's body, the arm is shown and the sleeve
     * follows hasSleeve. Otherwise both come from the frame's visibility, and the sleeve also
     * needs hasSleeve.
     */
    static HandVisibility firstPersonHand(final Identifier texture, final boolean right, final boolean hasSleeve) {
        final FirstPersonFrame frame = firstPersonFrame;
        if (frame == null || !frame.texture.equals(texture)) return new HandVisibility(true, hasSleeve);
        return new HandVisibility(frame.visibility.visible(right ? "rightArm" : "leftArm"),
                hasSleeve && frame.visibility.visible(right ? "rightSleeve" : "leftSleeve"));
    }

    record HandVisibility(boolean arm, boolean sleeve) {}

    /**
     * One first-person draw: an animated model with its bound textures. Render types are cached
     * per nether-lighting flag until the material changes.
     */
    private static final class FirstPersonSurface {
        private final BedrockAnimatedModel model;
        private final List<Identifier> textures;
        private final Map<Boolean, RenderType> materials = new HashMap<>();
        private SurfaceMaterial material = SurfaceMaterial.DEFAULT;

        private FirstPersonSurface(final BedrockAnimatedModel model, final List<Identifier> textures) {
            this.model = model;
            this.textures = List.copyOf(textures);
        }

        private void material(final SurfaceMaterial material) {
            if (!this.material.equals(material)) this.materials.clear();
            this.material = material;
        }

        private RenderType material() {
            return this.materials.computeIfAbsent(BedrockActorRenderTypes.usesNetherLighting(),
                    nether -> BedrockActorRenderTypes.create(this.textures, this.material.material(),
                            this.material.ignoreLighting(), this.material.multiplier(), this.material.uv(),
                            nether));
        }
    }

    /**
     * Material settings for a draw. DEFAULT, cutout with normal lighting, multiplier 1 and no uv
     * transform, is used for plain skin models.
     */
    private record SurfaceMaterial(
            BedrockActorMaterialDefinitions.Material material,
            boolean ignoreLighting,
            float multiplier,
            BedrockActorUvTransform uv
    ) {
        private static final SurfaceMaterial DEFAULT = new SurfaceMaterial(
                BedrockActorMaterialDefinitions.Material.CUTOUT, false,
                1F, BedrockActorUvTransform.IDENTITY);
    }

    /**
     * The texture is the body id, which firstPersonHand compares to know whether a hand belongs to
     * this frame.
     */
    private record FirstPersonFrame(
            Identifier texture,
            BedrockActorAnimation.Visibility visibility,
            BedrockFirstPersonCamera.Rotation camera,
            List<FirstPersonSurface> surfaces,
            List<BedrockPlayerAttachables.Surface> attachables,
            Matrix4f root
    ) {}

    /**
     * Standard geometry queries per arm type, built on first use and kept for the process.
     */
    private static Map<String, Object> standardWideQueries;
    private static Map<String, Object> standardSlimQueries;

    /**
     * Geometry queries for a render state. The appearance's geometry is used when present.
     * Otherwise the cached standard queries for the skin's model type are used, built once from
     * the standard geometry.
     */
    static Map<String, Object> geometryQueries(final AvatarRenderState state) {
        final Geometry geometry = geometry(appearance(state.skin), true);
        if (geometry != null) return geometry.queries();
        final boolean slim = state.skin != null && state.skin.model() == PlayerModelType.SLIM;
        final Map<String, Object> standard = slim ? standardSlimQueries : standardWideQueries;
        if (standard != null) return standard;
        // Without the standard geometry, the root locator offset query falls back to zero.
        final Geometry fallback = standardGeometry(slim);
        final Map<String, Object> queries = fallback == null
                ? Map.of("get_root_locator_offset", (BedrockActorAnimation.Query) arguments -> 0F)
                : fallback.queries();
        if (slim) standardSlimQueries = queries;
        else standardWideQueries = queries;
        return queries;
    }

    /**
     * Only actors with native state get this. Pitch is interpolated along the shorter arc, using
     * the pitch history's previous value when the interpolation provides one. Example: previous
     * 170, current -170, partial tick 0.5. The wrapped difference is 20, so the result is 180
     * rather than 0.
     */
    public static void extractPitch(final Avatar entity, final AvatarRenderState state, final float partialTick) {
        if (BedrockActorState.state(entity.getUUID()) == null) return;
        final float previousPitch = entity.getInterpolation() instanceof final BedrockPlayerPitch history
                ? history.previousPitch() : entity.xRotO;
        state.xRot = previousPitch + partialTick * wrapAngle(entity.getXRot() - previousPitch);
    }

    /**
     * Maps any angle into [-180, 180). Examples: 190 gives -170, and 180 gives -180, since Java's
     * % keeps the dividend's sign and the negative case is shifted up by 360.
     */
    private static float wrapAngle(final float angle) {
        float wrapped = (angle + 180F) % 360F;
        if (wrapped < 0F) wrapped += 360F;
        return wrapped - 180F;
    }

    /**
     * Examples: 100 gives 85, and 270 wraps to -90 and clamps to -85. NaN is mapped to -85
     * explicitly.
     */
    static float targetYaw(final float relativeYaw) {
        final float wrapped = wrapAngle(relativeYaw);
        return Float.isNaN(wrapped) ? -85F : Math.clamp(wrapped, -85F, 85F);
    }

    /**
     * Builds the query map for Bedrock animations from the entity, its render state and any native
     * actor snapshot. spellcolor and position_delta are functions evaluated when animations ask.
     * For a remote actor with a native snapshot, is_sleeping and is_swimming are not set from the
     * Java entity. The native state is layered over the map through BedrockQueryLayer.owning.
     */
    public static Map<String, Object> actorQueries(final Avatar entity, final AvatarRenderState state, final float partialTick) {
        final Map<String, Object> queries = new HashMap<>();
        final UUID actorId = entity.getUUID();
        final NativeActorMessage.Snapshot actorState = BedrockActorState.state(actorId);
        queries.putAll(BedrockActorQueries.equipmentAndVehicle(entity));
        queries.putAll(BedrockActorQueries.actorMotion(entity, partialTick));
        queries.put("is_emoting", BedrockActorQueries.isEmoting(actorId, actorState));
        if (BedrockGuiActorContext.current() != null) queries.put("is_in_ui", true);
        // Seconds alive, e.g. 60 ticks gives 3.0.
        queries.put("life_time", state.ageInTicks / 20F);
        queries.put("frame_alpha", partialTick);
        queries.put("is_alive", entity.isAlive());
        final UUID owner = BedrockActorState.lifetime(actorId);
        queries.put("spellcolor", (BedrockActorAnimation.Query) arguments -> BedrockActorState.spellColor(actorId, owner));
        queries.put("is_on_ground", entity.onGround());
        queries.put("is_in_water", entity.isInWater());
        queries.put("ground_speed", BedrockActorQueries.groundSpeed(BedrockActorQueries.positionDelta(entity)));
        queries.put("is_sneaking", state.isCrouching);
        queries.put("is_riding", state.isPassenger);
        if (actorState == null || actorState.localPlayer()) {
            queries.put("is_sleeping", entity.isSleeping());
            queries.put("is_swimming", state.isVisuallySwimming);
        }
        queries.put("is_gliding", state.isFallFlying);
        queries.put("is_charging", BedrockActorState.isCharging(entity.getUUID()));
        queries.put("blocking", BedrockActorState.isBlocking(entity.getUUID(), entity.isBlocking()));
        queries.put("shield_blocking_bob", BedrockActorState.shieldBlockingBob(entity.getUUID(), partialTick));
        queries.put("target_x_rotation", state.xRot);
        queries.put("head_x_rotation", BedrockPlayerQueries.headPitch(state.xRot));
        // The relative yaw is wrapped and clamped to +/-85 degrees.
        queries.put("target_y_rotation", BedrockGuiActorContext.current() == null
                ? targetYaw(state.yRot) : BedrockGuiActorContext.current().yaw());
        queries.put("body_y_rotation", state.bodyRot);
        queries.put("walk_distance", entity instanceof BedrockWalkingAnimation.Provider walking
                ? walking.bedrockWalkingAnimation().sample(partialTick) : 0F);
        queries.put("modified_distance_moved", state.walkAnimationPos);
        queries.put("modified_move_speed", Math.min(state.walkAnimationSpeed, 1F));
        // Bed yaw turned into the sleep rotation, e.g. a yaw of 180 gives floorMod(-90, 360) =
        // 270.
        queries.put("sleep_rotation", state.bedOrientation == null ? 0F
                : (float) Math.floorMod(90 - (int) state.bedOrientation.toYRot(), 360));
        queries.put("has_cape", state.skin != null && state.skin.cape() != null);
        final Minecraft client = Minecraft.getInstance();
        if (client != null) {
            queries.put("distance_from_camera", (float) client.gameRenderer.mainCamera().position()
                    .distanceTo(entity.getPosition(partialTick)));
        }
        // Cape flap scaled to 0..1, e.g. 16 gives 0.5 and anything from 32 up gives 1.
        queries.put("cape_flap_amount", Math.clamp(state.capeFlap / 32F, 0F, 1F));
        final boolean mainRight = entity.getMainArm() == HumanoidArm.RIGHT;
        queries.putAll(itemAnimation(entity,
                mainRight ? state.rightHandItemStack : state.leftHandItemStack,
                mainRight ? state.leftHandItemStack : state.rightHandItemStack).queries());
        // The base duration in seconds is converted to ticks at 0.05 s per tick, adjusted for
        // haste or fatigue, and converted back. For example, 0.3 becomes 6 ticks, then 5 with
        // Haste I, which gives 0.25.
        if (queries.get("base_swing_duration") instanceof final Float base) {
            queries.put("modified_swing_duration", modifiedSwingTicks(Math.round(base / 0.05F),
                    MobEffectUtil.hasDigSpeed(entity) ? MobEffectUtil.getDigSpeedAmplification(entity) : -1,
                    entity.hasEffect(MobEffects.MINING_FATIGUE)
                            ? entity.getEffect(MobEffects.MINING_FATIGUE).getAmplifier() : -1) * 0.05F);
        }
        queries.putAll(equipmentQueries(entity));
        queries.put("is_using_item", entity.isUsingItem());
        final double deltaX = entity.getX() - entity.xo;
        final double deltaY = entity.getY() - entity.yo;
        final double deltaZ = entity.getZ() - entity.zo;
        queries.put("position_delta", (BedrockActorAnimation.Query) arguments -> {
            // One numeric argument selects the axis (0 x, 1 y, 2 z) of the movement since the last
            // tick. Any other argument gives 0. The deltas are fixed when the map is built.
            final int index = arguments.size() == 1 && arguments.getFirst() instanceof final Number number ? number.intValue() : -1;
            return switch (index) {
                case 0 -> deltaX;
                case 1 -> deltaY;
                case 2 -> deltaZ;
                default -> 0D;
            };
        });
        return BedrockQueryLayer.owning(BedrockActorQueries.nativeState(actorState), queries);
    }

    /**
     * Plays collected sounds and particles at model locators. It returns early when there is
     * nothing to play and no locator model yet. Once a locator model exists, it is posed every
     * call so attached particles sampling later see the current pose. Sounds and detached
     * particles get a fixed world position. Attached particles get a supplier that is read again
     * over time and returns null when the particle should stop following.
     */
    private static void playEffects(
            final Appearance appearance,
            final Avatar entity,
            final AvatarRenderState state,
            final Map<String, BedrockBoneAnimation.Transform> pose,
            final List<BedrockActorAnimation.SoundCue> sounds,
            final List<BedrockActorAnimation.ParticleCue> particles
    ) {
        if (appearance == null) return;
        if (sounds.isEmpty() && particles.isEmpty() && appearance.soundModel == null) return;
        final Geometry geometry = geometry(appearance, true);
        if (geometry != null && appearance.soundModel == null) {
            appearance.soundModel = BedrockGeometry.animatedModel(geometry.model(), geometry.meshes());
        }
        if (appearance.soundModel != null) appearance.soundModel.pose(pose);
        for (final BedrockActorAnimation.SoundCue sound : sounds) {
            sound.play(effectPosition(appearance, geometry, entity, state.bodyRot, sound.locator()));
        }
        final Level world = entity.level();
        final UUID registryOwner = BedrockActorState.lifetime(entity.getUUID());
        for (final BedrockActorAnimation.ParticleCue particle : particles) {
            if (particle.attached()) {
                particle.play(Vec3.ZERO,
                        // Attached particles stop following once the level changes, the entity is gone
                        // without a lifetime owner, or its lifetime owner changes.
                        () -> ((Minecraft.getInstance().level != world
                                || (entity.isRemoved() && registryOwner == null))
                                || (registryOwner != null && !registryOwner.equals(BedrockActorState.lifetime(entity.getUUID())))
                                ? null : particleAttachment(appearance, geometry, entity, particle.locator())));
            } else {
                final Vec3 position = effectPosition(appearance, geometry, entity, state.bodyRot, particle.locator());
                particle.play(position, null);
            }
        }
    }

    /**
     * Current placement for an attached particle. Position and body yaw are interpolated with the
     * current partial tick, and a world locator matrix is added when the named locator exists. A
     * removed entity gets a registry attachment built from its last two positions and rotations.
     */
    private static BedrockParticleAttachment particleAttachment(
            final Appearance appearance,
            final Geometry geometry,
            final Avatar entity,
            final String name
    ) {
        final float partialTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        final float yaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        final Vec3 position = entity.getPosition(partialTick);
        final BedrockModelLocators.Locator locator = geometry == null ? null : geometry.locators().get(name);
        final Matrix4f world = locator == null || appearance.soundModel == null
                ? null : appearance.soundModel.worldLocator(locator, position, yaw);
        if (entity.isRemoved()) {
            return BedrockParticleAttachment.registry(new Vec3(entity.xo, entity.yo, entity.zo),
                    entity.position(), entity.yBodyRotO, entity.yBodyRot, partialTick, world);
        }
        return new BedrockParticleAttachment(position, yaw, world, entity.getBoundingBox(),
                BedrockActorQueries.sample(entity, BedrockActorState.state(entity.getUUID()),
                        appearance.particleQueries));
    }

    /**
     * World position for a locator, or the entity position when the locator or locator model is
     * missing. Example: a locator at model pixels (2, 24, 0) with bodyRot 180 becomes (-2, 0, 0) /
     * 16 = (-0.125, 0, 0). The rotation is 0 degrees, so the offset is -0.125 blocks on x.
     */
    private static Vec3 effectPosition(
            final Appearance appearance,
            final Geometry geometry,
            final Avatar entity,
            final float bodyRot,
            final String name
    ) {
        Vec3 position = entity.position();
        final BedrockModelLocators.Locator locator = geometry == null ? null : geometry.locators().get(name);
        final Vector3f local = locator == null || appearance.soundModel == null
                ? null : appearance.soundModel.locator(locator);
        if (local != null) {
            // Convert the locator from model pixels to a block offset, turned by the body rotation.
            local.set(-local.x, 24F - local.y, local.z).div(16F).rotateY((float) Math.toRadians(180F - bodyRot));
            position = position.add(local.x, local.y, local.z);
        }
        return position;
    }

    /**
     * Maps Java use animations to Bedrock item actions; anything not listed becomes OTHER.
     */
    private static BedrockItemAnimation.Action action(final ItemUseAnimation animation) {
        return switch (animation) {
            case TRIDENT -> BedrockItemAnimation.Action.TRIDENT;
            case SPYGLASS -> BedrockItemAnimation.Action.SPYGLASS;
            case TOOT_HORN -> BedrockItemAnimation.Action.GOAT_HORN;
            case BRUSH -> BedrockItemAnimation.Action.BRUSH;
            default -> BedrockItemAnimation.Action.OTHER;
        };
    }

    /**
     * Describes seven equipment slots under Bedrock slot names for the equipment queries.
     */
    static Map<String, Object> equipmentQueries(final LivingEntity entity) {
        return BedrockItemAnimation.equipmentQueries(Map.of(
                "slot.weapon.mainhand", item(entity.getMainHandItem(), entity),
                "slot.weapon.offhand", item(entity.getOffhandItem(), entity),
                "slot.armor.head", item(entity.getItemBySlot(EquipmentSlot.HEAD), entity),
                "slot.armor.chest", item(entity.getItemBySlot(EquipmentSlot.CHEST), entity),
                "slot.armor.legs", item(entity.getItemBySlot(EquipmentSlot.LEGS), entity),
                "slot.armor.feet", item(entity.getItemBySlot(EquipmentSlot.FEET), entity),
                "slot.armor.body", item(entity.getItemBySlot(EquipmentSlot.BODY), entity)
        ));
    }

    /**
     * Empty or null stacks become EMPTY. The item combines the Bedrock identifier from its custom
     * data metadata with the Java registry path, use duration and crossbow charge state.
     */
    private static BedrockItemAnimation.Item item(final ItemStack stack, final LivingEntity entity) {
        if (stack == null || stack.isEmpty()) return BedrockItemAnimation.Item.EMPTY;
        final BedrockItemMetadata metadata = BedrockItemMetadata.get(
                stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA));
        return BedrockItemAnimation.Item.fromIdentifiers(metadata.identifier(),
                BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath(),
                stack.getUseDuration(entity), CrossbowItem.isCharged(stack), metadata.animation());
    }

    /**
     * Combines the entity's actual held items with the stacks being rendered, which are passed
     * separately, plus the remaining use ticks.
     */
    private static BedrockItemAnimation itemAnimation(
            final Avatar entity,
            final ItemStack renderedMainHand,
            final ItemStack renderedOffHand
    ) {
        return new BedrockItemAnimation(
                item(entity.getMainHandItem(), entity), item(entity.getOffhandItem(), entity),
                item(renderedMainHand, entity), item(renderedOffHand, entity), remainingUseTicks(entity));
    }

    /**
     * Held-item queries where the rendered items are the held items themselves.
     */
    static Map<String, Object> heldItemQueries(final LivingEntity entity) {
        final BedrockItemAnimation.Item main = item(entity.getMainHandItem(), entity);
        final BedrockItemAnimation.Item off = item(entity.getOffhandItem(), entity);
        return new BedrockItemAnimation(main, off, main, off, remainingUseTicks(entity)).queries();
    }

    private static int remainingUseTicks(final LivingEntity entity) {
        final ItemStack active = entity.getUseItem();
        if (active == null) return 0;
        return BedrockItemAnimation.remainingTicks(item(active, entity).maxUseTicks(),
                active.getUseDuration(entity), entity.getUseItemRemainingTicks(), entity.isUsingItem());
    }

    /**
     * Resolves the renderer through the skin's body texture. When a renderer exists, each animated
     * surface texture is advanced to ageInTicks / 20 seconds, e.g. 40 ticks gives 2.0.
     */
    public static AvatarRenderer<?> renderer(final PlayerSkin skin, final float ageInTicks) {
        if (skin == null || skin.body() == null) {
            return null;
        }
        final UUID uuid = PLAYER_BY_TEXTURE.get(skin.body().id());
        if (uuid == null) {
            return null;
        }
        final AvatarRenderer<?> renderer = renderer(uuid);
        final Appearance appearance = APPEARANCES.get(uuid);
        if (renderer != null) {
            for (AnimatedSurface surface : appearance.surfaces) {
                surface.animation().update(surface.texture(), ageInTicks / 20F);
            }
        }
        return renderer;
    }

    /**
     * Poses the paperdoll preview model for a body texture. The actor is forked for preview so
     * paperdoll sampling does not disturb the in-world playback state. A preview bone animation,
     * while running and producing bones, replaces the actor pose; once stopped it is cleared.
     * Returns null without an appearance or geometry.
     */
    public static Model.Simple previewModel(final Identifier texture) {
        final UUID uuid = PLAYER_BY_TEXTURE.get(texture);
        final Appearance appearance = uuid == null ? null : APPEARANCES.get(uuid);
        final BedrockActorAnimation.Playback actor = actor(appearance);
        final Geometry geometry = geometry(appearance,
                actor != null || appearance != null && appearance.playback != null);
        if (appearance == null || geometry == null) return null;
        if (appearance.previewModel == null) {
            appearance.previewModel = BedrockGeometry.animatedModel(geometry.model(), geometry.meshes());
        }
        appearance.previewPose = Map.of();
        if (actor != null) {
            if (appearance.previewSource != actor) {
                appearance.previewSource = actor;
                appearance.previewActor = actor.fork();
            }
            final Map<String, Float> variables = Map.of("is_paperdoll", 1F, "is_first_person", 0F, "map_face_icon", 0F, "gliding_speed_value", 1F);
            appearance.previewPose = appearance.previewActor.sample((System.nanoTime() - appearance.started) / 1_000_000_000F,
                    new BedrockActorAnimation.Frame(previewQueries(geometry), variables));
        }
        if (appearance.playback != null) {
            final PreviewPlayback playback = appearance.playback;
            // Elapsed preview time in seconds since play() was called.
            final float elapsed = (System.nanoTime() - playback.started()) / 1_000_000_000F;
            final Map<String, BedrockBoneAnimation.Transform> pose = playback.sample().sample(elapsed, Map.of());
            if (playback.sample().stopped()) {
                appearance.playback = null;
            } else if (!pose.isEmpty()) {
                appearance.previewPose = pose;
            }
        }
        appearance.previewModel.pose(appearance.previewPose);
        appearance.previewModel.visibility(appearance.previewActor == null
                ? BedrockActorAnimation.Visibility.UNSPECIFIED : appearance.previewActor.visibility());
        return appearance.previewModel.model();
    }

    /**
     * Geometry queries plus is_alive and the current partial tick as frame_alpha, frozen into an
     * immutable map.
     */
    private static Map<String, Object> previewQueries(final Geometry geometry) {
        final Map<String, Object> queries = new HashMap<>(geometry.queries());
        queries.put("is_alive", true);
        queries.put("frame_alpha", Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
        return Map.copyOf(queries);
    }

    /**
     * Animated persona layers for the preview. Models are built once, textures advance by
     * wall-clock time since installation, and each layer takes the last preview pose. previewModel
     * should therefore run first in a frame for the layers to match the body.
     */
    public static List<PreviewSurface> previewSurfaces(final Identifier texture) {
        final UUID uuid = PLAYER_BY_TEXTURE.get(texture);
        final Appearance appearance = uuid == null ? null : APPEARANCES.get(uuid);
        if (appearance == null || appearance.surfaces.isEmpty()) return List.of();
        if (appearance.previewSurfaces == null) {
            appearance.previewSurfaces = appearance.surfaces.stream()
                    .map(surface -> new PreviewSurface(BedrockGeometry.animatedModel(
                            surface.geometry().model(), surface.geometry().meshes()), surface.texture()))
                    .toList();
        }
        final float lifeTime = (System.nanoTime() - appearance.started) / 1_000_000_000F;
        for (final AnimatedSurface surface : appearance.surfaces) {
            surface.animation().update(surface.texture(), lifeTime);
        }
        for (final PreviewSurface surface : appearance.previewSurfaces) {
            surface.animatedModel().pose(appearance.previewPose);
        }
        return appearance.previewSurfaces;
    }

    /**
     * Preview layer model paired with its texture.
     */
    public record PreviewSurface(BedrockAnimatedModel animatedModel, Identifier texture) {

        public Model.Simple model() {
            return this.animatedModel.model();
        }
    }

    /**
     * A preview bone animation, its playback state and its start time in nanoseconds.
     */
    private record PreviewPlayback(BedrockBoneAnimation animation, BedrockBoneAnimation.Playback sample, long started) {
    }

    /**
     * Called with a fresh renderer context. Actor resources and attachables are dropped, and the
     * wrapped context is stored. The epoch is bumped so every appearance rebuilds its renderer on
     * its next renderer() call.
     */
    public static void rendererContext(final EntityRendererProvider.Context context) {
        BedrockActorResources.clear();
        final Minecraft client = Minecraft.getInstance();
        rendererContext = BedrockPlayerLayerModels.context(context, client.getAtlasManager(),
                client.getPalettedTextureManager());
        rendererEpoch++;
        BedrockPlayerAttachables.clear();
    }

    /**
     * Hooks pruning into the end of every client tick.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(BedrockPlayerSkins::prune);
    }

    /**
     * Every 20th tick it checks each non-preview appearance. One with neither player info on the
     * connection nor a player in the level is marked absent at the current pruneTick. It is
     * removed and released once 600 more ticks pass. Example: marked at 40, removed at the first
     * check where pruneTick is 640 or more. Reappearing resets the mark.
     */
    private static void prune(final Minecraft client) {
        if (APPEARANCES.isEmpty() || ++pruneTick % 20 != 0) return;
        final var connection = client.getConnection();
        final var level = client.level;
        final var appearances = APPEARANCES.entrySet().iterator();
        while (appearances.hasNext()) {
            final var entry = appearances.next();
            final UUID uuid = entry.getKey();
            final Appearance appearance = entry.getValue();
            if (!PREVIEWS.contains(uuid)
                    && (connection == null || connection.getPlayerInfo(uuid) == null)
                    && (level == null || level.getPlayerByUUID(uuid) == null)) {
                if (appearance.absentSince < 0) {
                    appearance.absentSince = pruneTick;
                } else if (pruneTick - appearance.absentSince >= ABSENT_TICKS) {
                    appearances.remove();
                    PLAYER_BY_TEXTURE.remove(appearance.bodyId);
                    release(appearance);
                }
            } else {
                appearance.absentSince = -1;
            }
        }
    }

    /**
     * Drops all installed appearances, their textures, the reverse index, partial fragments and
     * the server resource cache, along with shared actor, attachable and item metadata caches.
     */
    public static void clear() {
        BedrockActorResources.clear();
        BedrockPlayerAttachables.clear();
        APPEARANCES.values().forEach(BedrockPlayerSkins::release);
        APPEARANCES.clear();
        PLAYER_BY_TEXTURE.clear();
        BedrockItemMetadata.clear();
        SKIN_ASSEMBLER.clear();
        skinConnection = null;
        cachedServerPacks = null;
        cachedServerResources = null;
    }

    /**
     * Releases every texture the appearance registered. The head texture is released only when it
     * is separate from the body, then the cape, the animated layers and server costume textures.
     */
    private static void release(final Appearance appearance) {
        final TextureManager textureManager = Minecraft.getInstance().getTextureManager();
        textureManager.release(appearance.bodyId);
        if (!appearance.headId.equals(appearance.bodyId)) {
            textureManager.release(appearance.headId);
        }
        if (appearance.capeId != null) {
            textureManager.release(appearance.capeId);
        }
        for (AnimatedSurface surface : appearance.surfaces) {
            textureManager.release(surface.texture());
        }
        appearance.releaseServerTextures();
    }

    /**
     * Per-player texture ids, e.g. skins/<uuid>/body or skins/<uuid>/animation_2.
     */
    private static Identifier textureId(final UUID uuid, final String slot) {
        return Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "skins/" + uuid + "/" + slot);
    }

    /**
     * Accepts only images 1 to 1024 pixels on each side; 1024x1024 passes, 1025x64 does not.
     */
    private static boolean supportedImage(final BufferedImage image) {
        return image != null && image.getWidth() > 0 && image.getHeight() > 0
                && image.getWidth() <= MAX_TEXTURE_DIMENSION
                && image.getHeight() <= MAX_TEXTURE_DIMENSION;
    }

    /**
     * Copies the ABGR pixel array row by row into a native image: index i goes to x = i % width, y
     * = i / width. For width 64, i = 130 lands at (2, 2).
     */
    private static void register(final Identifier id, final BufferedImage image) {
        final NativeImage nativeImage = new NativeImage(image.getWidth(), image.getHeight(), false);
        final int[] pixels = BedrockSkinImages.abgrPixels(image);
        for (int i = 0; i < pixels.length; i++) {
            nativeImage.setPixelABGR(i % image.getWidth(), i / image.getWidth(), pixels[i]);
        }
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, nativeImage));
    }

    private static String geometryName(final SkinData skin) {
        return geometryName(skin.skinResourcePatch(), "default");
    }

    /**
     * Reads geometry.<binding> from a resource patch. It returns an empty string when the binding
     * is missing or not a JSON string, or when reading the patch throws a runtime exception.
     */
    static String geometryName(final String resourcePatch, final String binding) {
        try {
            final JsonObject geometry = com.viaversion.viaversion.libs.gson.JsonParser.parseString(resourcePatch).getAsJsonObject().getAsJsonObject("geometry");
            final JsonElement name = geometry.get(binding);
            return name == null || !name.isJsonPrimitive() || !name.getAsJsonPrimitive().isString()
                    ? "" : name.getAsString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Persona skins resolve the three animated bindings from the resource patch and validate
     * against the skin image. Classic skins use the geometry data alone.
     */
    private static Geometry geometry(final SkinData skin) {
        final String name = geometryName(skin);
        if (skin.persona()) {
            // Animation types: 1 = face, 2 = 32x32 body, 3 = 128x128 body.
            return personaGeometry(
                    name,
                    java.util.Map.of(
                            1, geometryName(skin.skinResourcePatch(), "animated_face"),
                            2, geometryName(skin.skinResourcePatch(), "animated_32x32"),
                            3, geometryName(skin.skinResourcePatch(), "animated_128x128")
                    ),
                    skin.geometryData(), skin.skinData(), skin.animations()
            );
        }
        return classicGeometry(name, skin.geometryData());
    }

    /**
     * Builds classic geometry from skin geometry JSON. Blank data or JSON null gives null. The
     * data is first normalized through BedrockClassicModel. If that fails, the raw JSON is parsed
     * without meshes. The model named like the skin's geometry is used, or else the first one.
     * When meshes exist, a player model is built and discarded, so a bad mesh fails here and
     * yields null.
     */
    static Geometry classicGeometry(final String name, final String geometryData) {
        if (geometryData == null || geometryData.isBlank()) return null;
        try {
            final JsonElement parsed = com.viaversion.viaversion.libs.gson.JsonParser.parseString(geometryData);
            if (parsed.isJsonNull()) return null;
            final JsonObject normalized = normalizedClassicGeometry(name, geometryData);
            final JsonObject data = normalized == null ? parsed.getAsJsonObject() : normalized;
            final List<BedrockGeometryModel> models = BedrockGeometryModel.fromJson(data);
            final BedrockGeometryModel model = models.stream().filter(value -> value.getIdentifier().equals(name))
                    .findFirst().orElseGet(() -> models.isEmpty() ? null : models.getFirst());
            if (model == null) return null;
            final Map<String, JsonObject> meshes = normalized == null ? Map.of() : classicMeshes(normalized);
            final Geometry geometry = new Geometry(model, meshes, List.of(),
                    BedrockModelLocators.read(data, model.getIdentifier()),
                    BedrockGeometryQueries.of(model, BedrockModelLocators.nativeOffsets(data, model.getIdentifier())));
            if (!meshes.isEmpty()) {
                BedrockGeometry.playerModel(model, false, meshes);
            }
            return geometry;
        } catch (RuntimeException e) {
            LOGGER.warn("Failed to parse Bedrock player geometry", e);
            return null;
        }
    }

    /**
     * Normalized geometry, or null with a warning that gives the name, the data length and the
     * error message with its cause.
     */
    private static JsonObject normalizedClassicGeometry(final String name, final String geometryData) {
        try {
            return com.viaversion.viaversion.libs.gson.JsonParser.parseString(BedrockClassicModel.read(geometryData, name).geometry()).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not normalize Bedrock player geometry {} ({} characters): {}",
                    name, geometryData.length(), e.getCause() == null
                            ? e.getMessage() : e.getMessage() + ": " + e.getCause().getMessage());
            return null;
        }
    }

    /**
     * Maps bone names to their poly_mesh objects, reading only the first entry of
     * minecraft:geometry.
     */
    private static Map<String, JsonObject> classicMeshes(final JsonObject normalized) {
        final Map<String, JsonObject> meshes = new HashMap<>();
        for (final JsonElement bone : normalized.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones")) {
            final JsonObject object = bone.getAsJsonObject();
            if (object.has("poly_mesh")) {
                meshes.put(object.get("name").getAsString(), object.getAsJsonObject("poly_mesh"));
            }
        }
        return Map.copyOf(meshes);
    }

    /**
     * Persona geometry with only a face binding; the two body animation bindings stay absent.
     */
    static Geometry personaGeometry(
            final String name,
            final String faceName,
            final String geometryData,
            final BufferedImage skinImage,
            final List<SkinData.AnimationData> animations
    ) {
        return personaGeometry(name, Map.of(1, faceName), geometryData, skinImage, animations);
    }

    /**
     * Validates and builds persona geometry. It needs a non-blank name and data, a usable skin
     * image, and 1 to 64 models with exactly one body model. Each animated model must come with an
     * animation of the same type. A face animation without a face model fails, and so does a named
     * binding without its model. The six body parts must have surfaces across all models, and the
     * body texture size must equal the skin image. Any runtime error is logged and gives null.
     */
    static Geometry personaGeometry(
            final String name,
            final java.util.Map<Integer, String> bindings,
            final String geometryData,
            final BufferedImage skinImage,
            final List<SkinData.AnimationData> animations
    ) {
        if (name.isBlank() || geometryData == null || geometryData.isBlank() || !supportedImage(skinImage)) {
            return null;
        }
        try {
            final JsonObject data = com.viaversion.viaversion.libs.gson.JsonParser.parseString(geometryData).getAsJsonObject();
            final JsonArray models = data.getAsJsonArray("minecraft:geometry");
            if (models == null || models.isEmpty() || models.size() > MAX_PERSONA_MODELS) {
                return null;
            }
            JsonObject body = null;
            final java.util.Map<Integer, JsonObject> animatedModels = new HashMap<>();
            for (JsonElement entry : models) {
                final JsonObject model = entry.getAsJsonObject();
                final String identifier = model.getAsJsonObject("description").get("identifier").getAsString();
                if (name.equals(identifier)) {
                    if (body != null) return null;
                    body = model.deepCopy();
                    continue;
                }
                for (int type = 1; type <= 3; type++) {
                    final String binding = bindings.get(type);
                    final String prefix = switch (type) {
                        case 1 -> "geometry.animated_face_";
                        case 2 -> "geometry.animated_32x32_";
                        default -> "geometry.animated_128x128_";
                    };
                    // Type 1 with an empty binding, or any type without a binding, matches by
                    // prefix, e.g. geometry.animated_face_blink for type 1. Otherwise the
                    // identifier must equal the binding exactly. Two models selected for one type
                    // reject the skin.
                    final boolean selected = binding == null || (type == 1 && binding.isEmpty())
                            ? identifier.startsWith(prefix) : binding.equals(identifier);
                    if (selected && animatedModels.put(type, model.deepCopy()) != null) return null;
                }
            }
            if (body == null) return null;

            final java.util.Map<Integer, SkinData.AnimationData> animationByType = new HashMap<>();
            for (SkinData.AnimationData animation : animations) {
                // Unknown animation types are skipped; duplicate types are rejected.
                if (animation.type() >= 1 && animation.type() <= 3
                        && animationByType.put(animation.type(), animation) != null) return null;
            }

            final java.util.Map<String, Boolean> coverage = new HashMap<>();
            final Map<String, JsonObject> bodyMeshes = normalizePersonaModel(body, coverage);
            final List<Surface> surfaces = new ArrayList<>();
            for (int type = 1; type <= 3; type++) {
                final JsonObject model = animatedModels.get(type);
                final SkinData.AnimationData animation = animationByType.get(type);
                if (model == null) {
                    // Example: a face animation arrives but no face model matched, so null.
                    // Likewise a non-empty 32x32 binding whose model is missing gives null.
                    if (type == 1 && animation != null || !bindings.getOrDefault(type, "").isEmpty()) {
                        return null;
                    }
                    continue;
                }
                if (animation == null) return null;
                // The animation normalizes the model first, so mesh extraction and parsing both
                // see the adjusted model.
                BedrockSkinAnimation.normalizeGeometry(model, animation);
                final java.util.Map<String, JsonObject> meshes = normalizePersonaModel(model, coverage);
                final BedrockGeometryModel parsed = parsePersonaModel(model);
                // Constructed only to validate the animation against its model.
                new BedrockSkinAnimation(animation, parsed);
                // Built and discarded so a model that cannot be built fails inside this try and
                // rejects the skin.
                BedrockGeometry.playerModel(parsed, false, meshes);
                surfaces.add(new Surface(parsed, Map.copyOf(meshes), animation));
            }

            // Coverage keys are bone names lowercased with underscores removed, e.g. Right_Arm
            // counts as rightarm. A part is covered when it or any descendant has cubes or a mesh.
            for (String part : List.of("head", "body", "rightarm", "leftarm", "rightleg", "leftleg")) {
                if (!coverage.getOrDefault(part, false)) {
                    return null;
                }
            }
            final BedrockGeometryModel parsedBody = parsePersonaModel(body);
            // Example: a body model declaring a 128x128 texture needs a 128x128 skin image.
            if (parsedBody.getTextureSize().getX() != skinImage.getWidth()
                    || parsedBody.getTextureSize().getY() != skinImage.getHeight()) {
                return null;
            }
            BedrockGeometry.playerModel(parsedBody, false, bodyMeshes);
            return new Geometry(parsedBody, Map.copyOf(bodyMeshes), List.copyOf(surfaces),
                    BedrockModelLocators.model(body), BedrockGeometryQueries.of(
                            parsedBody, BedrockModelLocators.nativeOffsets(body)));
        } catch (RuntimeException e) {
            LOGGER.warn("Failed to parse Bedrock persona geometry", e);
            return null;
        }
    }

    /**
     * Mutates the model in place. Missing pivots and rotations become zero vectors on bones, and
     * cubes inherit their bone's pivot. Meshes are collected by bone name. Each bone's surface
     * flag is merged into its own name and every ancestor's. The depth bound stops the ancestor
     * walk even if parent links form a cycle.
     */
    private static java.util.Map<String, JsonObject> normalizePersonaModel(
            final JsonObject model,
            final java.util.Map<String, Boolean> surfaces
    ) {
        final java.util.Map<String, JsonObject> meshes = new HashMap<>();
        final java.util.Map<String, JsonObject> bones = new HashMap<>();
        for (JsonElement entry : model.getAsJsonArray("bones")) {
            final JsonObject bone = entry.getAsJsonObject();
            bones.put(bone.get("name").getAsString(), bone);
        }
        for (JsonElement entry : model.getAsJsonArray("bones")) {
            final JsonObject bone = entry.getAsJsonObject();
            final String boneName = bone.get("name").getAsString();
            if (!bone.has("pivot")) bone.add("pivot", zeroVector());
            if (!bone.has("rotation")) bone.add("rotation", zeroVector());
            if (bone.has("poly_mesh")) meshes.put(boneName, bone.getAsJsonObject("poly_mesh"));
            if (bone.has("cubes")) {
                for (JsonElement cubeEntry : bone.getAsJsonArray("cubes")) {
                    final JsonObject cube = cubeEntry.getAsJsonObject();
                    if (!cube.has("pivot")) cube.add("pivot", bone.getAsJsonArray("pivot").deepCopy());
                    if (!cube.has("rotation")) cube.add("rotation", zeroVector());
                }
            }
            final boolean hasSurface = bone.has("poly_mesh") || bone.has("cubes") && !bone.getAsJsonArray("cubes").isEmpty();
            int depth = 0;
            for (JsonObject ancestor = bone; ancestor != null && depth <= bones.size(); depth++) {
                final String part = ancestor.get("name").getAsString().toLowerCase(Locale.ROOT).replace("_", "");
                // logicalOr keeps a part covered once any bone under it has a surface; a bone
                // without one still records a false entry.
                surfaces.merge(part, hasSurface, Boolean::logicalOr);
                ancestor = ancestor.has("parent") ? bones.get(ancestor.get("parent").getAsString()) : null;
            }
        }
        return meshes;
    }

    /**
     * Wraps a single model in a minecraft:geometry array so the shared parser can read it, and
     * takes its only result.
     */
    private static BedrockGeometryModel parsePersonaModel(final JsonObject model) {
        final JsonObject normalized = new JsonObject();
        final JsonArray selected = new JsonArray();
        selected.add(model);
        normalized.add("minecraft:geometry", selected);
        return BedrockGeometryModel.fromJson(normalized).getFirst();
    }

    /**
     * A new [0, 0, 0] array per call, since each one is attached to a different JSON parent.
     */
    private static JsonArray zeroVector() {
        final JsonArray vector = new JsonArray();
        vector.add(0);
        vector.add(0);
        vector.add(0);
        return vector;
    }

    /**
     * Parsed body geometry with meshes by bone name, animated persona surfaces, locators by name
     * and geometry queries.
     */
    record Geometry(
            BedrockGeometryModel model,
            Map<String, JsonObject> meshes,
            List<Surface> surfaces,
            Map<String, BedrockModelLocators.Locator> locators,
            Map<String, Object> queries
    ) {
        /**
         * Derives queries from the model alone, without native locator offsets.
         */
        Geometry(
                final BedrockGeometryModel model,
                final Map<String, JsonObject> meshes,
                final List<Surface> surfaces,
                final Map<String, BedrockModelLocators.Locator> locators
        ) {
            this(model, meshes, surfaces, locators, BedrockGeometryQueries.of(model));
        }

        /**
         * The face surface (animation type 1), or null when there is none.
         */
        Surface face() {
            return this.surfaces.stream().filter(surface -> surface.animation().type()
                    == 1).findFirst().orElse(null);
        }
    }

    /**
     * One animated persona part: its model, meshes and the animation that drives its texture.
     */
    record Surface(BedrockGeometryModel model, Map<String, JsonObject> meshes, SkinData.AnimationData animation) {
    }

    /**
     * An animated surface with the texture id registered for it and the animation that updates
     * that texture.
     */
    private record AnimatedSurface(Surface geometry, Identifier texture, BedrockSkinAnimation animation) {
    }

    /**
     * Everything installed for one player. The final fields fix the textures, geometry and options
     * chosen at install time. The other fields are caches filled on demand by rendering,
     * first-person and preview paths. Server-derived caches are emptied by releaseServerTextures
     * when server state changes.
     */
    private static final class Appearance {
        /**
         * -1 while the player is present; otherwise the pruneTick at which absence was first seen.
         */
        private int absentSince = -1;
        private AvatarRenderState sampledState;
        /**
         * NaN never equals an age, so serverSelection cannot take the sampled shortcut before the
         * first finish.
         */
        private float sampledAge = Float.NaN;
        private final PlayerSkin skin;
        private final PlayerSkin headSkin;
        private final Identifier headId;
        /**
         * Base time for body, first-person and preview animation, and for layer textures in
         * previews.
         */
        private final long started = System.nanoTime();
        private final Geometry geometry;
        /**
         * Locator model posed in playEffects and used for sound, particle and attachment
         * positions.
         */
        private BedrockAnimatedModel soundModel;
        private Map<String, Object> particleQueries = Map.of();
        private Geometry standardGeometry;
        private BedrockPlayerAnimations animations;
        private BedrockActorAnimation.Playback firstPersonSource;
        private BedrockActorAnimation.Playback firstPersonActor;
        private BedrockActorAnimation.Playback previewSource;
        private BedrockActorAnimation.Playback previewActor;
        private List<FirstPersonSurface> firstPersonModels;
        private final BedrockFirstPersonCamera firstPersonCamera = new BedrockFirstPersonCamera();
        private final boolean slim;
        private final Identifier bodyId;
        private final Identifier capeId;
        private SkinData source;
        private final BedrockClassicOptions options;
        private final List<AnimatedSurface> surfaces;
        private AvatarRenderer<?> renderer;
        private BedrockAnimatedModel previewModel;
        private PreviewPlayback playback;
        private Map<String, BedrockBoneAnimation.Transform> previewPose = Map.of();
        private List<PreviewSurface> previewSurfaces;
        private long rendererEpoch;

        private ResourcePackStorage serverPacks;
        private BedrockActorMaterialDefinitions serverMaterials;
        private final Map<FirstPersonCostumeKey, FirstPersonSurface> firstPersonCostumes = new HashMap<>();
        private boolean serverGraphActive;
        private BedrockPlayerControllers serverControllers;
        private BedrockActorAnimation.Playback serverActor;
        private BedrockPlayerControllers.Selection serverSelection;
        /**
         * NaN makes the first serverSelection call always evaluate rather than hit the cache.
         */
        private float selectionAge = Float.NaN;
        private NativeActorMessage.Snapshot selectionActor;
        private boolean selectionEmoting;
        private boolean controllerError;
        private final Map<CostumeModelKey, BedrockPlayerCostumeModel> costumeModels = new HashMap<>();
        private final Map<CostumeKey, CostumeRenderType> costumeMaterials = new HashMap<>();
        private final Map<String, Identifier> costumeTextures = new HashMap<>();
        private final Set<String> unresolvedCostumes = new HashSet<>();

        /**
         * Releases every cropped costume texture and empties all server-derived model, material,
         * first-person and warning caches. Resetting controllerError lets errors from the new
         * state be logged again.
         */
        private void releaseServerTextures() {
            this.costumeTextures.values().forEach(Minecraft.getInstance().getTextureManager()::release);
            this.costumeTextures.clear();
            this.costumeModels.clear();
            this.costumeMaterials.clear();
            this.firstPersonCostumes.clear();
            this.unresolvedCostumes.clear();
            this.controllerError = false;
        }

        private Appearance(
                final PlayerSkin skin,
                final PlayerSkin headSkin,
                final Identifier headId,
                final Geometry geometry,
                final boolean slim,
                final Identifier bodyId,
                final Identifier capeId,
                final List<AnimatedSurface> surfaces,
                final BedrockClassicOptions options
        ) {
            this.skin = skin;
            this.headSkin = headSkin;
            this.headId = headId;
            this.geometry = geometry;
            this.slim = slim;
            this.bodyId = bodyId;
            this.capeId = capeId;
            this.options = options;
            this.surfaces = surfaces;
        }
    }
}
