/*
 * Carries the whole locator bar as one versioned message. It starts with a version var int that
 * must be 1 and a waypoint count. Each waypoint then has its group UUID and its fields, and the
 * position and the actor id each come after a presence flag. read checks the count against the
 * readable bytes and rejects duplicate groups and trailing bytes. It keeps the waypoints in wire
 * order.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * Every locator bar waypoint by its group id, copied so later changes to the source map don't
 * reach a snapshot already handed out.
 */
public record LocatorBarSnapshot(Map<UUID, LocatorBarWaypoint> waypoints) {

    public static final String CHANNEL = "viabedrock:locator_bar_v1";

    public static final Type<LocatorBarSnapshot> TYPE = new Type<>(LocatorBarSnapshot.class) {
        @Override
        public LocatorBarSnapshot read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1) throw new IllegalArgumentException("Unsupported locator bar snapshot");
            final int count = Types.VAR_INT.readPrimitive(buffer);
            // Every waypoint takes more than 16 bytes, which bounds the count by what is readable.
            if (count < 0 || count > buffer.readableBytes() / 16) throw new IllegalArgumentException("Invalid locator bar waypoint count");
            // A LinkedHashMap keeps the wire order, which write reproduces when it iterates the
            // snapshot.
            final Map<UUID, LocatorBarWaypoint> waypoints = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) {
                final UUID group = Types.UUID.read(buffer);
                final boolean visible = buffer.readBoolean();
                // The flag tells whether three floats follow. When it is false the position is
                // null, as for a waypoint the server has not placed yet.
                final LocatorBarWaypoint.WorldPosition position = buffer.readBoolean()
                    ? new LocatorBarWaypoint.WorldPosition(new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()))
                    : null;
                final String texture = Types.STRING.read(buffer);
                final LocatorBarWaypoint.IconSize size = new LocatorBarWaypoint.IconSize(buffer.readFloat(), buffer.readFloat());
                final int color = buffer.readInt();
                final boolean authority = buffer.readBoolean();
                // The Long is boxed so that an absent actor is null. A present id is a full 8-byte
                // long, not a var long.
                final Long actor = buffer.readBoolean() ? buffer.readLong() : null;
                // put returns the earlier waypoint when a group repeats, and that fails the whole
                // snapshot instead of keeping the later entry.
                if (waypoints.put(group, new LocatorBarWaypoint(visible, position, texture, size, color, authority, actor)) != null) {
                    throw new IllegalArgumentException("Duplicate locator bar waypoint");
                }
            }
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected locator bar fields");
            return new LocatorBarSnapshot(waypoints);
        }

        @Override
        public void write(final ByteBuf buffer, final LocatorBarSnapshot value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, value.waypoints.size());
            for (final Map.Entry<UUID, LocatorBarWaypoint> entry : value.waypoints.entrySet()) {
                final LocatorBarWaypoint waypoint = entry.getValue();
                Types.UUID.write(buffer, entry.getKey());
                buffer.writeBoolean(waypoint.visible());
                // Each presence flag is written before its optional field so read knows whether to
                // consume it. This order must match read field for field.
                buffer.writeBoolean(waypoint.position() != null);
                if (waypoint.position() != null) {
                    final Position3f position = waypoint.position().position();
                    buffer.writeFloat(position.x()).writeFloat(position.y()).writeFloat(position.z());
                }
                Types.STRING.write(buffer, waypoint.texture());
                buffer.writeFloat(waypoint.size().width()).writeFloat(waypoint.size().height());
                buffer.writeInt(waypoint.color());
                buffer.writeBoolean(waypoint.clientPositionAuthority());
                buffer.writeBoolean(waypoint.actorUniqueId() != null);
                // writeLong unboxes the Long, which happens only after the null check.
                if (waypoint.actorUniqueId() != null) buffer.writeLong(waypoint.actorUniqueId());
            }
        }
    };

    public LocatorBarSnapshot {
        // The copy detaches the snapshot from the caller's map while keeping insertion order, and
        // the wrapper blocks changes through the record.
        waypoints = Collections.unmodifiableMap(new LinkedHashMap<>(waypoints));
    }
}
