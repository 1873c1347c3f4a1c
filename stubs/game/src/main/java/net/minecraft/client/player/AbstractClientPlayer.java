// Stand-in for the game's client class AbstractClientPlayer (plain).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

public abstract class AbstractClientPlayer extends Player implements ClientAvatarEntity {
    public final ClientLevel clientLevel;
    private final GameProfile gameProfile;

    public AbstractClientPlayer(final ClientLevel level, final GameProfile profile) {
        super(level, profile);
        this.clientLevel = level;
        this.gameProfile = profile;
        // As in the game, a player is the entity of its profile's id.
        if (profile != null) this.setUUID(profile.id());
    }

    @Override
    public void aiStep() {
        super.aiStep();
    }

    // The game reads the mode from the player's tab-list entry; the stand-in has none.
    protected GameType gameMode() {
        return null;
    }

    public float getFieldOfViewModifier(final boolean firstPerson, final float effectScale) {
        float modifier = 1.0F;
        if (this.getAbilities().flying) modifier *= 1.1F;
        if (this.isUsingItem() && this.getUseItem().is(Items.BOW) && firstPerson) {
            final float pull = Math.min(this.getTicksUsingItem() / 20.0F, 1.0F);
            modifier *= 1.0F - pull * pull * 0.15F;
        }
        return Mth.lerp(effectScale, 1.0F, modifier);
    }
}
