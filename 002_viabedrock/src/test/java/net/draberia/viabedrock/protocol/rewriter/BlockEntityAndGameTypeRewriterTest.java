/*
 * Checks how Bedrock block entity tags become Java block entities, and how the player's and the
 * level's Bedrock game types combine into one Java game mode. Block entities go through
 * BlockEntityRewriter.toJava, which returns a Java entity, or null when no Java entity is made.
 * The cauldron case also needs a TranslatorSession whose user has the cauldron channel registered,
 * because the liquid leaves as a plugin message on the session's embedded channel. Game types go
 * through GameTypeRewriter, where the player's own type wins unless it is unset.
 */
package net.draberia.viabedrock.protocol.rewriter;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.blockentity.BlockEntity;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;

import net.draberia.viabedrock.api.chunk.BedrockBlockEntity;
import net.draberia.viabedrock.api.model.CauldronLiquidMessage;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.data.enums.java.generated.GameMode;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BlockEntityAndGameTypeRewriterTest {

    @Test
    void structureBlockAndBookshelfShowInJava() {
        // The tag uses Bedrock structure block keys; integrity is set but never asserted.
        final CompoundTag bedrock = new CompoundTag();
        bedrock.putString("id", "StructureBlock");
        bedrock.putString("structureName", "house");
        bedrock.putInt("data", 2);
        bedrock.putInt("xStructureSize", 64);
        bedrock.putInt("yStructureOffset", -60);
        bedrock.putFloat("integrity", 50F);

        // No connection is passed, so this conversion works from the tag and position alone.
        final BlockEntity java = BlockEntityRewriter.toJava(null, 0, new BedrockBlockEntity(new BlockPosition(17, 70, -2), bedrock));
        assertEquals(21, java.typeId());
        // 0x1E puts the chunk-local x, 1 (17 mod 16), in the high nibble and the chunk-local z, 14
        // (-2 mod 16), in the low nibble.
        assertEquals(0x1E, java.packedXZ());
        assertEquals(70, java.y());
        assertEquals("house", java.tag().getString("name"));
        // The Bedrock data value 2 is expected to come out as the Java mode name LOAD.
        assertEquals("LOAD", java.tag().getString("mode"));
        // The expected values show 64 becoming 48 and -60 becoming -48, so both end within 48 of
        // zero.
        assertEquals(List.of(48, -48), List.of(java.tag().getInt("sizeX"), java.tag().getInt("posY")));

        final CompoundTag bookshelf = new CompoundTag();
        bookshelf.putString("id", "ChiseledBookshelf");
        bookshelf.putInt("LastInteractedSlot", 3);
        final BlockEntity javaBookshelf = BlockEntityRewriter.toJava(null, 0, new BedrockBlockEntity(new BlockPosition(0, 0, 0), bookshelf));
        assertEquals(39, javaBookshelf.typeId());
        // The Bedrock camelCase key comes back in snake_case, and the default of -1 makes a
        // missing key fail.
        assertEquals(3, javaBookshelf.tag().getInt("last_interacted_slot", -1));

        // The structure tag is reused with only its id changed, and a Sign gets no Java block
        // entity.
        bedrock.putString("id", "Sign");
        assertNull(BlockEntityRewriter.toJava(null, 0, new BedrockBlockEntity(new BlockPosition(0, 0, 0), bedrock)));
    }

    @Test
    void cauldronLiquidGoesOutAsPayloadWithoutJavaBlockEntity() {
        final TranslatorSession session = new TranslatorSession();
        final EmbeddedChannel channel = session.channel;
        final UserConnection user = session.user;
        final CompoundTag cauldron = new CompoundTag();
        cauldron.putString("id", "Cauldron");

        // Before the channel is registered, toJava still returns null and nothing is written to
        // the channel.
        assertNull(BlockEntityRewriter.toJava(user, 0, new BedrockBlockEntity(new BlockPosition(1, 2, 3), cauldron)));
        assertNull(channel.readInbound());
        // Registering the channel name in ChannelStorage is what lets the cauldron payload go out.
        user.get(ChannelStorage.class).addChannels(List.of("viabedrock:cauldron_liquid_v2"));
        assertNull(BlockEntityRewriter.toJava(user, 0, new BedrockBlockEntity(new BlockPosition(1, 2, 3), cauldron)));
        // The payload is read back in order: a VarInt packet id, then the channel name, then the
        // message; a Cauldron tag without liquid keys is expected to decode as water at the
        // block's position.
        final ByteBuf payload = channel.readInbound();
        assertEquals(ClientboundPackets26_3.CUSTOM_PAYLOAD.getId(), Types.VAR_INT.readPrimitive(payload));
        assertEquals("viabedrock:cauldron_liquid_v2", Types.STRING.read(payload));
        assertEquals(CauldronLiquidMessage.water(new BlockPosition(1, 2, 3)), CauldronLiquidMessage.TYPE.read(payload));
    }

    @Test
    void playerGameTypeFallsBackToTheLevels() {
        // The player's Adventure overrides the level's Creative.
        assertEquals(GameMode.ADVENTURE, GameTypeRewriter.getEffectiveGameMode(GameType.Adventure, GameType.Creative));
        assertEquals(GameMode.SPECTATOR.ordinal(), GameTypeRewriter.getEffectiveGameMode(GameType.Spectator, GameType.Survival).ordinal());
        // Default, Undefined and null all count as unset, so the level's Creative applies.
        for (final GameType unset : new GameType[]{GameType.Default, GameType.Undefined, null}) {
            assertTrue(GameTypeRewriter.isCreativeMode(unset, GameType.Creative));
        }
        // When both are unset the result is Survival.
        assertEquals(GameMode.SURVIVAL, GameTypeRewriter.getEffectiveGameMode(GameType.Default, GameType.Default));
        // A player set to Survival is not creative, even in a Creative level.
        assertFalse(GameTypeRewriter.isCreativeMode(GameType.Survival, GameType.Creative));
    }

}
