/*
 * Turns entity positions into Java tracked-waypoint packets, showing only entities that the
 * Bedrock locator bar lists as visible. `update` and `remove` change the stored block positions,
 * and `refresh` compares the result with what the client was last sent to choose track, update or
 * untrack. Locator updates are applied only after `markJoined`. When they change locator state,
 * every known entity is refreshed; otherwise only the first one sends a snapshot. Output goes
 * through the `Output` interface, which the package-private constructor lets tests or other sinks
 * replace.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.model.LocatorBarSnapshot;
import net.draberia.viabedrock.api.model.LocatorBarWaypoint;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.model.LocatorBarState;
import net.draberia.viabedrock.protocol.model.LocatorBarUpdate;
import net.draberia.viabedrock.protocol.model.Position3f;

/// Per-connection state for entity waypoints and the Bedrock locator bar.
/// Translates waypoint changes to Java's integer waypoint operations.
public final class PlayerWaypointTracker extends StoredObject {
	/**
	 * Operation ids written as the packet's leading var int.
	 */
	private static final int TRACK = 0;
	private static final int UNTRACK = 1;
	private static final int UPDATE = 2;

	/**
	 * Waypoint data kinds: `EMPTY` writes no coordinates, `VEC3I` is followed by three var ints.
	 */
	private static final int EMPTY = 0;
	private static final int VEC3I = 1;

	private final Output output;
	/**
	 * Last reported block position and Bedrock unique id for each entity, whether or not it is
	 * shown.
	 */
	private final Map<UUID, Location> locations = new HashMap<>();
	/**
	 * Positions the client currently has, used to pick track, update or untrack and to skip
	 * unchanged positions.
	 */
	private final Map<UUID, BlockPosition> shown = new HashMap<>();
	private final LocatorBarState locator = new LocatorBarState();
	private boolean joined;
	/**
	 * Only set inside `applyLocatorUpdates` after joining, so snapshots are withheld until a
	 * locator update arrives post-join.
	 */
	private boolean locatorReceived;

	public PlayerWaypointTracker(final UserConnection user) {
		this(user, new PacketOutput(user));
	}

	PlayerWaypointTracker(final UserConnection user, final Output output) {
		super(user);
		this.output = output;
	}

	/// Applies locator bar updates. Refreshes all waypoints if the locator state reports a change, otherwise sends the first snapshot.
	public void applyLocatorUpdates(final LocatorBarUpdate[] updates) {
		// Updates arriving before join are dropped, not queued, so the locator state does not
		// reflect them.
		if (!this.joined) return;
		final boolean first = !this.locatorReceived;
		this.locatorReceived = true;
		if (this.locator.apply(updates, this::sendSnapshot)) {
			for (final UUID uuid : this.locations.keySet()) refresh(uuid);
		} else if (first) {
			sendSnapshot();
		}
	}

	public LocatorBarSnapshot snapshot() {
		return new LocatorBarSnapshot(this.locator.waypoints());
	}

	/// Enables sending and sends the current snapshot once a locator has been received.
	public void markJoined() {
		this.joined = true;
		sendSnapshot();
	}

	public void sendSnapshot() {
		sendSnapshot(snapshot());
	}

	private void sendSnapshot(final LocatorBarSnapshot snapshot) {
		if (this.joined && this.locatorReceived) this.output.snapshot(snapshot);
	}

	/// Records an entity's block position and refreshes its waypoint.
	public void update(final UUID uuid, final long uniqueId, final Position3f position) {
		// Coordinates are floored, not truncated. For example, x = -0.5 becomes -1 and 3.9 becomes
		// 3, so small moves within a block cause no packet.
		this.locations.put(uuid, new Location(uniqueId, new BlockPosition(
			(int) Math.floor(position.x()), (int) Math.floor(position.y()), (int) Math.floor(position.z())
		)));
		refresh(uuid);
	}

	public void remove(final UUID uuid) {
		this.locations.remove(uuid);
		refresh(uuid);
	}

	/// Removes every location, untracking any waypoint that is currently shown.
	public void clear() {
		// Keys are copied first because `remove` modifies the map during iteration.
		for (final UUID uuid : this.locations.keySet().toArray(new UUID[0])) remove(uuid);
	}

	private void refresh(final UUID uuid) {
		final Location location = this.locations.get(uuid);
		// A known entity whose unique id has no visible locator waypoint is treated like a removed
		// one.
		final BlockPosition position = location == null || !hasVisibleGroup(location.uniqueId())
			? null
			: location.position();
		if (position == null) {
			if (this.shown.remove(uuid) != null) this.output.waypoint(UNTRACK, uuid, null);
			return;
		}
		final BlockPosition previous = this.shown.put(uuid, position);
		// The first showing sends track, a new block sends update, and the same block sends
		// nothing.
		if (!position.equals(previous)) this.output.waypoint(previous == null ? TRACK : UPDATE, uuid, position);
	}

	private boolean hasVisibleGroup(final long uniqueId) {
		// Linear scan over all locator waypoints, done for each refreshed entity.
		for (final LocatorBarWaypoint waypoint : this.locator.waypoints().values()) {
			if (waypoint.visible() && waypoint.actorUniqueId() != null && waypoint.actorUniqueId().longValue() == uniqueId) return true;
		}
		return false;
	}

	/// Writes one Java tracked waypoint packet identified by UUID with the default style.
	static void writeWaypoint(final PacketWrapper wrapper, final int operation, final UUID uuid, final BlockPosition position) {
		wrapper.write(Types.VAR_INT, operation);
		wrapper.write(Types.BOOLEAN, true);
		wrapper.write(Types.UUID, uuid);
		wrapper.write(Types.STRING, "minecraft:default");
		wrapper.write(Types.BOOLEAN, false);
		// Untrack passes a null position, so only the empty marker is written with no coordinates.
		wrapper.write(Types.VAR_INT, position == null ? EMPTY : VEC3I);
		if (position != null) {
			wrapper.write(Types.VAR_INT, position.x());
			wrapper.write(Types.VAR_INT, position.y());
			wrapper.write(Types.VAR_INT, position.z());
		}
	}

	interface Output {
		void waypoint(int operation, UUID uuid, BlockPosition position);
		void snapshot(LocatorBarSnapshot snapshot);
	}

	private record Location(long uniqueId, BlockPosition position) {
	}

	private record PacketOutput(UserConnection user) implements Output {
		@Override
		public void waypoint(final int operation, final UUID uuid, final BlockPosition position) {
			final PacketWrapper waypoint = PacketWrapper.create(ClientboundPackets26_3.TRACKED_WAYPOINT, this.user);
			writeWaypoint(waypoint, operation, uuid, position);
			waypoint.send(BedrockProtocol.class);
		}

		@Override
		public void snapshot(final LocatorBarSnapshot snapshot) {
			// The locator bar payload is dropped outside PLAY or when the client has not
			// registered the channel.
			if (this.user.getProtocolInfo().getServerState() != State.PLAY || !this.user.get(ChannelStorage.class).hasChannel("viabedrock:locator_bar_v1")) return;
			final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user);
			packet.write(Types.STRING, "viabedrock:locator_bar_v1");
			packet.write(LocatorBarSnapshot.TYPE, snapshot);
			packet.send(BedrockProtocol.class);
		}
	}
}
