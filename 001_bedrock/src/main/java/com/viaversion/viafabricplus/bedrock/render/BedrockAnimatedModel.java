package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAttachableBindings;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockPlayerControllers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.cube.converter.model.element.Parent;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A compiled model plus named access to its Minecraft bones.
 */
public final class BedrockAnimatedModel {

    private final Model.Simple model;
    private final boolean humanoidNames;
    private final Map<String, ModelPart> parts;
    private final Map<ModelPart, String> names = new HashMap<>();
    private List<ModelPart> allParts;
    /** Per-bone surface parts (cube quads plus the textured mesh, when present): visibility never walks the hierarchy. */
    private Map<ModelPart, List<ModelPart>> surfaces;
    private BedrockActorAnimation.Visibility appliedVisibility;
    private List<BedrockPlayerControllers.Visibility> appliedRules;
    private final Map<ModelPart, ModelPart> parents = new HashMap<>();
    private final Set<ModelPart> entityRelative = new HashSet<>();
    /** The model's REST (pre-animation) global matrices. */
    private final Map<ModelPart, Matrix4f> bindMatrices = new HashMap<>();
    /** Overriding CURRENT global bone matrices. Set by {@link #bind}, cleared by {@link #pose}. */
    private final Map<ModelPart, Matrix4f> boundMatrices = new HashMap<>();

    BedrockAnimatedModel(final ModelPart root, final Map<String, ModelPart> parts, final BedrockGeometryModel geometry) {
        this(root, parts, geometry, true);
    }

    /**
     * With humanoidNames, lookups go through normalize; the names map always keeps the authored
     * name for visibility rules.
     */
    BedrockAnimatedModel(final ModelPart root, final Map<String, ModelPart> parts, final BedrockGeometryModel geometry,
                         final boolean humanoidNames) {
        this.humanoidNames = humanoidNames;
        this.model = new Model.Simple(root, RenderTypes::entityTranslucent);
        final Map<String, ModelPart> normalized = new HashMap<>();
        parts.forEach((name, part) -> {
            // Authored names that normalize to the same key collapse to one entry in parts, while
            // names still holds both parts.
            normalized.put(boneName(name), part);
            this.names.put(part, name);
        });
        this.parts = Map.copyOf(normalized);
        for (final Parent definition : geometry.getParents()) {
            final ModelPart child = parts.get(definition.getName());
            final ModelPart parent = parts.get(definition.getParent());
            // A bone whose parent is not a known part, or is itself, stays a root, and global
            // starts it from identity.
            if (parent != null && parent != child) {
                this.parents.put(child, parent);
            }
        }
        BedrockModelTransforms.register(this, root, this.parts.values());
        // The bind pose is computed once, before any animation
        this.parts.values().forEach(part -> global(part, this.bindMatrices));
    }

    public Model.Simple model() {
        return this.model;
    }

    /** The model-space (16 units = 1 block) position of a locator, or null when the model has no such bone. */
    Vector3f locator(final BedrockModelLocators.Locator locator) {
        final Matrix4f matrix = locatorTransform(locator);
        return matrix == null ? null : matrix.getTranslation(new Vector3f());
    }

    /** The locator's transform on top of its bone's CURRENT global matrix, or null for an unknown bone. */
    Matrix4f locatorTransform(final BedrockModelLocators.Locator locator) {
        final ModelPart bone = this.parts.get(boneName(locator.bone()));
        if (bone == null) {
            return null;
        }
        // A fresh cache means the current pose, including any bound override, is used.
        return BedrockModelLocators.transform(global(bone, new HashMap<>()), locator);
    }

    /**
     * The world-space attachment matrix of a locator for this entity layer.
     *
     * @param position the entity origin in world units
     */
    Matrix4f worldLocator(final BedrockModelLocators.Locator locator, final Vec3 position, final float yaw) {
        return worldLocator(locator, position, yaw, 1.0F);
    }

    /** Overload for a uniform actor scale. */
    Matrix4f worldLocator(final BedrockModelLocators.Locator locator, final Vec3 position,
                          final float yaw, final float scale) {
        return worldLocator(locator, position, yaw, scale, new BedrockBoneAnimation.Vector(1.0F, 1.0F, 1.0F));
    }

    /**
     * The world-space attachment matrix of a locator, scaled by the model scale and a per-axis script scale.
     */
    Matrix4f worldLocator(final BedrockModelLocators.Locator locator, final Vec3 position,
                          final float yaw, final float modelScale, final BedrockBoneAnimation.Vector scriptScale) {
        final Matrix4f local = locatorTransform(locator);
        if (local == null) {
            return null;
        }
        // Model units are 16 per block
        local.m30(local.m30() / 16.0F).m31(local.m31() / 16.0F).m32(local.m32() / 16.0F);
        // JOML post-multiplies, so a point passes through these steps bottom-up: mirrored into
        // model axes, moved by local, mirrored back, raised 1.5 blocks (24 model units), scaled,
        // turned by 180 - yaw degrees (yaw 0 gives a half turn), then moved to the entity.
        return new Matrix4f()
                .translation(
                        (float) position.x,
                        (float) position.y,
                        (float) position.z
                )
                .rotateY((float) Math.toRadians(180.0F - yaw))
                .scale(modelScale)
                .scale(scriptScale.x(), scriptScale.y(), scriptScale.z())
                .translate(0.0F, 1.5F, 0.0F)
                .scale(-1.0F, -1.0F, 1.0F)
                .mul(local)
                .scale(-1.0F, -1.0F, 1.0F);
    }

    /** Applies the animated deltas on top of every bone's rest pose. */
    public void pose(final Map<String, BedrockBoneAnimation.Transform> transforms) {
        if (this.allParts == null) {
            // The part list is captured on the first pose and reused afterwards.
            this.allParts = List.copyOf(this.model.root().getAllParts());
        }
        for (final ModelPart part : this.allParts) {
            // Every part resets before applying, so no part keeps a previous pose's rotation/scale.
            part.resetPose();
        }
        this.entityRelative.clear();
        // Bound matrices are only valid once bound for this pose
        this.boundMatrices.clear();
        transforms.forEach((name, transform) -> {
            final ModelPart part = this.parts.get(boneName(name));
            if (part == null) {
                return;
            }
            // Entity-relative marks last for this pose only, since the set is cleared above.
            if (transform.entityRelativeRotation()) {
                this.entityRelative.add(part);
            }
            part.x += transform.position().x();
            // Model parts grow downward in Y, so an upward animated offset is subtracted.
            part.y -= transform.position().y();
            part.z += transform.position().z();
            // Degrees to radians (π/180), e.g. 90 becomes about 1.5708.
            part.xRot += transform.rotation().x() * Mth.DEG_TO_RAD;
            part.yRot += transform.rotation().y() * Mth.DEG_TO_RAD;
            part.zRot += transform.rotation().z() * Mth.DEG_TO_RAD;
            // Scales multiply onto the rest scale, so a scale of 1 leaves the bone unchanged.
            part.xScale *= transform.scale().x();
            part.yScale *= transform.scale().y();
            part.zScale *= transform.scale().z();
        });
    }

    /**
     * Applies visibility to each bone's own surfaces only, not recursively to its children.
     */
    void visibility(final BedrockActorAnimation.Visibility visibility) {
        // Only re-apply when the visibility changes
        if (visibility.equals(this.appliedVisibility)) {
            return;
        }
        this.appliedVisibility = visibility;
        // Both visibility paths write the same surfaces, so the other path's memo is dropped to
        // force it to re-apply next time.
        this.appliedRules = null;
        final Map<ModelPart, List<ModelPart>> surfaces = surfaces();
        this.names.forEach((part, name) -> {
            // This iterates every authored part, so parts whose names collapse under normalization
            // are still covered.
            final boolean visible = visibility.visible(name, this.humanoidNames);
            for (final ModelPart surface : surfaces.get(part)) {
                surface.visible = visible;
            }
        });
    }

    /** {@code true} when natively computed bone matrices must replace vanilla's posed mesh. */
    boolean usesNativeMatrices() {
        // True as soon as any bone has entity-relative rotation or a bound override since the last
        // pose.
        return !this.entityRelative.isEmpty() || !this.boundMatrices.isEmpty();
    }

    /** Current pose with translations converted to block units. */
    Map<ModelPart, Matrix4f> drawingMatrices() {
        final Map<ModelPart, Matrix4f> matrices = new HashMap<>();
        this.parts.values().forEach(part -> global(part, matrices));
        // Translations become block units, e.g. 24 becomes 1.5; the matrices belong to this local
        // map, so editing them in place is harmless.
        matrices.values().forEach(matrix -> matrix.m30(matrix.m30() / 16.0F)
                .m31(matrix.m31() / 16.0F)
                .m32(matrix.m32() / 16.0F));
        return matrices;
    }

    /**
     * Copies the humanoid bones' current global pose onto a player model. The source model's non-humanoid parts
     * are left alone.
     */
    void copyHumanoidPose(final PlayerModel target) {
        final Map<ModelPart, Matrix4f> matrices = new HashMap<>();
        // Lookups go straight to parts, so when humanoidNames is off the authored names must
        // already be these lowercase keys.
        final Map<String, ModelPart> humanoid = Map.of(
                "head", target.head,
                "body", target.body,
                "rightarm", target.rightArm,
                "leftarm", target.leftArm,
                "rightleg", target.rightLeg,
                "leftleg", target.leftLeg
        );
        humanoid.forEach((name, destination) -> {
            final ModelPart source = this.parts.get(name);
            if (source == null) {
                return;
            }
            // Visibility flows from the player model onto this model's bone, the opposite way to
            // the pose.
            source.visible = destination.visible;
            final Matrix4f matrix = global(source, matrices);
            // Decompose the global matrix into the destination's translation, rotation and scale
            final Vector3f position = matrix.getTranslation(new Vector3f());
            // The rotation is normalized so the scale, reported separately by getScale, does not
            // distort the angles.
            final Vector3f rotation = matrix.getUnnormalizedRotation(new Quaternionf()).normalize()
                    .getEulerAnglesZYX(new Vector3f());
            final Vector3f scale = matrix.getScale(new Vector3f());
            destination.setPos(position.x, position.y, position.z);
            destination.setRotation(rotation.x, rotation.y, rotation.z);
            destination.xScale = scale.x;
            destination.yScale = scale.y;
            destination.zScale = scale.z;
        });
        // Keep the overlay parts in sync with their base parts.
        target.hat.loadPose(target.head.storePose());
        target.rightSleeve.loadPose(target.rightArm.storePose());
        target.leftSleeve.loadPose(target.leftArm.storePose());
        target.rightPants.loadPose(target.rightLeg.storePose());
        target.leftPants.loadPose(target.leftLeg.storePose());
        target.jacket.loadPose(target.body.storePose());
    }

    /**
     * Built once on first use; a bone with no cube or mesh children maps to an empty list.
     */
    private Map<ModelPart, List<ModelPart>> surfaces() {
        if (this.surfaces == null) {
            final Map<ModelPart, List<ModelPart>> surfaces = new IdentityHashMap<>();
            // Both maps key by instance: a content-equal bone (two cube-less parents) must own its own surfaces.
            final Set<ModelPart> owners = Collections.newSetFromMap(new IdentityHashMap<>());
            owners.addAll(this.names.keySet());
            owners.addAll(this.parts.values());
            for (final ModelPart part : owners) {
                final List<ModelPart> children = new ArrayList<>();
                // The scan stops at the first missing index, so cube_0, cube_1 and cube_3 yield
                // only the first two.
                for (int cube = 0; part.hasChild("cube_" + cube); cube++) {
                    children.add(part.getChild("cube_" + cube));
                }
                if (part.hasChild("mesh")) {
                    children.add(part.getChild("mesh"));
                }
                surfaces.put(part, List.copyOf(children));
            }
            this.surfaces = surfaces;
        }
        return this.surfaces;
    }

    /**
     * Binds each bone to its DEFORMATION applied on top of its current global matrix.
     */
    void bind(final Map<String, Matrix4f> deformations) {
        // Clearing first makes the original matrices below the animated pose, not a previous
        // binding; bones without a deformation keep the animated hierarchy.
        this.boundMatrices.clear();
        final Map<ModelPart, Matrix4f> original = new HashMap<>();
        this.parts.values().forEach(part -> global(part, original));
        this.parts.forEach((name, part) -> {
            final Matrix4f deformation = deformations.get(name);
            if (deformation != null) {
                // Deformation is applied on top of the bone's current global matrix; the copy
                // leaves the caller's matrix untouched.
                this.boundMatrices.put(part, new Matrix4f(deformation).mul(original.get(part)));
            }
        });
    }

    /** {@link #bind(Map)} for an attachable whose bindings snap its bones onto the owner's. */
    void bind(final Map<String, Matrix4f> deformations, final Map<String, Matrix4f> ownerBones,
              final BedrockAttachableBindings.Resolved bindings) {
        // Names here are always normalized, whatever humanoidNames is.
        bind(deformations);
        // Declared bones are unbound first, then the binding targets are placed on their owner bones
        bindings.declared().forEach(name -> {
            final ModelPart part = this.parts.get(normalize(name));
            if (part != null) {
                this.boundMatrices.remove(part);
            }
        });
        bindings.targets().forEach((name, owner) -> {
            final ModelPart part = this.parts.get(normalize(name));
            final Matrix4f parent = ownerBones.get(normalize(owner));
            if (part != null && parent != null) {
                // The bone's own transform composes on top of the owner bone rather than replacing it
                this.boundMatrices.put(part,
                        BedrockBoneTransform.compose(new Matrix4f(parent), part, this.entityRelative.contains(part)));
            }
        });
    }

    /** The bone's CURRENT global matrix inside its model, or null for an unknown bone. */
    Matrix4f boneMatrix(final String name) {
        final ModelPart part = this.parts.get(boneName(name));
        return part == null ? null : new Matrix4f(global(part, new HashMap<>()));
    }

    /** Current global matrix of every bone, evaluated on demand. */
    Map<String, Matrix4f> boneMatrices() {
        final Map<ModelPart, Matrix4f> current = new HashMap<>();
        final Map<String, Matrix4f> result = new HashMap<>();
        // The shared cache evaluates each parent once per call; each result is copied so callers
        // cannot alter cached matrices.
        this.parts.forEach((name, part) -> result.put(name, new Matrix4f(global(part, current))));
        return Map.copyOf(result);
    }

    /** Current bone matrices of a native player model, otherwise an empty map. */
    static Map<String, Matrix4f> boneMatrices(final PlayerModel owner) {
        return owner instanceof BedrockPlayerModel nativeOwner ? nativeOwner.boneMatrices() : Map.of();
    }

    /**
     * The DEFORMATION of each bone: current global matrix over rest global matrix (identity when posed at rest).
     */
    Map<String, Matrix4f> deformations() {
        final Map<ModelPart, Matrix4f> current = new HashMap<>();
        final Map<String, Matrix4f> result = new HashMap<>();
        // Current times inverse rest gives identity for a bone at rest; every part has a rest
        // matrix from the constructor.
        this.parts.forEach((name, part) -> result.put(name, new Matrix4f(global(part, current))
                .mul(new Matrix4f(this.bindMatrices.get(part)).invert())));
        return Map.copyOf(result);
    }

    /** A native model's animated deformations, otherwise those of the vanilla humanoid parts. */
    static Map<String, Matrix4f> deformations(final PlayerModel owner) {
        if (owner instanceof BedrockPlayerModel nativeOwner) {
            final Map<String, Matrix4f> animated = nativeOwner.animatedDeformations();
            // A native model without animated deformations falls back to the vanilla humanoid
            // parts.
            if (animated != null) {
                return animated;
            }
        }
        final Map<String, ModelPart> bones = Map.of(
                "head", owner.head,
                "body", owner.body,
                "rightarm", owner.rightArm,
                "leftarm", owner.leftArm,
                "rightleg", owner.rightLeg,
                "leftleg", owner.leftLeg
        );
        final Map<String, Matrix4f> result = new HashMap<>();
        bones.forEach((name, bone) -> {
            final PartPose rest = bone.getInitialPose();
            // Rest and current use the same translate, rotate ZYX, scale order, so an unmoved part
            // yields identity.
            final Matrix4f bind = new Matrix4f()
                    .translate(rest.x(), rest.y(), rest.z())
                    .rotateZYX(rest.zRot(), rest.yRot(), rest.xRot())
                    .scale(rest.xScale(), rest.yScale(), rest.zScale());
            final Matrix4f current = new Matrix4f()
                    .translate(bone.x, bone.y, bone.z)
                    .rotateZYX(bone.zRot, bone.yRot, bone.xRot)
                    .scale(bone.xScale, bone.yScale, bone.zScale);
            result.put(name, current.mul(bind.invert()));
        });
        return Map.copyOf(result);
    }

    /** Applies controller visibility rules to each bone's own surfaces; the last matching rule wins. */
    void visibility(final List<BedrockPlayerControllers.Visibility> rules) {
        if (rules.equals(this.appliedRules)) return;
        this.appliedRules = List.copyOf(rules);
        this.appliedVisibility = null;
        final Map<ModelPart, List<ModelPart>> surfaces = surfaces();
        this.names.forEach((part, name) -> {
            // A bone no rule matches stays visible.
            boolean visible = true;
            for (final BedrockPlayerControllers.Visibility rule : rules) {
                // Rules match against the authored bone names
                if (rule.matches(this.names.get(part), this.humanoidNames)) visible = rule.visible();
            }
            final List<ModelPart> owned = surfaces.get(part);
            if (owned != null) for (final ModelPart surface : owned) surface.visible = visible;
        });
    }

    /**
     * Results are memoized per map; pass a fresh map to read the current pose.
     */
    private Matrix4f global(final ModelPart part, final Map<ModelPart, Matrix4f> matrices) {
        final Matrix4f cached = matrices.get(part);
        if (cached != null) {
            return cached;
        }
        // A bound matrix overrides the animated hierarchy (see bind)
        final Matrix4f bound = this.boundMatrices.get(part);
        if (bound != null) {
            final Matrix4f transform = new Matrix4f(bound);
            // A copy is cached so editing the result never changes the stored binding.
            matrices.put(part, transform);
            return transform;
        }
        final ModelPart parent = this.parents.get(part);
        // Start from the parent's global matrix, or identity for a root bone
        final Matrix4f transform = parent == null ? new Matrix4f() : new Matrix4f(global(parent, matrices));
        BedrockBoneTransform.compose(transform, part, this.entityRelative.contains(part));
        matrices.put(part, transform);
        return transform;
    }

    private String boneName(final String name) {
        // Without humanoid names, bones are looked up by their exact authored names.
        return this.humanoidNames ? normalize(name) : name;
    }

    // Memoizes normalized bone names, up to a fixed size
    private static final Map<String, String> NORMALIZED = new ConcurrentHashMap<>();

    private static String normalize(final String name) {
        final String cached = NORMALIZED.get(name);
        if (cached != null) {
            return cached;
        }
        // For example "Right_Arm" becomes "rightarm" and "HIP" becomes "waist".
        final String lowered = name.toLowerCase(Locale.ROOT).replace("_", "");
        // "hip" is treated as the same bone as "waist"
        final String normalized = lowered.equals("hip") ? "waist" : lowered;
        // Past 8192 entries new names are still normalized, just no longer cached.
        if (NORMALIZED.size() < 8192) {
            NORMALIZED.put(name, normalized);
        }
        return normalized;
    }
}
