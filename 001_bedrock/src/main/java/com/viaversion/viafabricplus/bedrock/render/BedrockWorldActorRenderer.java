/*
 * Draws entities of a Bedrock session natively with Bedrock geometry, animation, materials, sounds
 * and particles, and hands an entity back to its Java renderer whenever a step is unsupported.
 * Each frame, prepare decides per entity whether this renderer takes it and schedules a sample.
 * extractRenderState then either fills the state from an already sampled frame or records the
 * entity and actor so the later sample(State, Vec3) call can sample and fill it. submit draws
 * whatever the state holds. Models, textures, render types, appearances and locator indexes are
 * cached per resource pack storage and are all dropped when that storage or the level changes.
 * Dropped items and falling blocks take a separate path that reuses Java render state, with an
 * optional Bedrock icon mesh for items.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorQueries;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockCatAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEntityResources;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockHardcodedActor;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockItemTextures;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockParticleAttachment;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockWorldActorAppearance;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockCatAnimation;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.FallingBlockRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.cubemob.SulfurCube;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The per-entity Actor objects hold the animation state that survives between frames. State
 * objects carry only what one frame needs to submit. Most caches are plain HashMaps keyed by pack
 * storage, so they are only valid until clear runs.
 */
public final class BedrockWorldActorRenderer extends EntityRenderer<Entity, BedrockWorldActorRenderer.State> {

    /**
     * Kept in static arrays because values() returns a fresh array on every call, and these loops
     * run for each entity every frame.
     */
    private static final EquipmentSlot[] EQUIPMENT_SLOTS = EquipmentSlot.values();
    private static final HumanoidArm[] ARMS = HumanoidArm.values();
    /**
     * Weak keys let an entity that is no longer referenced drop its Actor, and with it the
     * playback and frame, without explicit removal.
     */
    private final Map<Entity, Actor> actors = new WeakHashMap<>();
    /**
     * One item mesh model per icon texture. A mesh that fails to build returns null from
     * computeIfAbsent, so nothing is stored and the build is tried again on the next call.
     */
    private final Map<TextureKey, Model<EntityRenderState>> itemModels = new HashMap<>();
    private final Map<ResourcePackStorage, BedrockActorMaterialDefinitions> itemMaterials = new HashMap<>();
    /**
     * Holds the Java renderer for items and falling blocks that prepare routed down the native
     * item path this frame. prepare removes the entry first, so an entity that stops qualifying
     * loses it at once.
     */
    private final Map<Entity, EntityRenderer<Entity, ?>> nativeItems = new WeakHashMap<>();
    /**
     * Log keys of the form identifier, newline, reason, so each actor and reason pair is logged
     * only once until clear.
     */
    private final Set<String> reported = new HashSet<>();
    /**
     * An empty Optional records a failed appearance build, so a failing pack storage is not
     * rebuilt on every frame.
     */
    private final Map<ResourcePackStorage, Optional<BedrockWorldActorAppearance>> appearances = new HashMap<>();
    private final Map<ModelKey, Model<EntityRenderState>> models = new HashMap<>();
    private final Map<TextureKey, Identifier> textures = new HashMap<>();
    private final Map<ResourcePackStorage, BedrockModelLocatorIndex> locators = new HashMap<>();
    private final Map<GeometryKey, BedrockAnimatedModel> effectModels = new HashMap<>();
    /**
     * Access-ordered LinkedHashMap whose removeEldestEntry drops the least recently used render
     * type once more than 256 are held. Glint types are built fresh each frame and never enter
     * this map.
     */
    private final Map<MaterialKey, RenderType> renderTypes = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<MaterialKey, RenderType> entry) {
            return this.size() > 256;
        }
    };
    /**
     * Both act as identity markers. prepare compares them with != against the current pack storage
     * and level, and clears every cache on any change.
     */
    private ResourcePackStorage accepted;
    private Object level;
    /**
     * A random UUID per renderer instance, so texture identifiers registered by two instances
     * never share a path. Suffixes come from the texture map size, so after clear they start again
     * at 0 under this root.
     */
    private final String textureRoot = "world_actors/" + UUID.randomUUID() + "/";
    private final ArmorModelSet<BedrockNativeArmorModel> armorModels;
    private final EquipmentLayerRenderer equipment;
    /**
     * Number of ender dragon flight history samples exported as animation variables. Each sample
     * yields a rotation and a height variable.
     */
    private static final int DRAGON_HISTORY_FRAMES = 24;
    /**
     * Bakes one BedrockNativeArmorModel per player armor layer, so worn armor can be posed from
     * Bedrock bone matrices instead of Java humanoid parts.
     */
    public BedrockWorldActorRenderer(final EntityRendererProvider.Context context) {
        super(context);
        this.armorModels = ModelLayers.PLAYER_ARMOR.map(layer -> new BedrockNativeArmorModel(context.bakeLayer(layer)));
        this.equipment = context.getEquipmentRenderer();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    /**
     * Releases every registered dynamic texture from the texture manager before forgetting its
     * identifier, so GPU textures are not left behind. Resetting accepted and level makes the next
     * prepare adopt the current ones.
     */
    public void clear() {
        this.textures.values().forEach(Minecraft.getInstance().getTextureManager()::release);
        this.textures.clear();
        this.models.clear();
        this.renderTypes.clear();
        this.actors.clear();
        this.appearances.clear();
        this.nativeItems.clear();
        this.itemModels.clear();
        this.itemMaterials.clear();
        this.reported.clear();
        this.locators.clear();
        this.effectModels.clear();
        this.accepted = null;
        this.level = null;
    }

    /**
     * Returns true when this renderer takes the entity this frame, and false to leave it to its
     * Java renderer. The checks run in order: pack storage and level change, equipment, crystal
     * beam, native item or falling block, entity resources, appearance, actor identity, previous
     * failure, and finally whether a new sample is needed. A true result with no actor or frame
     * still reaches submit, which then draws only what the base renderer adds.
     */
    public boolean prepare(final Entity entity, final EntityRenderer<Entity, ?> original, final Culling culling) {
        final var accepted = BedrockActorResources.get();
        if (this.accepted != accepted || this.level != entity.level()) {
            this.clear();
            this.accepted = accepted;
            this.level = entity.level();
        }
        var actor = this.actors.get(entity);
        if (actor != null) {
            // Marked inactive until this call decides again. Attached particles test this flag, so
            // an entity that leaves the native path on this frame stops feeding their positions.
            actor.active = false;
        }
        this.nativeItems.remove(entity);
        final var snapshot = BedrockActorState.state(entity.getUUID());
        // Without a snapshot there is nothing to animate from. Dead, invisible and Avatar entities
        // always stay with Java rendering.
        if (accepted == null || snapshot == null || !entity.isAlive() || entity.isInvisible() || entity instanceof Avatar) {
            return false;
        }
        if (entity instanceof LivingEntity) {
            // Any occupied slot that none of these exceptions covers sends the entity to Java
            // rendering. Hands are drawn later as held items. Llama chest and body decor, and body
            // equipment the query accepts, come from the Bedrock model. Equine saddles are also
            // skipped. Armor slots are skipped only where the Java humanoid armor layer would
            // render the stack, because that armor is drawn from bone matrices. Since && binds
            // tighter than ||, a CHEST stack is only exempt here for llamas.
            for (final EquipmentSlot slot : BedrockWorldActorRenderer.EQUIPMENT_SLOTS) {
                final var stack = ((LivingEntity) entity).getItemBySlot(slot);
                if (stack.isEmpty() || slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND
                        || (slot == EquipmentSlot.BODY || slot == EquipmentSlot.CHEST && entity instanceof Llama)
                        && BedrockActorQueries.nativeBodyEquipment(entity, stack)
                        || slot == EquipmentSlot.SADDLE && BedrockActorQueries.equine(entity)
                        || BedrockWorldActorRenderer.ARMOR_SLOTS.contains(slot)
                        && HumanoidArmorLayer.shouldRender(stack, slot)) continue;
                return this.fallback(snapshot.identifier(), "wears equipment");
            }
        } else if (entity instanceof final EndCrystal crystal && crystal.getBeamTarget() != null) {
            return this.fallback(snapshot.identifier(), "crystal beam");
        }
        // Items and falling blocks are claimed only when the Bedrock identifier matches the Java
        // type. Their Java renderer is remembered for extractRenderState and no Actor is used.
        if (entity instanceof ItemEntity && "minecraft:item".equals(snapshot.identifier())
                || entity instanceof FallingBlockEntity && "minecraft:falling_block".equals(snapshot.identifier())) {
            this.nativeItems.put(entity, original);
            if (this.reported.add(snapshot.identifier() + "\nnative")) {
                ViaFabricPlusBedrock.impl().logger().info("Bedrock actor {} renders natively", snapshot.identifier());
            }
            return true;
        }
        final var resources = BedrockEntityResources.get(accepted, snapshot.identifier());
        if (resources == null) {
            // While the definition is still loading, the entity is claimed but its actor is
            // dropped. It then shows only the base renderer's output instead of flickering between
            // Java and Bedrock models until loading finishes.
            if (BedrockEntityResources.loading(accepted, snapshot.identifier())) {
                this.actors.remove(entity);
                return true;
            }
            return this.fallback(snapshot.identifier(), "no client entity definition");
        }
        final var packs = resources.packs();
        // Built once per pack storage of the resources. An IOException or RuntimeException is
        // cached as empty, so that storage keeps falling back until clear.
        final var appearance = this.appearances.computeIfAbsent(packs, storage -> {
            try {
                return Optional.of(new BedrockWorldActorAppearance(resources, snapshot.identifier()));
            } catch (final IOException | RuntimeException unsupported) {
                return Optional.empty();
            }
        }).orElse(null);
        if (appearance == null) return this.fallback(snapshot.identifier(), "unsupported appearance");
        actor = this.actors.get(entity);
        // A new Actor, with fresh playback state, replaces the old one when the pack storage is a
        // different object or the snapshot's lifetime UUID differs from the one the actor was made
        // for.
        if (actor == null || actor.packs != packs || !actor.lifetime.equals(snapshot.lifetime())) {
            actor = new Actor(packs, snapshot.lifetime(), appearance.playback());
            this.actors.put(entity, actor);
        }
        // An actor that failed on exactly these inputs is not evaluated again. Any change to the
        // snapshot gives it another attempt.
        if (actor.failed && snapshot.equals(actor.inputs)) return false;
        final var changed = !snapshot.equals(actor.inputs);
        actor.failed = false;
        actor.inputs = snapshot;
        // Age is in ticks with the partial tick added. For example, tickCount 100 and partial 0.25
        // give 100.25, which sample turns into 5.0125 seconds.
        final var partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        final var age = entity.tickCount + partial;
        // The same age with the same inputs means this frame was already handled, for example
        // while paused or on a second extraction. The existing frame is reused instead of sampled
        // again.
        if (actor.age == age && !changed) {
            // A sample scheduled this frame is taken by sampleTogether after every state is
            // extracted.
            if (actor.pending != null) return actor.active = true;
            // A frame sampled while the entity was culled has no selected draws. Once the entity
            // is visible again, draws are selected for that same frame without re-evaluating the
            // animation.
            if (actor.frame != null && !actor.selected && this.visible(entity, culling)) {
                try {
                    final var draws = actor.playback.select();
                    if (draws == null) {
                        actor.failed = true;
                        actor.frame = null;
                        return false;
                    }
                    actor.frame = actor.frame.withDraws(draws);
                    this.selected(entity, original, actor, packs, partial);
                } catch (final IOException | RuntimeException unsupported) {
                    actor.failed = true;
                    actor.frame = null;
                    return false;
                }
            }
            // Active only while a frame exists to draw.
            return actor.active = actor.frame != null;
        }
        // The bones of the last sampled frame stand in for this frame's, so an actor whose armor
        // has no native humanoid bones goes back to Java rendering before its sample is taken.
        if (actor.frame != null && entity instanceof LivingEntity && !this.armorFor(actor, (LivingEntity) entity)) {
            return this.fallback(snapshot.identifier(), "wears armor without native humanoid bones");
        }
        // Recorded before sampling, so a second prepare call at this age takes the reuse branch
        // above.
        actor.age = age;
        // Sampled later, by sampleTogether, with every other Bedrock actor of the frame. Active
        // until then, so attached particles keep following the actor.
        actor.pending = new Pending(original, culling, partial);
        return actor.active = true;
    }

    /**
     * Takes the sample prepare scheduled for an actor: evaluates its animation, selects its draws
     * and starts its sounds and particles. False when the actor has nothing to draw this frame; a
     * failed actor goes back to Java rendering from the next prepare.
     */
    private boolean sample(final Entity entity, final Actor actor, final Vec3 cameraPosition) {
        // Cleared first so a failure below cannot leave the sample scheduled to run again.
        final var pending = actor.pending;
        actor.pending = null;
        final var snapshot = actor.inputs;
        final var original = pending.original();
        final var culling = pending.culling();
        final var partial = pending.partial();
        final var age = actor.age;
        final var packs = actor.packs;
        // Living entities turn with their interpolated body yaw, and all other entities with their
        // interpolated entity yaw.
        final var yaw = entity instanceof LivingEntity ? Mth.rotLerp(partial, ((LivingEntity) entity).yBodyRotO, ((LivingEntity) entity).yBodyRot) : Mth.rotLerp(partial, entity.yRotO, entity.getYRot());
        // The camera position relative to the entity's interpolated position, passed to the frame
        // input.
        final var camera = cameraPosition.subtract(entity.getPosition(partial));
        final var input = new BedrockActorFrame(age / 20.0F, yaw, camera.x, camera.y, camera.z).input(snapshot);
        final var queries = BedrockWorldActorRenderer.actorQueries(entity, snapshot, partial, yaw, input.queries());
        final var previousDraws = actor.frame == null ? null : actor.frame.draws();
        // Geometry queries come from the first draw of the previous frame. On the first sample
        // there is no geometry yet, so the default bone pivot and root locator queries answer 0.
        if (previousDraws != null && !previousDraws.isEmpty()) {
            queries.putAll(BedrockGeometryQueries.of(previousDraws.getFirst().geometry()));
        } else {
            queries.put("get_default_bone_pivot", (BedrockActorAnimation.Query) arguments -> 0.0F);
            queries.put("get_root_locator_offset", (BedrockActorAnimation.Query) arguments -> 0.0F);
        }
        try {
            // The playback gets the current animation commands, colors, variant and enchanted flag
            // before sampling, so the sample sees this frame's server state.
            actor.playback.commands(BedrockActorState.animations(entity.getUUID()));
            actor.playback.colors(snapshot.colors());
            actor.playback.actor(snapshot.variant(), snapshot.flags().contains(ActorFlags.ENCHANTED));
            // Draws are selected on the first sample or when visible. A culled actor still
            // advances its animation but keeps its previous draws and is flagged unselected, so
            // prepare can select them once it comes into view.
            final var select = actor.frame == null || this.visible(entity, culling);
            actor.frame = actor.playback.sample(age / 20.0F, new BedrockActorAnimation.Frame(queries, BedrockWorldActorRenderer.actorVariables(entity, snapshot, partial)), !Minecraft.getInstance().isPaused(), select);
            actor.yaw = yaw;
            actor.scale = snapshot.scale();
            // Copied so that later attached-particle lookups see the queries of this sample rather
            // than a map that keeps changing.
            actor.queries = Map.copyOf(queries);
            if (actor.frame == null) {
                actor.failed = true;
                final var missing = actor.playback.missingQueries();
                // The reported reason prefers missing queries, then the playback's own unsupported
                // message, then a generic one.
                return this.fallback(snapshot.identifier(), !missing.isEmpty() ? "missing queries " + missing : actor.playback.unsupported() != null ? actor.playback.unsupported() : "unsupported draw");
            }
            if (select) this.selected(entity, original, actor, packs, partial);
            else actor.selected = false;
            // Checked again with the new frame's bones, because the check in prepare used the
            // bones of the previous frame.
            if (entity instanceof LivingEntity && !this.armorFor(actor, (LivingEntity) entity)) {
                actor.active = false;
                return this.fallback(snapshot.identifier(), "wears armor without native humanoid bones");
            }
            actor.active = true;
            if (this.reported.add(snapshot.identifier() + "\nnative")) {
                ViaFabricPlusBedrock.impl().logger().info("Bedrock actor {} renders natively", snapshot.identifier());
            }
            // Sounds and particles start only after the frame has passed every check, at the
            // interpolated position.
            this.effects(entity, actor, entity.getPosition(partial));
            return true;
        } catch (final IOException | RuntimeException unsupported) {
            actor.failed = true;
            actor.frame = null;
            return this.fallback(snapshot.identifier(), "evaluation failed: " + unsupported.getMessage());
        }
    }

    /**
     * Always returns false, so callers can return its result directly to send the entity to Java
     * rendering.
     */
    private boolean fallback(final String identifier, final String reason) {
        if (this.reported.add(identifier + "\n" + reason)) {
            ViaFabricPlusBedrock.impl().logger().info("Bedrock actor {} uses Java rendering: {}", identifier, reason);
        }
        return false;
    }

    /**
     * A null culling means no frustum was supplied, and the entity counts as visible.
     */
    private boolean visible(final Entity entity, final Culling culling) {
        return culling == null || this.shouldRender(entity, culling.frustum(), culling.x(), culling.y(), culling.z(), culling.partial());
    }

    /**
     * The shadow radius comes from a fresh Java render state of the original renderer, so the
     * native draw casts the same shadow. Every draw's images are registered as textures here, so
     * fill can look up their identifiers.
     */
    private void selected(final Entity entity, final EntityRenderer<Entity, ?> original, final Actor actor, final ResourcePackStorage packs, final float partial) {
        actor.selected = true;
        actor.shadowRadius = original.createRenderState(entity, partial).shadowRadius;
        for (final var draw : actor.frame.draws()) this.texture(packs, draw);
    }

    /**
     * Builds the query map for one sample. Each later put overrides an earlier key, so
     * entity-specific values set at the end win over those from the input and the helper maps.
     */
    static Map<String, Object> actorQueries(final Entity entity, final NativeActorMessage.Snapshot snapshot, final float partial, final float yaw, final Map<String, Object> input) {
        final var queries = new HashMap<String, Object>(input);
        queries.putAll(BedrockActorQueries.equipmentAndVehicle(entity));
        queries.putAll(BedrockActorQueries.actorMotion(entity, partial));
        queries.putAll(BedrockActorQueries.actorState(entity, snapshot));
        queries.put("is_alive", entity.isAlive());
        queries.put("is_on_ground", entity.onGround());
        queries.put("is_in_water", entity.isInWater());
        queries.put("is_in_lava", entity.isInLava());
        queries.put("is_in_ui", false);
        queries.put("is_first_person", false);
        queries.put("frame_alpha", partial);
        final var minecraft = Minecraft.getInstance();
        final var renderer = minecraft == null ? null : minecraft.gameRenderer;
        final var camera = renderer == null ? null : renderer.mainCamera();
        // The camera is captured when the map is built. Argument 0 gives its yaw, 1 its pitch, and
        // any other argument or a missing camera gives 0.
        queries.put("camera_rotation", (BedrockActorAnimation.Query) arguments -> {
            if (camera == null || arguments.size() != 1 || !(arguments.getFirst() instanceof final Number axis)) return 0.0F;
            return switch (axis.intValue()) {
                case 0 -> camera.yRot();
                case 1 -> camera.xRot();
                default -> 0.0F;
            };
        });
        queries.put("is_attached_to_entity", false);
        // Hurt time and direction come from the snapshot's integer metadata and fall back to 0
        // when absent.
        queries.put("hurt_time", BedrockWorldActorRenderer.actorData(snapshot, ActorDataIds.HURT));
        queries.put("hurt_direction", BedrockWorldActorRenderer.actorData(snapshot, ActorDataIds.HURT_DIR));
        queries.put("shake_time", entity instanceof final AbstractArrow arrow ? (float) arrow.shakeTime : 0.0F);
        queries.put("position_delta", BedrockWorldActorRenderer.positionDeltaQuery(entity));
        if (entity instanceof LivingEntity) {
            queries.putAll(BedrockPlayerSkins.equipmentQueries((LivingEntity) entity));
            queries.put("swim_amount", ((LivingEntity) entity).getSwimAmount(partial));
            queries.put("target_x_rotation", Mth.rotLerp(partial, entity.xRotO, entity.getXRot()));
            // Head yaw is made relative to the body yaw passed in. For example, a head at 30
            // degrees on a body at 10 degrees gives 20.
            queries.put("target_y_rotation", Mth.rotLerp(partial, ((LivingEntity) entity).yHeadRotO, ((LivingEntity) entity).yHeadRot) - yaw);
            queries.put("modified_distance_moved", ((LivingEntity) entity).walkAnimation.position(partial));
            // Walk speed is capped at 1 and raised by half for babies. For example, 0.8 on a baby
            // gives 1.2.
            queries.put("modified_move_speed", Math.min(((LivingEntity) entity).walkAnimation.speed(partial), 1.0F) * (snapshot != null && snapshot.flags().contains(ActorFlags.BABY) ? 1.5F : 1.0F));
            queries.put("ground_speed", BedrockActorQueries.groundSpeed(BedrockActorQueries.positionDelta(entity)));
            queries.put("is_riding", entity.isPassenger());
            queries.putAll(BedrockPlayerSkins.heldItemQueries((LivingEntity) entity));
        } else {
            queries.put("target_x_rotation", Mth.rotLerp(partial, entity.xRotO, entity.getXRot()));
            queries.put("target_y_rotation", 0.0F);
            if (entity instanceof final EndCrystal crystal) queries.put("show_bottom", crystal.showsBottom());
        }
        // Only pandas read sit and lie amounts from metadata. Every other actor gets 0 for both.
        final var panda = snapshot != null && "minecraft:panda".equals(snapshot.identifier());
        final var data = snapshot == null ? null : snapshot.numericMetadata();
        queries.put("sit_amount", panda ? BedrockWorldActorRenderer.pandaAmount(data, ActorDataIds.SITTING_AMOUNT, ActorDataIds.SITTING_AMOUNT_PREVIOUS, partial) : 0.0F);
        queries.put("lie_amount", panda ? BedrockWorldActorRenderer.pandaAmount(data, ActorDataIds.LAYING_AMOUNT, ActorDataIds.LAYING_AMOUNT_PREVIOUS, partial) : 0.0F);
        if (entity instanceof final EnderDragon dragon) {
            queries.put("wing_flap_position", Mth.lerp(partial, dragon.oFlapTime, dragon.flapTime));
            queries.put("death_ticks", (float) dragon.dragonDeathTime);
        }
        if (entity instanceof final Creeper creeper) {
            queries.put("swell_amount", creeper.getSwelling(partial));
        } else if (entity instanceof final WitherBoss wither) queries.put("swell_amount", BedrockWorldActorRenderer.witherSwell(wither.deathTime, partial));
        // -1 stands for an unprimed cube and is otherwise the remaining fuse.
        if (entity instanceof final SulfurCube cube) queries.put("fuse_time", cube.isPrimed() ? cube.getFuse() : -1);
        // Rises by 0.005 per death tick and reaches full alpha at 200 ticks.
        if (entity instanceof final WitherBoss wither) queries.put("overlay_alpha", Math.min(1.0F, wither.deathTime * 0.005F));
        return queries;
    }

    /**
     * Interpolates between the previous and current metadata amounts, each clamped to 0..1. Values
     * that are not Float read as 0. For example, previous 0.2, current 0.6 and partial 0.5 give
     * 0.4.
     */
    static float pandaAmount(final Map<ActorDataIds, Number> data, final ActorDataIds current, final ActorDataIds previous, final float partial) {
        if (data == null) return 0.0F;
        final var from = data.get(previous) instanceof final Float value ? Math.clamp(value, 0.0F, 1.0F) : 0.0F;
        final var to = data.get(current) instanceof final Float value ? Math.clamp(value, 0.0F, 1.0F) : 0.0F;
        return from + (to - from) * partial;
    }

    /**
     * Zero or negative death time gives 0. Otherwise it is (ticks - 1 + partial) / 28, without an
     * upper clamp. For example, 15 ticks at partial 0.5 give 14.5 / 28, about 0.518.
     */
    static float witherSwell(final int deathTicks, final float partial) {
        return deathTicks <= 0 ? 0.0F : (deathTicks - 1 + partial) / 28.0F;
    }

    /**
     * Plays the frame's sounds once at their locator positions. Unattached particles start at a
     * fixed position. Attached particles get a supplier that returns a fresh attachment each time
     * it is called, or null once the entity is gone, removed, in another level, no longer drawn by
     * this same live actor, under another pack storage or lifetime, or failed. The weak reference
     * keeps the supplier from holding the entity in memory.
     */
    private void effects(final Entity entity, final Actor actor, final Vec3 origin) {
        for (final var sound : actor.frame.sounds()) {
            sound.play(this.effectPosition(actor, sound.locator(), origin));
        }
        final var owner = new WeakReference<>(entity);
        final var generation = this.accepted;
        for (final var particle : actor.frame.particles()) {
            final var locator = particle.locator();
            if (!particle.attached()) {
                particle.play(this.effectPosition(actor, locator, origin), null);
                continue;
            }
            particle.play(Vec3.ZERO, () -> {
                final var current = owner.get();
                if (current == null || current.isRemoved() || current.level() != Minecraft.getInstance().level || !actor.active || actor.failed || actor.frame == null || BedrockActorResources.get() != generation || this.actors.get(current) != actor || !actor.lifetime.equals(BedrockActorState.lifetime(current.getUUID()))) return null;
                return new BedrockParticleAttachment(current.position(), actor.yaw, this.effectLocator(actor, locator, current.position()), current.getBoundingBox(), BedrockActorQueries.sample(current, BedrockActorState.state(current.getUUID()), actor.queries));
            });
        }
    }

    /**
     * Uses the translation column of the locator matrix, or the entity origin when no draw
     * declares the locator.
     */
    private Vec3 effectPosition(final Actor actor, final String locator, final Vec3 origin) {
        final var matrix = this.effectLocator(actor, locator, origin);
        return matrix == null ? origin : new Vec3(matrix.m30(), matrix.m31(), matrix.m32());
    }

    /**
     * The locator index for a pack storage is built lazily from every models/ JSON file across the
     * pack stack, bottom to top. The first draw whose geometry declares the locator answers. Its
     * cached model is posed with the current frame before the world matrix is read, because the
     * same model object is shared with boneMatrices.
     */
    private Matrix4f effectLocator(final Actor actor, final String locator, final Vec3 origin) {
        if (locator == null || locator.isBlank()) return null;
        final var index = this.locators.computeIfAbsent(actor.packs, packs -> new BedrockModelLocatorIndex(() -> {
            final var documents = new ArrayList<BedrockModelLocatorIndex.Document>();
            for (final var pack : packs.getPackStackBottomToTop()) {
                for (final var file : pack.content().getFilesDeep("models/", ".json")) {
                    documents.add(new BedrockModelLocatorIndex.Document(file, () -> pack.content().getJson(file)));
                }
            }
            return documents;
        }, (file, invalid) -> ViaFabricPlusBedrock.impl().logger().warn("Could not load actor locators from {}", file, invalid)));
        for (final var draw : actor.frame.draws()) {
            final var geometry = draw.surface().geometry();
            final var declaration = index.get(geometry, locator);
            if (declaration == null) continue;
            final var model = this.effectModels.computeIfAbsent(new GeometryKey(actor.packs, geometry), key -> BedrockGeometry.actorModel(draw.geometry()));
            model.pose(actor.frame.pose());
            return model.worldLocator(declaration, origin, actor.yaw, actor.scale, actor.frame.scale());
        }
        return null;
    }

    /**
     * Returns the variables for the first matching entity kind, or an empty map. Tropical fish
     * pattern is variant * 6 + markVariant, so variant 1 with mark 2 gives 8.
     */
    static Map<String, Float> actorVariables(final Entity entity, final NativeActorMessage.Snapshot snapshot, final float partial) {
        if (snapshot != null && "minecraft:tropicalfish".equals(snapshot.identifier())) {
            return Map.of(
                    "tropicalfish.base", (float) snapshot.variant(),
                    "tropicalfish.pattern", (float) (snapshot.variant() * 6 + snapshot.markVariant())
            );
        }
        if (BedrockActorQueries.equine(entity) && entity instanceof final LivingEntity living) {
            return Map.of("armor_texture_slot", (float) BedrockActorQueries.equineArmorIndex(living.getItemBySlot(EquipmentSlot.BODY)));
        }
        if (entity instanceof final Llama llama) {
            var decor = llama.getItemBySlot(EquipmentSlot.CHEST);
            // Chest decor takes precedence, and the body slot is read only when the chest slot is
            // empty.
            if (decor.isEmpty()) decor = llama.getItemBySlot(EquipmentSlot.BODY);
            return Map.of("DecorTextureIndex", (float) BedrockActorQueries.llamaDecorIndex(decor));
        }
        if (entity instanceof final Cat cat) {
            final var animation = ((IBedrockCatAnimation) cat).bedrock$catAnimation();
            if (snapshot == null) return animation.variables(null, partial, false);
            // Searches the bounds derived from the snapshot and stored bounds for any sleeping
            // player. Lying on a player is only reported when one is found.
            final var bounds = BedrockCatAnimation.playerSearchBounds(
                    new Position3f((float) cat.getX(), (float) cat.getY(), (float) cat.getZ()),
                    snapshot,
                    BedrockActorState.bounds(cat.getUUID())
            );
            final var lieOnPlayer = cat.level().getEntitiesOfClass(Player.class, new AABB(
                    bounds.minX(), bounds.minY(), bounds.minZ(),
                    bounds.maxX(), bounds.maxY(), bounds.maxZ()
            )).stream().anyMatch(LivingEntity::isSleeping);
            return animation.variables(snapshot, partial, lieOnPlayer);
        }
        if (entity instanceof ArmorStand) {
            return Map.of(
                    "armor_stand.pose_index", BedrockWorldActorRenderer.actorData(snapshot, ActorDataIds.POSE_INDEX),
                    "armor_stand.hurt_time", BedrockWorldActorRenderer.actorData(snapshot, ActorDataIds.HURT)
            );
        }
        if (entity instanceof final EnderDragon dragon) {
            final var history = new HashMap<String, Float>();
            // Produces 48 variables, a yaw and a height for each of the 24 flight history samples.
            for (var frame = 0; frame < BedrockWorldActorRenderer.DRAGON_HISTORY_FRAMES; frame++) {
                final var sample = dragon.flightHistory.get(frame, partial);
                history.put("historical_frame_" + frame + ".rot_y", sample.yRot());
                history.put("historical_frame_" + frame + ".pos_y", (float) sample.y());
            }
            return Map.copyOf(history);
        }
        if (entity instanceof final Shulker shulker) {
            return Map.of(
                    "shulker.peekamount", shulker.getClientPeekAmount(partial),
                    "shulker.facingdirection", (float) shulker.getAttachFace().get3DDataValue()
            );
        }
        return Map.of();
    }

    /**
     * Reads integer metadata as a float. A missing snapshot, missing metadata or missing key all
     * give 0.
     */
    private static float actorData(final NativeActorMessage.Snapshot snapshot, final ActorDataIds id) {
        final var metadata = snapshot == null ? null : snapshot.integerMetadata();
        return metadata == null ? 0.0F : metadata.getOrDefault(id, 0).floatValue();
    }

    /**
     * The deltas are captured when the query is built, from the last tick's movement. Argument 0,
     * 1 or 2 selects x, y or z, and anything else gives 0.
     */
    static BedrockActorAnimation.Query positionDeltaQuery(final Entity entity) {
        final var dx = entity.getX() - entity.xo;
        final var dy = entity.getY() - entity.yo;
        final var dz = entity.getZ() - entity.zo;
        return args -> args.size() != 1 ? 0.0 : switch (((Number) args.getFirst()).intValue()) {
            case 0 -> dx;
            case 1 -> dy;
            case 2 -> dz;
            default -> 0.0;
        };
    }

    @Override
    public void extractRenderState(final Entity entity, final State state, final float partial) {
        // Item and moving block are cleared first, so that a state filled earlier for an item or
        // block does not keep it.
        super.extractRenderState(entity, state, partial);
        state.item = null;
        state.movingBlock = null;
        final var original = this.nativeItems.get(entity);
        if (original != null) {
            // Native items and falling blocks reuse the Java render state for their shadow and
            // block data. The method returns before any actor handling.
            final var javaState = original.createRenderState(entity, partial);
            state.nativeShadowRadius = javaState.shadowRadius;
            if (entity instanceof final ItemEntity item) {
                this.extractItem(item, state, partial);
            } else if (javaState instanceof final FallingBlockRenderState falling) {
                state.movingBlock = falling.movingBlockRenderState;
            }
            return;
        }
        final var actor = this.actors.get(entity);
        if (actor == null) return;
        // An actor already sampled (this frame, or the last one while paused) is filled at once,
        // so states extracted outside the level's frame draw it too. A scheduled sample is taken,
        // and the state filled, by sampleTogether once every state of the frame is extracted.
        if (actor.pending == null) {
            this.fill(entity, actor, state, partial);
            return;
        }
        // Only references are stored here. The sample and the fill happen in sample(State, Vec3),
        // which needs the camera position.
        state.entity = entity;
        state.actor = actor;
        state.partial = partial;
    }

    /**
     * Takes the actor's scheduled sample and fills its state from the sampled frame.
     */
    void sample(final State state, final Vec3 cameraPosition) {
        final var entity = state.entity;
        final var actor = state.actor;
        if (entity == null || actor == null) return;
        if (actor.pending != null && !this.sample(entity, actor, cameraPosition)) return;
        this.fill(entity, actor, state, state.partial);
    }

    /**
     * Copies the actor's sampled frame into the state and resolves each draw to a model and render
     * type. Without a frame, the state stays unfilled.
     */
    private void fill(final Entity entity, final Actor actor, final State state, final float partial) {
        if (actor.frame == null) return;
        state.nativeShadowRadius = actor.shadowRadius;
        state.pose = actor.frame.pose();
        state.yaw = actor.yaw;
        state.scale = actor.scale;
        state.scriptScale = actor.frame.scale();
        state.hardcoded = actor.playback.hardcoded();
        if (state.hardcoded != null) this.hardcodedPose(entity, actor, state, partial);
        state.rope = state.hardcoded == BedrockHardcodedActor.THROWN_TRIDENT ? this.rope(entity, actor, partial) : null;
        state.overlay = OverlayTexture.pack(0.0F, entity instanceof LivingEntity && ((LivingEntity) entity).hurtTime > 0);
        final var draws = new ArrayList<Draw>();
        for (final var draw : actor.frame.draws()) {
            final var surface = draw.surface();
            // Only bones the surface shows are baked. The bone set is part of the model key, so
            // each distinct visible set gets its own cached model.
            final var bones = draw.bones().stream().filter(surface::visible).collect(Collectors.toSet());
            final var model = this.models.computeIfAbsent(new ModelKey(actor.packs, surface.geometry(), bones), key -> BedrockGeometry.entityModel(draw.geometry(), bones));
            final var uv = surface.uv();
            // Only as many textures as the material uses are bound, in the draw's order.
            final var bindings = draw.textureKeys().stream().limit(draw.material().textureCount()).map(path -> this.textures.get(new TextureKey(actor.packs, path))).toList();
            final var material = new MaterialKey(bindings, draw.material(), surface.ignoreLighting(), surface.lightMultiplier(), new BedrockActorUvTransform(uv.offsetX(), uv.offsetY(), uv.scaleX(), uv.scaleY()), BedrockActorRenderTypes.usesNetherLighting(), draw.tint());
            final RenderType type;
            if (material.material().glint()) {
                // Glint types are rebuilt every frame from the current glint frame. When there is
                // no current frame, time in seconds from the entity's age is used with 0.5 scales.
                final var frame = BedrockActorGlintFrames.current() != null ? BedrockActorGlintFrames.current() : new BedrockActorGlintFrames.Frame((entity.tickCount + partial) / 20.0F, 0.5F, 0.5F);
                type = BedrockActorRenderTypes.createFrameGlint(material.textures(), material.material(), material.ignoreLighting(), material.multiplier(), frame, 0.5F, 0.5F, material.nether());
            } else {
                type = this.renderTypes.computeIfAbsent(material, key -> key.material().multitexture()
                        ? BedrockActorRenderTypes.createMultitexture(key.textures(), key.material(), key.ignoreLighting(), key.multiplier(), key.uv(), key.nether(), key.tint())
                        : BedrockActorRenderTypes.create(key.textures(), key.material(), key.ignoreLighting(), key.multiplier(), key.uv(), key.nether(), key.tint()));
            }
            draws.add(new Draw(model, type, surface.ignoreLighting(), draw.material().overlay()));
        }
        state.draws = List.copyOf(draws);
        final var held = new ArrayList<HeldItem>();
        if (entity instanceof final LivingEntity living) {
            // Each arm is checked once. The main arm takes the main-hand item and the other arm
            // the off-hand item. An arm with no bone matrix cannot hold anything and is skipped.
            for (final var arm : BedrockWorldActorRenderer.ARMS) {
                final var stack = arm == living.getMainArm() ? living.getMainHandItem() : living.getOffhandItem();
                if (stack.isEmpty()) continue;
                final var matrix = this.armMatrix(actor, arm);
                if (matrix == null) continue;
                final var item = new ItemStackRenderState();
                Minecraft.getInstance().getItemModelResolver().updateForLiving(item, stack, arm == HumanoidArm.LEFT ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, living);
                held.add(new HeldItem(item, matrix, arm == HumanoidArm.LEFT, living.isBaby()));
            }
        }
        state.held = List.copyOf(held);
        final var armor = new ArrayList<WornArmor>();
        if (entity instanceof final LivingEntity living) {
            for (final var slot : BedrockWorldActorRenderer.ARMOR_SLOTS) {
                final var stack = living.getItemBySlot(slot);
                // Stacks are copied so the submitted state does not follow later changes to the
                // entity's equipment.
                if (!stack.isEmpty()) armor.add(new WornArmor(slot, stack.copy()));
            }
        }
        state.armor = List.copyOf(armor);
        // Bone matrices are only computed when some armor is worn.
        state.armorPose = armor.isEmpty() ? null : new BedrockNativeArmorModel.Pose(this.boneMatrices(actor));
    }

    /**
     * Drops the frame's entity, actor and sampled draws from a state after it is submitted.
     */
    static void clearSample(final State state) {
        state.entity = null;
        state.actor = null;
        state.pose = Map.of();
        state.scriptScale = null;
        state.rope = null;
        state.draws = List.of();
        state.held = List.of();
        state.armor = List.of();
        state.armorPose = null;
    }
    private static final List<EquipmentSlot> ARMOR_SLOTS = List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);

    /**
     * True when every worn armor piece has its humanoid bone in the current frame. Head needs
     * head, chest needs body, and legs and feet both need rightleg. Bone names are compared
     * lower-cased, so RightLeg matches. The bone map is built only when the first occupied slot is
     * found.
     */
    private boolean armorFor(final Actor actor, final LivingEntity living) {
        Map<String, Matrix4f> available = null;
        for (final var slot : BedrockWorldActorRenderer.ARMOR_SLOTS) {
            if (living.getItemBySlot(slot).isEmpty()) continue;
            if (available == null) available = this.boneMatrices(actor);
            final var required = switch (slot) {
                case HEAD -> "head";
                case CHEST -> "body";
                default -> "rightleg";
            };
            if (!available.containsKey(required)) return false;
        }
        return true;
    }

    /**
     * Poses each draw's cached model with the current frame and collects its bone matrices under
     * lower-cased names. The first draw that names a bone keeps it.
     */
    private Map<String, Matrix4f> boneMatrices(final Actor actor) {
        final var bones = new HashMap<String, Matrix4f>();
        for (final var draw : actor.frame.draws()) {
            final var model = this.effectModels.computeIfAbsent(new GeometryKey(actor.packs, draw.surface().geometry()), key -> BedrockGeometry.actorModel(draw.geometry()));
            model.pose(actor.frame.pose());
            model.boneMatrices().forEach((name, matrix) -> bones.putIfAbsent(name.toLowerCase(Locale.ROOT), matrix));
        }
        return Map.copyOf(bones);
    }

    /**
     * Prefers the humanoid arm bone for that side and falls back to a held_item bone. It returns
     * null when neither exists.
     */
    private Matrix4f armMatrix(final Actor actor, final HumanoidArm arm) {
        final var bones = this.boneMatrices(actor);
        final var humanoid = bones.get(arm == HumanoidArm.RIGHT ? "rightarm" : "leftarm");
        return humanoid != null ? humanoid : bones.get("held_item");
    }

    /**
     * Registers each draw image that has no identifier yet under this pack storage. For example,
     * the ARGB pixel 0x80112233 is stored as 0x80332211.
     */
    private void texture(final ResourcePackStorage packs, final BedrockWorldActorAppearance.Draw draw) {
        for (var slot = 0; slot < draw.images().size(); slot++) {
            final var key = new TextureKey(packs, draw.textureKeys().get(slot));
            if (this.textures.containsKey(key)) continue;
            final var image = draw.images().get(slot);
            final var pixels = new NativeImage(image.getWidth(), image.getHeight(), false);
            for (var y = 0; y < image.getHeight(); y++) {
                for (var x = 0; x < image.getWidth(); x++) {
                    final var argb = image.getRGB(x, y);
                    // Swap the red and blue channels: ARGB to ABGR
                    pixels.setPixelABGR(x, y, (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >>> 16) & 0xFF));
                }
            }
            // The suffix is the map size before insertion, so identifiers count 0, 1, 2 upward
            // under this renderer's root.
            final var id = Identifier.fromNamespaceAndPath("viafabricplus-bedrock", this.textureRoot + this.textures.size());
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, pixels));
            this.textures.put(key, id);
        }
    }

    @Override
    protected float getShadowRadius(final State state) {
        // Either the Java shadow radius for native items and blocks, or the one captured when
        // draws were selected for an actor.
        return state.nativeShadowRadius;
    }

    /**
     * Fixed-seed values in [-1, 1), so each copy of a dropped stack scatters to the same spot
     * every frame. poseItemCopy uses three per extra copy, so the three extra copies use the first
     * nine.
     */
    private static final float[] ITEM_COPY_OFFSETS = new float[16];
    private static final float FLAT_ITEM_MESH_SCALE = 1.6666666F;
    private static final int ROPE_SEGMENTS = 37;
    static {
        final var random = new Random(24301L);
        for (var index = 0; index < BedrockWorldActorRenderer.ITEM_COPY_OFFSETS.length; index++) {
            BedrockWorldActorRenderer.ITEM_COPY_OFFSETS[index] = random.nextFloat() * 2.0F - 1.0F;
        }
    }

    /**
     * Dropped items bob between 0.2 and 0.4 blocks and spin with age. Copies are 1 for one item, 2
     * for up to 5, 3 for up to 20, and 4 above that, so a stack of 16 draws 3. Items that use
     * block light always keep the Java model, and the others try a Bedrock icon mesh.
     */
    private void extractItem(final ItemEntity item, final State state, final float partial) {
        final var stack = item.getItem();
        if (stack.isEmpty()) return;
        final ItemStackRenderState render = new ItemStackRenderState();
        Minecraft.getInstance().getItemModelResolver().updateForTopItem(render, stack, ItemDisplayContext.NONE, item.level(), item, item.getId());
        if (render.isEmpty()) return;
        state.item = render;
        state.itemMesh = render.usesBlockLight() ? null : this.itemMesh(stack, item, partial);
        final var time = (item.getAge() + partial) * 0.05F;
        state.itemBob = 0.2F + Mth.sin(time * 2.0F + item.bobOffs) * 0.1F + 0.1F;
        state.itemSpin = Math.max(time - 0.025F, 0.0F);
        state.itemBlock = render.usesBlockLight();
        final var count = stack.getCount();
        state.itemCopies = count < 2 ? 1 : count < 6 ? 2 : count < 21 ? 3 : 4;
    }

    /**
     * Looks up the Bedrock icon for the item's registry key and builds a flat mesh with the
     * entity_alphatest material, or its glint variant for foil stacks. Any missing icon, mesh,
     * material or glint image returns null, and the Java item model is drawn instead.
     */
    private ItemMesh itemMesh(final ItemStack stack, final ItemEntity item, final float partial) {
        final var accepted = BedrockActorResources.get();
        if (accepted == null) return null;
        final var icons = BedrockItemTextures.get(accepted);
        if (icons == null) return null;
        final var identifier = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        final var icon = icons.icon(identifier);
        if (icon == null) return null;
        final var key = new TextureKey(icons.packs(), icon.path());
        final var model = this.itemModels.computeIfAbsent(key, ignored -> {
            try {
                return BedrockGeometry.entityModel(BedrockItemActorMeshes.mesh(icon), Set.of("item"));
            } catch (final RuntimeException unsupported) {
                return null;
            }
        });
        if (model == null) return null;
        final var materials = this.itemMaterials.computeIfAbsent(icons.packs(), BedrockActorMaterialDefinitions::load);
        final var foil = stack.hasFoil();
        final var material = materials.worldActorMaterial(foil ? "entity_alphatest_glint" : "entity_alphatest", null, null).orElse(null);
        if (material == null) return null;
        final var bindings = new ArrayList<Identifier>();
        bindings.add(this.registeredTexture(key, icon.image()));
        // Materials with a second texture slot expect the enchantment glint image in it. Without
        // that image the icon mesh is abandoned.
        if (material.textureCount() > 1) {
            final var glint = "textures/misc/enchanted_item_glint";
            final var glintImage = icons.image(glint);
            if (glintImage == null) return null;
            bindings.add(this.registeredTexture(new TextureKey(icons.packs(), glint), glintImage));
        }
        final RenderType type;
        if (material.glint()) {
            final var frame = BedrockActorGlintFrames.current() != null ? BedrockActorGlintFrames.current() : new BedrockActorGlintFrames.Frame((item.tickCount + partial) / 20.0F, 0.5F, 0.5F);
            type = BedrockActorRenderTypes.createFrameGlint(bindings, material, false, 1.0F, frame, 0.5F, 0.5F, BedrockActorRenderTypes.usesNetherLighting());
        } else {
            type = this.renderTypes.computeIfAbsent(new MaterialKey(bindings, material, false, 1.0F, BedrockActorUvTransform.IDENTITY, BedrockActorRenderTypes.usesNetherLighting(), null), materialKey -> BedrockActorRenderTypes.create(materialKey.textures(), materialKey.material(), false, 1.0F, materialKey.uv(), materialKey.nether(), null));
        }
        return new ItemMesh(model, type);
    }

    /**
     * Converts and registers an image once per key, with the same channel swap as texture. The
     * item_ prefix keeps these identifiers apart from the bare counters used for actor textures.
     */
    private Identifier registeredTexture(final TextureKey key, final BufferedImage image) {
        return this.textures.computeIfAbsent(key, ignored -> {
            final var pixels = new NativeImage(image.getWidth(), image.getHeight(), false);
            for (var y = 0; y < image.getHeight(); y++) {
                for (var x = 0; x < image.getWidth(); x++) {
                    final var argb = image.getRGB(x, y);
                    // Swap the red and blue channels: ARGB to ABGR
                    pixels.setPixelABGR(x, y, (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >>> 16) & 0xFF));
                }
            }
            final var id = Identifier.fromNamespaceAndPath("viafabricplus-bedrock", this.textureRoot + "item_" + this.textures.size());
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, pixels));
            return id;
        });
    }

    /**
     * Each copy is posed inside its own push and pop, so offsets do not add up between copies. The
     * finally block restores the stack even if a submit throws.
     */
    private static void submitItem(final State state, final PoseStack poses, final SubmitNodeCollector nodes) {
        for (var copy = 0; copy < state.itemCopies; copy++) {
            poses.pushPose();
            try {
                BedrockWorldActorRenderer.poseItemCopy(poses, state.itemBob, state.itemSpin, state.itemBlock, copy, state.itemMesh != null);
                if (state.itemMesh != null) nodes.submitModel(state.itemMesh.model(), state, poses, state.itemMesh.type(), state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
                else state.item.submit(poses, nodes, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
            } finally {
                poses.popPose();
            }
        }
    }

    /**
     * Positions one copy of a dropped item stack: bob, spin, scale and a per-copy offset.
     */
    static void poseItemCopy(final PoseStack poses, final float bob, final float spin, final boolean block, final int copy, final boolean nativeMesh) {
        final var scale = block ? 0.25F : 0.3F;
        poses.translate(0.0F, bob, 0.0F);
        poses.rotate(Axis.YP, spin);
        poses.scale(scale, scale, scale);
        if (copy > 0) {
            final var spread = 0.2F / scale;
            final var at = (copy - 1) * 3;
            poses.translate(BedrockWorldActorRenderer.ITEM_COPY_OFFSETS[at] * spread, BedrockWorldActorRenderer.ITEM_COPY_OFFSETS[at + 1] * spread, BedrockWorldActorRenderer.ITEM_COPY_OFFSETS[at + 2] * spread);
        }
        if (!block) poses.scale(FLAT_ITEM_MESH_SCALE, FLAT_ITEM_MESH_SCALE, FLAT_ITEM_MESH_SCALE);
        if (nativeMesh) {
            poses.scale(-1.0F, -1.0F, 1.0F);
            poses.translate(0.0F, -1.5F, 0.0F);
        }
    }

    /**
     * Sets pitch for hardcoded actors and, for boats, the hurt wobble, bubble tilt and paddle
     * poses. Tridents only need the pitch.
     */
    private void hardcodedPose(final Entity entity, final Actor actor, final State state, final float partial) {
        state.pitch = Mth.lerp(partial, entity.xRotO, entity.getXRot());
        state.hurtAngle = 0.0F;
        state.bubbleAngle = 0.0F;
        if (state.hardcoded == BedrockHardcodedActor.THROWN_TRIDENT || !(entity instanceof final AbstractBoat boat)) return;
        final var hurt = BedrockWorldActorRenderer.actorData(actor.inputs, ActorDataIds.HURT) - partial;
        final var direction = BedrockWorldActorRenderer.actorData(actor.inputs, ActorDataIds.HURT_DIR);
        if (hurt > 0.0F && direction != 0.0F) {
            final var metadata = actor.inputs == null ? null : actor.inputs.integerMetadata();
            final var integrity = metadata == null ? null : metadata.get(ActorDataIds.STRUCTURAL_INTEGRITY);
            // Damage is 40 minus structural integrity, or 40 when integrity is absent, less the
            // partial tick and never below 0. For example, hurt 5, integrity 30, partial 0 and
            // direction 1 give sin(5) * 5 * 10 / 10, about -4.79 degrees.
            final var damage = Math.max(0.0F, (integrity == null ? 40.0F : 40.0F - integrity) - partial);
            state.hurtAngle = Mth.sin(hurt) * hurt * damage / 10.0F * direction;
        }
        state.bubbleAngle = boat.getBubbleAngle(partial);
        final var data = actor.inputs == null ? null : actor.inputs.numericMetadata();
        // Row times are read once per tick, and the previous values are kept so paddles can be
        // interpolated between ticks.
        if (entity.tickCount != actor.rowTick) {
            actor.rowTick = entity.tickCount;
            actor.rowPrevious[0] = actor.rowCurrent[0];
            actor.rowPrevious[1] = actor.rowCurrent[1];
            actor.rowCurrent[0] = BedrockWorldActorRenderer.rowTime(data, ActorDataIds.ROW_TIME_LEFT);
            actor.rowCurrent[1] = BedrockWorldActorRenderer.rowTime(data, ActorDataIds.ROW_TIME_RIGHT);
        }
        // A copy is made because the sampled pose may be immutable. The two paddle bones are set
        // on top of it.
        final var pose = new HashMap<>(state.pose);
        pose.put("paddle_left", BedrockWorldActorRenderer.paddlePose(20.0F * Mth.lerp(partial, actor.rowPrevious[0], actor.rowCurrent[0]), false));
        pose.put("paddle_right", BedrockWorldActorRenderer.paddlePose(20.0F * Mth.lerp(partial, actor.rowPrevious[1], actor.rowCurrent[1]), true));
        state.pose = Map.copyOf(pose);
    }

    private static float rowTime(final Map<ActorDataIds, Number> data, final ActorDataIds id) {
        final var value = data == null ? null : data.get(id);
        return value == null ? 0.0F : value.floatValue();
    }

    /**
     * ropeTicks counts ticks spent returning and resets to 0 otherwise. The rope grows two
     * segments per tick up to 37, so after 5 ticks it has 10 segments. Because t divides by 37, a
     * short rope only reaches part of the way, about 27 percent at 10 segments. Each point holds
     * x, y, z, u and a width offset.
     */
    private Rope rope(final Entity entity, final Actor actor, final float partial) {
        final var returning = actor.inputs != null && actor.inputs.flags().contains(ActorFlags.RETURNTRIDENT);
        if (entity.tickCount != actor.ropeTick) {
            actor.ropeTick = entity.tickCount;
            actor.ropeTicks = returning ? actor.ropeTicks + 1 : 0;
        }
        if (!returning || !(entity instanceof final Projectile projectile) || !(projectile.getOwner() instanceof final Entity owner)) return null;
        final var draw = actor.playback.rope();
        if (draw == null) return null;
        this.texture(actor.packs, draw);
        final var bindings = draw.textureKeys().stream().map(path -> this.textures.get(new TextureKey(actor.packs, path))).toList();
        if (bindings.contains(null)) return null;
        final var frame = BedrockActorGlintFrames.current() != null ? BedrockActorGlintFrames.current() : new BedrockActorGlintFrames.Frame((entity.tickCount + partial) / 20.0F, 0.5F, 0.5F);
        final var type = BedrockActorRenderTypes.createFrameGlint(bindings, draw.material(), false, 1.0F, frame, 0.5F, 0.5F, BedrockActorRenderTypes.usesNetherLighting());
        final var eyes = owner instanceof Player ? owner.getEyeHeight() : 0.0;
        // The rope ends half a block below a player's eye height, or half a block below any other
        // owner's position, measured from the trident.
        final var end = owner.getPosition(partial).add(0.0, eyes - 0.5, 0.0).subtract(entity.getPosition(partial));
        final var dx = (float) end.x;
        final var dy = (float) end.y;
        final var dz = (float) end.z;
        final var amplitude = Math.min((float) end.length() / 30.0F, 0.5F);
        final var yaw = Mth.rotLerp(partial, owner.yRotO, owner.getYRot()) * Mth.DEG_TO_RAD;
        final var cos = Mth.cos(yaw);
        final var sin = Mth.sin(yaw);
        final var time = (entity.tickCount + partial) * -0.1F;
        final var count = Math.min(BedrockWorldActorRenderer.ROPE_SEGMENTS, actor.ropeTicks * 2);
        final var points = new float[(count + 1) * 5];
        for (var segment = 0; segment <= count; segment++) {
            final var t = segment / (float) BedrockWorldActorRenderer.ROPE_SEGMENTS;
            final var u = Math.min(1.0F, (segment % 7) / 7.0F);
            final var side = t * 2.0F - 1.0F;
            // Sway is zero at both ends and largest in the middle. At t = 0.5 the width equals the
            // amplitude, which is the distance over 30, capped at 0.5.
            final var width = (1.0F - side * side) * amplitude;
            final var angle = t * Mth.PI * 8.0F + time;
            final var sway = Mth.sin(angle);
            final var at = segment * 5;
            points[at] = (cos - sin) * sway * width + dx * t;
            points[at + 1] = dy * t + Mth.cos(angle) * 0.02F + width + 0.1F;
            points[at + 2] = (cos + sin) * sway * width + dz * t;
            points[at + 3] = u;
            points[at + 4] = width * 0.1F;
        }
        return new Rope(type, points, count + 1);
    }

    /**
     * Emits one quad per pair of neighbouring points. Its second edge is offset on x and y by the
     * stored width.
     */
    private static void submitRope(final Rope rope, final PoseStack poses, final SubmitNodeCollector nodes, final int light) {
        nodes.submitCustomGeometry(poses, rope.type(), (pose, vertices) -> {
            final var p = rope.points();
            for (var segment = 0; segment + 1 < rope.count(); segment++) {
                final var a = segment * 5;
                final var b = a + 5;
                vertices.addVertex(pose, p[a], p[a + 1], p[a + 2]).setColor(-1).setUv(p[a + 3], 1.0F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0.0F, 1.0F, 0.0F);
                vertices.addVertex(pose, p[a] + p[a + 4], p[a + 1] + p[a + 4], p[a + 2]).setColor(-1).setUv(p[a + 3], 1.0F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0.0F, 1.0F, 0.0F);
                vertices.addVertex(pose, p[b] + p[b + 4], p[b + 1] + p[b + 4], p[b + 2]).setColor(-1).setUv(p[b + 3], 1.0F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0.0F, 1.0F, 0.0F);
                vertices.addVertex(pose, p[b], p[b + 1], p[b + 2]).setColor(-1).setUv(p[b + 3], 1.0F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0.0F, 1.0F, 0.0F);
            }
        });
    }

    /**
     * Maps a row phase to paddle rotation in degrees, with x between -60 and -15 and y between -45
     * and 45, mirrored on the right. At phase 0, x is -37.5 degrees and y is about 37.9 degrees.
     */
    static BedrockBoneAnimation.Transform paddlePose(final float phase, final boolean right) {
        final var x = BedrockWorldActorRenderer.clampedLerp((Mth.sin(-phase) + 1.0F) / 2.0F, -1.0471976F, -0.2617994F);
        final var y = BedrockWorldActorRenderer.clampedLerp((Mth.sin(-phase + 1.0F) + 1.0F) / 2.0F, -0.7853982F, 0.7853982F);
        final var rotation = new BedrockBoneAnimation.Vector(x * 57.295776F, (right ? -y : y) * 57.295776F, 0.0F);
        final var zero = new BedrockBoneAnimation.Vector(0.0F, 0.0F, 0.0F);
        return new BedrockBoneAnimation.Transform(zero, rotation, new BedrockBoneAnimation.Vector(1.0F, 1.0F, 1.0F), false);
    }

    /**
     * Returns start below 0 and end above 1, and interpolates linearly between them.
     */
    private static float clampedLerp(final float progress, final float start, final float end) {
        return progress < 0.0F ? start : progress > 1.0F ? end : start + progress * (end - start);
    }

    /**
     * Tridents are turned by yaw - 90 and pitch + 90. Boats are raised 0.375, turned, rolled by
     * hurt angle, tilted by bubble angle about the normalized (1, 0, 1) axis, then flipped on X
     * and Y.
     */
    static void applyHardcodedTransform(final PoseStack poses, final State state) {
        if (state.hardcoded == BedrockHardcodedActor.THROWN_TRIDENT) {
            poses.rotateDegrees(Axis.YP, state.yaw - 90.0F);
            poses.rotateDegrees(Axis.ZP, state.pitch + 90.0F);
            return;
        }
        poses.translate(0.0F, 0.375F, 0.0F);
        poses.rotateDegrees(Axis.YP, 180.0F - (state.yaw + 90.0F));
        poses.rotateDegrees(Axis.ZP, -state.pitch);
        if (state.hurtAngle != 0.0F) poses.rotateDegrees(Axis.XP, state.hurtAngle);
        if (Math.abs(state.bubbleAngle) > 0.00001F) {
            poses.rotate(new Quaternionf().rotateAxis(state.bubbleAngle * Mth.DEG_TO_RAD, new Vector3f(1.0F, 0.0F, 1.0F).normalize()));
        }
        poses.scale(-1.0F, -1.0F, 1.0F);
    }

    @Override
    public void submit(final State state, final PoseStack poses, final SubmitNodeCollector nodes, final CameraRenderState camera) {
        // Native items and falling blocks draw here and skip all actor handling. The falling block
        // is shifted by half a block to centre it.
        if (state.item != null || state.movingBlock != null) {
            if (state.item != null) BedrockWorldActorRenderer.submitItem(state, poses, nodes);
            else {
                poses.pushPose();
                poses.translate(-0.5F, 0.0F, -0.5F);
                nodes.submitMovingBlock(poses, state.movingBlock, state.outlineColor);
                poses.popPose();
            }
            super.submit(state, poses, nodes, camera);
            return;
        }
        // Claimed entities with no sampled frame draw only what the base renderer adds.
        if (state.scriptScale == null) {
            super.submit(state, poses, nodes, camera);
            return;
        }
        // The rope points are relative to the entity position, so they are submitted before any
        // actor rotation or scale.
        if (state.rope != null) {
            BedrockWorldActorRenderer.submitRope(state.rope, poses, nodes, state.lightCoords);
        }
        poses.pushPose();
        try {
            if (state.hardcoded != null) {
                BedrockWorldActorRenderer.applyHardcodedTransform(poses, state);
            } else {
                // The script scale is applied about a pivot 1.5 units up: translate up, scale,
                // translate back.
                BedrockEntityRenderer.applyActorTransform(poses, state.yaw, state.scale);
                poses.translate(0.0F, 1.5F, 0.0F);
                poses.scale(state.scriptScale.x(), state.scriptScale.y(), state.scriptScale.z());
                poses.translate(0.0F, -1.5F, 0.0F);
            }
            for (var order = 0; order < state.draws.size(); order++) {
                final var draw = state.draws.get(order);
                // Each draw gets its own order index, so the layers of one actor keep their
                // sequence.
                nodes.order(order).submitModel(draw.model(), state, poses, draw.type(), BedrockActorRenderTypes.lightCoords(state.lightCoords, draw.ignoreLighting()), draw.useOverlay() ? state.overlay : OverlayTexture.NO_OVERLAY, state.outlineColor);
            }
            for (final var worn : state.armor) {
                final var equippable = worn.stack().get(DataComponents.EQUIPPABLE);
                // Only stacks with an equippable asset are drawn. Legs use the leggings layer and
                // every other slot uses the humanoid layer.
                if (equippable == null || equippable.assetId().isEmpty() || state.armorPose == null) continue;
                final var model = this.armorModels.get(worn.slot());
                model.setupAnim(state.armorPose);
                this.equipment.renderLayers(worn.slot() == EquipmentSlot.LEGS ? EquipmentClientInfo.LayerType.HUMANOID_LEGGINGS : EquipmentClientInfo.LayerType.HUMANOID, equippable.assetId().get(), model, state.armorPose, worn.stack(), poses, nodes, state.lightCoords, state.outlineColor);
            }
            for (final var held : state.held) {
                poses.pushPose();
                final var arm = new Matrix4f(held.arm());
                // The bone matrix translation is divided by 16 to turn model pixels into blocks
                // before the item is offset, with smaller offsets for babies.
                arm.m30(arm.m30() / 16.0F).m31(arm.m31() / 16.0F).m32(arm.m32() / 16.0F);
                poses.mulPose(arm);
                poses.rotateDegrees(Axis.XP, -90.0F);
                poses.rotateDegrees(Axis.YP, 180.0F);
                poses.translate((held.left() ? -1.0F : 1.0F) / 16.0F, (held.baby() ? 1.0F : 2.0F) / 16.0F, (held.baby() ? -4.5F : -10.0F) / 16.0F);
                held.item().submit(poses, nodes, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
                poses.popPose();
            }
        } finally {
            poses.popPose();
        }
        super.submit(state, poses, nodes, camera);
    }

    /**
     * Per-frame data for one entity. entity, actor and partial are only set between extraction and
     * the sample call. scriptScale stays null until a frame is filled.
     */
    public static final class State extends EntityRenderState implements BedrockAnimatedEntityState {
        private Map<String, BedrockBoneAnimation.Transform> pose = Map.of();
        private float yaw;
        private float scale;
        private float nativeShadowRadius;
        private float pitch;
        private float hurtAngle;
        private float bubbleAngle;
        private BedrockHardcodedActor hardcoded;
        private Rope rope;
        private ItemStackRenderState item;
        private ItemMesh itemMesh;
        private MovingBlockRenderState movingBlock;
        private float itemBob;
        private float itemSpin;
        private boolean itemBlock;
        private int itemCopies;
        private int overlay;
        private BedrockBoneAnimation.Vector scriptScale;
        private List<BedrockWorldActorRenderer.Draw> draws = List.of();
        private List<BedrockWorldActorRenderer.HeldItem> held = List.of();
        private List<BedrockWorldActorRenderer.WornArmor> armor = List.of();
        private BedrockNativeArmorModel.Pose armorPose;
        private Entity entity;
        private Actor actor;
        private float partial;
        @Override
        public Map<String, BedrockBoneAnimation.Transform> pose() {
            return this.pose;
        }

        @Override
        public BedrockActorAnimation.Visibility visibility() {
            // No visibility override is supplied, so the bones shown are those the draw selection
            // chose.
            return BedrockActorAnimation.Visibility.UNSPECIFIED;
        }
    }

    /**
     * Animation state kept across frames for one entity. Playback, pack storage and lifetime are
     * fixed, and a change to either of the last two replaces the whole Actor.
     */
    private static final class Actor {
        private final ResourcePackStorage packs;
        private final UUID lifetime;
        private final BedrockWorldActorAppearance.Playback playback;
        /**
         * NaN never equals any age, so the first prepare after creation always schedules a sample.
         */
        private float age = Float.NaN;
        private float yaw;
        private float scale;
        private float shadowRadius;
        /**
         * Left and right row times for the previous and current tick, at index 0 and 1.
         */
        private final float[] rowPrevious = new float[2];
        private final float[] rowCurrent = new float[2];
        /**
         * -1 never matches a tick count, so the first hardcoded pose and rope call read fresh
         * values.
         */
        private int rowTick = -1;
        private int ropeTick = -1;
        private int ropeTicks;
        private boolean failed;
        private boolean active;
        private boolean selected;
        private NativeActorMessage.Snapshot inputs;
        private BedrockWorldActorAppearance.Frame frame;
        private Map<String, Object> queries = Map.of();
        /**
         * The sample prepare scheduled for this frame, taken by sampleTogether.
         */
        private Pending pending;

        private Actor(final ResourcePackStorage packs, final UUID lifetime, final BedrockWorldActorAppearance.Playback playback) {
            this.packs = packs;
            this.lifetime = lifetime;
            this.playback = playback;
        }
    }

    /**
     * The frustum and camera position that shouldRender needs to cull an entity.
     */
    public record Culling(Frustum frustum, double x, double y, double z, float partial) {
    }

    /**
     * What prepare saves for the later sample: the Java renderer, the culling data and the frame's
     * partial tick.
     */
    private record Pending(EntityRenderer<Entity, ?> original, Culling culling, float partial) {
    }


    /**
     * Every input that shapes a non-glint render type. Equal keys share one cached type in the LRU
     * map.
     */
    private record MaterialKey(List<Identifier> textures, BedrockActorMaterialDefinitions.Material material, boolean ignoreLighting, float multiplier, BedrockActorUvTransform uv, boolean nether, BedrockActorTint tint) {
    }

    /**
     * Includes the visible bone set, so different visibility yields a different baked model.
     */
    private record ModelKey(ResourcePackStorage packs, String geometry, Set<String> bones) {
    }

    private record TextureKey(ResourcePackStorage packs, String path) {
    }

    /**
     * Keys the posed actor models that locator and bone matrix lookups share. Each lookup re-poses
     * the model before reading it.
     */
    private record GeometryKey(ResourcePackStorage packs, String geometry) {
    }

    /**
     * One submitted layer. useOverlay decides whether the hurt overlay applies.
     */
    private record Draw(Model<EntityRenderState> model, RenderType type, boolean ignoreLighting, boolean useOverlay) {
    }

    private record WornArmor(EquipmentSlot slot, ItemStack stack) {
    }

    /**
     * points uses a stride of five floats per point, and count is the number of points, not
     * segments.
     */
    private record Rope(RenderType type, float[] points, int count) {
    }

    private record ItemMesh(Model<EntityRenderState> model, RenderType type) {
    }

    /**
     * arm is the bone matrix in model pixels, and baby selects the smaller hand offset.
     */
    private record HeldItem(ItemStackRenderState item, Matrix4f arm, boolean left, boolean baby) {
    }
}
