package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.util.Map;

import net.draberia.viabedrock.api.model.CommandMinecartEdit;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Turns Java command minecart edits into Bedrock CommandBlockUpdate packets, which address the
 * minecart by its runtime id.
 */
public final class CommandMinecartPackets {

    /**
     * Upper bound the written tick delay is clamped to.
     */
    static final int MAX_TICK_DELAY = 99999;

    public static void register(final BedrockProtocol protocol) {
        protocol.registerServerbound(ServerboundPackets26_3.SET_COMMAND_MINECART, ServerboundBedrockPackets.COMMAND_BLOCK_UPDATE, wrapper -> {
            final int javaEntityId = wrapper.read(Types.VAR_INT);
            final String command = wrapper.read(Types.STRING);
            final boolean trackOutput = wrapper.read(Types.BOOLEAN);

            final EntityTracker entityTracker = wrapper.user().get(EntityTracker.class);
            final Entity minecart = entityTracker.getEntityByJid(javaEntityId);
            // Unknown ids and entities that aren't command block minecarts are dropped, because no
            // runtime id can be sent for them.
            if (minecart == null || !minecart.javaType().is(EntityTypes26_3.COMMAND_BLOCK_MINECART)) {
                wrapper.cancel();
                return;
            }

            // The Java packet has no tick delay or execute-on-first-tick field, so the values in
            // the minecart's current entity data are sent again unchanged.
            writeUpdate(wrapper, minecart.runtimeId(), command, trackOutput, tickDelay(minecart.entityData()), executeOnFirstTick(minecart.entityData()), minecart.entityData());
        });
    }

    /**
     * Sends a native minecart-editor edit straight to the server.
     *
     * @param user The Java user connection
     * @param edit The edit
     */
    public static void handleNativeEdit(final UserConnection user, final CommandMinecartEdit edit) {
        final EntityTracker entityTracker = user.get(EntityTracker.class);
        final Entity minecart = entityTracker.getEntityByJid(edit.javaEntityId());
        // Same check as the packet handler. Nothing is sent for an unknown or non-command-block
        // minecart.
        if (minecart == null || !minecart.javaType().is(EntityTypes26_3.COMMAND_BLOCK_MINECART)) {
            return;
        }

        final PacketWrapper updatePacket = PacketWrapper.create(ServerboundBedrockPackets.COMMAND_BLOCK_UPDATE, user);
        writeUpdate(updatePacket, minecart.runtimeId(), edit.command(), edit.trackOutput(), edit.tickDelay(), edit.executeOnFirstTick(), minecart.entityData());
        updatePacket.sendToServer(BedrockProtocol.class);
    }

    /**
     * Writes a non-block-entity CommandBlockUpdate whose remaining fields are taken from the minecart's current state.
     *
     * <pre>{@code
     * CommandBlockUpdate {
     *     bool blockEntity = false
     *     varuint64 minecartRuntimeId
     *     string command
     *     string lastOutput
     *     string name
     *     string filteredName
     *     bool trackOutput
     *     s32le tickDelay
     *     bool executeOnFirstTick
     * }
     * }</pre>
     *
     * @param wrapper         The packet wrapper to write into
     * @param minecartId      The minecart entity runtime id
     * @param command         The command to store
     * @param trackOutput     Whether the command block tracks its output
     * @param tickDelay       The tick delay between command executions
     * @param executeOnFirst  Whether the command is executed on the first tick
     * @param currentMetaData The current entity data the non-edited fields are taken from
     */
    static void writeUpdate(final PacketWrapper wrapper, final long minecartId, final String command, final boolean trackOutput, final int tickDelay, final boolean executeOnFirst, final Map<ActorDataIds, EntityData> currentMetaData) {
        // false selects the minecart form, so the runtime id comes next instead of block entity
        // fields.
        wrapper.write(Types.BOOLEAN, false);
        wrapper.write(BedrockTypes.UNSIGNED_VAR_LONG, minecartId);
        wrapper.write(BedrockTypes.STRING, command);
        wrapper.write(BedrockTypes.STRING, stringValue(currentMetaData, ActorDataIds.LAST_COMMAND_OUTPUT));
        wrapper.write(BedrockTypes.STRING, stringValue(currentMetaData, ActorDataIds.NAME));
        // filteredName is always sent empty.
        wrapper.write(BedrockTypes.STRING, ""); // filteredName
        wrapper.write(Types.BOOLEAN, trackOutput);
        // Out-of-range delays are pinned, e.g. -5 becomes 0 and 150000 becomes 99999.
        wrapper.write(BedrockTypes.INT_LE, Math.clamp(tickDelay, 0, MAX_TICK_DELAY));
        wrapper.write(Types.BOOLEAN, executeOnFirst);
    }

    public static int tickDelay(final Map<ActorDataIds, EntityData> metaData) {
        return numberValue(metaData, ActorDataIds.COMMAND_BLOCK_TICK_DELAY);
    }

    public static boolean executeOnFirstTick(final Map<ActorDataIds, EntityData> metaData) {
        // Any non-zero number counts as true. Missing or non-numeric data reads as 0, so it gives
        // false.
        return numberValue(metaData, ActorDataIds.COMMAND_BLOCK_EXECUTE_ON_FIRST_TICK) != 0;
    }

    public static boolean trackOutput(final Map<ActorDataIds, EntityData> metaData) {
        final EntityData entityData = metaData.get(ActorDataIds.TRACK_COMMAND_OUTPUT);
        // Unlike the other flags, this one is true when the data is missing or not a number. Only
        // an explicit 0 turns tracking off.
        return entityData == null || !(entityData.value() instanceof final Number number) || number.intValue() != 0;
    }

    private static String stringValue(final Map<ActorDataIds, EntityData> metaData, final ActorDataIds key) {
        final EntityData entityData = metaData.get(key);
        // A missing or non-string value becomes "", so the packet always gets a string.
        return entityData != null && entityData.value() instanceof final String string ? string : "";
    }

    private static int numberValue(final Map<ActorDataIds, EntityData> metaData, final ActorDataIds key) {
        final EntityData entityData = metaData.get(key);
        // A missing or non-numeric value becomes 0. Wider numbers are cut down by intValue().
        return entityData != null && entityData.value() instanceof final Number number ? number.intValue() : 0;
    }

    private CommandMinecartPackets() {
    }

}
