package com.viaversion.viafabricplus.bedrock.appearance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viafabricplus.bedrock.features.global.BedrockPlayerNames;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.PlayerTeam;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The name the game shows for a player, as the player mixin asks for it.
 */
class BedrockPlayerNameTest {

    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    /**
     * On a Bedrock server a player in a vb_ team is shown by the team's prefix; a player in
     * another team keeps its profile name.
     */
    @Test
    void aBedrockTeamGivesThePlayerItsShownName() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        try {
            final GameProfile named = new GameProfile(new UUID(21, 22), "xuid_21");
            final GameProfile other = new GameProfile(new UUID(23, 24), "Alex");
            final PlayerTeam bedrock = new PlayerTeam(null, "vb_21") {
                @Override
                public Component getPlayerPrefix() {
                    return Component.literal("Steve");
                }
            };
            final PlayerInfo namedInfo = new PlayerInfo(named);
            namedInfo.setTeam(bedrock);
            final PlayerInfo otherInfo = new PlayerInfo(other);
            otherInfo.setTeam(new PlayerTeam(null, "red"));
            Minecraft.getInstance().getConnection().addPlayerInfo(namedInfo);
            Minecraft.getInstance().getConnection().addPlayerInfo(otherInfo);
            assertEquals("Steve", BedrockPlayerNames.visibleName(named));
            assertEquals("Alex", BedrockPlayerNames.visibleName(other));
        } finally {
            session.close();
        }
    }
}
