// Stand-in for the game's class net.minecraft.world.level.block.entity.SignBlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private boolean isWaxed;

    public SignBlockEntity(final BlockPos pos, final BlockState blockState) {
        super(pos, blockState);
    }

    public SignText getFrontText() {
        return this.frontText;
    }

    public SignText getBackText() {
        return this.backText;
    }

    public SignText getText(final boolean front) {
        return front ? this.frontText : this.backText;
    }

    public boolean setText(final SignText text, final boolean front) {
        if (front) this.frontText = text;
        else this.backText = text;
        return true;
    }

    public boolean isWaxed() {
        return this.isWaxed;
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        this.isWaxed = input.getBooleanOr("is_waxed", false);
    }
}
