package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;

import io.netty.buffer.ByteBuf;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeSkinAssembler;
import net.draberia.viabedrock.api.model.NativeSkinFragment;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayerListPacketsTest {

    private final TranslatorSession session = new TranslatorSession();
    private final UserConnection user = this.session.user;

    @Test
    void theSkinsOfListedPlayersReachTheClientWithItsOwnMarkedLocal() {
        this.user.get(ChannelStorage.class).addChannels(List.of(NativeSkinFragment.CHANNEL));
        this.user.get(EntityTracker.class).addEntity(new ClientPlayerEntity(this.user, 1L, 9L, 1, UUID.randomUUID()));
        final UUID self = UUID.randomUUID();
        final UUID other = UUID.randomUUID();
        final SkinData skin = new SkinData("Custom", "{}", new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), List.of(), null, "", "1.0.0", "",
            false, false, false, true, "", "Custom#1", "wide", "#0", List.of(), List.of(), false, "playfab", "");

        final ByteBuf list = packet(ClientboundBedrockPackets.PLAYER_LIST.getId());
        list.writeByte(0); // add
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(list, 2);
        for (final UUID uuid : List.of(self, other)) {
            BedrockTypes.UUID.write(list, uuid);
            BedrockTypes.VAR_LONG.write(list, uuid == self ? 1L : 2L);
            for (int i = 0; i < 3; i++) BedrockTypes.STRING.write(list, "");
            list.writeIntLE(7);
            BedrockTypes.SKIN.write(list, skin);
            list.writeBoolean(false).writeBoolean(false).writeBoolean(false);
            list.writeIntLE(0);
        }
        assertFalse(this.user.transformClientbound(list));

        for (final UUID uuid : List.of(self, other)) {
            final NativeSkinFragment fragment = this.session.payload(NativeSkinFragment.CHANNEL, NativeSkinFragment.TYPE);
            assertEquals(uuid, fragment.player());
            assertEquals(uuid == self, fragment.localPlayer());
            final SkinData received = new NativeSkinAssembler().accept(fragment);
            assertTrue(received != null && received.skinId().equals("Custom"));
        }
    }
}
