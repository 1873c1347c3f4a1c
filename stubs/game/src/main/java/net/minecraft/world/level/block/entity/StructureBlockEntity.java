// Stand-in for the game's class net.minecraft.world.level.block.entity.StructureBlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.StructureMode;
import net.minecraft.world.level.storage.ValueInput;

public class StructureBlockEntity extends BlockEntity {
    private StructureMode mode = StructureMode.DATA;

    public StructureBlockEntity(final BlockPos pos, final BlockState blockState) {
        super(pos, blockState);
    }

    public StructureMode getMode() {
        return this.mode;
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        try {
            this.mode = StructureMode.valueOf(input.getStringOr("mode", StructureMode.DATA.name()));
        } catch (final IllegalArgumentException e) {
            this.mode = StructureMode.DATA;
        }
    }

    public enum UpdateType {
        UPDATE_DATA,
        SAVE_AREA,
        LOAD_AREA,
        SCAN_AREA
    }
}
