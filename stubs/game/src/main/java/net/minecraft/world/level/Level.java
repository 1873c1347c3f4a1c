// Stand-in for the game's class net.minecraft.world.level.Level: chunks of block states, entities, time, weather and registries as plain state.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final int minY;
    private final int height;
    private final ChunkSource chunkSource;
    private final WorldBorder worldBorder = new WorldBorder();
    private final LevelData levelData = new LevelData();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private Holder<Biome> biome = Holder.direct(new Biome(true, 0.8F));
    private float rainLevel;
    private float oRainLevel;
    private float thunderLevel;
    private float oThunderLevel;
    private int skyDarken;
    private int seaLevel = 63;

    public Level() {
        this(OVERWORLD, new RegistryAccess(), -64, 384);
    }

    public Level(final ResourceKey<Level> dimension, final RegistryAccess registryAccess, final int minY, final int height) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.minY = minY;
        this.height = height;
        this.chunkSource = new ChunkSource(minY, height);
    }

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    public RegistryAccess registryAccess() {
        return this.registryAccess;
    }

    public LevelData getLevelData() {
        return this.levelData;
    }

    public long getGameTime() {
        return this.levelData.getGameTime();
    }

    public long getDayTime() {
        return this.levelData.getDayTime();
    }

    public long getOverworldClockTime() {
        return this.levelData.getDayTime();
    }

    public int getMinY() {
        return this.minY;
    }

    public int getMaxY() {
        return this.minY + this.height - 1;
    }

    public int getHeight() {
        return this.height;
    }

    public int getSeaLevel() {
        return this.seaLevel;
    }

    public boolean isOutsideBuildHeight(final BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    public boolean isOutsideBuildHeight(final int y) {
        return y < this.minY || y > getMaxY();
    }

    public ChunkSource getChunkSource() {
        return this.chunkSource;
    }

    public ChunkAccess getChunk(final int x, final int z) {
        return this.chunkSource.getChunk(x, z, ChunkStatus.FULL, true);
    }

    public BlockGetter getChunkForCollisions(final int x, final int z) {
        return this.chunkSource.getChunk(x, z, ChunkStatus.FULL, false);
    }

    public boolean hasChunk(final int x, final int z) {
        return this.chunkSource.hasChunk(x, z);
    }

    public boolean hasChunkAt(final BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public BlockState getBlockState(final BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        final ChunkAccess chunk = this.chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    /**
     * The flags are ignored and nothing is notified. Inside build height this returns true even
     * when the state is unchanged, where the game returns false in that case and updates
     * neighbours and light as the flags ask.
     */
    public boolean setBlock(final BlockPos pos, final BlockState state, final int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state);
        return true;
    }

    @Override
    public int getBrightness(final LightLayer layer, final BlockPos pos) {
        // Sky light is a fixed 15 and block light is only the emission of the block at that
        // position, with no spreading, unlike the game's light engine.
        return layer == LightLayer.SKY ? 15 : getBlockState(pos).getLightEmission();
    }

    public CardinalLighting cardinalLighting() {
        return CardinalLighting.DEFAULT;
    }

    public int getSkyDarken() {
        // Always 0 here, since nothing in this class sets it; the game recomputes it from the time
        // of day and the weather.
        return this.skyDarken;
    }

    public float getRainLevel(final float partialTick) {
        return Mth.lerp(partialTick, this.oRainLevel, this.rainLevel);
    }

    public float getThunderLevel(final float partialTick) {
        return Mth.lerp(partialTick, this.oThunderLevel, this.thunderLevel) * getRainLevel(partialTick);
    }

    public Holder<Biome> getBiome(final BlockPos pos) {
        // One biome for every position, unlike the game.
        return this.biome;
    }

    public WorldBorder getWorldBorder() {
        return this.worldBorder;
    }

    public void addEntity(final Entity entity) {
        this.entities.put(entity.getId(), entity);
    }

    public Entity getEntity(final int id) {
        return this.entities.get(id);
    }

    public Entity getEntity(final UUID uuid) {
        for (final Entity entity : this.entities.values()) {
            if (entity.getUUID().equals(uuid)) return entity;
        }
        return null;
    }

    public Player getPlayerByUUID(final UUID uuid) {
        return getEntity(uuid) instanceof Player player ? player : null;
    }

    public List<? extends Player> players() {
        final List<Player> players = new ArrayList<>();
        for (final Entity entity : this.entities.values()) {
            if (entity instanceof Player player) players.add(player);
        }
        return players;
    }

    public Collection<Entity> getAllEntities() {
        return this.entities.values();
    }

    public List<Entity> getEntities(final Entity except, final AABB box, final Predicate<? super Entity> predicate) {
        final List<Entity> found = new ArrayList<>();
        for (final Entity entity : this.entities.values()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && predicate.test(entity)) found.add(entity);
        }
        return found;
    }

    public List<Entity> getEntities(final Entity except, final AABB box) {
        return getEntities(except, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(final Class<T> type, final AABB box, final Predicate<? super T> predicate) {
        final List<T> found = new ArrayList<>();
        for (final Entity entity : this.entities.values()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && predicate.test(type.cast(entity))) found.add(type.cast(entity));
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(final Class<T> type, final AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public Iterable<VoxelShape> getBlockCollisions(final Entity entity, final AABB box) {
        return () -> new BlockCollisions(this, entity, box);
    }

    /**
     * Samples the segment eight times per block of length instead of walking every crossed block,
     * and ignores the fluid mode; the inside flag is always false.
     */
    public BlockHitResult clip(final ClipContext context) {
        final Vec3 from = context.getFrom();
        final Vec3 to = context.getTo();
        final Vec3 delta = to.subtract(from);
        final int steps = Math.max(1, Mth.ceil(delta.length() * 8.0));
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            final Vec3 point = from.add(delta.scale((double) i / steps));
            pos.set(point.x, point.y, point.z);
            if (pos.equals(last)) continue;
            last = pos.immutable();
            final BlockState state = getBlockState(last);
            final VoxelShape shape = context.getBlockShape(state, this, last);
            for (final AABB box : shape.move(last.getX(), last.getY(), last.getZ()).toAabbs()) {
                final var hit = box.clip(from, to);
                if (hit.isPresent()) {
                    final Vec3 location = hit.get();
                    final Vec3 inside = location.subtract(box.getCenter());
                    final var direction = net.minecraft.core.Direction.getNearest(inside.x / box.getXsize(), inside.y / box.getYsize(), inside.z / box.getZsize());
                    return new BlockHitResult(location, direction, last, false);
                }
            }
        }
        final Vec3 along = delta.normalize();
        // The miss face follows the ray's direction, while the game takes it from the vector back
        // from the end to the start.
        return BlockHitResult.miss(to, net.minecraft.core.Direction.getNearest(along.x, along.y, along.z), BlockPos.containing(to));
    }
}
