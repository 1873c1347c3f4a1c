package com.viaversion.viafabricplus.bedrock.appearance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viafabricplus.bedrock.features.global.BedrockPlayerNames;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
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
     * On a Bedrock server a listed player is shown by the prefix of the vb_ team the translator
     * puts it in; a player in another team keeps its profile name.
     */
    @Test
    void aBedrockTeamGivesThePlayerItsShownName() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        try {
            final UUID steve = new UUID(21, 22);
            session.receive(BedrockAppearanceJoinsTest.playerList(steve, "Steve Builder", new SkinData("Custom", "{}", new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB),
                List.of(), null, "", "1.0.0", "", false, false, false, true, "", "Custom#1", "wide", "#0", List.of(), List.of(), false, "playfab", "")));
            final GameProfile other = new GameProfile(new UUID(23, 24), "Alex");
            final PlayerInfo otherInfo = new PlayerInfo(other);
            otherInfo.setTeam(new PlayerTeam(null, "red"));
            Minecraft.getInstance().getConnection().addPlayerInfo(otherInfo);
            assertEquals("Steve Builder", BedrockPlayerNames.visibleName(Minecraft.getInstance().getConnection().getPlayerInfo(steve).getProfile()));
            assertEquals("Alex", BedrockPlayerNames.visibleName(other));
        } finally {
            session.close();
        }
    }
}
