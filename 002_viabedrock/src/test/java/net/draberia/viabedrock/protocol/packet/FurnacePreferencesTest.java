/*
 * Checks that the book preferences a Java client sends for a furnace change the book state in the
 * native cooking payload. The test confirms the native cooking channel and opens a Bedrock
 * furnace, which gives a cooking payload whose book starts on tab 0. It then sends a serverbound
 * custom payload on the preferences channel and reads the next cooking payload to check that tab,
 * filtering and layout now hold the sent values.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class FurnacePreferencesTest {

    /**
     * Each test gets its own translator session, and user is that session's connection, so the
     * packets transformed through user and the payloads read from session share one state.
     */
    private final TranslatorSession session = new TranslatorSession();
    private final UserConnection user = this.session.user;

    @Test
    void theChosenBookPreferencesShapeTheFurnacesBook() {
        this.session.confirmUi(List.of(NativeCookingMessage.CHANNEL));
        final ByteBuf open = packet(ClientboundBedrockPackets.CONTAINER_OPEN.getId());
        open.writeByte(5).writeByte(2); // a furnace
        BedrockTypes.BLOCK_POSITION.write(open, new BlockPosition(0, 0, 0));
        BedrockTypes.VAR_LONG.write(open, -1L);
        assertFalse(this.user.transformClientbound(open));
        // Opening the furnace already yields a cooking payload, and before any preferences arrive
        // its book is on tab 0.
        assertEquals(0, this.session.payload(NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE).view().book().tab());

        final ByteBuf preferences = packet(ServerboundPackets26_3.CUSTOM_PAYLOAD.getId());
        Types.STRING.write(preferences, CookingPackets.PREFERENCES_CHANNEL);
        Types.VAR_INT.writePrimitive(preferences, 1); // the furnace
        // The fields that follow are tab 2, filtering on and layout 1, written in the order the
        // final assertion reads them back.
        Types.VAR_INT.writePrimitive(preferences, 2);
        preferences.writeBoolean(true);
        Types.VAR_INT.writePrimitive(preferences, 1);
        // The test checks the result through the next cooking payload, not through a forwarded
        // packet.
        assertFalse(this.user.transformServerbound(preferences));
        final CookingUi.Book book = this.session.payload(NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE).view().book();
        assertEquals(List.of(2, true, 1), List.of(book.tab(), book.filtering(), book.layout()));
    }
}
