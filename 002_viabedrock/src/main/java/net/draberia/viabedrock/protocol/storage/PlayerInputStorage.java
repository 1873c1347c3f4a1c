/*
 * Holds one connection's player input state: permissions, the latest standard and raw input
 * snapshots, and the press and release edges collected between reports. It also holds item and
 * block use predictions that are consumed once, by matching sequence, and tracks whether a held
 * block use is repeating. Standard input drives the raw state until recordRawInput switches to a
 * separate source; withdrawRawInput switches back. updateRawInput accumulates edges until
 * takeButtonEvents reports and clears them, or deferButtonEvents trims them to what is still
 * pending. sendSnapshot only sends after markJoined and only when the client has the permissions
 * channel.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Set;

import net.draberia.viabedrock.api.model.BlockUsePrediction;
import net.draberia.viabedrock.api.model.ItemUsePrediction;
import net.draberia.viabedrock.api.model.PlayerInput;
import net.draberia.viabedrock.api.model.PlayerBlockUse;
import net.draberia.viabedrock.api.model.PlayerInputPermissions;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.PlayerAuthInputData;

public final class PlayerInputStorage extends StoredObject {
    private PlayerInputPermissions permissions = PlayerInputPermissions.NONE;
    private boolean joined;
    // Set once raw input is reported separately; standard input then no longer
    // drives the raw state and its edges.
    private boolean separateRawInput;
    private PlayerInput standardInput = PlayerInput.NONE;
    private PlayerInput rawInput = PlayerInput.NONE;
    /**
     * Bit masks of input flags that turned on (pressed) or off (released) since the last
     * takeButtonEvents; reported holds the raw flags as of that call.
     */
    private int pressed;
    private int released;
    private int reported;
    private ItemUsePrediction itemUsePrediction;
    private BlockUsePrediction blockUsePrediction;
    private PlayerBlockUse blockUse = new PlayerBlockUse(false);
    // Whether a block use already went out while the use key is held.
    private boolean blockUseRepeats;

    public PlayerInputStorage(final UserConnection user) {
        super(user);
    }

    public void recordItemUsePrediction(final ItemUsePrediction prediction) {
        this.itemUsePrediction = prediction;
    }

    /**
     * The stored prediction is cleared even when its sequence does not match, so a mismatched take
     * returns null and discards it.
     */
    public ItemUsePrediction takeItemUsePrediction(final int sequence) {
        final ItemUsePrediction prediction = this.itemUsePrediction;
        this.itemUsePrediction = null;
        return prediction != null && prediction.sequence() == sequence ? prediction : null;
    }

    public void recordBlockUsePrediction(final BlockUsePrediction prediction) {
        this.blockUsePrediction = prediction;
    }

    /**
     * Same one-shot rule as takeItemUsePrediction: any take clears the stored prediction.
     */
    public BlockUsePrediction takeBlockUsePrediction(final int sequence) {
        final BlockUsePrediction prediction = this.blockUsePrediction;
        this.blockUsePrediction = null;
        return prediction != null && prediction.sequence() == sequence ? prediction : null;
    }

    public void recordBlockUse(final PlayerBlockUse use) {
        this.blockUse = use;
        // A new use resets the flag, so the first takeBlockUseRepeat afterwards returns false.
        this.blockUseRepeats = false;
    }

    // True for the uses after the first while the use key stays held on blocks.
    public boolean takeBlockUseRepeat() {
        // Example: after recordBlockUse with held true, the first take returns false and arms the
        // flag, and later takes return true. Once a non-held use is recorded, takes return false
        // again.
        final boolean repeat = this.blockUseRepeats;
        this.blockUseRepeats = this.blockUse.held();
        return repeat;
    }

    public void clearItemUsePrediction() {
        this.itemUsePrediction = null;
    }

    public PlayerInputPermissions permissions() {return this.permissions;}

    public void setPermissions(final PlayerInputPermissions permissions) {this.permissions = permissions;}

    public PlayerInput rawInput() {return this.rawInput;}

    public PlayerInput standardInput() {
        return this.standardInput;
    }

    public void recordStandardInput(final PlayerInput input) {
        this.standardInput = input;
        // Until raw input is reported separately, standard input also serves as the raw input and
        // produces its edges.
        if (!this.separateRawInput) {
            this.updateRawInput(input);
        }
    }

    public void recordRawInput(final PlayerInput input) {
        // Stays separate until withdrawRawInput is called.
        this.separateRawInput = true;
        this.updateRawInput(input);
    }

    public void withdrawRawInput() {
        if (this.separateRawInput) {
            this.separateRawInput = false;
            // Falls back to the standard input without generating edges for the switch, and
            // discards any pending edges.
            this.rawInput = this.standardInput;
            this.pressed = 0;
            this.released = 0;
        }
    }

    private void updateRawInput(final PlayerInput input) {
        // The masks are ORed in, so several updates between takes combine. A press followed by a
        // release sets the bit in both masks.
        this.pressed |= input.flags() & ~this.rawInput.flags();
        this.released |= this.rawInput.flags() & ~input.flags();
        this.rawInput = input;
    }

    // Returns the current raw jump/sneak state together with the edges collected
    // since the last call (0x10 is the jump bit, 0x20 the sneak bit).
    public Set<PlayerAuthInputData> takeButtonEvents() {
        final Set<PlayerAuthInputData> events = EnumSet.noneOf(PlayerAuthInputData.class);
        if (this.rawInput.jumping()) events.add(PlayerAuthInputData.JumpCurrentRaw);
        if (this.rawInput.sneaking()) events.add(PlayerAuthInputData.SneakCurrentRaw);
        if ((this.pressed & 0x10) != 0) {
            events.add(PlayerAuthInputData.JumpPressedRaw);
        }
        if ((this.released & 0x10) != 0) {
            events.add(PlayerAuthInputData.JumpReleasedRaw);
        }
        if ((this.pressed & 0x20) != 0) {
            events.add(PlayerAuthInputData.SneakPressedRaw);
        }
        if ((this.released & 0x20) != 0) {
            events.add(PlayerAuthInputData.SneakReleasedRaw);
        }
        this.pressed = 0;
        this.released = 0;
        // The baseline that deferButtonEvents compares against.
        this.reported = this.rawInput.flags();
        return events;
    }

    // Keeps only edges that still differ from the last reported state; presses
    // and releases that cancelled each other out are dropped.
    public void deferButtonEvents() {
        final int current = this.rawInput.flags();
        // Example: if jump was off when last reported, then pressed and released again, both bits
        // are cleared. If jump is still held, the press edge is kept.
        this.pressed &= current & ~this.reported;
        this.released &= this.reported & ~current;
    }

    public void markJoined() {
        this.joined = true;
    }

    public void sendSnapshot() {
        // Both conditions are needed; before join, or without the channel, nothing is sent.
        if (!this.joined || !this.user().get(ChannelStorage.class).hasChannel("viabedrock:input_permissions")) return;
        final PacketWrapper register = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        register.write(Types.STRING, "minecraft:register");
        final String vehicleContext = this.user().get(ChannelStorage.class).hasChannel("viabedrock:vehicle_prediction_context") ? "" : "";
        final GameSessionStorage session = this.user().get(GameSessionStorage.class);
        final String blockBreaking = session != null && session.isBlockBreakingServerAuthoritative() ? "" : "";
        register.write(Types.REMAINING_BYTES, ("" + vehicleContext + blockBreaking).getBytes(StandardCharsets.UTF_8));
        register.send(BedrockProtocol.class);

        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, "viabedrock:input_permissions");
        packet.write(PlayerInputPermissions.TYPE, this.permissions);
        packet.send(BedrockProtocol.class);
        // The vehicle snapshot follows the permissions, and only when that storage exists.
        final VehiclePredictionStorage vehicles = this.user().get(VehiclePredictionStorage.class);
        if (vehicles != null) {
            vehicles.sendSnapshot();
        }
    }
}
