package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Types;

import net.draberia.viabedrock.api.model.SoundPlaybackMessage;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.PlaySound;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The server's named sounds: the client plays them from the Bedrock packs and stops them.
 */
public final class SoundPackets {

    /**
     * The client's sound categories by ordinal: the master and the music category.
     */
    private static final int MASTER = 0;
    private static final int MUSIC = 1;

    private SoundPackets() {
    }

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.PLAY_SOUND, null, wrapper -> {
            wrapper.cancel();
            final String name = wrapper.read(BedrockTypes.STRING);
            final BlockPosition positionEighths = wrapper.read(BedrockTypes.BLOCK_POSITION);
            final float volume = wrapper.read(BedrockTypes.FLOAT_LE);
            final float pitch = wrapper.read(BedrockTypes.FLOAT_LE);
            final PlaySound sound = new PlaySound(name, positionEighths, volume, pitch, 0, false, null, null);
            PlayerPackets.send(wrapper.user(), SoundPlaybackMessage.CHANNEL, SoundPlaybackMessage.TYPE,
                new SoundPlaybackMessage.Play(sound, name, name.startsWith("music.") ? MUSIC : MASTER));
        });
        protocol.registerClientbound(ClientboundBedrockPackets.STOP_SOUND, null, wrapper -> {
            wrapper.cancel();
            final String name = wrapper.read(BedrockTypes.STRING);
            final boolean all = wrapper.read(Types.BOOLEAN);
            final boolean music = wrapper.read(Types.BOOLEAN);
            PlayerPackets.send(wrapper.user(), SoundPlaybackMessage.CHANNEL, SoundPlaybackMessage.TYPE, new SoundPlaybackMessage.Stop(name, all, music));
        });
    }

}
