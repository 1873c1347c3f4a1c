package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.util.Pair;

import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeSkinChange;
import net.draberia.viabedrock.api.model.NativeSkinFragment;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.PlayerListStorage;
import net.draberia.viabedrock.protocol.storage.SkinChangeStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The server's player list and the skins it reports: the client draws them, and they confirm a
 * skin change the client asked for. Each listed player becomes Java player info under a name Java
 * accepts that no other listed player has, in a vb_ team whose player prefix is its Bedrock name;
 * the client's own under its Java player's uuid.
 */
public final class PlayerListPackets {

    private static final byte ADD = 0;
    // Java player info actions: add the player, set it listed.
    private static final short JAVA_ADD_PLAYER = 0x01;
    private static final short JAVA_UPDATE_LISTED = 0x08;
    // Java team modes.
    private static final byte JAVA_TEAM_ADD = 0;
    private static final byte JAVA_TEAM_REMOVE = 1;
    private static final int JAVA_NO_FORMATTING = 21; // the team has no colour (the game's reset)
    private static final String TEAM_PREFIX = "vb_";
    private static final int MAX_JAVA_NAME = 16;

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
                    final UUID javaUuid = players.unlistJava(uuid);
                    final PacketWrapper remove = PacketWrapper.create(ClientboundPackets26_3.PLAYER_INFO_REMOVE, wrapper.user());
                    remove.write(Types.VAR_INT, 1);
                    remove.write(Types.UUID, javaUuid);
                    remove.send(BedrockProtocol.class);
                    final PacketWrapper team = PacketWrapper.create(ClientboundPackets26_3.SET_PLAYER_TEAM, wrapper.user());
                    team.write(Types.STRING, TEAM_PREFIX + javaUuid);
                    team.write(Types.BYTE, JAVA_TEAM_REMOVE);
                    team.send(BedrockProtocol.class);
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
                // The client's own entry goes by its Java player's uuid.
                final ClientPlayerEntity self = wrapper.user().get(EntityTracker.class).getClientPlayer();
                final UUID javaUuid = self != null && self.uniqueId() == uniqueId ? self.javaUuid() : uuid;
                sendPlayer(wrapper.user(), javaUuid, name, players.listJava(uuid, javaUuid, name.replaceAll("[^A-Za-z0-9_]", "_"), MAX_JAVA_NAME));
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
     * The player's Java info, listed, and its team: the Bedrock name as the prefix, the Java name as the member.
     */
    private static void sendPlayer(final UserConnection user, final UUID uuid, final String name, final String javaName) {
        final PacketWrapper info = PacketWrapper.create(ClientboundPackets26_3.PLAYER_INFO_UPDATE, user);
        info.write(Types.UNSIGNED_BYTE, (short) (JAVA_ADD_PLAYER | JAVA_UPDATE_LISTED));
        info.write(Types.VAR_INT, 1);
        info.write(Types.UUID, uuid);
        info.write(Types.STRING, javaName);
        info.write(Types.VAR_INT, 0); // no profile properties
        info.write(Types.VAR_INT, 1); // listed
        info.send(BedrockProtocol.class);
        final String teamName = TEAM_PREFIX + uuid;
        final PacketWrapper team = PacketWrapper.create(ClientboundPackets26_3.SET_PLAYER_TEAM, user);
        team.write(Types.STRING, teamName);
        team.write(Types.BYTE, JAVA_TEAM_ADD);
        team.write(Types.TAG, TextUtil.stringToNbt(teamName));
        team.write(Types.BYTE, (byte) 0); // no friendly fire flags
        team.write(Types.VAR_INT, 0); // name tags always shown
        team.write(Types.VAR_INT, 0); // collisions always
        team.write(Types.VAR_INT, JAVA_NO_FORMATTING);
        team.write(Types.TAG, TextUtil.stringToNbt(name));
        team.write(Types.TAG, TextUtil.stringToNbt(""));
        team.write(Types.VAR_INT, 1);
        team.write(Types.STRING, javaName);
        team.send(BedrockProtocol.class);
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
