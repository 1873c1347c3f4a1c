/*
 * Checks the structure-block translation against a chunk tracker that holds one load-mode
 * structure block at (1, 64, 2). Opening that block turns into a template request and a container
 * close sent to the server. The template answer updates the Java block entity with the template's
 * size. Settings sent from the client's screen over a custom payload are stored in the tracked
 * block and reappear when the block is rebuilt for Java.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.chunk.BedrockBlockEntity;
import net.draberia.viabedrock.api.model.StructureBlockSettings;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.rewriter.BlockEntityRewriter;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StructureBlockPacketsTest {

    /**
     * Both 1 >> 4 and 2 >> 4 are 0, so this position lies in chunk (0, 0), the column loaded in
     * setup.
     */
    private final BlockPosition position = new BlockPosition(1, 64, 2);
    private final CompoundTag block = new CompoundTag();
    private final TranslatorSession session = new TranslatorSession();
    private final EmbeddedChannel channel = this.session.channel;
    private final UserConnection user = this.session.user;

    @BeforeEach
    void connectWithALoadBlock() {
        // The tag is filled before the chunk loads. Its structure name "house" is what the
        // template request and response below must carry.
        this.block.putString("id", "StructureBlock");
        this.block.putString("structureName", "house");
        this.block.putInt("data", 2); // load
        final ChunkTracker chunks = new ChunkTracker(this.user, Dimension.OVERWORLD);
        // The tracker is put on the user because the handlers and the second test look up the
        // block entity through it by position.
        this.user.put(chunks);
        chunks.loadChunk(0, 0, Map.of(), List.of(new BedrockBlockEntity(this.position, this.block)));
        // Loading the chunk queues Java packets for the client. They are drained so that each test
        // starts with an empty inbound queue.
        while (this.channel.readInbound() != null) {
            // the chunk itself is not checked here
        }
    }

    @Test
    void openingALoadBlockQueriesItsTemplateAndTheAnswerShowsItsSize() {
        final EmbeddedChannel channel = this.channel;
        final UserConnection user = this.user;
        final BlockPosition position = this.position;
        final ByteBuf open = packet(ClientboundBedrockPackets.CONTAINER_OPEN.getId());
        // The first byte, 4, comes back in the CONTAINER_CLOSE that follows.
        open.writeByte(4).writeByte(14); // the structure editor
        BedrockTypes.BLOCK_POSITION.write(open, position);
        BedrockTypes.VAR_LONG.write(open, -1L);
        assertFalse(user.transformClientbound(open));
        // The open is answered toward the server, not the client: first a template request naming
        // "house", then the close.
        final ByteBuf request = channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.STRUCTURE_TEMPLATE_DATA_REQUEST.getId(), Types.VAR_INT.readPrimitive(request));
        assertEquals("house", BedrockTypes.STRING.read(request));
        final ByteBuf close = channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.CONTAINER_CLOSE.getId(), Types.VAR_INT.readPrimitive(close));
        assertEquals(4, close.readByte());

        final CompoundTag template = new CompoundTag();
        // The template's size list, 5, 6, 7, is the only part the Java side reads here.
        template.put("size", new ListTag<>(List.of(new IntTag(5), new IntTag(6), new IntTag(7))));
        final ByteBuf response = packet(ClientboundBedrockPackets.STRUCTURE_TEMPLATE_DATA_RESPONSE.getId());
        BedrockTypes.STRING.write(response, "house");
        response.writeBoolean(true);
        BedrockTypes.NETWORK_TAG.write(response, template);
        response.writeByte(2); // query
        assertFalse(user.transformClientbound(response));
        // The answer becomes a Java block entity update at the opened block's position.
        final ByteBuf data = channel.readInbound();
        assertEquals(ClientboundPackets26_3.BLOCK_ENTITY_DATA.getId(), Types.VAR_INT.readPrimitive(data));
        assertEquals(position, Types.BLOCK_POSITION1_14.read(data));
        // The block entity type is skipped without a check.
        Types.VAR_INT.readPrimitive(data);
        final CompoundTag java = Types.COMPOUND_TAG.read(data);
        // The three size entries map in order to sizeX, sizeY and sizeZ.
        assertEquals(List.of(5, 6, 7), List.of(java.getInt("sizeX"), java.getInt("sizeY"), java.getInt("sizeZ")));
    }

    @Test
    void settingsFromTheClientsScreenGoIntoTheTrackedBlock() {
        final ByteBuf payload = packet(ServerboundPackets26_3.CUSTOM_PAYLOAD.getId());
        Types.STRING.write(payload, StructureBlockSettings.CHANNEL);
        // Settings for the tracked position, written with the record's own type on its channel.
        StructureBlockSettings.TYPE.write(payload, new StructureBlockSettings(this.position, true, 1, 2, 0.5F, true));
        assertFalse(this.user.transformServerbound(payload));
        // The tracked tag itself is changed, and the seconds are kept as a float under
        // animationSeconds.
        final CompoundTag tracked = this.user.get(ChunkTracker.class).getBlockEntity(this.position).tag();
        assertEquals(0.5F, ((NumberTag) tracked.get("animationSeconds")).asFloat());
        assertTrue(tracked.getBoolean(StructureBlockSettings.WATERLOG_KEY));
        // The block the client is shown carries them back into its editor.
        final CompoundTag java = BlockEntityRewriter.toJava(this.user, 0, new BedrockBlockEntity(this.position, tracked)).tag();
        // toJava is given the tracked tag as it is, so both flags must be stored there, not only
        // passed through to the client.
        assertTrue(java.getBoolean("removeBlocks"));
        assertTrue(java.getBoolean(StructureBlockSettings.WATERLOG_KEY));
    }

}
