package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import net.draberia.viabedrock.api.model.NativeDeathText;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.PlayerWaypointTracker;
import net.draberia.viabedrock.protocol.storage.PrimitiveShapeTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The client player's death, respawn and dimension changes: the death screen with the exact
 * Bedrock reason, and the world state that starts anew with the new life or dimension.
 */
public final class RespawnPackets {

    private static final byte READY_TO_SPAWN = 1;

    private RespawnPackets() {
    }

    public static void register(final BedrockProtocol protocol) {
        // The death message key and its parameters.
        protocol.registerClientbound(ClientboundBedrockPackets.DEATH_INFO, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final String cause = wrapper.read(BedrockTypes.STRING);
            final Object[] params = new Object[wrapper.read(BedrockTypes.UNSIGNED_VAR_INT)];
            final ResourcePackStorage packs = user.get(ResourcePackStorage.class);
            for (int i = 0; i < params.length; i++) {
                final String param = wrapper.read(BedrockTypes.STRING);
                // A "%key" parameter is itself a text of the packs.
                params[i] = packs != null && param.startsWith("%") ? packs.getTexts().translate(param.substring(1)) : param;
            }
            final ClientPlayerEntity player = user.get(EntityTracker.class).getClientPlayer();
            if (player == null) return;
            final String source = packs == null ? cause : packs.getTexts().translate(cause, params);
            // The client shows the Java message unless the exact source matches it.
            PlayerPackets.send(user, NativeDeathText.CHANNEL, NativeDeathText.TYPE, new NativeDeathText(player.lifetime(),
                TextUtil.stringToTextComponent(source).asUnformattedString(), source));
            final PacketWrapper kill = PacketWrapper.create(ClientboundPackets26_3.PLAYER_COMBAT_KILL, user);
            kill.write(Types.VAR_INT, player.javaId());
            kill.write(Types.TAG, TextUtil.stringToNbt(source));
            kill.send(BedrockProtocol.class);
        });

        // The position, the respawn state and the player's runtime id.
        protocol.registerClientbound(ClientboundBedrockPackets.RESPAWN, null, wrapper -> {
            wrapper.cancel();
            final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
            final byte state = wrapper.read(Types.BYTE);
            final ClientPlayerEntity player = wrapper.user().get(EntityTracker.class).getClientPlayer();
            if (state != READY_TO_SPAWN || player == null) return;
            player.setPosition(position);
            respawned(wrapper.user());
        });

        // The dimension, the position, whether it is a respawn, and an optional loading screen id.
        protocol.registerClientbound(ClientboundBedrockPackets.CHANGE_DIMENSION, null, wrapper -> {
            wrapper.cancel();
            final Dimension dimension = Dimension.getByValue(wrapper.read(BedrockTypes.VAR_INT));
            final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
            final ClientPlayerEntity player = wrapper.user().get(EntityTracker.class).getClientPlayer();
            // The chunks of the old dimension are gone: no column is in an empty load range.
            WorldPackets.unloadColumns(wrapper.user(), wrapper.user().get(ChunkTracker.class).setLoadRange(0, 0, -1));
            wrapper.user().put(new ChunkTracker(wrapper.user(), dimension == null ? Dimension.OVERWORLD : dimension));
            if (player != null) player.setPosition(position);
            // The waypoints of the old dimension's actors are gone with them.
            wrapper.user().get(PlayerWaypointTracker.class).clear();
            respawned(wrapper.user());
        });
    }

    /**
     * The client's world starts anew, so the shapes are shown again.
     */
    private static void respawned(final UserConnection user) {
        final PrimitiveShapeTracker shapes = user.get(PrimitiveShapeTracker.class);
        if (shapes != null) shapes.onRespawn();
    }

}
