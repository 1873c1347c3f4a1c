/*
 * A placeholder block that gives each of its 4096 SLOT values a dry and a waterlogged variant, so
 * every block has 8192 states that other code maps to protocol block states. Waterlogged states
 * report a water source fluid. visualId folds each waterlogged state onto its dry twin so that
 * both share one state id.
 */
package com.viaversion.viafabricplus.bedrock.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Block whose states carry reserved Java block states.
 */
public final class BedrockCarrierBlock extends Block {
    /**
     * STATES counts slot values only and matches SLOT's range of 0 to 4095. The registering code
     * divides a requested state count by it to decide how many blocks to create.
     */
    public static final int STATES = 16 * 16 * 16;
    public static final IntegerProperty SLOT = IntegerProperty.create("slot", 0, 4095);
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public BedrockCarrierBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is slot 0, not waterlogged.
        this.registerDefaultState(this.stateDefinition.any().setValue(SLOT, 0).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SLOT, WATERLOGGED);
    }

    @Override
    protected FluidState getFluidState(final BlockState state) {
        // Waterlogged states expose a still water source (getSource(false) is the non-falling
        // form). Dry states use the normal block fluid.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    /**
     * Returns the state id, with waterlogging removed from carrier block states.
     */
    public static int visualId(final BlockState state) {
        // Non-carrier blocks and dry carrier states are looked up as they are. For example, slot 7
        // waterlogged resolves to the id of slot 7 dry.
        return Block.getId(state.getBlock() instanceof BedrockCarrierBlock && state.getValue(WATERLOGGED)
            ? state.setValue(WATERLOGGED, false) : state);
    }
}
