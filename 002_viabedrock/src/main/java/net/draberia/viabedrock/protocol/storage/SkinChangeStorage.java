/*
 * Runs one skin change per connection, from the client's fragments to the Bedrock server and back.
 * accept reassembles the fragments of a request and sends the finished skin to the server as a
 * player skin packet. The request then waits until confirm sees the server report the same
 * appearance and geometry for that player, or until a timer fails it. Every state change goes
 * through run onto the channel's event loop, so the fields are only touched from that thread.
 * refreshCapability adds or removes the storage to match enabled, and finish resets the state and
 * reports the outcome of the request that was in flight.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParseException;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;
import com.viaversion.viaversion.libs.gson.stream.JsonReader;
import com.viaversion.viaversion.libs.gson.stream.JsonToken;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.util.Pair;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.draberia.viabedrock.api.model.NativeSkinAssembler;
import net.draberia.viabedrock.api.model.NativeSkinChange;
import net.draberia.viabedrock.api.model.NativeSkinFragment;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class SkinChangeStorage extends StoredObject {
    private final NativeSkinAssembler assembler = new NativeSkinAssembler();
    private final BiConsumer<UUID, SkinData> sendSkin;
    private final Consumer<NativeSkinChange.Result> sendResult;
    private UUID request;
    private UUID player;
    private byte[] appearanceHash;
    private JsonElement geometry;

    private ScheduledFuture<?> timeout;

    /**
     * Wires the real outputs. A skin goes to the server as a PLAYER_SKIN packet holding the player
     * UUID, the skin and two empty strings. A result goes to the Java client on the
     * skin_change_result_v1 custom payload channel.
     */
    public SkinChangeStorage(final UserConnection user) {
        this(
            user,
            (player, skin) -> {
                final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.PLAYER_SKIN, user);
                packet.write(BedrockTypes.UUID, player);
                packet.write(BedrockTypes.SKIN, skin);
                packet.write(BedrockTypes.STRING, "");
                packet.write(BedrockTypes.STRING, "");
                packet.sendToServer(BedrockProtocol.class);
            },
            result -> {
                final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
                packet.write(Types.STRING, "viabedrock:skin_change_result_v1");
                packet.write(NativeSkinChange.Result.TYPE, result);
                packet.send(BedrockProtocol.class);
            }
        );
    }

    /**
     * Takes both outputs as callbacks, so the rest of the class reaches the network only through
     * sendSkin and sendResult.
     */
    SkinChangeStorage(final UserConnection user, final BiConsumer<UUID, SkinData> sendSkin, final Consumer<NativeSkinChange.Result> sendResult) {
        super(user);
        this.sendSkin = sendSkin;
        this.sendResult = sendResult;
    }

    public static void refreshCapability(final UserConnection user) {
        run(user, () -> {
            final boolean enabled = enabled(user);
            // Does nothing when presence already matches, so repeated refreshes do not repeat the
            // register or unregister message.
            if (enabled == user.has(SkinChangeStorage.class)) {
                return;
            }

            if (enabled) {
                user.put(new SkinChangeStorage(user));
            } else {
                user.remove(SkinChangeStorage.class);
            }
            // Outside PLAY, enabled is false, so an existing storage is removed silently without
            // any payload to the client.
            if (user.getProtocolInfo().getClientState() == State.PLAY) {
                final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
                packet.write(Types.STRING, enabled ? "minecraft:register" : "minecraft:unregister");
                packet.write(Types.REMAINING_BYTES, "viabedrock:skin_change_v1".getBytes(StandardCharsets.UTF_8));
                packet.send(BedrockProtocol.class);
            }
        });
    }

    /**
     * Both the skin channel and the result channel must be registered, and the client must be in
     * PLAY.
     */
    public static boolean enabled(final UserConnection user) {
        final ChannelStorage channels = user.get(ChannelStorage.class);
        return user.getProtocolInfo().getClientState() == State.PLAY
            && channels.hasChannel("viabedrock:player_skin")
            && channels.hasChannel("viabedrock:skin_change_result_v1");
    }

    /**
     * Callers may be on any thread; the work is queued onto the event loop.
     */
    public void accept(final NativeSkinChange fragment) {
        run(this.user(), () -> this.acceptOnLoop(fragment));
    }

    private void acceptOnLoop(final NativeSkinChange fragment) {
        // A replaced or disabled instance, or one on a closed channel, drops the fragment without
        // sending a result.
        if (!this.current()) return;

        // Offset 0 starts a request. finish reports failure for any earlier request that is still
        // open, because request is only overwritten after that call.
        if (fragment.offset() == 0) {
            // A new request cancels any request still in flight.
            this.finish(false);
            this.request = fragment.request();
            this.player = this.localPlayer();
            // request is already set at this point, so this finish sends a failure result for the
            // new request id.
            if (this.player == null) {
                this.finish(false);
                return;
            }
        } else if (!fragment.request().equals(this.request)) {
            this.sendResult.accept(new NativeSkinChange.Result(fragment.request(), false));
            return;
        }
        // Only continuation fragments can get here, because an offset-0 fragment already cleared
        // the hash through finish. Any data after the full skin was sent fails the request.
        if (this.appearanceHash != null) {
            // A full skin was already sent and is still awaiting confirmation.
            this.finish(false);
            return;
        }

        try {
            // The assembler returns null until all totalLength bytes have arrived. Each fragment
            // is stamped with the player captured at offset 0.
            final SkinData skin = this.assembler.accept(new NativeSkinFragment(this.player, true, fragment.request(), fragment.totalLength(), fragment.offset(), fragment.data()));
            if (skin == null) {
                // Every partial fragment resets a 30 second window, so the deadline counts from
                // the latest fragment.
                this.armTimeout(30);
                return;
            }

            // The local player is looked up again. If it no longer matches the player from offset
            // 0, the request fails and no skin is sent.
            if (this.player.equals(this.localPlayer())) {
                // Geometry is parsed and the hash is taken before sending, so a parse failure
                // throws into the catch below and nothing is sent. The state is set first so that
                // a later confirm can match it.
                this.geometry = geometry(skin.geometryData());
                this.appearanceHash = appearanceHash(skin);
                this.armTimeout(10);
                this.sendSkin.accept(this.player, skin);
            } else {
                this.finish(false);
            }
        } catch (final RuntimeException malformedOrSendFailure) {
            this.finish(false);
        }
    }

    /**
     * finish(true) runs only if a skin is awaiting confirmation for this exact player and its
     * appearance hash and geometry both match. Any other report does nothing, and the 10 second
     * timer stays the only other way out.
     */
    public void confirm(final UUID player, final SkinData skin) {
        run(this.user(), () -> {
            try {
                if (this.current()
                    && this.appearanceHash != null
                    && player.equals(this.player)
                    && MessageDigest.isEqual(this.appearanceHash, appearanceHash(skin))
                    && sameGeometry(this.geometry, geometry(skin.geometryData()))) {
                    this.finish(true);
                }
            } catch (final JsonParseException | IllegalArgumentException ignored) {
                // Invalid geometry from the server never counts as a match.
            }
        });
    }

    /**
     * Gives the UUID that the player list holds for the client player's unique id. It is null if a
     * tracker is missing, the player has not spawned yet, or no list entry exists.
     */
    private UUID localPlayer() {
        final EntityTracker entities = this.user().get(EntityTracker.class);
        final PlayerListStorage players = this.user().get(PlayerListStorage.class);
        if (entities == null || entities.getClientPlayer() == null || !entities.getClientPlayer().isInitiallySpawned() || players == null) {
            return null;
        }
        final Pair<UUID, String> entry = players.getPlayer(entities.getClientPlayer().uniqueId());
        return entry == null ? null : entry.key();
    }

    /**
     * Two skins that differ only in the two emptied fields give the same SHA-256 digest of
     * NativeSkinFragment.encode.
     */
    private static byte[] appearanceHash(final SkinData skin) {
        // Geometry is compared separately, so it is hashed as empty together with the field before the profile hash.
        final SkinData appearance = new SkinData(skin.skinId(), skin.skinResourcePatch(), skin.skinData(), skin.animations(), skin.capeData(),
            "", skin.geometryDataEngineVersion(), skin.animationData(), skin.premium(), skin.persona(), skin.capeOnClassic(),
            skin.primaryUser(), skin.capeId(), skin.fullSkinId(), skin.armSize(), skin.skinColor(), skin.personaPieces(),
            skin.tintColors(), skin.overridingPlayerAppearance(), "", skin.profileHash()
        );
        try {
            return MessageDigest.getInstance("SHA-256").digest(NativeSkinFragment.encode(appearance));
        } catch (final NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch cannot be reached.
            throw new AssertionError(impossible);
        }
    }

    /**
     * Compares geometry by structure. Objects need the same key set in any order, and arrays need
     * the same length and order. Numbers are compared as doubles with a relative tolerance.
     * Strings, booleans, nulls and mixed kinds fall back to equals, so the string "1" never
     * matches the number 1.
     */
    static boolean sameGeometry(final JsonElement expected, final JsonElement actual) {
        if (expected.isJsonObject() && actual.isJsonObject()) {
            final JsonObject left = expected.getAsJsonObject();
            final JsonObject right = actual.getAsJsonObject();
            if (!left.keySet().equals(right.keySet())) return false;
            for (final String key : left.keySet()) {
                if (!sameGeometry(left.get(key), right.get(key))) return false;
            }
            return true;
        }
        if (expected.isJsonArray() && actual.isJsonArray()) {
            final JsonArray left = expected.getAsJsonArray();
            final JsonArray right = actual.getAsJsonArray();
            if (left.size() != right.size()) return false;
            for (int index = 0; index < left.size(); index++) {
                if (!sameGeometry(left.get(index), right.get(index))) return false;
            }
            return true;
        }
        if (expected.isJsonPrimitive() && actual.isJsonPrimitive()
            && expected.getAsJsonPrimitive().isNumber()
            && actual.getAsJsonPrimitive().isNumber()) {
            final double left = expected.getAsDouble();
            final double right = actual.getAsDouble();
            // The tolerance scales with the larger value. For 1.0 against 1.0000000000001 the
            // difference 1e-13 is within 1e-12, so they match. For 0 against 1e-300 the bound is
            // 1e-312, so they do not; zero only matches zero.
            return left == right || Math.abs(left - right) <= 1.0e-12d * Math.max(Math.abs(left), Math.abs(right));
        }
        return expected.equals(actual);
    }

    /**
     * Empty geometry becomes an empty string primitive, so it only matches other empty geometry.
     * Input nested deeper than 128 levels fails to parse.
     */
    private static JsonElement geometry(final String data) {
        if (data.isEmpty()) return new JsonPrimitive("");
        try (final JsonReader reader = new JsonReader(new StringReader(data))) {
            reader.setNestingLimit(128);
            final JsonElement geometry = JsonParser.parseReader(reader);
            // Content after the first JSON value is rejected instead of being ignored.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IllegalArgumentException("Unexpected skin geometry fields");
            }
            return geometry;
        } catch (final IOException malformed) {
            throw new IllegalArgumentException("Invalid skin geometry", malformed);
        }
    }

    /**
     * Cancelling first keeps at most one timer pending. When the timer fires it runs finish(false)
     * on the event loop, and finish cancels it once the request ends in any other way.
     */
    private void armTimeout(final int seconds) {
        if (this.timeout != null) {
            this.timeout.cancel(false);
        }
        this.timeout = this.user().getChannel().eventLoop().schedule(() -> this.finish(false), seconds, TimeUnit.SECONDS);
    }

    /**
     * Checked again inside queued work, because state can change between queuing and running.
     */
    private boolean current() {
        return this.user().get(SkinChangeStorage.class) == this && enabled(this.user()) && this.user().getChannel().isActive();
    }

    /**
     * Clears every field and the assembler before reporting. A result is sent only if a request
     * was open and the client still has the result channel, so with no request open this is a
     * silent reset. It does not check current, so a removed storage still reports its open
     * request.
     */
    private void finish(final boolean confirmed) {
        final UUID completed = this.request;
        this.request = null;
        this.player = null;
        this.appearanceHash = null;
        this.geometry = null;
        this.assembler.clear();
        if (this.timeout != null) {
            this.timeout.cancel(false);
            this.timeout = null;
        }
        if (completed != null
            && this.user().getChannel().isActive()
            && this.user().get(ChannelStorage.class).hasChannel("viabedrock:skin_change_result_v1")) {
            this.sendResult.accept(new NativeSkinChange.Result(completed, confirmed));
        }
    }

    /**
     * Runs when the storage is removed from the connection, failing any open request.
     */
    public void onRemove() {
        run(this.user(), () -> this.finish(false));
    }

    /**
     * Runs inline on the event loop and queues otherwise, so queued work can run after other
     * events have already changed the state.
     */
    private static void run(final UserConnection user, final Runnable action) {
        if (user.getChannel().eventLoop().inEventLoop()) {
            action.run();
        } else {
            user.getChannel().eventLoop().execute(action);
        }
    }
}
