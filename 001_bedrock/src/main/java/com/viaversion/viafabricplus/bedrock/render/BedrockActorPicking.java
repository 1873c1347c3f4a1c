/*
 * Decides which entity the crosshair picks, and what an attack sends, for Bedrock actors whose
 * pickable parts are separate proxy entities, using picking snapshots held in a shared
 * BedrockActorPickingState. Network messages enter through accept, which applies them on the
 * client thread. During a pick, bounds, nativeShape and filter then reshape or screen the
 * candidate boxes, and attack turns the final entity hit into a NativeActorAttack payload. Static
 * flags set by withPickingEye and pickBeforeBlock change what pickingEye, nativeShape and
 * pickedBounds return, and both wrappers restore the previous values on exit. tickEye must be fed
 * the camera so that pickingEye has a current smoothed eye height.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockRenderingMetadata;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.model.NativeActorAttack;
import net.draberia.viabedrock.api.model.NativeActorBoundsMessage;
import net.draberia.viabedrock.api.model.NativeActorPickingMessage;
import net.draberia.viabedrock.api.util.BedrockTrigonometry;
import net.draberia.viabedrock.protocol.model.Position3f;

public final class BedrockActorPicking {
    /**
     * Owner/proxy snapshot store shared by every lookup here; accept reads its generation before
     * scheduling, so clear can void messages already queued.
     */
    private static final BedrockActorPickingState STATE = new BedrockActorPickingState();
    /**
     * Depth trimmed from a shulker's Java box, on its peek side only; see shulkerBounds.
     */
    static final double SHULKER_FACE_INSET = 0.02;
    /**
     * Inset taken off a painting's box on every axis except its facing axis; see paintingBounds.
     */
    static final double PAINTING_EDGE_INSET = 0.03125;
    /**
     * Dragon height in blocks before scaling, used when no bounds message supplies one.
     */
    private static final float DRAGON_HEIGHT = 4.0F;
    /**
     * Smoothed eye height of the camera entity; tickEye advances it and pickingEye reads it.
     */
    private static final NativePickingEye EYE = new NativePickingEye();
    /**
     * Entity that EYE currently tracks; a different camera resets EYE instead of smoothing from
     * the old height.
     */
    private static Entity eyeEntity;
    /**
     * True only inside withPickingEye; pickingEye returns null otherwise.
     */
    private static boolean pickingEye;
    /**
     * When true, pickedBounds strips the reach padding so boxes match the physical actor;
     * pickBeforeBlock sets it from its blockInReach argument for the length of the pick.
     */
    private static boolean physicalBoxes;
    /**
     * True only while pickBeforeBlock runs; nativeShape returns boxes unchanged otherwise.
     */
    private static boolean pickingTargets;

    private BedrockActorPicking() {
    }

    /**
     * The generation is captured on the calling thread. The message is then applied on the client
     * thread only if no clear happened in between and this connection is still the listener's
     * current one, so messages from an ended session are dropped.
     */
    public static void accept(final Connection connection, final NativeActorPickingMessage message) {
        final long receivedGeneration = STATE.generation();
        Minecraft.getInstance().execute(() -> {
            final ClientPacketListener listener = Minecraft.getInstance().getConnection();
            if (STATE.generation() != receivedGeneration || !connection.isConnected() || listener == null
                || listener.getConnection() != connection) {
                return;
            }
            STATE.accept(receivedGeneration, message, BedrockActorState::lifetime, listener.getLocalGameProfile().id());
        });
    }

    /**
     * Returns null when the proxy has no live owner snapshot or the snapshot lists no part for it.
     * Shulker owners use their own Java box with the peek face pulled in. Other owners that differ
     * from the proxy and are not block-attached get the part box shifted by how far the owner is
     * drawn from its last received position. Everything else gets the part box placed at the
     * proxy's own position.
     */
    public static AABB bounds(final Entity proxy) {
        final NativeActorPickingMessage.Snapshot snapshot = STATE.proxyOwner(proxy.getUUID(), BedrockActorState::lifetime);
        if (snapshot == null) {
            return null;
        }

        final NativeActorPickingMessage.Part part = BedrockActorPickingState.part(snapshot, proxy.getUUID());
        if (part == null) {
            return null;
        }
        final Entity owner = owner(proxy, snapshot);
        if (owner instanceof Shulker shulker) {
            return shulkerBounds(shulker.getBoundingBox(), shulker.getAttachFace().getOpposite());
        }
        if (owner != null && owner != proxy && !(owner instanceof BlockAttachedEntity)) {
            // The owner's position interpolated for this frame, so the box follows the smoothed
            // position rather than the last network one.
            final float partialTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
            return pickedBounds(drawnBounds(
                proxy.position(),
                owner.getPosition(partialTick),
                owner.getPositionCodec().getBase(),
                part
            ), snapshot.reachPadding(), physicalBoxes);
        }
        return pickedBounds(bounds(proxy.getX(), proxy.getY(), proxy.getZ(), part), snapshot.reachPadding(), physicalBoxes);
    }

    /**
     * The input box is treated as already carrying the padding, and deflate removes it from every
     * side. For example, padding 0.1 turns a 1.2-wide box back into a 1.0-wide one.
     */
    static AABB pickedBounds(final AABB padded, final float padding, final boolean blockInReach) {
        return blockInReach ? padded.deflate(padding) : padded;
    }

    /**
     * contract moves the max face in for a positive step and the min face for a negative step.
     * Peek UP therefore trims 0.02 from maxY and leaves the other five faces alone.
     */
    static AABB shulkerBounds(final AABB javaBounds, final Direction peek) {
        return javaBounds.contract(
            peek.getStepX() * SHULKER_FACE_INSET,
            peek.getStepY() * SHULKER_FACE_INSET,
            peek.getStepZ() * SHULKER_FACE_INSET
        );
    }

    /**
     * A camera switch resets EYE to the new entity's eye height; the same camera on later calls is
     * smoothed by tick.
     */
    public static void tickEye(final Entity camera) {
        if (camera != eyeEntity) {
            eyeEntity = camera;
            EYE.reset(camera.getEyeHeight());
            return;
        }
        EYE.tick(camera.getEyeHeight());
    }

    /**
     * Interpolated feet position plus EYE's smoothed height, not the entity's instant eye height.
     * Returns null outside withPickingEye, for an entity other than the tracked one, or when
     * nativeCamera is false.
     */
    public static Vec3 pickingEye(final Entity entity, final float partialTick) {
        if (!pickingEye || entity != eyeEntity || !nativeCamera(entity)) {
            return null;
        }
        return new Vec3(
            Mth.lerp(partialTick, entity.xo, entity.getX()),
            Mth.lerp(partialTick, entity.yo, entity.getY()) + EYE.height(partialTick),
            Mth.lerp(partialTick, entity.zo, entity.getZ())
        );
    }

    /**
     * The previous flag is restored even if pick throws, so nested calls keep the outer setting.
     */
    public static <T> T withPickingEye(final Supplier<T> pick) {
        final boolean previous = pickingEye;
        pickingEye = true;
        try {
            return pick.get();
        } finally {
            pickingEye = previous;
        }
    }

    /**
     * Runs an entity pick with native shapes enabled. When blockInReach is true, the pick uses
     * physical boxes. If that pick hits, the hit location is recomputed by clipping from-to
     * against the target's box inflated by its pick radius, and the original hit is kept when that
     * clip misses.
     */
    public static EntityHitResult pickBeforeBlock(
        final boolean blockInReach,
        final Vec3 from,
        final Vec3 to,
        final Supplier<EntityHitResult> pick
    ) {
        final boolean previousBoxes = physicalBoxes;
        final boolean previousPicking = pickingTargets;
        physicalBoxes = blockInReach;
        pickingTargets = true;
        try {
            final EntityHitResult hit = pick.get();
            if (hit == null || !blockInReach) {
                return hit;
            }
            // Cleared before the re-clip, so pickedBounds stops deflating while the padded
            // location is found.
            physicalBoxes = false;
            final Entity target = hit.getEntity();
            final Optional<Vec3> padded = target.getBoundingBox()
                .inflate(target.getPickRadius())
                .clip(from, to);
            return padded.map(location -> new EntityHitResult(target, location)).orElse(hit);
        } finally {
            // Both flags are restored even on an exception, which keeps nested picks consistent.
            physicalBoxes = previousBoxes;
            pickingTargets = previousPicking;
        }
    }

    /**
     * Replaces only the boxes of paintings and dragon parts. The shape is inflated by 0.1 and
     * then, with physical boxes, deflated by the same 0.1. The net result is the bare shape in
     * that case, and the shape plus 0.1 otherwise.
     */
    public static AABB nativeShape(final Entity entity, final AABB box) {
        if (!pickingTargets) {
            return box;
        }

        final AABB shape;
        if (entity instanceof Painting painting) {
            shape = paintingBounds(box, painting.getDirection().getAxis());
        } else if (entity instanceof EnderDragonPart part) {
            final NativeActorBoundsMessage bounds = BedrockActorState.bounds(part.parentMob.getUUID());
            // Height comes from the parent dragon's bounds message, or 4 when there is none, and
            // is multiplied by the dragon's scale. For example, scale 2 with no message gives 8.
            final float height = bounds == null || bounds.height() == null ? DRAGON_HEIGHT : bounds.height();
            shape = dragonPartBounds(part.name, box, height * part.parentMob.getScale());
        } else {
            return box;
        }
        return pickedBounds(shape.inflate(0.1F), 0.1F, physicalBoxes);
    }

    /**
     * Facing axis Z deflates X and Y by 0.03125 on each side and leaves Z untouched; facing X does
     * the same to Z and Y.
     */
    static AABB paintingBounds(final AABB javaBounds, final Direction.Axis facing) {
        final double x = facing == Direction.Axis.X ? 0.0 : PAINTING_EDGE_INSET;
        final double z = facing == Direction.Axis.Z ? 0.0 : PAINTING_EDGE_INSET;
        return javaBounds.deflate(x, PAINTING_EDGE_INSET, z);
    }

    /**
     * Keeps the Java X/Z center and uses the X extent for both X and Z. Wings are 3 tall and other
     * parts keep the Java height. Each part is centered dragonHeight/2 above minY, except the
     * tail, which is centered on minY. For example, with dragonHeight 4, minY 10 and Java height
     * 2, a body part spans Y 11 to 13 and the tail spans 9 to 11.
     */
    static AABB dragonPartBounds(final String part, final AABB javaBounds, final float dragonHeight) {
        final double centerX = (javaBounds.minX + javaBounds.maxX) * 0.5;
        final double centerZ = (javaBounds.minZ + javaBounds.maxZ) * 0.5;
        final double halfWidth = (javaBounds.maxX - javaBounds.minX) * 0.5;
        final double height = "wing".equals(part) ? 3.0 : javaBounds.maxY - javaBounds.minY;
        final double centerY = javaBounds.minY + ("tail".equals(part) ? 0.0 : dragonHeight * 0.5);
        return new AABB(
            centerX - halfWidth, centerY - height * 0.5, centerZ - halfWidth,
            centerX + halfWidth, centerY + height * 0.5, centerZ + halfWidth
        );
    }

    /**
     * If the owner is drawn at x 10.2 but was last received at 10, a proxy at x 11 is moved to
     * 11.2 before its part box is built.
     */
    static AABB drawnBounds(
        final Vec3 proxy,
        final Vec3 ownerDrawn,
        final Vec3 ownerReceived,
        final NativeActorPickingMessage.Part part
    ) {
        final Vec3 drawn = proxy.add(ownerDrawn.subtract(ownerReceived));
        return bounds(drawn.x, drawn.y, drawn.z, part);
    }

    /**
     * The footprint is centered on x and z and the base sits at y. For example, widthX 1, widthZ 2
     * and height 3 at the origin give (-0.5, 0, -1) to (0.5, 3, 1).
     */
    static AABB bounds(final double x, final double y, final double z, final NativeActorPickingMessage.Part part) {
        return new AABB(
            x - part.widthX() * 0.5, y, z - part.widthZ() * 0.5,
            x + part.widthX() * 0.5, y + part.height(), z + part.widthZ() * 0.5
        );
    }

    public static Entity owner(final Entity proxy) {
        return owner(proxy, STATE.proxyOwner(proxy.getUUID(), BedrockActorState::lifetime));
    }

    /**
     * Dragon parts resolve to their parent mob without any snapshot. Other proxies need a live
     * snapshot and an owner entity present in the proxy's level, or the result is null.
     */
    private static Entity owner(final Entity proxy, final NativeActorPickingMessage.Snapshot snapshot) {
        if (proxy instanceof EnderDragonPart part) {
            return part.parentMob;
        }
        return snapshot == null ? null : proxy.level().getEntity(snapshot.owner());
    }

    /**
     * Returns the vanilla predicate unless the camera uses native rules. For a proxy, vanilla
     * rules are tested on its owner, which must exist and not be removed, and a proxy owned by the
     * camera is rejected. A proxy with reach padding must also have its physical box within the
     * ray's length of start.
     */
    public static Predicate<Entity> filter(
        final Predicate<Entity> vanilla,
        final Entity camera,
        final Vec3 start,
        final Vec3 end
    ) {
        if (!nativeCamera(camera)) {
            return vanilla;
        }

        return candidate -> {
            // Dragon parts are looked up under their parent's UUID. When the check resolves to
            // that UUID, the vanilla test still runs on the part itself.
            final Entity identity = candidate instanceof EnderDragonPart part ? part.parentMob : candidate;
            if (!STATE.eligible(
                identity.getUUID(),
                BedrockActorState::lifetime,
                camera.getUUID(),
                uuid -> {
                    final Entity owner = identity.getUUID().equals(uuid) ? candidate : candidate.level().getEntity(uuid);
                    return owner != null && !owner.isRemoved() && vanilla.test(owner);
                }
            )) {
                return false;
            }
            final NativeActorPickingMessage.Snapshot snapshot = STATE.proxyOwner(candidate.getUUID(), BedrockActorState::lifetime);
            // Non-proxies, and proxies with zero padding, pass on eligibility alone.
            if (snapshot == null || snapshot.reachPadding() == 0.0F) {
                return true;
            }
            final AABB bounds = bounds(candidate);
            // Shulker boxes carry no reach padding, and physical boxes have already had it
            // removed, so only the remaining case deflates here.
            final boolean padded = !physicalBoxes && !(owner(candidate) instanceof Shulker);
            return bounds != null && withinReach(bounds, padded ? snapshot.reachPadding() : 0.0F, start, end);
        };
    }

    /**
     * Each axis contributes the gap from start to the box, or zero when start lies between the two
     * faces, and the squared sum is compared with the squared ray length. For example, box X 2..3
     * with start x 0, and start inside the box on Y and Z, gives 4, which passes a 3-block ray
     * (9).
     */
    static boolean withinReach(final AABB pickedBounds, final float padding, final Vec3 start, final Vec3 end) {
        final AABB physical = pickedBounds.deflate(padding);
        final double x = Math.max(Math.max(physical.minX - start.x, 0.0), start.x - physical.maxX);
        final double y = Math.max(Math.max(physical.minY - start.y, 0.0), start.y - physical.maxY);
        final double z = Math.max(Math.max(physical.minZ - start.z, 0.0), start.z - physical.maxZ);
        return x * x + y * y + z * z <= start.distanceToSqr(end);
    }

    /**
     * A block hit becomes a miss at the same location, face and position unless the eye is
     * strictly closer than reach to the block's center, measured in floats. For example, eye (0.5,
     * 1.62, 0.5) to block (0, 5, 0) is about 3.88 blocks, so the hit is kept at reach 4.5 and
     * missed at reach 3.
     */
    public static HitResult filterBlockHit(final HitResult hit, final Vec3 eye, final double reach) {
        if (!(hit instanceof BlockHitResult block) || hit.getType() != HitResult.Type.BLOCK) {
            return hit;
        }
        final BlockPos position = block.getBlockPos();
        final float x = (float) eye.x - (position.getX() + 0.5F);
        final float y = (float) eye.y - (position.getY() + 0.5F);
        final float z = (float) eye.z - (position.getZ() + 0.5F);
        final float range = (float) reach;
        return x * x + y * y + z * z < range * range
            ? hit
            : BlockHitResult.miss(hit.getLocation(), block.getDirection(), position);
    }

    /**
     * Returns false, and sends nothing, when the channel cannot send or no attack could be built.
     */
    public static boolean attack(final Entity target) {
        if (!ClientPlayNetworking.canSend(NativeActorAttackPayload.TYPE)) {
            return false;
        }
        final NativeActorAttack attack = attack(
            target,
            Minecraft.getInstance().hitResult,
            BedrockActorState::lifetime,
            BedrockActorPicking::owner
        );
        if (attack == null) {
            return false;
        }
        ClientPlayNetworking.send(new NativeActorAttackPayload(attack));
        return true;
    }

    /**
     * Builds the attack only if the current hit result is an entity hit on exactly this target. A
     * proxy reports its owner's UUID and lifetime, and any other target reports its own. No known
     * lifetime yields null, and the hit location is narrowed to floats.
     */
    static NativeActorAttack attack(
        final Entity target,
        final HitResult picked,
        final Function<UUID, UUID> lifetimes,
        final Function<Entity, Entity> proxyOwner
    ) {
        if (!(picked instanceof EntityHitResult hit) || hit.getEntity() != target) {
            return null;
        }
        final Entity owner = proxyOwner.apply(target);
        final UUID uuid = owner == null ? target.getUUID() : owner.getUUID();
        final UUID lifetime = lifetimes.apply(uuid);
        if (lifetime == null) {
            return null;
        }
        final Vec3 position = hit.getLocation();
        return new NativeActorAttack(
            target.getId(),
            uuid,
            lifetime,
            new Position3f((float) position.x, (float) position.y, (float) position.z)
        );
    }

    /**
     * True only for the camera entity, and only when the target version is the latest Bedrock or
     * Bedrock rendering metadata is active.
     */
    public static boolean nativeCamera(final Entity entity) {
        return Minecraft.getInstance().getCameraEntity() == entity
            && (BedrockProtocolVersion.BEDROCK_LATEST.equals(ViaFabricPlus.api().targetVersion())
                || BedrockRenderingMetadata.active());
    }

    public static Vec3 viewDirection(final float pitch, final float yaw) {
        // The extra -π turns yaw 0 to face +Z. For example, pitch 0 and yaw 0 give (0, 0, 1).
        final float yawRadians = -yaw * Mth.DEG_TO_RAD - Mth.PI;
        // Pitch 90 gives pitchRadians -π/2, so y is -1 and horizontal is 0. Yaw 90 with pitch 0
        // gives (-1, 0, 0).
        final float pitchRadians = -pitch * Mth.DEG_TO_RAD;
        final float horizontal = -BedrockTrigonometry.cosine(pitchRadians);
        return new Vec3(
            horizontal * BedrockTrigonometry.sine(yawRadians),
            BedrockTrigonometry.sine(pitchRadians),
            horizontal * BedrockTrigonometry.cosine(yawRadians)
        );
    }

    /**
     * Bumps the generation and drops all snapshots, so messages that accept already queued are
     * ignored.
     */
    public static void clear() {
        STATE.clear();
    }
}
