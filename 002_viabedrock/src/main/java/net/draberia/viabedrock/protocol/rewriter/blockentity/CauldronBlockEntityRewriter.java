/*
 * Sends Bedrock cauldron contents to the client as a plugin channel message instead of building a
 * Java block entity. toJava sends only when the client has registered the cauldron channel and the
 * server state is PLAY, and it returns null either way. liquid chooses the message kind: a
 * non-negative potion id comes before a custom dye color, which comes before plain water. The
 * session's Bedrock base game version decides whether the potion message is flagged for the older
 * effect colors.
 */
package net.draberia.viabedrock.protocol.rewriter.blockentity;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.blockentity.BlockEntity;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.Map;

import net.draberia.viabedrock.api.chunk.BedrockBlockEntity;
import net.draberia.viabedrock.api.model.CauldronLiquidMessage;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.BedrockMappingData;
import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.protocol.rewriter.BlockEntityRewriter;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;

public class CauldronBlockEntityRewriter implements BlockEntityRewriter.Rewriter {

    /**
     * Base game versions lower than this one set the legacy flag on potion messages.
     */
    private static final BaseGameVersion CURRENT_EFFECT_COLORS = BaseGameVersion.parse("1.20.0");

    @Override
    public BlockEntity toJava(final UserConnection user, final BedrockBlockEntity bedrockBlockEntity) {
        final ChannelStorage channels = user.get(ChannelStorage.class);
        // ChannelStorage may be absent, in which case nothing is sent.
        if (channels != null && channels.hasChannel("viabedrock:cauldron_liquid_v2") && user.getProtocolInfo().getServerState() == State.PLAY) {
            final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
            packet.write(Types.STRING, "viabedrock:cauldron_liquid_v2");
            final GameSessionStorage gameSession = user.get(GameSessionStorage.class);
            // Without a game session the version is null, and liquid then leaves the legacy flag
            // false.
            final BaseGameVersion version = gameSession == null ? null : gameSession.getBedrockBaseGameVersion();
            packet.write(CauldronLiquidMessage.TYPE, liquid(bedrockBlockEntity.position(), bedrockBlockEntity.tag(), version));
            packet.send(BedrockProtocol.class);
        }

        return null;
    }

    static CauldronLiquidMessage liquid(final BlockPosition position, final CompoundTag tag, final BaseGameVersion baseGameVersion) {
        // PotionId is read as a short and a missing tag gives -1; a short of 0xFFFF also reads as
        // -1, so negative ids fall through to the color and water cases.
        final int potionId = tag.get("PotionId") instanceof NumberTag id ? id.asShort() : -1;
        if (potionId >= 0) {
            final String potion = javaPotion(potionId);
            // A potion id with no Java mapping falls back to water. Example: a base game version
            // of 1.19.0 is lower than 1.20.0, so the flag is true.
            return CauldronLiquidMessage.potion(position, potion == null ? "minecraft:water" : potion, baseGameVersion != null && baseGameVersion.isLowerThan(CURRENT_EFFECT_COLORS));
        }

        if (tag.get("CustomColor") instanceof NumberTag color) {
            // OR-ing sets the alpha byte to 0xFF whatever it held: 0x003366CC becomes 0xFF3366CC.
            return CauldronLiquidMessage.dye(position, color.asInt() | 0xFF000000);
        }

        return CauldronLiquidMessage.water(position);
    }

    private static String javaPotion(final int potionId) {
        // Looks up the minecraft:potion entry of the meta item table, keyed by Bedrock potion id,
        // and reads the Potion string of its override tag; any missing step returns null.
        final Map<Integer, BedrockMappingData.JavaItemMapping> potions = BedrockProtocol.MAPPINGS.getBedrockToJavaMetaItems().get("minecraft:potion");
        final BedrockMappingData.JavaItemMapping mapping = potions == null ? null : potions.get(potionId);
        return mapping != null && mapping.overrideTag() != null && mapping.overrideTag().get("Potion") instanceof StringTag potion ? potion.getValue() : null;
    }

}
