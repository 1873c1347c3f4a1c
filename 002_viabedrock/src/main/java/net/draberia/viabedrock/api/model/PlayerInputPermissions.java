package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * The input locks a Bedrock server set on the player (the client input lock bits), carried on
 * CHANNEL. NONE locks nothing.
 */
public record PlayerInputPermissions(int locks) {

    private static final int MOVEMENT = 1 << 2;
    private static final int LATERAL_MOVEMENT = 1 << 4;
    private static final int SNEAK = 1 << 5;
    private static final int JUMP = 1 << 6;
    private static final int DISMOUNT = 1 << 8;
    private static final int MOVE_FORWARD = 1 << 9;
    private static final int MOVE_BACKWARD = 1 << 10;
    private static final int MOVE_LEFT = 1 << 11;
    private static final int MOVE_RIGHT = 1 << 12;

    public static final PlayerInputPermissions NONE = new PlayerInputPermissions(0);
    public static final String CHANNEL = "viabedrock:input_permissions";
    public static final Type<PlayerInputPermissions> TYPE = new Type<>(PlayerInputPermissions.class) {
        @Override
        public PlayerInputPermissions read(final ByteBuf buffer) {
            return new PlayerInputPermissions(Types.VAR_INT.readPrimitive(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerInputPermissions value) {
            Types.VAR_INT.writePrimitive(buffer, value.locks);
        }
    };

    /**
     * Removes the locked keys from PlayerInput flags. A movement lock removes every key; while
     * riding, sneak means dismount, so the dismount lock decides it instead of the sneak lock.
     * For example, a jump lock turns forward + jump (0x11) into 0x01.
     */
    public int filterInput(final int flags, final boolean riding) {
        if ((this.locks & MOVEMENT) != 0) {
            return 0;
        }
        int filtered = flags;
        if ((this.locks & (LATERAL_MOVEMENT | MOVE_FORWARD)) != 0) filtered &= ~0x01;
        if ((this.locks & (LATERAL_MOVEMENT | MOVE_BACKWARD)) != 0) filtered &= ~0x02;
        if ((this.locks & (LATERAL_MOVEMENT | MOVE_LEFT)) != 0) filtered &= ~0x04;
        if ((this.locks & (LATERAL_MOVEMENT | MOVE_RIGHT)) != 0) filtered &= ~0x08;
        if ((this.locks & JUMP) != 0) filtered &= ~0x10;
        if ((this.locks & (riding ? DISMOUNT : SNEAK)) != 0) filtered &= ~0x20;
        return filtered;
    }

}
