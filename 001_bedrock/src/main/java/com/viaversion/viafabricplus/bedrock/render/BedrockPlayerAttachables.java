/*
 * Renders Bedrock attachables, meaning worn armour and held items drawn from the loaded resource
 * packs, on Java player avatars. Every entry point first calls resources(), which checks the
 * active pack set and level and wipes all static caches when either changes. Each admitted slot's
 * stack is mapped to an attachable identifier, either through its native custom data and a
 * per-avatar selector or through its item model path. That identifier's Resource is loaded once
 * and shared across avatars, while each avatar keeps its own Equipped value with controllers and
 * playback in a weak-keyed equipment cache. extract() samples the pose and render controllers,
 * builds one Surface per material group with a cached model and render type, and empties the
 * vanilla equipment fields of slots it covers; parentSetup() walks the same slots to collect
 * parent-setup scripts.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAttachableBindings;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAttachableSelection;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEquipmentResources;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockItemMetadata;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockPlayerControllers;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockQueryLayer;
import com.viaversion.viafabricplus.bedrock.json.GsonTrees;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.definition.AttachableDefinitions;
import net.draberia.viabedrock.api.util.StringUtil;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.cube.converter.data.bedrock.BedrockAttachableData;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.joml.Matrix4f;
import org.redlance.mocha.runtime.value.MutableObjectBinding;
import org.redlance.mocha.runtime.value.Value;

/**
 * Renders native Bedrock player equipment and held items from the loaded resource packs.
 */
public final class BedrockPlayerAttachables {
    /**
     * Third-person slots in the order surfaces are appended to the result; the vanilla-state
     * clearing after the loop handles exactly these six.
     */
    private static final List<EquipmentSlot> SLOTS = List.of(
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND
    );
    /**
     * First-person rendering only visits the two hands, taking the stacks from the caller rather
     * than the entity.
     */
    private static final List<EquipmentSlot> HANDS = List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND);
    /**
     * Built once at class load; armor() checks identifiers against it.
     */
    private static final Set<String> ARMOR_ITEMS = armorItems();
    /**
     * Animation tag that keeps an attachable out of first-person rendering, as enforced by
     * admits().
     */
    private static final String TRANSPARENT_TAG = "transparentattachable";
    /**
     * Third-person equipment state per avatar when no GUI context is active; weak keys let an
     * entry drop once its avatar is no longer strongly reachable.
     */
    private static final Map<Avatar, BedrockEquipmentCache<Equipped>> EQUIPPED = new WeakHashMap<>();
    /**
     * Per-avatar attachable selection state used outside the GUI; the GUI keeps its own map so a
     * preview cannot disturb the in-world choice.
     */
    private static final Map<Avatar, BedrockAttachableSelection> SELECTORS = new WeakHashMap<>();
    /**
     * Loaded attachables keyed by identifier; an empty Optional records a failed load so it is not
     * retried until clear().
     */
    private static final Map<String, Optional<Resource>> RESOURCES = new HashMap<>();
    /**
     * Pack texture path to uploaded dynamic texture; the map's size also numbers each new texture
     * id, so entries must only be removed all at once by clear().
     */
    private static final Map<String, Identifier> TEXTURES = new HashMap<>();
    /**
     * Item names whose selection failure has already been logged, which limits the warning to one
     * per item until clear().
     */
    private static final Set<String> FAILED_SELECTIONS = new HashSet<>();
    /**
     * Geometry identifier to explicit bone bindings parsed from every pack's entity model files by
     * explicitBindings().
     */
    private static final Map<String, BedrockAttachableBindings> BINDINGS = new HashMap<>();
    /**
     * Raw JSON of geometries that have texture_meshes bones; these are turned into real geometry
     * from texture pixels at render time.
     */
    private static final Map<String, JsonObject> TEXTURE_MESHES = new HashMap<>();
    /**
     * First-person equipment state kept apart from EQUIPPED, so first-person playback timing does
     * not reset or share third-person entries.
     */
    private static final Map<Avatar, BedrockEquipmentCache<Equipped>> FIRST_PERSON = new WeakHashMap<>();
    /**
     * Owner variable bindings registered through ownerVariables() and passed to attachables as
     * owning_entity_variables.
     */
    private static final Map<Avatar, Value> OWNER_VARIABLES = new WeakHashMap<>();
    /**
     * The third constructor argument makes iteration access-ordered, so together with
     * removeEldestEntry this works as a least-recently-used cache of non-glint render types.
     */
    private static final Map<MaterialKey, RenderType> RENDER_TYPES =
            new LinkedHashMap<>(16, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<MaterialKey, RenderType> eldest) {
                    // Adding a 257th entry evicts the entry that was read or written longest ago.
                    return size() > 256;
                }
            };
    /**
     * Compared by identity in resources(); a different storage object or level instance triggers a
     * full reset.
     */
    private static ResourcePackStorage currentPacks;
    private static Object currentLevel;
    /**
     * Materials of the current pack set; reloaded after every reset.
     */
    private static BedrockActorMaterialDefinitions materials;
    /**
     * Three states: null means not built since the last reset, empty means building yielded
     * nothing, present holds the built atlas.
     */
    private static Optional<BedrockShieldAtlas> shieldAtlas;

    private BedrockPlayerAttachables() {
    }

    /**
     * Derives the actor queries from the player skin state before delegating.
     */
    public static List<Surface> extract(Avatar entity, AvatarRenderState state, float partialTick) {
        return extract(entity, state, partialTick, BedrockPlayerSkins.actorQueries(entity, state, partialTick));
    }

    /**
     * Third-person entry point with caller-supplied actor queries; owner variables come from
     * OWNER_VARIABLES and may be null.
     */
    public static List<Surface> extract(
            Avatar entity, AvatarRenderState state, float partialTick, Map<String, Object> actorQueries
    ) {
        // Third person with no explicit hand stacks, so each slot's stack is read from the entity.
        return extract(entity, state, partialTick, false, null, null,
                new BedrockActorAnimation.Frame(actorQueries, Map.of()), OWNER_VARIABLES.get(entity));
    }

    /**
     * Builds the first-person attachables for the given hand items.
     */
    static List<Surface> firstPerson(
            Avatar entity,
            AvatarRenderState state,
            float partialTick,
            ItemStack main,
            ItemStack off,
            BedrockActorAnimation.Frame input,
            Value ownerVariables
    ) {
        // The given stacks stand in for the entity's hands; the results use the FIRST_PERSON cache
        // and leave the vanilla render state untouched.
        return extract(
                entity,
                state,
                partialTick,
                true,
                main,
                off,
                input,
                ownerVariables
        );
    }

    // Resolves the active packs and resets all caches when the packs or the level change.
    private static ResourcePackStorage resources(Avatar entity) {
        // A read failure returns null without touching the caches, while unavailable packs reset
        // everything only if packs had been active.
        ResourcePackStorage packs;
        try {
            packs = BedrockEquipmentResources.get(BedrockActorResources.get());
        } catch (IOException invalid) {
            ViaFabricPlusBedrock.impl().logger().warn("Could not read native equipment resources", invalid);
            return null;
        }
        // Packs that exist but are not loaded for the Java client, or that have no attachable
        // definitions, count as unavailable.
        if (packs == null || !packs.isLoadedOnJavaClient() || packs.getAttachables() == null) {
            if (currentPacks != null) clear();
            return null;
        }
        // A level change resets the caches even when the pack set is the same object, for example
        // after switching worlds.
        if (packs != currentPacks || entity.level() != currentLevel) {
            // clear() nulls currentPacks and the level, so it has to run before the new values are
            // stored.
            clear();
            currentPacks = packs;
            currentLevel = entity.level();
            // Materials and bindings are rebuilt after the reset because clear() emptied BINDINGS
            // and nulled materials.
            materials = BedrockActorMaterialDefinitions.load(packs);
            explicitBindings(packs);
        }
        return packs;
    }

    /**
     * Gathers the parent_setup scripts of every admitted slot whose attachable resolves to the
     * default variant; hand slots also need geometry with a binding path, which matches the checks
     * extract() applies before drawing.
     */
    static List<BedrockActorAnimation.ParentSetup> parentSetup(
            Avatar entity,
            AvatarRenderState state,
            BedrockActorAnimation.Frame input,
            boolean firstPerson,
            ItemStack main,
            ItemStack off
    ) {
        ResourcePackStorage packs = resources(entity);
        if (packs == null) return List.of();
        BedrockGuiActorContext gui = BedrockGuiActorContext.current();
        // Inside a GUI the selectors live in a per-GUI resource under the same name extract()
        // uses, so both methods see the same selection state.
        Map<Avatar, BedrockAttachableSelection> selectors =
                gui == null
                        ? SELECTORS
                        : gui.resource(packs, "attachable_selectors", WeakHashMap::new);
        List<BedrockActorAnimation.ParentSetup> result = new ArrayList<>();
        // A mutable copy so the owner entries can be added on top of the time-based binding
        // queries.
        Map<String, Object> ownerQueries =
                new HashMap<>(BedrockAttachableBindings.queries(entity.level().getGameTime()));
        ownerQueries.put("owner_identifier", "minecraft:player");
        ownerQueries.put(
                "is_owner_identifier_any",
                (BedrockActorAnimation.Query) names -> names.contains("minecraft:player")
        );
        Map<String, Object> slotQueries = BedrockQueryLayer.of(
                input.queries(),
                ownerQueries
        );
        NativeActorMessage.Snapshot actor = BedrockActorState.state(entity.getUUID());
        // Server-sent actor properties feed the attachable selector; an empty map is used when no
        // snapshot exists for this UUID.
        Map<String, Object> properties = actor == null ? Map.of() : actor.properties();
        // Skin rendering options decide enable_attachables and hide_armor inside admits().
        Map<String, Boolean> rendering = BedrockPlayerSkins.options(state.skin).rendering();
        for (EquipmentSlot slot : (firstPerson ? HANDS : SLOTS)) {
            ItemStack stack = firstPerson
                    ? slot == EquipmentSlot.MAINHAND ? main : off
                    : entity.getItemBySlot(slot);
            if (!admits(entity, slot, stack, firstPerson, rendering)) continue;
            Map<String, Object> context = context(firstPerson, slot);
            try {
                ItemIdentity identity = identify(
                        stack,
                        packs,
                        selectors.computeIfAbsent(entity, ignored -> new BedrockAttachableSelection()),
                        properties,
                        new BedrockActorAnimation.Frame(
                                slotQueries,
                                input.variables(),
                                context
                        )
                );
                // Only the default variant gets parent setup; a non-default variant comes from the
                // first custom model data string.
                if (identity == null || !identity.variant().equals("default")) continue;
                // The load result is cached even when empty, so a broken attachable is not
                // reloaded for every slot and frame.
                Resource resource = RESOURCES
                        .computeIfAbsent(identity.identifier(), value -> load(value, packs))
                        .orElse(null);
                // Held items without any geometry that can bind to the hand are skipped, just as
                // they would fail to draw.
                if (resource == null
                        || (slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND)
                        && !hasHeldGeometry(resource, packs)) {
                    continue;
                }
                // The key joins the slot name and the perspective flag, e.g. "main_handtrue" or
                // "headfalse", so one Resource can hold one setup per slot and view.
                String key = slotName(slot) + firstPerson;
                BedrockActorAnimation.ParentSetup setup =
                        resource.parentSetup.get(key);
                // Setups are cached in the shared Resource, so every avatar wearing this
                // attachable in the same slot and view gets the same instance.
                if (setup == null) {
                    setup = new BedrockActorAnimation.ParentSetup(
                            resource.definition.getScripts().parentSetup(),
                            context
                    );
                    resource.parentSetup.put(key, setup);
                }
                result.add(setup);
            } catch (IOException | RuntimeException ignored) {
                // Attachables that cannot be resolved contribute no parent setup.
            }
        }
        // Returned immutable so callers cannot alter the collected list.
        return List.copyOf(result);
    }

    /**
     * Core renderer shared by the third-person and first-person entry points: it picks the caches,
     * builds the query layers, then resolves, samples and converts each admitted slot into
     * surfaces.
     */
    private static List<Surface> extract(
            Avatar entity,
            AvatarRenderState state,
            float partialTick,
            boolean firstPerson,
            ItemStack main,
            ItemStack off,
            BedrockActorAnimation.Frame input,
            Value ownerVariables
    ) {
        ResourcePackStorage packs = resources(entity);
        if (packs == null) return List.of();
        // With no active glint frame, any glint material makes its slot unsupported further down.
        BedrockActorGlintFrames.Frame glintFrame = BedrockActorGlintFrames.current();
        BedrockGuiActorContext gui = BedrockGuiActorContext.current();
        // First person always uses FIRST_PERSON; otherwise a GUI context gets its own per-GUI map
        // and the world uses EQUIPPED.
        Map<Avatar, BedrockEquipmentCache<Equipped>> equipmentCache =
                firstPerson
                        ? FIRST_PERSON
                        : gui == null
                        ? EQUIPPED
                        : gui.resource(packs, "attachable_equipment", WeakHashMap::new);
        Map<Avatar, BedrockAttachableSelection> selectors =
                gui == null
                        ? SELECTORS
                        : gui.resource(packs, "attachable_selectors", WeakHashMap::new);
        // One equipment cache per avatar holds the Equipped state of every slot, created on first
        // use.
        BedrockEquipmentCache<Equipped> equipment =
                equipmentCache.computeIfAbsent(entity, ignored -> new BedrockEquipmentCache<>());
        List<Surface> result = new ArrayList<>();
        // Skin geometry queries form the base; the owner-related entries are written after them
        // and replace any matching keys.
        Map<String, Object> ownerQueries = new HashMap<>(BedrockPlayerSkins.geometryQueries(state));
        ownerQueries.put("is_invisible", state.isInvisible);
        ownerQueries.putAll(BedrockAttachableBindings.queries(entity.level().getGameTime()));
        // is_in_ui is only set inside a GUI and is otherwise absent rather than false.
        if (gui != null) {
            ownerQueries.put("is_in_ui", true);
        }
        ownerQueries.put("owner_identifier", "minecraft:player");
        ownerQueries.put(
                "is_owner_identifier_any",
                (BedrockActorAnimation.Query) names -> names.contains("minecraft:player")
        );
        // Actor queries are recomputed from the entity only when no input frame is given.
        Map<String, Object> queries = BedrockQueryLayer.of(
                input == null
                        ? BedrockPlayerSkins.actorQueries(entity, state, partialTick)
                        : input.queries(),
                ownerQueries
        );
        NativeActorMessage.Snapshot actor = BedrockActorState.state(entity.getUUID());
        // Server actor properties feed both the selector and the render controllers of each slot.
        Map<String, Object> properties = actor == null ? Map.of() : actor.properties();
        Map<String, Boolean> rendering = BedrockPlayerSkins.options(state.skin).rendering();
        for (EquipmentSlot slot : (firstPerson ? HANDS : SLOTS)) {
            ItemStack stack = firstPerson
                    ? slot == EquipmentSlot.MAINHAND ? main : off
                    : entity.getItemBySlot(slot);
            if (!admits(entity, slot, stack, firstPerson, rendering)) continue;
            boolean hand = slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND;
            // The shield pattern appearance is read for every stack; it also decides is_patterned
            // and the pattern drawn for pattern materials.
            BedrockShieldPatterns.Appearance appearance = BedrockShieldPatterns.get(stack);
            // held items that need the banner atlas but have no drawable pattern are skipped.
            if (hand && requiresBannerAtlas(stack) && !appearance.patterned()) continue;
            // Unlike context(), this map adds owning_entity_variables, using a fresh empty binding
            // when no owner variables are registered.
            Map<String, Object> context = Map.of(
                    "is_first_person", firstPerson ? 1.0F : 0.0F,
                    "item_slot", slotName(slot),
                    "owning_entity", 1.0F,
                    "owning_entity_variables", ownerVariables == null
                            ? new MutableObjectBinding()
                            : ownerVariables
            );
            // True only while the bow in this slot is the item being used right now: the slot must
            // match the hand in use and the stack must equal the use item including components.
            // Holding a second bow in the other hand therefore leaves that one false.
            boolean usingBow = hand
                    && stack.is(Items.BOW)
                    && entity.isUsingItem()
                    && slot
                    == (entity.getUsedItemHand() == InteractionHand.MAIN_HAND
                    ? EquipmentSlot.MAINHAND
                    : EquipmentSlot.OFFHAND)
                    && ItemStack.isSameItemSameComponents(stack, entity.getUseItem());
            // Adds get_animation_frame on top of the shared queries, giving the bow its draw frame
            // from the ticks it has been in use and 0 otherwise.
            Map<String, Object> itemQueries =
                    BedrockQueryLayer.of(
                            queries,
                            Map.of(
                                    "get_animation_frame",
                                    BedrockFirstPersonItemRendering.animationFrame(
                                            stack,
                                            usingBow,
                                            usingBow ? entity.getTicksUsingItem(partialTick) : 0.0F
                                    )
                            )
                    );
            // Base variables per slot; a mutable copy with the trim entries is made once the
            // equipped value is known.
            Map<String, Float> variables = Map.of(
                    "is_first_person", firstPerson ? 1.0F : 0.0F,
                    "is_enchanted", stack.hasFoil() ? 1.0F : 0.0F,
                    "is_patterned", appearance.patterned() ? 1.0F : 0.0F
            );
            // Selection runs the attachable selector or the item model lookup; a failure degrades
            // to no attachable for this slot.
            ItemIdentity identity;
            try {
                identity = identify(
                        stack,
                        packs,
                        selectors.computeIfAbsent(entity, ignored -> new BedrockAttachableSelection()),
                        properties,
                        new BedrockActorAnimation.Frame(itemQueries, variables, context)
                );
            } catch (IOException | RuntimeException invalid) {
                // add() returns false once the item name has been recorded, so each item's failure
                // is logged once until the next reset.
                if (FAILED_SELECTIONS.add(stack.getItem().toString())) {
                    ViaFabricPlusBedrock.impl().logger()
                            .warn(
                                    "Could not select equipped attachable for {}",
                                    stack.getItem(),
                                    invalid
                            );
                }
                identity = null;
            }
            // Effectively final copy of the identity for the supplier lambda below.
            ItemIdentity selectedIdentity = identity;
            // Non-default variants are passed as null, the same as nothing selected; the supplier
            // builds an Equipped value from the shared Resource and returns null when the load
            // failed.
            BedrockEquipmentCache.Entry<Equipped> entry = equipment.update(
                    slot,
                    identity != null && identity.variant().equals("default") ? identity : null,
                    state.ageInTicks,
                    () -> {
                        Resource resource = RESOURCES
                                .computeIfAbsent(selectedIdentity.identifier(), value -> load(
                                        value,
                                        packs
                                ))
                                .orElse(null);
                        return resource == null
                                ? null
                                : new Equipped(
                                resource,
                                new BedrockPlayerControllers(
                                        resource.definition,
                                        packs.getRenderControllers().renderControllers()
                                ),
                                resource.animation == null ? null : resource.animation.playback()
                        );
                    }
            );
            // Slots without an equipped entry produce no surfaces and keep their vanilla
            // rendering.
            if (entry == null) continue;
            Equipped equipped = entry.value();
            Map<String, Object> slotVariables = new HashMap<>(variables);
            // Armour trims only apply to worn slots, using the attachable's default texture as the
            // base; the flag tells the trim code whether this is the legs slot.
            String trimPath = hand ? null : BedrockArmorTrims.register(
                    stack,
                    slot == EquipmentSlot.LEGS,
                    equipped.resource.definition.getTextures().get("default")
            );
            // has_trim is always set, as 0 or 1; trim_path only exists when a trim was registered.
            slotVariables.put("has_trim", trimPath == null ? 0.0F : 1.0F);
            if (trimPath != null) slotVariables.put("trim_path", trimPath);
            try {
                // Time since the entry began, measured in ticks of the render state's age, drives
                // both sampling and controller evaluation.
                float elapsed = entry.elapsed(state.ageInTicks);
                // Attachables without an animation playback have no bone pose.
                Map<String, BedrockBoneAnimation.Transform> pose = equipped.playback == null
                        ? Map.of()
                        : equipped.playback.sample(
                                elapsed,
                                new BedrockActorAnimation.Frame(
                                        itemQueries,
                                        slotVariables,
                                        context
                                ),
                                false,
                                null
                        );
                // Without playback the controllers are evaluated directly from the properties,
                // queries and variables; with playback the playback yields the controller
                // selection itself.
                BedrockPlayerControllers.Selection selection = equipped.playback == null
                        ? equipped.controllers.select(
                        elapsed,
                        properties,
                        itemQueries,
                        slotVariables,
                        context
                )
                        : equipped.playback.renderControllers(equipped.controllers);
                // Surfaces are collected per slot and added only if every selected surface is
                // supported, so a slot is drawn completely or not at all.
                List<Surface> slotSurfaces = new ArrayList<>();
                boolean supported = true;
                Set<GeometryModelKey> activeModels = new HashSet<>();
                for (BedrockPlayerControllers.Surface selected : selection.surfaces()) {
                    // Identifies a geometry and first texture pair, e.g.
                    // "geometry.sword\ntextures/items/sword"; the caches for materialized
                    // geometry, held bindings and unsupported combinations all use it.
                    String sourceKey =
                            selected.geometry() + "\n" + selected.textures().getFirst();
                    // A pair that failed before fails the whole slot at once, without repeating
                    // the work.
                    if (equipped.resource.unsupportedModels.contains(sourceKey)) {
                        supported = false;
                        break;
                    }
                    BedrockGeometryModel geometry = packs.getModels().entityModels()
                            .get(selected.geometry());
                    // Texture-mesh geometry is built from the pixels of the first texture and
                    // cached per pair; an IllegalArgumentException marks the pair unsupported
                    // until the caches are reset.
                    JsonObject spriteGeometry = TEXTURE_MESHES.get(selected.geometry());
                    if (spriteGeometry != null) {
                        geometry = equipped.resource.materialized.get(sourceKey);
                        if (geometry == null) {
                            try {
                                geometry = BedrockTextureMeshes.materialize(
                                        spriteGeometry,
                                        texturePixels(selected.textures().getFirst(), packs),
                                        selected.textures().getFirst(),
                                        equipped.resource.definition.getTextures()
                                );
                                equipped.resource.materialized.put(sourceKey, geometry);
                            } catch (IllegalArgumentException invalid) {
                                equipped.resource.unsupportedModels.add(sourceKey);
                                supported = false;
                                break;
                            }
                        }
                    }
                    // Geometry that is missing, or whose parent bones have no cubes at all, has
                    // nothing to draw, so the slot is dropped.
                    if (geometry == null
                            || geometry.getParents().stream().allMatch(part -> part.getCubes().isEmpty())) {
                        supported = false;
                        break;
                    }
                    // Geometries without explicit bindings resolve to EMPTY; otherwise the
                    // playback or the controllers resolve the declared bindings.
                    BedrockAttachableBindings binding = BINDINGS.get(selected.geometry());
                    BedrockAttachableBindings.Resolved bindings = binding == null
                            ? BedrockAttachableBindings.Resolved.EMPTY
                            : equipped.playback == null
                            ? equipped.controllers.bindings(binding)
                            : equipped.playback.bindings(binding);
                    // A held attachable must be able to reach a hand through its declared bones;
                    // otherwise the whole slot is dropped.
                    if (hand) {
                        BedrockHeldAttachableBindings heldBindings =
                                equipped.resource.heldBindings.get(sourceKey);
                        if (heldBindings == null) {
                            heldBindings = new BedrockHeldAttachableBindings(geometry);
                            equipped.resource.heldBindings.put(sourceKey, heldBindings);
                        }
                        if (!heldBindings.hasBindingPath(bindings.declared())) {
                            supported = false;
                            break;
                        }
                    }
                    // Splits the geometry's bones into groups by material; each group becomes its
                    // own model and surface with its own render type.
                    for (Map.Entry<String, Set<String>> group :
                            BedrockGeometry.partitionMaterials(geometry, Map.of(), selected.materials()).entrySet()) {
                        // The held-item material variant is only used in the world; GUI rendering
                        // of a held item uses the plain material.
                        BedrockActorMaterialDefinitions.Material material = (
                                hand && gui == null
                                        ? materials.heldItemMaterial(group.getKey())
                                        : materials.material(group.getKey())
                        ).orElse(null);
                        // A group is rejected for an unknown material, a glint with no active
                        // glint frame, or fewer selected textures than the material needs.
                        if (material == null
                                || material.glint() && glintFrame == null
                                || selected.textures().size() < material.textureCount()) {
                            supported = false;
                            break;
                        }
                        // Pattern materials need both the shield atlas and a pattern drawn from
                        // the stack; lacking either drops the slot.
                        BedrockShieldAtlas atlas =
                                material.pattern() ? shieldAtlas(packs) : null;
                        BedrockActorPattern pattern =
                                atlas == null ? null : appearance.draw(atlas);
                        if (material.pattern() && pattern == null) {
                            supported = false;
                            break;
                        }
                        List<Identifier> textures = new ArrayList<>();
                        // Only the first textureCount selected textures are resolved, uploading
                        // each on first use.
                        for (int index = 0; index < material.textureCount(); index++) {
                            Identifier texture = texture(selected.textures().get(index), packs);
                            if (texture == null) {
                                supported = false;
                                break;
                            }
                            textures.add(texture);
                        }
                        // A failed texture only ended the inner loop, so the group loop is left
                        // here as well.
                        if (!supported) {
                            break;
                        }
                        // Models are cached per source pair and bone set, because the material
                        // groups of one geometry become separate models.
                        GeometryModelKey key =
                                new GeometryModelKey(
                                        sourceKey,
                                        group.getValue()
                                );
                        activeModels.add(key);
                        Model<Draw> model =
                                equipped.resource.models.get(key);
                        // Built on first use from the geometry restricted to this group's bones.
                        if (model == null) {
                            model = model(geometry, group.getValue());
                            equipped.resource.models.put(key, model);
                        }
                        slotSurfaces.add(new Surface(
                                slot,
                                model,
                                selected,
                                pose,
                                bindings,
                                renderType(
                                        List.copyOf(textures),
                                        selected,
                                        material,
                                        glintFrame,
                                        pattern
                                )
                        ));
                    }
                    if (!supported) {
                        break;
                    }
                }
                // Drops cached models of this Resource not used in this pass, including after an
                // early break. The Resource is shared by all avatars with this attachable, so a
                // pruned model is rebuilt the next time any avatar needs it.
                equipped.resource.models.keySet().retainAll(activeModels);
                if (supported) result.addAll(slotSurfaces);
            } catch (IOException | RuntimeException invalid) {
                // The failed flag only stops repeated warnings for this Equipped value; evaluation
                // is still tried again on every frame.
                if (!equipped.failed) {
                    ViaFabricPlusBedrock.impl().logger()
                            .warn(
                                    "Could not evaluate equipped attachable {}",
                                    identity.identifier(),
                                    invalid
                            );
                }
                equipped.failed = true;
            }
        }
        // slots drawn as attachables no longer render their vanilla equipment.
        if (!firstPerson) {
            for (Surface surface : result) {
                // Each drawn slot empties the matching vanilla render state field; a slot with
                // several surfaces is simply emptied again.
                switch (surface.slot()) {
                    case HEAD -> {
                        state.headItem.clear();
                        state.headEquipment = ItemStack.EMPTY;
                    }
                    case CHEST -> state.chestEquipment = ItemStack.EMPTY;
                    case LEGS -> state.legsEquipment = ItemStack.EMPTY;
                    case FEET -> state.feetEquipment = ItemStack.EMPTY;
                    case MAINHAND, OFFHAND -> {
                        // Maps the equipment hand to a screen side: the main hand is the right arm
                        // only for right-handed avatars, so MAINHAND with a LEFT main arm clears
                        // the left-hand item state.
                        boolean right =
                                (surface.slot() == EquipmentSlot.MAINHAND) == (entity.getMainArm() == HumanoidArm.RIGHT);
                        if (right) {
                            state.rightHandItemState.clear();
                        } else {
                            state.leftHandItemState.clear();
                        }
                    }
                    // Surfaces only carry slots from SLOTS, all handled above, so this branch is
                    // reached only if that list changes.
                    default ->
                            throw new IllegalStateException("Unsupported equipped attachable slot: " + surface.slot());
                }
            }
        }
        // Immutable copy returned to the caller.
        return List.copyOf(result);
    }

    /**
     * True when any geometry of the attachable has a bone path that can bind to a hand, using the
     * explicit binding bones or none. The held-binding helpers are cached in the shared Resource
     * under the bare geometry identifier, apart from the geometry-and-texture keys extract() uses.
     */
    private static boolean hasHeldGeometry(Resource resource, ResourcePackStorage packs) {
        for (String identifier : resource.definition.getGeometries().values()) {
            BedrockAttachableBindings binding = BINDINGS.get(identifier);
            BedrockHeldAttachableBindings geometry = resource.heldBindings
                    .computeIfAbsent(identifier, ignored -> new BedrockHeldAttachableBindings(
                            packs.getModels().entityModels().get(identifier),
                            textureMeshBones(identifier)
                    ));
            if (geometry.hasBindingPath(binding == null ? Set.of() : binding.bones())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names of bones whose texture_meshes array has entries; an empty set when the geometry is not
     * a texture-mesh geometry.
     */
    private static Set<String> textureMeshBones(String identifier) {
        JsonObject geometry = TEXTURE_MESHES.get(identifier);
        if (geometry == null) return Set.of();
        Set<String> bones = new HashSet<>();
        for (JsonElement value : geometry.getAsJsonArray("bones")) {
            JsonObject bone = value.getAsJsonObject();
            if (bone.has("texture_meshes")
                    && !bone.getAsJsonArray("texture_meshes").isEmpty()) {
                bones.add(bone.get("name").getAsString());
            }
        }
        return Set.copyOf(bones);
    }

    /**
     * Scans every entity model file from the bottom pack to the top, so a geometry defined in a
     * higher pack replaces a lower one's entry. A malformed file is logged and skipped, including
     * the IllegalArgumentException that binding() throws.
     */
    private static void explicitBindings(ResourcePackStorage packs) {
        for (ResourcePack pack : packs.getPackStackBottomToTop()) {
            for (String path : pack.content().getFilesDeep("models/entity/", ".json")) {
                try {
                    JsonObject document = pack.content().getJson(path);
                    // Files in the newer layout list geometries in a minecraft:geometry array,
                    // each named by its description identifier.
                    if (document.has("minecraft:geometry")) {
                        for (JsonElement value : document.getAsJsonArray("minecraft:geometry")) {
                            JsonObject geometry = value.getAsJsonObject();
                            binding(
                                    geometry.getAsJsonObject("description").get("identifier").getAsString(),
                                    geometry
                            );
                        }
                        // A file in the newer layout is not also scanned for top-level geometry
                        // keys.
                        continue;
                    }
                    // Files in the older layout use top-level keys beginning with "geometry."
                    // whose values are geometry objects.
                    for (Map.Entry<String, JsonElement> entry : document.entrySet()) {
                        if (entry.getKey().startsWith("geometry.") && entry.getValue().isJsonObject()) {
                            binding(entry.getKey(), entry.getValue().getAsJsonObject());
                        }
                    }
                } catch (RuntimeException invalid) {
                    ViaFabricPlusBedrock.impl().logger()
                            .warn(
                                    "Could not inspect attachable geometry bindings {}",
                                    path,
                                    invalid
                            );
                }
            }
        }
    }

    /**
     * Records a geometry's bindings and, if any bone has texture_meshes, a copy of its JSON; an
     * IOException while converting is rethrown unchecked so the file scan catches it.
     */
    private static void binding(String identifier, JsonObject geometry) {
        try {
            BINDINGS.put(identifier, new BedrockAttachableBindings(
                    GsonTrees.toMinecraft(geometry).getAsJsonObject()
            ));
            // Removing first makes a redefinition without texture meshes in a higher pack drop the
            // lower pack's texture-mesh entry.
            TEXTURE_MESHES.remove(identifier);
            if (geometry.has("bones")
                    && geometry.getAsJsonArray("bones").asList().stream()
                    .anyMatch(value -> value.getAsJsonObject().has("texture_meshes"))) {
                TEXTURE_MESHES.put(identifier, geometry.deepCopy());
            }
        } catch (IOException invalid) {
            throw new IllegalArgumentException("Invalid native binding", invalid);
        }
    }

    /**
     * Reads the Bedrock item metadata from the stack's custom data, with null passed for a null
     * stack, and reduces it to the flags used by the rule below.
     */
    private static boolean admits(
            Avatar entity, EquipmentSlot slot, ItemStack stack, boolean firstPerson, Map<String, Boolean> rendering
    ) {
        BedrockItemMetadata item = BedrockItemMetadata.get(stack == null ? null : stack.get(DataComponents.CUSTOM_DATA));
        List<String> tags = item.animation().tags();
        return admits(
                slot,
                armor(item.identifier(), tags, item.animation().wearableArmor()),
                tags.contains(TRANSPARENT_TAG),
                firstPerson,
                entity.isSpectator(),
                rendering
        );
    }

    /**
     * Rules in order: attachables disabled or spectator means no; a transparent item in first
     * person means no; anything not armour means yes; armour only on a body slot, in third person,
     * and when armour is not hidden.
     */
    static boolean admits(
            EquipmentSlot slot,
            boolean armor,
            boolean transparent,
            boolean firstPerson,
            boolean spectator,
            Map<String, Boolean> rendering
    ) {
        // enable_attachables defaults to enabled when the skin options leave it out.
        if (!rendering.getOrDefault("enable_attachables", true) || spectator) {
            return false;
        }
        if (firstPerson && transparent) {
            return false;
        }
        if (!armor) {
            return true;
        }
        // armour only renders as worn equipment in third person, unless hidden.
        return slot != EquipmentSlot.MAINHAND
                && slot != EquipmentSlot.OFFHAND
                && !firstPerson
                && !rendering.getOrDefault("hide_armor", false);
    }

    /**
     * Armour is a known armour identifier, wolf armour, anything tagged as a harness, or anything
     * the metadata marks as wearable armour.
     */
    static boolean armor(String identifier, List<String> tags, boolean wearableArmor) {
        return identifier != null && ARMOR_ITEMS.contains(identifier)
                || identifier != null && identifier.equals("minecraft:wolf_armor")
                || tags.contains("minecraft:harness")
                || wearableArmor;
    }

    /**
     * Two fixed entries plus seven materials times four pieces gives 30 identifiers, e.g.
     * "minecraft:golden_chestplate".
     */
    private static Set<String> armorItems() {
        Set<String> items = new HashSet<>(Set.of("minecraft:turtle_helmet", "minecraft:elytra"));
        for (String material : List.of(
                "leather", "chainmail", "iron", "diamond", "golden", "netherite", "copper"
        )) {
            for (String piece : List.of("helmet", "chestplate", "leggings", "boots")) {
                items.add("minecraft:" + material + "_" + piece);
            }
        }
        return Set.copyOf(items);
    }

    /**
     * Stores the variable binding passed to this avatar's attachables as owning_entity_variables;
     * it is kept until the avatar is collected or clear() runs.
     */
    static void ownerVariables(Avatar entity, Value variables) {
        OWNER_VARIABLES.put(entity, variables);
    }

    /**
     * Slot context for parentSetup(); unlike the map in extract() it carries no
     * owning_entity_variables.
     */
    private static Map<String, Object> context(boolean firstPerson, EquipmentSlot slot) {
        return Map.of(
                "is_first_person", firstPerson ? 1.0F : 0.0F,
                "item_slot", slotName(slot),
                "owning_entity", 1.0F
        );
    }

    /**
     * Bedrock slot names; LEGS and FEET fall to the default and get an empty string, which is also
     * what a LEGS or FEET parent-setup key starts with.
     */
    static String slotName(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> "head";
            case CHEST -> "torso";
            case MAINHAND -> "main_hand";
            case OFFHAND -> "off_hand";
            case BODY -> "body";
            default -> "";
        };
    }

    /**
     * Stacks with a base colour or at least one banner pattern layer need the banner atlas to
     * draw.
     */
    static boolean requiresBannerAtlas(ItemStack stack) {
        BannerPatternLayers patterns = stack.get(DataComponents.BANNER_PATTERNS);
        return stack.has(DataComponents.BASE_COLOR) || patterns != null && !patterns.layers().isEmpty();
    }

    /**
     * An empty or null stack has no attachable. Native custom data takes precedence and goes
     * through the selector with the avatar's properties and frame; otherwise the item model path
     * is matched against the known attachable identifiers.
     */
    private static ItemIdentity identify(
            ItemStack stack,
            ResourcePackStorage packs,
            BedrockAttachableSelection selector,
            Map<String, Object> properties,
            BedrockActorAnimation.Frame frame
    ) throws IOException {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        CustomData nativeData = stack.get(DataComponents.CUSTOM_DATA);
        String nativeIdentifier = BedrockItemMetadata.get(nativeData).identifier();
        if (nativeIdentifier != null) {
            AttachableDefinitions.AttachableDefinition definition = selector.select(
                    packs.getAttachables(),
                    nativeIdentifier,
                    properties,
                    frame
            );
            // Attachables chosen by the selector always use the default variant.
            return definition == null
                    ? null
                    : new ItemIdentity(definition.identifier(), "default");
        }
        Identifier model = stack.get(DataComponents.ITEM_MODEL);
        CustomModelData data = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        return identify(
                model,
                data == null ? List.of() : data.strings(),
                packs.getAttachables().attachables().keySet()
        );
    }

    /**
     * Matches item models of the form viabedrock:attachables/<safe identifier> by checking each
     * known identifier's safe form against the path. No match, or more than one identifier with
     * the same safe form, yields null. The variant is the first custom model data string, else
     * "default".
     */
    static ItemIdentity identify(
            Identifier model, List<String> variants, Set<String> identifiers
    ) {
        if (model == null
                || !model.getNamespace().equals("viabedrock")
                || !model.getPath().startsWith("attachables/")) {
            return null;
        }

        String identifier = null;
        for (String candidate : identifiers) {
            if (!model.getPath()
                    .equals("attachables/"
                            + StringUtil.makeIdentifierValueSafe(
                            candidate
                    ))) {
                continue;
            }
            // A second match makes the model ambiguous, so no attachable is chosen instead of
            // picking one arbitrarily.
            if (identifier != null) {
                return null;
            }
            identifier = candidate;
        }
        return identifier == null
                ? null
                : new ItemIdentity(
                identifier,
                variants.isEmpty()
                        ? "default"
                        : variants.getFirst()
        );
    }

    /**
     * An identifier absent from the definitions throws inside the try when its entry is
     * dereferenced, so it is logged and cached as empty like any other load failure.
     */
    private static Optional<Resource> load(String identifier, ResourcePackStorage packs) {
        try {
            BedrockAttachableData definition = packs.getAttachables()
                    .attachables()
                    .get(identifier).attachableData();
            return Optional.of(new Resource(definition, BedrockActorAnimation.serverAttachable(
                    packs,
                    identifier
            )));
        } catch (IOException | RuntimeException invalid) {
            ViaFabricPlusBedrock.impl().logger().warn("Could not load equipped attachable {}", identifier, invalid);
            return Optional.empty();
        }
    }

    /**
     * Wraps the animated geometry of the given bones in a vanilla Model whose setupAnim applies,
     * in order, the sampled pose, the deformation and owner-bone bindings, and the controller
     * visibility from the Draw. The cutout render type given here is the model's default; each
     * Surface carries the render type actually used.
     */
    private static Model<Draw> model(BedrockGeometryModel geometry, Set<String> bones) {
        BedrockAnimatedModel animated = BedrockGeometry.animatedModel(geometry, Map.of(), bones);
        return new Model<>(
                animated.model().root(),
                RenderTypes::entityCutout
        ) {
            @Override
            public void setupAnim(Draw draw) {
                animated.pose(draw.pose());
                animated.bind(draw.deformations(), draw.ownerBones(), draw.bindings());
                animated.visibility(draw.selection().visibility());
            }
        };
    }

    /**
     * Searches from the top pack down, so the highest pack that has an image for the path wins;
     * null when none has it.
     */
    private static BufferedImage texturePixels(String path, ResourcePackStorage packs) {
        for (ResourcePack pack : packs.getPackStackTopToBottom()) {
            Content.LazyImage image = pack.content().getShortnameImage(path);
            if (image != null) return image.getImage();
        }
        return null;
    }

    /**
     * Built at most once per reset; a failed build stays empty until clear() instead of being
     * retried each frame.
     */
    private static BedrockShieldAtlas shieldAtlas(ResourcePackStorage packs) {
        if (shieldAtlas == null) {
            shieldAtlas = Optional.ofNullable(
                    BedrockShieldAtlas.build(path -> texturePixels(path, packs))
            );
        }
        return shieldAtlas.orElse(null);
    }

    /**
     * Returns the cached id if the path was uploaded before. "atlas.shield" resolves to the built
     * shield atlas, a path with an armour-trim composite uses the composited pixels, and any other
     * path uses the pack image; null when no pixels exist.
     */
    private static Identifier texture(String path, ResourcePackStorage packs) {
        Identifier cached = TEXTURES.get(path);
        if (cached != null) {
            return cached;
        }

        if (path.equals("atlas.shield")) {
            BedrockShieldAtlas atlas = shieldAtlas(packs);
            return atlas == null
                    ? null
                    : uploadTexture(path, atlas.image());
        }
        BufferedImage trimmed = BedrockArmorTrims.pixels(
                path,
                layer -> texturePixels(layer, packs)
        );
        BufferedImage pixels = trimmed != null
                ? trimmed
                : texturePixels(path, packs);
        return pixels == null
                ? null
                : uploadTexture(path, pixels);
    }

    /**
     * Images outside 1 to 4096 pixels per side are refused and not cached, so they are checked
     * again on every lookup.
     */
    private static Identifier uploadTexture(
            String path, BufferedImage pixels
    ) {
        if (pixels.getWidth() < 1
                || pixels.getHeight() < 1
                || pixels.getWidth() > 4096
                || pixels.getHeight() > 4096) {
            return null;
        }

        NativeImage nativeImage = new NativeImage(
                pixels.getWidth(),
                pixels.getHeight(),
                false
        );
        // swap red and blue channels to convert ARGB to ABGR
        for (int y = 0; y < pixels.getHeight(); y++)
            for (int x = 0; x < pixels.getWidth(); x++) {
                // Keeps alpha and green and swaps the red and blue bytes, e.g. ARGB 0xFF112233
                // becomes 0xFF332211.
                int argb = pixels.getRGB(x, y);
                nativeImage.setPixelABGR(
                        x,
                        y,
                        argb & ~0x00FF00FF |
                                (argb & 0xFF) << 16
                                |
                                argb >>> 16 & 0xFF
                );
            }

        // Ids are numbered by the cache size before insertion, so the first upload after a reset
        // is attachables/0.
        Identifier id = Identifier.fromNamespaceAndPath(
                "viafabricplus-bedrock",
                "attachables/" + TEXTURES.size()
        );
        // Registered with the texture manager so the render types can sample it; clear() releases
        // these ids.
        Minecraft.getInstance()
                .getTextureManager()
                .register(
                        id,
                        new DynamicTexture(
                                id::toString,
                                nativeImage
                        )
                );
        TEXTURES.put(path, id);
        return id;
    }

    /**
     * Glint render types depend on the current glint frame and are created on every call; all
     * other render types are cached by MaterialKey.
     */
    private static RenderType renderType(
            List<Identifier> textures, BedrockPlayerControllers.Surface selection,
            BedrockActorMaterialDefinitions.Material material,
            BedrockActorGlintFrames.Frame frame,
            BedrockActorPattern pattern
    ) {
        boolean nether =
                BedrockActorRenderTypes
                        .usesNetherLighting();
        if (material.glint()) {
            if (pattern != null) {
                // Glint pattern materials use the identity UV transform and ignore the
                // controller's UV offset and scale.
                return BedrockActorRenderTypes.createPattern(
                        textures,
                        material,
                        selection.ignoreLighting(),
                        selection.lightMultiplier(),
                        BedrockActorUvTransform.IDENTITY,
                        nether,
                        pattern,
                        frame
                );
            }
            return BedrockActorRenderTypes.createFrameGlint(
                    textures, material,
                    selection.ignoreLighting(),
                    selection.lightMultiplier(),
                    frame, 0.5F, 0.5F, nether
            );
        }
        // The key holds everything the render type is built from, the nether lighting flag
        // included, so a change of any field gives a separate cache entry.
        MaterialKey key = new MaterialKey(
                textures,
                material,
                selection.ignoreLighting(),
                selection.lightMultiplier(),
                selection.uv(),
                nether,
                pattern
        );
        return RENDER_TYPES.computeIfAbsent(
                key,
                value -> {
                    BedrockPlayerControllers.Uv uv =
                            value.uv();
                    // Cached pattern render types get a null glint frame because this path only
                    // handles non-glint materials.
                    if (value.pattern() != null) {
                        return BedrockActorRenderTypes
                                .createPattern(
                                        value.textures(),
                                        value.material(),
                                        value.ignoreLighting(),
                                        value.multiplier(),
                                        new BedrockActorUvTransform(
                                                uv.offsetX(),
                                                uv.offsetY(),
                                                uv.scaleX(),
                                                uv.scaleY()
                                        ),
                                        value.nether(),
                                        value.pattern(),
                                        null
                                );
                    }
                    return BedrockActorRenderTypes.create(
                            value.textures(),
                            value.material(),
                            value.ignoreLighting(),
                            value.multiplier(),
                            new BedrockActorUvTransform(
                                    uv.offsetX(),
                                    uv.offsetY(),
                                    uv.scaleX(),
                                    uv.scaleY()
                            ),
                            value.nether()
                    );
                }
        );
    }

    /**
     * Resets all static caches and pack state, so the next resources() call reloads materials and
     * bindings and every attachable is resolved again.
     */
    public static void clear() {
        // release native textures before the map entries that own their identifiers are dropped.
        EQUIPPED.clear();
        SELECTORS.clear();
        RESOURCES.clear();
        // The textures are released through the texture manager using the ids still held in the
        // map, which is why TEXTURES is only emptied afterwards.
        if (!TEXTURES.isEmpty())
            TEXTURES.values()
                    .forEach(Minecraft.getInstance().getTextureManager()::release);
        RENDER_TYPES.clear();
        BINDINGS.clear();
        TEXTURE_MESHES.clear();
        FIRST_PERSON.clear();
        OWNER_VARIABLES.clear();
        FAILED_SELECTIONS.clear();
        TEXTURES.clear();
        BedrockArmorTrims.clear();
        currentPacks = null;
        currentLevel = null;
        materials = null;
        shieldAtlas = null;
        BedrockShieldPatterns.clear();
    }

    /**
     * Getter and setter pair for storing a list of attachable surfaces.
     */
    public interface State {
        List<Surface> bedrockAttachables();

        void bedrockAttachables(List<Surface> surfaces);
    }

    /**
     * An attachable identifier and the variant chosen for it; only "default" is rendered.
     */
    record ItemIdentity(String identifier, String variant) {
    }

    /**
     * One drawable material group of an equipped attachable: its slot, model, controller
     * selection, sampled pose, resolved bindings and render type.
     */
    public record Surface(
            EquipmentSlot slot,
            Model<Draw> model,
            BedrockPlayerControllers.Surface selection,
            Map<String, BedrockBoneAnimation.Transform> pose,
            BedrockAttachableBindings.Resolved bindings,
            RenderType renderType
    ) {
    }

    /**
     * Per-draw input to the model's setupAnim: deformation and owner-bone matrices, resolved
     * bindings, controller selection and bone pose.
     */
    public record Draw(
            Map<String, Matrix4f> deformations,
            Map<String, Matrix4f> ownerBones,
            BedrockAttachableBindings.Resolved bindings, BedrockPlayerControllers.Surface selection,
            Map<String, BedrockBoneAnimation.Transform> pose
    ) {
    }

    /**
     * Cache key for non-glint render types; record equality covers every field, so it relies on
     * the equality of Material, Uv and the pattern.
     */
    private record MaterialKey(
            List<Identifier> textures, BedrockActorMaterialDefinitions.Material material,
            boolean ignoreLighting, float multiplier, BedrockPlayerControllers.Uv uv, boolean nether,
            BedrockActorPattern pattern
    ) {
    }

    /**
     * Model cache key made of the geometry and texture pair and the bone set of one material
     * group.
     */
    private record GeometryModelKey(
            String source, Set<String> bones
    ) {
    }

    /**
     * Everything loaded for one attachable identifier, shared by all avatars that equip it and
     * kept until clear().
     */
    private static final class Resource {
        private final BedrockAttachableData definition;
        private final BedrockActorAnimation animation;
        /**
         * Models per material group, pruned to those used in the latest extract pass.
         */
        private final Map<GeometryModelKey, Model<Draw>> models =
                new HashMap<>();
        /**
         * Geometry built from texture meshes, keyed by the geometry and texture pair.
         */
        private final Map<String, BedrockGeometryModel> materialized =
                new HashMap<>();
        /**
         * Geometry and texture pairs known to fail, checked before any other work.
         */
        private final Set<String> unsupportedModels = new HashSet<>();
        /**
         * Hand-binding helpers, keyed by bare geometry identifier in hasHeldGeometry() and by the
         * geometry and texture pair in extract().
         */
        private final Map<String, BedrockHeldAttachableBindings> heldBindings = new HashMap<>();
        /**
         * Parent-setup objects keyed by slot name plus perspective flag.
         */
        private final Map<String, BedrockActorAnimation.ParentSetup> parentSetup = new HashMap<>();

        private Resource(BedrockAttachableData definition, BedrockActorAnimation animation) {
            this.definition = definition;
            this.animation = animation;
        }
    }

    /**
     * The per-avatar, per-slot state of an equipped attachable: its shared Resource, its own
     * controllers, and its animation playback when the attachable has one.
     */
    private static final class Equipped {
        private final Resource resource;
        private final BedrockPlayerControllers controllers;
        private final BedrockActorAnimation.Playback playback;
        /**
         * Set after the first evaluation error so the warning is only logged once for this value.
         */
        private boolean failed;

        private Equipped(
                Resource resource,
                BedrockPlayerControllers controllers,
                BedrockActorAnimation.Playback playback
        ) {
            this.resource = resource;
            this.controllers = controllers;
            this.playback = playback;
        }
    }
}
