package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.model.CameraFollowState;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPoseTimeline;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraSplineState;
import net.draberia.viabedrock.api.model.CameraTrackingState;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Turns the server's camera instructions into the camera requests the client shows: a mode with
 * its position, and for FREE and BOOM the actor it looks at or orbits.
 */
public final class CameraPackets {

    /**
     * The modes of the presets by preset index, in the order a server lists the built-in presets.
     */
    private static final CameraPositionState.Mode[] PRESET_MODES = {
        CameraPositionState.Mode.FIRST_PERSON, CameraPositionState.Mode.FREE, CameraPositionState.Mode.THIRD_PERSON,
        CameraPositionState.Mode.THIRD_PERSON_FRONT, CameraPositionState.Mode.BOOM, CameraPositionState.Mode.BOOM
    };
    private static final float BOOM_RADIUS = 10F;
    private static final CameraPose.Vector ZERO = new CameraPose.Vector(0F, 0F, 0F);

    private CameraPackets() {
    }

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.CAMERA_INSTRUCTION, null, wrapper -> {
            wrapper.cancel();
            final ByteBuf buffer = Unpooled.wrappedBuffer(wrapper.read(Types.REMAINING_BYTES));
            final UserConnection user = wrapper.user();
            final Requests requests = requests(user);
            if (buffer.readBoolean()) {
                final long preset = buffer.readUnsignedIntLE();
                final boolean eased = buffer.readBoolean();
                final CameraPoseTimeline.Ease ease = eased ? ease(buffer.readUnsignedByte()) : CameraPoseTimeline.Ease.LINEAR;
                final float duration = eased ? buffer.readFloatLE() : 0F;
                final CameraPose.Vector position = buffer.readBoolean() ? readVector(buffer) : ZERO;
                final boolean rotated = buffer.readBoolean();
                final float pitch = rotated ? buffer.readFloatLE() : 0F;
                final float yaw = rotated ? buffer.readFloatLE() : 0F;
                if (buffer.readBoolean()) readVector(buffer); // facing
                if (buffer.readBoolean()) buffer.skipBytes(8); // view offset
                final CameraPose.Vector entityOffset = buffer.readBoolean() ? readVector(buffer) : ZERO;
                if (buffer.readBoolean()) buffer.skipBytes(1); // default
                buffer.skipBytes(1); // remove ignore starting values
                final CameraPositionState.Mode mode = preset < PRESET_MODES.length ? PRESET_MODES[(int) preset] : CameraPositionState.Mode.FREE;
                requests.current = new CameraPositionState(requests.next++, mode, eased, duration, ease, false, position, pitch, yaw);
                PlayerPackets.send(user, CameraPositionState.CHANNEL, CameraPositionState.TYPE, requests.current);
                if (mode == CameraPositionState.Mode.BOOM) {
                    PlayerPackets.send(user, CameraFollowState.CHANNEL, CameraFollowState.TYPE,
                        new CameraFollowState(requests.current.sequence(), -1L, BOOM_RADIUS, entityOffset));
                }
            }
            if (buffer.readBoolean() && buffer.readBoolean()) {
                requests.current = new CameraPositionState(requests.next++, CameraPositionState.Mode.LOCAL, false, 0F, CameraPoseTimeline.Ease.LINEAR,
                    false, ZERO, 0F, 0F);
                PlayerPackets.send(user, CameraPositionState.CHANNEL, CameraPositionState.TYPE, requests.current);
            }
            if (buffer.readBoolean()) buffer.skipBytes(24); // fade: fade in, hold, fade out, colour
            if (buffer.readBoolean()) {
                final CameraPose.Vector offset = buffer.readBoolean() ? readVector(buffer) : ZERO;
                final long target = buffer.readLongLE();
                // Only a FREE request looks at an actor; it keeps its sequence.
                if (requests.current != null && requests.current.mode() == CameraPositionState.Mode.FREE) {
                    PlayerPackets.send(user, CameraTrackingState.CHANNEL, CameraTrackingState.TYPE,
                        new CameraTrackingState(requests.current.sequence(), requests.current.position(), target, offset));
                }
            }
            if (buffer.isReadable() && buffer.readBoolean() && buffer.readBoolean() && requests.current != null) {
                // The same request again, under a new sequence that no tracking belongs to.
                final CameraPositionState current = requests.current;
                requests.current = new CameraPositionState(requests.next++, current.mode(), false, 0F, current.ease(), current.playerAudio(),
                    current.position(), current.pitch(), current.yaw());
                PlayerPackets.send(user, CameraPositionState.CHANNEL, CameraPositionState.TYPE, requests.current);
            }
            if (buffer.isReadable() && buffer.readBoolean()) buffer.skipBytes(10); // field of view, ease time and type, clear
            if (buffer.isReadable() && buffer.readBoolean()) { // spline: duration, type, then the points
                final float duration = buffer.readFloatLE();
                if (buffer.readBoolean()) BedrockTypes.STRING.read(buffer); // spline type
                final int count = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
                final List<CameraPose.Vector> points = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    points.add(readVector(buffer));
                }
                // Only a FREE request travels a spline; it keeps its sequence.
                if (!points.isEmpty() && requests.current != null && requests.current.mode() == CameraPositionState.Mode.FREE) {
                    PlayerPackets.send(user, CameraSplineState.CHANNEL, CameraSplineState.TYPE,
                        new CameraSplineState(requests.current.sequence(), points, duration));
                }
            }
        });
    }

    /**
     * The wire's ease types start with linear and spring, then follow the client's order; spring
     * has no curve on the client and eases linearly.
     */
    private static CameraPoseTimeline.Ease ease(final int type) {
        final CameraPoseTimeline.Ease[] eases = CameraPoseTimeline.Ease.values();
        return type < 2 || type - 1 >= eases.length ? CameraPoseTimeline.Ease.LINEAR : eases[type - 1];
    }

    private static CameraPose.Vector readVector(final ByteBuf buffer) {
        return new CameraPose.Vector(buffer.readFloatLE(), buffer.readFloatLE(), buffer.readFloatLE());
    }

    private static Requests requests(final UserConnection user) {
        Requests requests = user.get(Requests.class);
        if (requests == null) {
            requests = new Requests();
            user.put(requests);
        }
        return requests;
    }

    /**
     * The sequence of the next camera request and the request last sent.
     */
    static final class Requests implements StorableObject {
        private long next;
        private CameraPositionState current;
    }

}
