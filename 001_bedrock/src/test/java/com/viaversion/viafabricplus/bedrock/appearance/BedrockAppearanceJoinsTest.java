package com.viaversion.viafabricplus.bedrock.appearance;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Appearance jobs from where the program starts them: the entry class's registrations and the
 * translator's session.
 */
class BedrockAppearanceJoinsTest {

    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    /**
     * A skin worn while in a world goes as fragments through the translator to the server, and
     * the server's echo of it comes back as the confirmation of that request.
     */
    @Test
    void skinChangeRoundTripsThroughTheTranslator() throws Exception {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        try {
            // The example's START_GAME (unique id 1) and the spawn's PLAY_STATUS, then the server lists the player.
            for (final byte[] packet : ExampleClient.read(Path.of("..", ExampleClient.PACKETS))) {
                if (packet[0] == 0x0b || packet[0] == 0x02) session.receive(packet);
            }
            minecraft.player = new LocalPlayer(minecraft, null, minecraft.getConnection());
            final UUID self = UUID.randomUUID();
            final var appearance = new BedrockAppearanceStore.Appearance(BedrockAppearanceStore.Selection.CUSTOM, false,
                new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), null, "Pack", "Skin", null, BedrockClassicOptions.EMPTY, null);
            final SkinData skin = appearance.skinData(BedrockVanillaSkins.geometry().toString());
            session.receive(playerList(self, "", skin));
            assertTrue(BedrockSkinChange.available());

            final CompletableFuture<Boolean> confirmed = BedrockSkinChange.request(appearance);
            assertFalse(confirmed.isDone());
            session.receive(bedrock(ClientboundBedrockPackets.PLAYER_SKIN, packet -> {
                BedrockTypes.UUID.write(packet, self);
                BedrockTypes.SKIN.write(packet, skin);
                BedrockTypes.STRING.write(packet, "");
                BedrockTypes.STRING.write(packet, "");
                packet.writeBoolean(true);
            }));
            assertTrue(confirmed.getNow(false));
        } finally {
            minecraft.player = null;
            session.close();
        }
    }

    /**
     * A PLAYER_LIST that adds this player, unique id 1, by this name and skin.
     */
    static byte[] playerList(final UUID player, final String name, final SkinData skin) {
        return bedrock(ClientboundBedrockPackets.PLAYER_LIST, packet -> {
            packet.writeByte(0); // add
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(packet, 1);
            BedrockTypes.UUID.write(packet, player);
            BedrockTypes.VAR_LONG.write(packet, 1L);
            BedrockTypes.STRING.write(packet, name);
            BedrockTypes.STRING.write(packet, ""); // xuid
            BedrockTypes.STRING.write(packet, ""); // platform chat id
            packet.writeIntLE(7);
            BedrockTypes.SKIN.write(packet, skin);
            packet.writeBoolean(false).writeBoolean(false).writeBoolean(false).writeIntLE(0);
        });
    }

    private static byte[] bedrock(final ClientboundBedrockPackets id, final java.util.function.Consumer<ByteBuf> fields) {
        final ByteBuf packet = Unpooled.buffer();
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(packet, id.getId());
        fields.accept(packet);
        return ByteBufUtil.getBytes(packet);
    }
}
