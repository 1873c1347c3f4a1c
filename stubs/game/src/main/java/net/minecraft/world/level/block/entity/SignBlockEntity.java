// Stand-in for the game's class net.minecraft.world.level.block.entity.SignBlockEntity: its two faces.
package net.minecraft.world.level.block.entity;

import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();

    public SignBlockEntity(final BlockPos pos, final BlockState blockState) {
        super(pos, blockState);
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        this.frontText = input.child("front_text").map(SignBlockEntity::loadText).orElseGet(SignText::new);
        this.backText = input.child("back_text").map(SignBlockEntity::loadText).orElseGet(SignText::new);
    }

    /**
     * Restores only color and glow and leaves all four lines empty; the game's sign text also
     * loads the messages and filtered messages.
     */
    private static SignText loadText(final ValueInput face) {
        DyeColor color;
        try {
            color = DyeColor.valueOf(face.getStringOr("color", "black").toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException e) {
            color = DyeColor.BLACK;
        }
        return new SignText().setColor(color).setHasGlowingText(face.getBooleanOr("has_glowing_text", false));
    }
}
