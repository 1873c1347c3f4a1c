/*
 * Checks that the first close of a channel holding a DisconnectHandler becomes a disconnect: the
 * channel stays open and the handler's context reports closed. After that, inbound messages are
 * swallowed and released, and a second close really closes the channel.
 */
package net.draberia.viabedrock.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.jupiter.api.Test;

class DisconnectHandlerTest {

    @Test
    void theFirstCloseDisconnectsAndLaterReadsAreDropped() {
        // Passing true registers the channel at once, so the handler is in the pipeline before the
        // first close reaches it.
        final EmbeddedChannel channel = new EmbeddedChannel(true, new DisconnectHandler());
        channel.close();
        // The close became a disconnect, which leaves this channel open.
        assertTrue(channel.isOpen());
        assertTrue(DisconnectHandler.isClosed(channel.pipeline().context(DisconnectHandler.class)));

        final ByteBuf late = Unpooled.buffer().writeByte(1);
        channel.writeInbound(late);
        // Nothing comes out of the pipeline, so the late buffer was not passed on.
        assertNull(channel.readInbound());
        // A count of 0 shows that the handler released the dropped buffer rather than leaving it
        // unreleased.
        assertEquals(0, late.refCnt());

        // Only this second close goes through, which is why the channel is now closed.
        channel.close();
        assertFalse(channel.isOpen());
    }

}
