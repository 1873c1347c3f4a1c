// Stand-in for the game's class net.minecraft.world.level.block.state.BlockBehaviour: block properties and the per-state queries.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float friction;
    protected final float jumpFactor;

    protected BlockBehaviour(final Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.friction = properties.friction;
        this.jumpFactor = properties.jumpFactor;
    }

    public Properties properties() {
        return this.properties;
    }

    public float getFriction() {
        return this.friction;
    }

    public float getJumpFactor() {
        return this.jumpFactor;
    }

    protected abstract Block asBlock();

    protected FluidState getFluidState(final BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return asBlock().isAir() ? Shapes.empty() : Shapes.block();
    }

    protected VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return this.hasCollision ? state.getShape(level, pos) : Shapes.empty();
    }

    protected int getLightEmission(final BlockState state) {
        return this.properties.lightEmission;
    }

    public enum OffsetType {
        NONE,
        XZ,
        XYZ
    }

    @FunctionalInterface
    public interface OffsetFunction {
        Vec3 evaluate(BlockState state, BlockPos pos);
    }

    public static class Properties {
        private ResourceKey<Block> id;
        private boolean hasCollision = true;
        private boolean canOcclude = true;
        private boolean noLootTable;
        private float friction = 0.6F;
        private float jumpFactor = 1.0F;
        private int lightEmission;
        private OffsetFunction offsetFunction;

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(final ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public ResourceKey<Block> id() {
            return this.id;
        }

        public Properties noCollision() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties noLootTable() {
            this.noLootTable = true;
            return this;
        }

        /**
         * Takes one fixed level for every state; the game takes a function from block state to
         * light level.
         */
        public Properties lightLevel(final int lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties offsetType(final OffsetType type) {
            this.offsetFunction = switch (type) {
                case NONE -> null;
                case XZ -> (state, pos) -> offset(pos, false);
                case XYZ -> (state, pos) -> offset(pos, true);
            };
            return this;
        }

        private static Vec3 offset(final BlockPos pos, final boolean vertical) {
            final long seed = (pos.getX() * 3129871L) ^ pos.getZ() * 116129781L;
            final long hash = seed * seed * 42317861L + seed * 11L;
            final double x = ((hash >> 16 & 15L) / 15.0 - 0.5) * 0.5;
            final double y = vertical ? ((hash >> 20 & 15L) / 15.0 - 1.0) * 0.2 : 0.0;
            final double z = ((hash >> 24 & 15L) / 15.0 - 0.5) * 0.5;
            return new Vec3(x, y, z);
        }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(final Block owner, final java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        public Block getBlock() {
            return this.owner;
        }

        protected abstract BlockState asState();

        public boolean is(final Block block) {
            return this.owner == block;
        }

        public boolean isAir() {
            return this.owner.isAir();
        }

        public FluidState getFluidState() {
            return this.owner.getFluidState(asState());
        }

        public int getLightEmission() {
            return this.owner.getLightEmission(asState());
        }

        public int getLightDampening() {
            // Gives only 15 or 0; the game gives 1 to a state that is neither solid nor lets
            // skylight through.
            return isSolidRender() ? 15 : 0;
        }

        public boolean propagatesSkylightDown() {
            return !isSolidRender();
        }

        public boolean canOcclude() {
            return this.owner.properties().canOcclude;
        }

        public boolean isSolidRender() {
            // Compares by identity with the shared full cube, so a full cube built any other way
            // fails; the game tests whether the shape fills the cube.
            return canOcclude() && getOcclusionShape() == Shapes.block();
        }

        public VoxelShape getOcclusionShape() {
            return canOcclude() ? getShape(null, BlockPos.ZERO) : Shapes.empty();
        }

        public VoxelShape getFaceOcclusionShape(final Direction direction) {
            return getOcclusionShape().getFaceShape(direction);
        }

        public VoxelShape getShape(final BlockGetter level, final BlockPos pos) {
            return getShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getShape(final BlockGetter level, final BlockPos pos, final CollisionContext context) {
            return this.owner.getShape(asState(), level, pos, context);
        }

        public VoxelShape getInteractionShape(final BlockGetter level, final BlockPos pos) {
            // Returns the outline shape; the game's default interaction shape is empty.
            return getShape(level, pos);
        }

        public VoxelShape getCollisionShape(final BlockGetter level, final BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getCollisionShape(final BlockGetter level, final BlockPos pos, final CollisionContext context) {
            return this.owner.getCollisionShape(asState(), level, pos, context);
        }

        public VoxelShape getBlockSupportShape(final BlockGetter level, final BlockPos pos) {
            return getCollisionShape(level, pos);
        }

        public VoxelShape getVisualShape(final BlockGetter level, final BlockPos pos, final CollisionContext context) {
            return getCollisionShape(level, pos, context);
        }

        public boolean isCollisionShapeFullBlock(final BlockGetter level, final BlockPos pos) {
            // Uses the same identity test as isSolidRender, where the game checks the shape's
            // content.
            return getCollisionShape(level, pos) == Shapes.block();
        }

        public boolean hasLargeCollisionShape() {
            final VoxelShape shape = getCollisionShape(null, BlockPos.ZERO);
            if (shape.isEmpty()) return false;
            final var bounds = shape.bounds();
            return bounds.minX < 0.0 || bounds.minY < 0.0 || bounds.minZ < 0.0 || bounds.maxX > 1.0 || bounds.maxY > 1.0 || bounds.maxZ > 1.0;
        }

        public boolean isFaceSturdy(final BlockGetter level, final BlockPos pos, final Direction direction, final SupportType support) {
            return support.isSupporting(asState(), level, pos, direction);
        }

        public boolean isFaceSturdy(final BlockGetter level, final BlockPos pos, final Direction direction) {
            return isFaceSturdy(level, pos, direction, SupportType.FULL);
        }

        public boolean isSuffocating(final BlockGetter level, final BlockPos pos) {
            return isCollisionShapeFullBlock(level, pos);
        }

        public float getShadeBrightness(final BlockGetter level, final BlockPos pos) {
            return isCollisionShapeFullBlock(level, pos) ? 0.2F : 1.0F;
        }

        public Vec3 getOffset(final BlockPos pos) {
            final OffsetFunction offset = this.owner.properties().offsetFunction;
            return offset == null ? Vec3.ZERO : offset.evaluate(asState(), pos);
        }
    }
}
