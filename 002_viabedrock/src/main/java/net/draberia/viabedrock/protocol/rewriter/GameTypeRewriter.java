package net.draberia.viabedrock.protocol.rewriter;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.data.enums.java.generated.GameMode;

/**
 * Turns Bedrock game types into the Java game mode the player is in.
 */
public final class GameTypeRewriter {

    private GameTypeRewriter() {
    }

    /**
     * The player's own game type, or the level's when the player's is unset or "default" (or
     * unknown, null). A level without a concrete game type gives survival.
     */
    public static GameMode getEffectiveGameMode(final GameType playerGameType, final GameType levelGameType) {
        final GameType gameType = playerGameType == null || playerGameType == GameType.Undefined || playerGameType == GameType.Default ? levelGameType : playerGameType;
        return switch (gameType) {
            case Creative -> GameMode.CREATIVE;
            case Adventure -> GameMode.ADVENTURE;
            case Spectator -> GameMode.SPECTATOR;
            case null, default -> GameMode.SURVIVAL;
        };
    }

    public static boolean isCreativeMode(final GameType playerGameType, final GameType levelGameType) {
        return getEffectiveGameMode(playerGameType, levelGameType) == GameMode.CREATIVE;
    }

}
