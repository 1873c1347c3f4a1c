package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.UUID;

import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;

/**
 * The settings of the game session the server announced at the start of the game.
 */
public class GameSessionStorage implements StorableObject {

    private GameType levelGameType = GameType.Undefined;
    private boolean blockBreakingServerAuthoritative;
    private BaseGameVersion bedrockBaseGameVersion;
    private final UUID playerUuid = UUID.randomUUID();

    public GameType getLevelGameType() {
        return this.levelGameType;
    }

    public void setLevelGameType(final GameType levelGameType) {
        this.levelGameType = levelGameType;
    }

    public boolean isBlockBreakingServerAuthoritative() {
        return this.blockBreakingServerAuthoritative;
    }

    public void setBlockBreakingServerAuthoritative(final boolean blockBreakingServerAuthoritative) {
        this.blockBreakingServerAuthoritative = blockBreakingServerAuthoritative;
    }

    /**
     * The base game version of the world, or null before the server named one.
     */
    public BaseGameVersion getBedrockBaseGameVersion() {
        return this.bedrockBaseGameVersion;
    }

    public void setBedrockBaseGameVersion(final BaseGameVersion bedrockBaseGameVersion) {
        this.bedrockBaseGameVersion = bedrockBaseGameVersion;
    }

    /**
     * The Java id of the local player, one for the whole connection; the host's login gives the
     * client's game profile this id.
     */
    public UUID getPlayerUuid() {
        return this.playerUuid;
    }

}
