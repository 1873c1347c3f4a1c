package net.draberia.viabedrock.protocol.packet;

import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.FogStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The server's fog layers: the client draws them from the fog definitions of the packs.
 */
public final class FogPackets {

    private FogPackets() {
    }

    public static void register(final BedrockProtocol protocol) {
        // An unsigned var-int count of fog identifiers, bottom layer first.
        protocol.registerClientbound(ClientboundBedrockPackets.PLAYER_FOG, null, wrapper -> {
            wrapper.cancel();
            final String[] identifiers = new String[wrapper.read(BedrockTypes.UNSIGNED_VAR_INT)];
            for (int i = 0; i < identifiers.length; i++) {
                identifiers[i] = wrapper.read(BedrockTypes.STRING);
            }
            final FogStorage fog = wrapper.user().get(FogStorage.class);
            fog.update(identifiers);
            fog.sendSnapshot();
        });
    }

}
