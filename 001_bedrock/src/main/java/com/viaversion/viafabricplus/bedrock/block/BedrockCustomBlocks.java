/*
 * Builds, per client connection, the shapes of server-defined custom blocks and caches them, keyed
 * by the visual id that BedrockCarrierBlock reads from a carrier block state. currentSnapshot
 * finds the Via user connection for the current network connection and reads its resource pack
 * storage. It falls back to the maps from BedrockCustomBlockResources, and rebuilds the immutable
 * Snapshot only when the connection or either map instance changes. Each block state remembers the
 * Visual it last resolved together with the Snapshot it came from, so a lookup is reused until a
 * newer snapshot is published. Shapes built from definitions are block-local, and the per-position
 * methods shift world-space boxes by the block position.
 */
package com.viaversion.viafabricplus.bedrock.block;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.draberia.viabedrock.api.model.CustomBlockOffset;
import net.draberia.viabedrock.api.model.CustomBlockProperties;
import net.draberia.viabedrock.api.model.CustomBlockVisual;
import net.draberia.viabedrock.api.model.NativeBlockGeometry;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.jetbrains.annotations.Nullable;

public final class BedrockCustomBlocks {
    /**
     * Published as a whole record through this volatile field, so readers never see a partly built
     * snapshot; the initial value has a null connection and no visuals.
     */
    private static volatile Snapshot snapshot = new Snapshot(null, Map.of(), Map.of(), Map.of(), false);
    /**
     * Caches the UserConnection resolved for the last seen network connection, so the API is asked
     * again only when the connection object changes or no user was found.
     */
    private static volatile Owner owner = new Owner(null, null);

    private BedrockCustomBlocks() {
    }

    /**
     * The null connection makes the next currentSnapshot call with a live connection fail its
     * identity check and rebuild; per-state caches then miss because they compare against the old
     * snapshot instance.
     */
    public static void clear() {
        snapshot = new Snapshot(null, Map.of(), Map.of(), Map.of(), false);
    }

    /**
     * Returns null when there is no client connection or when the state's visual id has no
     * definition.
     */
    public static @Nullable Visual current(final BlockState state) {
        final Snapshot current = currentSnapshot();
        return current == null ? null : visual(current, state);
    }

    /**
     * The cast requires the state object to implement CachedState, otherwise it throws
     * ClassCastException. A cache hit needs the very same snapshot instance, and a null visual is
     * cached too, so misses are also remembered per snapshot.
     */
    private static @Nullable Visual visual(final Snapshot current, final BlockState state) {
        final CachedState cached = (CachedState) state;
        final CachedVisual cachedVisual = cached.viaFabricPlusBedrock$customVisual();
        if (cachedVisual != null && cachedVisual.snapshot() == current) {
            return cachedVisual.visual();
        }

        // Checking for an empty map first skips computing the visual id when no custom blocks are
        // defined.
        final Visual visual = current.visuals().isEmpty() ? null : current.visuals().get(BedrockCarrierBlock.visualId(state));
        cached.viaFabricPlusBedrock$customVisual(new CachedVisual(current, visual));
        return visual;
    }

    /**
     * Returns null instead of a predicate when no visual extends past its block, so callers can
     * skip per-state checks entirely; the predicate keeps using the snapshot captured here even
     * after a newer one is published.
     */
    public static @Nullable Predicate<BlockState> extendedCollisions() {
        final Snapshot current = currentSnapshot();
        if (current == null || !current.extendedCollision()) {
            return null;
        }
        return state -> {
            final Visual visual = visual(current, state);
            return visual != null && visual.largeCollision();
        };
    }

    private static final Object NO_SESSION = new Object();

    /**
     * Returns an object compared by identity: a new value means the custom block data changed, and
     * NO_SESSION stands for no connection.
     */
    public static Object generation() {
        final Snapshot current = currentSnapshot();
        return current != null ? current : NO_SESSION;
    }

    /**
     * Returns null when no client or network connection exists.
     */
    private static @Nullable Snapshot currentSnapshot() {
        if (Minecraft.getInstance() == null || Minecraft.getInstance().getConnection() == null) {
            return null;
        }
        final Object connection = Minecraft.getInstance().getConnection().getConnection();
        Owner currentOwner = owner;
        if (currentOwner.connection() != connection || currentOwner.user() == null) {
            currentOwner = new Owner(connection, ViaFabricPlus.api().userConnection());
            owner = currentOwner;
        }
        final UserConnection connectionUser = currentOwner.user();
        final ResourcePackStorage storage = connectionUser != null ? connectionUser.get(ResourcePackStorage.class) : null;
        final Map<Integer, CustomBlockVisual> direct = storage != null ? storage.getCustomBlockVisuals() : Map.of();
        final Map<Integer, CustomBlockProperties> remote = BedrockCustomBlockResources.current();
        Snapshot current = snapshot;
        // Maps are compared by identity, so an equal but newly created map from either source
        // still causes a rebuild.
        if (current.connection() != connection || current.direct() != direct || current.remote() != remote) current = createSnapshot(connection, direct, remote);
        return current;
    }

    /**
     * Rechecks the inputs while holding the lock, so threads that race with the same connection
     * and maps build only one snapshot and share it.
     */
    private static synchronized Snapshot createSnapshot(final Object connection, final Map<Integer, CustomBlockVisual> direct,
                                                        final Map<Integer, CustomBlockProperties> remote) {
        final Snapshot current = snapshot;
        if (current.connection() == connection && current.direct() == direct && current.remote() == remote) {
            return current;
        }
        final Map<Integer, Visual> visuals = new HashMap<>();
        // Definitions from the connection's resource pack storage take priority; the remote
        // definitions are used only when that map is empty, and the two are never merged.
        if (!direct.isEmpty()) {
            direct.forEach((id, definition) -> visuals.put(id, visual(CustomBlockProperties.of(definition))));
        } else {
            remote.forEach((id, definition) -> visuals.put(id, visual(definition)));
        }
        // extendedCollision is true when at least one visual reaches outside its block;
        // extendedCollisions relies on it.
        final Snapshot updated = new Snapshot(
            connection,
            direct,
            remote,
            Map.copyOf(visuals),
            visuals.values().stream().anyMatch(Visual::largeCollision)
        );
        snapshot = updated;
        return updated;
    }

    /**
     * largeCollision tests whether the collision bounds, pushed by the floored random offset
     * range, leave the unit cube. For example, minX 0.25 with an x offset min of -0.5 gives 0.25 +
     * floor(-0.5) = -0.75 < 0, so it is large. maxY 1.0 with a y offset max of 0.3 gives 1.0 + 0 =
     * 1.0, so it is not. Occluding definitions occlude as a full block, others not at all.
     */
    static Visual visual(final CustomBlockProperties definition) {
        final VoxelShape collision = shape(definition.collisionBoxes());
        final VoxelShape selection = shape(definition.selectionBoxes());
        final boolean fullCollision = Shapes.equal(collision, Shapes.block());
        final CustomBlockOffset offset = definition.randomOffset();
        final boolean largeCollision = !collision.isEmpty() && (
            collision.bounds().minX + Math.floor(offset.x().min()) < 0 ||
                collision.bounds().minY + Math.floor(offset.y().min()) < 0 ||
                collision.bounds().minZ + Math.floor(offset.z().min()) < 0 ||
                collision.bounds().maxX + Math.floor(offset.x().max()) > 1 ||
                collision.bounds().maxY + Math.floor(offset.y().max()) > 1 ||
                collision.bounds().maxZ + Math.floor(offset.z().max()) > 1
        );
        return new Visual(
            definition,
            collision,
            selection, definition.occluding() ? Shapes.block() : Shapes.empty(),
            fullCollision,
            largeCollision
        );
    }

    /**
     * Unions the boxes in local coordinates; an empty list yields an empty shape.
     */
    static VoxelShape shape(final List<CustomBlockVisual.Box> boxes) {
        VoxelShape shape = Shapes.empty();
        for (final CustomBlockVisual.Box box : boxes) {
            shape = Shapes.or(shape, Shapes.box(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()));
        }
        return shape.optimize();
    }

    public static VoxelShape cameraShape(final NativeBlockGeometry geometry, final BlockPos pos) {
        return cameraShape(geometry.cameraBoxesAt(pos.getX(), pos.getY(), pos.getZ()), pos);
    }

    /**
     * Collapses all camera boxes into one bounding box; an empty result stays empty rather than
     * becoming a zero-size box.
     */
    private static VoxelShape cameraShape(final List<CustomBlockVisual.Box> boxes, final BlockPos pos) {
        final VoxelShape shape = localShape(boxes, pos);
        return shape.isEmpty() ? shape : Shapes.create(shape.bounds());
    }

    /**
     * Boxes arrive in world coordinates, so subtracting the block position makes them local: x
     * 10.2 to 10.8 at block x 10 becomes 0.2 to 0.8.
     */
    private static VoxelShape localShape(final List<CustomBlockVisual.Box> boxes, final BlockPos pos) {
        VoxelShape shape = Shapes.empty();
        for (final CustomBlockVisual.Box box : boxes) {
            shape = Shapes.or(shape, Shapes.box(
                box.minX() - pos.getX(),
                box.minY() - pos.getY(),
                box.minZ() - pos.getZ(),
                box.maxX() - pos.getX(),
                box.maxY() - pos.getY(),
                box.maxZ() - pos.getZ()
            ));
        }
        return shape.optimize();
    }

    /**
     * collision and selection are the position-independent shapes; the methods below rebuild them
     * from the definition's boxes at a given position.
     */
    public record Visual(
        CustomBlockProperties definition,
        VoxelShape collision,
        VoxelShape selection,
        VoxelShape occlusion,
        boolean fullCollision,
        boolean largeCollision
    ) {
        public Vec3 offset(final BlockPos pos) {
            final CustomBlockOffset.Offset offset = this.definition.randomOffset().at(pos.getX(), pos.getY(), pos.getZ());
            return new Vec3(offset.x(), offset.y(), offset.z());
        }

        public VoxelShape collision(final BlockPos pos) {
            return localShape(this.definition.collisionBoxesAt(pos.getX(), pos.getY(), pos.getZ()), pos);
        }

        public VoxelShape selection(final BlockPos pos) {
            return localShape(this.definition.selectionBoxesAt(pos.getX(), pos.getY(), pos.getZ()), pos);
        }

        public VoxelShape camera(final BlockPos pos) {
            return cameraShape(this.definition.cameraBoxesAt(pos.getX(), pos.getY(), pos.getZ()), pos);
        }
    }

    /**
     * snapshot is the Snapshot instance the visual was resolved against, kept as Object and
     * compared only by identity.
     */
    public record CachedVisual(Object snapshot, @Nullable Visual visual) {
    }

    /**
     * Must be implemented by every BlockState passed to current or extendedCollisions.
     */
    public interface CachedState {
        @Nullable
        CachedVisual viaFabricPlusBedrock$customVisual();

        void viaFabricPlusBedrock$customVisual(@Nullable CachedVisual visual);
    }

    /**
     * visuals holds the shapes built from direct if it is non-empty, otherwise from remote.
     */
    private record Snapshot(
        Object connection,
        Map<Integer, CustomBlockVisual> direct,
        Map<Integer, CustomBlockProperties> remote,
        Map<Integer, Visual> visuals,
        boolean extendedCollision
    ) {
    }

    private record Owner(@Nullable Object connection, @Nullable UserConnection user) {
    }
}
