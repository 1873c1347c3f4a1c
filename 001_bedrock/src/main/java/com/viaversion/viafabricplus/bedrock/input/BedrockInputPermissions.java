/*
 * Holds the session's Bedrock input state: the server-granted permissions, whether they have
 * arrived, a sneak-to-dismount latch and a tracker of the last raw input sent. accept starts that
 * state and clear ends it. While active, capture sends the sampled key bits whenever they change,
 * and filter runs the same bits through the current permissions before rebuilding Java's Input.
 * current lets the replay context choose the permissions in effect. isBedrockConnection is true
 * once permissions have arrived or when the target version is the latest Bedrock one.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;
import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.model.PlayerInput;
import net.draberia.viabedrock.api.model.PlayerInputPermissions;

/**
 * Applies the server-granted Bedrock input permissions to Java's input and reports raw input changes.
 */
public final class BedrockInputPermissions {

    private static PlayerInputPermissions permissions = PlayerInputPermissions.NONE;
    private static boolean active;
    private static boolean dismountSneak;
    private static final RawInputTracker RAW_INPUT = new RawInputTracker();

    private BedrockInputPermissions() {
    }

    public static PlayerInputPermissions current() {
        return PhysicalReplayContext.permissions(permissions);
    }

    public static boolean active() {
        return active;
    }

    public static boolean isBedrockConnection() {
        return active || BedrockProtocolVersion.BEDROCK_LATEST.equals(ViaFabricPlus.api().targetVersion());
    }

    public static void accept(PlayerInputPermissions value) {
        // The tracker is cleared so the next capture is compared against a fresh state under the
        // new permissions.
        RAW_INPUT.clear();
        permissions = value;
        active = true;
    }

    public static void clear() {
        permissions = PlayerInputPermissions.NONE;
        active = false;
        dismountSneak = false;
        RAW_INPUT.clear();
    }

    /**
     * E.g. forward plus sprint gives 1 | 0x40 = 0x41; filter decodes the same bit layout.
     */
    public static PlayerInput sample(Input input) {
        // Bits: forward, backward, left, right, jump, sneak, sprint.
        return new PlayerInput(
            (input.forward() ? 1 : 0)
                | (input.backward() ? 2 : 0)
                | (input.left() ? 4 : 0)
                | (input.right() ? 8 : 0)
                | (input.jump() ? 0x10 : 0)
                | (input.shift() ? 0x20 : 0)
                | (input.sprint() ? 0x40 : 0)
        );
    }

    public static void capture(final Input input) {
        if (active
            && Minecraft.getInstance().getConnection() != null
            && ClientPlayNetworking.canSend(RawInputPayload.TYPE)
        ) {
            final PlayerInput value = sample(input);
            if (RAW_INPUT.changed(value)) {
                ClientPlayNetworking.send(new RawInputPayload(value));
            }
        } else {
            // Outside an active, connected session the tracker is reset, so no stale value
            // suppresses the first send once sending becomes possible again.
            RAW_INPUT.clear();
        }
    }

    public static Input filter(Input input, boolean riding) {
        int flags = current().filterInput(sample(input).flags(), riding);
        // A sneak that survives filtering while riding sets the latch, and releasing the sneak key
        // clears it. While the latch is set off the vehicle, sneak is removed, e.g. flags 0x21
        // become 0x01.
        if (riding && (flags & 0x20) != 0) {
            dismountSneak = true;
        } else if (!input.shift()) {
            dismountSneak = false;
        }
        if (dismountSneak && !riding) {
            // A sneak used to dismount stays suppressed until the key is released.
            flags &= ~0x20;
        }
        return new Input(
            (flags & 1) != 0,
            (flags & 2) != 0,
            (flags & 4) != 0,
            (flags & 8) != 0,
            (flags & 0x10) != 0,
            (flags & 0x20) != 0,
            (flags & 0x40) != 0
        );
    }

    public static Vec2 movement(Input input) {
        // Left and forward count as positive, and normalizing keeps diagonals at length 1, e.g.
        // forward plus left gives about (0.707, 0.707).
        return new Vec2(
            impulse(input.left(), input.right()),
            impulse(input.forward(), input.backward())
        ).normalized();
    }

    private static float impulse(boolean positive, boolean negative) {
        // Pressing both keys or neither cancels out to 0.
        return positive == negative ? 0f : positive ? 1f : -1f;
    }

}
