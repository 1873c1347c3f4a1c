// Stand-in for the game's class net.minecraft.network.protocol.game.ServerboundUseItemPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public class ServerboundUseItemPacket implements Packet<PacketListener> {
    private final InteractionHand hand;

    /**
     * Only the hand is kept in this stub; the game's packet also carries a sequence number and the
     * look rotation.
     */
    public ServerboundUseItemPacket(final InteractionHand hand) {
        this.hand = hand;
    }

    public InteractionHand getHand() {
        return this.hand;
    }
}
