package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.Particle;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;


import net.draberia.viabedrock.api.model.SoundPlaybackMessage;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.BedrockMappingData;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ParticleType;
import net.draberia.viabedrock.protocol.model.PlaySound;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The server's named sounds: the client plays them from the Bedrock packs and stops them. And the
 * level events the Java client has its own of: block breaks and particles.
 */
public final class SoundPackets {

    /**
     * The client's sound categories by ordinal: the master and the music category.
     */
    private static final int MASTER = 0;
    private static final int MUSIC = 1;

    /**
     * A block breaks: the data is its runtime id. Java plays the break of a state id under the
     * same number.
     */
    private static final int PARTICLES_DESTROY_BLOCK = 2001;
    /**
     * A particle of the type in the low bits.
     */
    private static final int PARTICLE_LEGACY_EVENT = 0x4000;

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
        // The event, its position and its data.
        protocol.registerClientbound(ClientboundBedrockPackets.LEVEL_EVENT, null, wrapper -> {
            wrapper.cancel();
            final int event = wrapper.read(BedrockTypes.VAR_INT);
            final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
            final int data = wrapper.read(BedrockTypes.VAR_INT);
            if (event == PARTICLES_DESTROY_BLOCK) {
                final PacketWrapper levelEvent = PacketWrapper.create(ClientboundPackets26_3.LEVEL_EVENT, wrapper.user());
                levelEvent.write(Types.INT, PARTICLES_DESTROY_BLOCK);
                levelEvent.write(Types.BLOCK_POSITION1_14, new BlockPosition((int) Math.floor(position.x()), (int) Math.floor(position.y()), (int) Math.floor(position.z())));
                levelEvent.write(Types.INT, wrapper.user().get(BlockStateRewriter.class).javaId(data));
                levelEvent.write(Types.BOOLEAN, false); // heard near the position only
                levelEvent.send(BedrockProtocol.class);
            } else if ((event & PARTICLE_LEGACY_EVENT) != 0) {
                final Particle particle = levelEventParticle(wrapper.user(), ParticleType.getByValue(event & ~PARTICLE_LEGACY_EVENT), data);
                if (particle == null) return;
                PacketFactory.sendJavaParticle(wrapper.user(), position, particle);
            }
        });
        protocol.registerClientbound(ClientboundBedrockPackets.STOP_SOUND, null, wrapper -> {
            wrapper.cancel();
            final String name = wrapper.read(BedrockTypes.STRING);
            final boolean all = wrapper.read(Types.BOOLEAN);
            final boolean music = wrapper.read(Types.BOOLEAN);
            PlayerPackets.send(wrapper.user(), SoundPlaybackMessage.CHANNEL, SoundPlaybackMessage.TYPE, new SoundPlaybackMessage.Stop(name, all, music));
        });
    }

    /**
     * The Java particle of a Bedrock particle type, or null without one. The data is the colour
     * of spell particles and the runtime id of the block of terrain, dust and brush particles;
     * the item particles, whose data is an item, are left out.
     */
    private static Particle levelEventParticle(final UserConnection user, final ParticleType type, final int data) {
        final BedrockMappingData.JavaParticle mapping = BedrockProtocol.MAPPINGS.getBedrockToJavaLevelEventParticles().get(type);
        if (mapping == null) return null;
        final Particle particle = mapping.particle().copy();
        switch (type) {
            case MobSpell, MobSpellAmbient, MobSpellInstantaneous -> particle.add(Types.INT, 0xFF000000 | data & 0x00FFFFFF);
            case Terrain, FallingDust, BrushDust -> particle.add(Types.VAR_INT, user.get(BlockStateRewriter.class).javaId(data));
            case IconCrack, Food -> {
                return null;
            }
            default -> {
            }
        }
        return particle;
    }

}
