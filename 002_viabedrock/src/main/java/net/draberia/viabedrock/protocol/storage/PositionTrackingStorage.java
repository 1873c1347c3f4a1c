/*
 * Resolves Bedrock position-tracking handles into lodestone targets for Java items. The first
 * `tracker` call for a handle caches a pending record and sends one query to the server. Server
 * broadcasts for handles already cached then replace that record with a parsed position or an
 * invalid marker. Until a valid record arrives, the returned tracker has no target.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.GlobalBlockPosition;
import com.viaversion.viaversion.api.minecraft.item.data.LodestoneTracker;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;

import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.PositionTrackingDBClientRequestPacketPayload_Action;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.PositionTrackingDBServerBroadcastPacketPayload_Action;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class PositionTrackingStorage extends StoredObject {
	public static final String TRACKING_HANDLE_TAG = "trackingHandle";

	/**
	 * Broadcast data whose `version` byte differs from this value is ignored, and the previous
	 * record is kept.
	 */
	private static final int RECORD_VERSION = 1;
	private static final int STATUS_VALID = 0;

	private final Map<Integer, Record> records = new HashMap<>();
	/**
	 * Receives each newly seen handle id; by default it sends a query packet to the server.
	 */
	private final IntConsumer requests;

	public PositionTrackingStorage(final UserConnection user) {
		this(user, id -> sendQuery(user, id));
	}

	PositionTrackingStorage(final UserConnection user, final IntConsumer requests) {
		super(user);
		this.requests = requests;
	}

	public static Integer trackingHandle(final CompoundTag itemTag) {
		// Returns null when the tag is missing or is not an `IntTag`, for example a long or string
		// handle.
		return itemTag != null && itemTag.get(TRACKING_HANDLE_TAG) instanceof final IntTag handle ? handle.asInt() : null;
	}

	public LodestoneTracker tracker(final int id) {
		Record record = this.records.get(id);
		if (record == null) {
			record = Record.PENDING;
			this.records.put(id, record);
			// Only the first lookup of an id sends a query; later lookups reuse the cached record,
			// including a pending one.
			this.requests.accept(id);
		}
		return new LodestoneTracker(record.target(), true);
	}

	public boolean handleBroadcast(final int action, final int id, final CompoundTag data) {
		final Record previous = this.records.get(id);
		// Broadcasts for handles never looked up are ignored and report no change.
		if (previous == null) return false;
		final PositionTrackingDBServerBroadcastPacketPayload_Action type = PositionTrackingDBServerBroadcastPacketPayload_Action.getByValue(action);
		final Record next;
		if (type == PositionTrackingDBServerBroadcastPacketPayload_Action.Update) {
			next = Record.fromTag(data, previous);
		} else if (type == PositionTrackingDBServerBroadcastPacketPayload_Action.Destroy || type == PositionTrackingDBServerBroadcastPacketPayload_Action.NotFound) {
			next = Record.INVALID;
		} else {
			return false;
		}
		this.records.put(id, next);
		// Pending and invalid records are equal as records, so a Destroy or NotFound for a
		// still-pending handle returns false.
		return !next.equals(previous);
	}

	private static void sendQuery(final UserConnection user, final int id) {
		final PacketWrapper request = PacketWrapper.create(ServerboundBedrockPackets.POSITION_TRACKING_DB_CLIENT_REQUEST, user);
		request.write(Types.BYTE, (byte) PositionTrackingDBClientRequestPacketPayload_Action.Query.getValue());
		request.write(BedrockTypes.VAR_INT, id);
		request.scheduleSendToServer(BedrockProtocol.class);
	}

	/**
	 * Valid records carry the position; invalid ones return a null target, so the lodestone
	 * tracker shows no target.
	 */
	private record Record(boolean valid, GlobalBlockPosition position) {
		private static final Record PENDING = new Record(false, null);
		private static final Record INVALID = new Record(false, null);

		GlobalBlockPosition target() {
			return this.valid ? this.position : null;
		}

		static Record fromTag(final CompoundTag data, final Record previous) {
			if (data == null || !(data.get("version") instanceof final NumberTag version) || version.asByte() != RECORD_VERSION) {
				return previous;
			}
			final int[] position = new int[3];
			if (data.get("pos") instanceof final ListTag<?> list) {
				// Reads at most three entries; missing or non-int entries stay 0. For example, pos
				// [10, 64] gives (10, 64, 0).
				for (int i = 0; i < Math.min(3, list.size()); i++) {
					final Tag entry = list.get(i);
					if (entry instanceof final IntTag value) position[i] = value.asInt();
				}
			}
			// A missing `dim` defaults to 0 and a missing `status` counts as valid. An unknown
			// dimension id or any non-valid status makes the record invalid.
			final int dimensionId = data.get("dim") instanceof final NumberTag dim ? dim.asInt() : 0;
			final int status = data.get("status") instanceof final NumberTag value ? value.asByte() : STATUS_VALID;
			final Dimension dimension = Dimension.getByValue(dimensionId);
			if (status != STATUS_VALID || dimension == null) return INVALID;
			return new Record(true, new GlobalBlockPosition(dimension.getKey(), position[0], position[1], position[2]));
		}
	}
}
