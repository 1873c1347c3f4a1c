// Stand-in for the game's client class PlayerInfo (plain).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.scores.PlayerTeam;
import org.jspecify.annotations.Nullable;

public class PlayerInfo {
    private final GameProfile profile;
    private @Nullable PlayerTeam team;

    public PlayerInfo(final GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return this.profile;
    }

    /**
     * Always null here; the game always gives a skin, a default one if needed.
     */
    public @Nullable PlayerSkin getSkin() {
        return null;
    }

    public @Nullable PlayerTeam getTeam() {
        return this.team;
    }

    public void setTeam(final @Nullable PlayerTeam team) {
        this.team = team;
    }

}
