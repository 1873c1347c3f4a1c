package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.util.Pair;

import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeSkinChange;
import net.draberia.viabedrock.api.model.NativeSkinFragment;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.PlayerListStorage;
import net.draberia.viabedrock.protocol.storage.SkinChangeStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The server's player list and the skins it reports: the client draws them, and they confirm a
 * skin change the client asked for.
 */
public final class PlayerListPackets {

    private static final byte ADD = 0;

    private PlayerListPackets() {
    }

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.PLAYER_LIST, null, wrapper -> {
            wrapper.cancel();
            final PlayerListStorage players = wrapper.user().get(PlayerListStorage.class);
            final byte action = wrapper.read(Types.BYTE);
            final int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            for (int i = 0; i < count; i++) {
                final UUID uuid = wrapper.read(BedrockTypes.UUID);
                if (action != ADD) {
                    players.removePlayer(uuid);
                    continue;
                }
                final long uniqueId = wrapper.read(BedrockTypes.VAR_LONG);
                final String name = wrapper.read(BedrockTypes.STRING);
                wrapper.read(BedrockTypes.STRING); // xuid
                wrapper.read(BedrockTypes.STRING); // platform chat id
                wrapper.read(BedrockTypes.INT_LE); // build platform
                final SkinData skin = wrapper.read(BedrockTypes.SKIN);
                wrapper.read(Types.BOOLEAN); // teacher
                wrapper.read(Types.BOOLEAN); // host
                wrapper.read(Types.BOOLEAN); // sub-client
                wrapper.read(BedrockTypes.INT_LE); // colour
                players.addPlayer(uniqueId, uuid, name);
                sendSkin(wrapper.user(), uuid, skin);
            }
            // The trusted-skin flags of the added players follow; they are not used.
        });
        protocol.registerClientbound(ClientboundBedrockPackets.PLAYER_SKIN, null, wrapper -> {
            wrapper.cancel();
            final UUID uuid = wrapper.read(BedrockTypes.UUID);
            final SkinData skin = wrapper.read(BedrockTypes.SKIN);
            final SkinChangeStorage skins = wrapper.user().get(SkinChangeStorage.class);
            if (skins != null) skins.confirm(uuid, skin);
            sendSkin(wrapper.user(), uuid, skin);
        });
    }

    /**
     * Hands a player's skin to the client in fragments; the client's own skin is marked as local.
     */
    private static void sendSkin(final UserConnection user, final UUID player, final SkinData skin) {
        if (!PlayerPackets.hasChannel(user, NativeSkinFragment.CHANNEL)) return;
        final ClientPlayerEntity self = user.get(EntityTracker.class).getClientPlayer();
        final Pair<UUID, String> local = self == null ? null : user.get(PlayerListStorage.class).getPlayer(self.uniqueId());
        final boolean localPlayer = local != null && local.key().equals(player);
        NativeSkinChange.split(UUID.randomUUID(), NativeSkinFragment.encode(skin), part -> PlayerPackets.send(user, NativeSkinFragment.CHANNEL, NativeSkinFragment.TYPE,
            new NativeSkinFragment(player, localPlayer, part.request(), part.totalLength(), part.offset(), part.data())));
    }

}
