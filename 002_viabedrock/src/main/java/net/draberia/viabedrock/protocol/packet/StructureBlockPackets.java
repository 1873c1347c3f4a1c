/*
 * Translates structure-block editing between a Java client and a Bedrock server. A serverbound
 * Java edit is read into a JavaStructureEdit, merged into a copy of the Bedrock block entity tag
 * tracked by ChunkTracker, and rewritten as a Bedrock structure-block update. A scan also fills in
 * bounds found from nearby corner blocks, and a load also asks the server for the saved template.
 * Each template query is recorded by name and position in StructureTemplateQueries. The
 * clientbound template response looks those positions up and sends each matching Load block to the
 * Java client with the reported size.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.blockentity.BlockEntity;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.draberia.viabedrock.api.chunk.BedrockBlockEntity;
import net.draberia.viabedrock.api.chunk.BedrockChunk;
import net.draberia.viabedrock.api.model.StructureBlockSettings;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.StructureBlockType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.StructureTemplateRequestOperation;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.StructureTemplateResponseType;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.rewriter.BlockEntityRewriter;
import net.draberia.viabedrock.protocol.rewriter.blockentity.StructureBlockBlockEntityRewriter;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.StructureTemplateQueries;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class StructureBlockPackets {

    // Horizontal radius in blocks searched for corner structure blocks.
    static final int DETECT_RADIUS = 80;
    /**
     * Java update-type codes; the serverbound handler cancels any packet whose type falls outside
     * UPDATE_DATA..SCAN_AREA.
     */
    private static final int UPDATE_DATA = 0;
    private static final int SAVE_AREA = 1;
    private static final int LOAD_AREA = 2;
    private static final int SCAN_AREA = 3;

    public static void register(final BedrockProtocol protocol) {
        protocol.registerServerbound(
            ServerboundPackets26_3.SET_STRUCTURE_BLOCK,
            ServerboundBedrockPackets.STRUCTURE_BLOCK_UPDATE,
            wrapper -> {
                final JavaStructureEdit edit = readJavaEdit(wrapper);
                final ChunkTracker chunks = wrapper.user().get(ChunkTracker.class);
                final BedrockBlockEntity stored = chunks.getBlockEntity(edit.position());
                // The Java edit can only be translated on top of a tracked Bedrock tag, so a
                // missing or non-structure block entity drops the packet instead of forwarding it
                // half-built.
                if (stored == null || !"StructureBlock".equals(stored.tag().getString("id")) || edit.updateType() < UPDATE_DATA || edit.updateType() > SCAN_AREA) {
                    wrapper.cancel();
                    return;
                }
                // Works on a merged copy, so the tracked tag itself is not modified by this
                // handler.
                final CompoundTag newTag = mergeJavaEdit(stored.tag(), edit);
                if (edit.updateType() == SCAN_AREA) {
                    // Scan only searches for corner blocks carrying the same structure name; when
                    // bounds are found they are written into newTag and sent to the Java client at
                    // once, before the Bedrock update is written, so the edit screen shows the
                    // detected area.
                    detectArea(edit.position(), newTag.getString("structureName", ""), nearbyStructureBlocks(chunks, edit.position()))
                        .ifPresent(area -> {
                            area.applyTo(newTag);
                            final BlockEntity detectedJava = BlockEntityRewriter.toJava(
                                wrapper.user(), chunks.getBlockState(edit.position()), new BedrockBlockEntity(edit.position(), newTag));
                            if (detectedJava != null && detectedJava.tag() != null) {
                                PacketFactory.sendJavaBlockEntityData(wrapper.user(), edit.position(), detectedJava);
                            }
                        });
                }
                // Load registers a template query so the size can be shown once the server
                // answers.
                if (edit.updateType() == LOAD_AREA) {
                    requestTemplateQuery(wrapper.user(), edit.position(), newTag);
                }
                final ClientPlayerEntity player = wrapper.user().get(EntityTracker.class).getClientPlayer();
                // The unique id of the client player goes out as the last editing player, or -1
                // when none is tracked; player previews are requested only for save and load.
                writeUpdate(wrapper, edit.position(), newTag, player != null ? player.uniqueId() : -1L,
                    edit.updateType() == SAVE_AREA || edit.updateType() == LOAD_AREA);
            }
        );

        protocol.registerClientbound(
            ClientboundBedrockPackets.STRUCTURE_TEMPLATE_DATA_RESPONSE,
            null,
            wrapper -> {
                // The response is consumed here and never reaches the Java client.
                wrapper.cancel();
                final String name = wrapper.read(BedrockTypes.STRING);
                final boolean success = wrapper.read(Types.BOOLEAN);
                // The template NBT is present only on success, so the read must be skipped
                // otherwise to keep the following fields aligned.
                final Tag result = success ? wrapper.read(BedrockTypes.NETWORK_TAG) : null;
                // Only Query responses are handled; any other response type is dropped after the
                // read.
                if (wrapper.read(Types.UNSIGNED_BYTE) != StructureTemplateResponseType.Query.getValue()) {
                    return;
                }
                final StructureTemplateQueries queries = StructureTemplateQueries.of(wrapper.user());
                // Null when the result is missing or malformed, in which case every position
                // returned for this name is skipped below.
                final int[] size = structureSize(result);
                final ChunkTracker chunks = wrapper.user().get(ChunkTracker.class);
                for (final BlockPosition position : queries.complete(name)) {
                    final BedrockBlockEntity stored = chunks.getBlockEntity(position);
                    // The block may have changed since the query was sent, so it must still be a
                    // Load-mode structure block with the same name.
                    if (size == null || stored == null || !"StructureBlock".equals(stored.tag().getString("id"))
                        || StructureBlockBlockEntityRewriter.intValue(stored.tag(), "data", -1) != StructureBlockType.Load.getValue()
                        || !name.equals(stored.tag().getString("structureName", ""))) {
                        continue;
                    }
                    // The size is added to a copy, so the tracked tag keeps its own values and
                    // only the Java view shows the template size.
                    final CompoundTag tag = stored.tag().copy();
                    tag.putInt("xStructureSize", size[0]);
                    tag.putInt("yStructureSize", size[1]);
                    tag.putInt("zStructureSize", size[2]);
                    final BlockEntity java = BlockEntityRewriter.toJava(wrapper.user(), chunks.getBlockState(position), new BedrockBlockEntity(position, tag));
                    if (java != null && java.tag() != null) {
                        PacketFactory.sendJavaBlockEntityData(wrapper.user(), position, java);
                    }
                }
            }
        );
    }

    /**
     * Applies settings sent natively by the Bedrock client directly to the tracked tag; positions
     * without a structure block are ignored.
     */
    public static void handleNativeSettings(final UserConnection user, final StructureBlockSettings settings) {
        final BedrockBlockEntity stored = user.get(ChunkTracker.class).getBlockEntity(settings.position());
        if (stored != null && "StructureBlock".equals(stored.tag().getString("id"))) {
            settings.applyTo(stored.tag());
        }
    }

    /**
     * For a Load-mode block a template query is sent first; the Bedrock container with this id is
     * then closed in every case.
     */
    static void handleEditorOpen(final UserConnection user, final byte containerId, final BedrockBlockEntity stored) {
        if (stored != null && "StructureBlock".equals(stored.tag().getString("id"))
            && StructureBlockBlockEntityRewriter.intValue(stored.tag(), "data", -1) == StructureBlockType.Load.getValue()) {
            requestTemplateQuery(user, stored.position(), stored.tag());
        }
        PacketFactory.sendBedrockContainerClose(user, containerId, ContainerType.NONE);
    }

    /**
     * A blank name registers nothing and sends nothing. The position is recorded before the
     * request goes out, so the response handler can find it by name.
     */
    static void requestTemplateQuery(final UserConnection user, final BlockPosition position, final CompoundTag tag) {
        final String name = tag.getString("structureName", "");
        if (name.isEmpty()) {
            return;
        }
        StructureTemplateQueries.of(user).add(name, position);
        final PacketWrapper request = PacketWrapper.create(ServerboundBedrockPackets.STRUCTURE_TEMPLATE_DATA_REQUEST, user);
        writeTemplateRequest(request, position, tag, StructureTemplateRequestOperation.QuerySavedStructure);
        request.sendToServer(BedrockProtocol.class);
    }

    /**
     * Reads must follow the Java packet's field order. Offset and size arrive as signed bytes, and
     * of the flags only bit 0x1 (ignore entities) and bit 0x4 (show bounding box) are kept.
     */
    static JavaStructureEdit readJavaEdit(final PacketWrapper wrapper) {
        final BlockPosition position = wrapper.read(Types.BLOCK_POSITION1_14);
        final int updateType = wrapper.read(Types.VAR_INT);
        final int mode = wrapper.read(Types.VAR_INT);
        final String name = wrapper.read(Types.STRING);
        final BlockPosition offset = new BlockPosition(wrapper.read(Types.BYTE), wrapper.read(Types.BYTE), wrapper.read(Types.BYTE));
        final BlockPosition size = new BlockPosition(wrapper.read(Types.BYTE), wrapper.read(Types.BYTE), wrapper.read(Types.BYTE));
        final int mirror = wrapper.read(Types.VAR_INT);
        final int rotation = wrapper.read(Types.VAR_INT);
        final String data = wrapper.read(Types.STRING);
        final float integrity = wrapper.read(Types.FLOAT);
        final long seed = wrapper.read(Types.VAR_LONG);
        final byte flags = wrapper.read(Types.BYTE);
        return new JavaStructureEdit(position, updateType, mode, name, offset, size, mirror, rotation, data,
            integrity, seed, (flags & 0x1) != 0, (flags & 0x4) != 0);
    }

    /**
     * For most fields the original Bedrock value is kept when the Java value equals what that
     * original would have converted to, and the converted Java value is used only when it differs.
     * This way an unchanged field survives the round trip even when the conversion loses detail;
     * rotation, data, ignoreEntities and showBoundingBox are always taken from the edit.
     */
    static CompoundTag mergeJavaEdit(final CompoundTag original, final JavaStructureEdit edit) {
        final CompoundTag tag = original.copy();
        final String originalName = original.getString("structureName", "");
        // Example: stored "house" and Java "minecraft:house" keeps "house"; Java "minecraft:barn"
        // or a stored name already containing ':' takes the Java name.
        tag.putString("structureName", originalName.contains(":") || !edit.name().equals("minecraft:" + originalName) ? edit.name() : originalName);
        tag.putString("dataField", edit.data());
        final int originalMode = StructureBlockBlockEntityRewriter.intValue(original, "data", StructureBlockType.Data.getValue());
        tag.putInt("data", edit.mode() == StructureBlockBlockEntityRewriter.javaMode(originalMode)
            ? originalMode : StructureBlockBlockEntityRewriter.bedrockMode(edit.mode()));
        final int originalMirror = StructureBlockBlockEntityRewriter.intValue(original, "mirror", 0);
        tag.putByte("mirror", (byte) (edit.mirror() == StructureBlockBlockEntityRewriter.javaMirror(originalMirror)
            ? originalMirror : Math.max(0, Math.min(2, edit.mirror()))));
        tag.putByte("rotation", (byte) StructureBlockBlockEntityRewriter.javaRotation(edit.rotation()));
        // Offsets are clamped to -48..48 and sizes to 0..48 when compared, see mergeAxes.
        mergeAxes(original, tag, "StructureOffset", edit.offset(), -48, 48);
        mergeAxes(original, tag, "StructureSize", edit.size(), 0, 48);

        // Bedrock stores integrity as 0..100 and Java as 0..1; original 75 with Java 0.75 keeps
        // 75, while Java 0.5 stores 50.0. A missing value counts as 100.
        final float originalIntegrity = original.get("integrity") instanceof NumberTag number ? number.asFloat() : 100.0f;
        tag.putFloat("integrity", edit.integrity() == originalIntegrity / 100.0f
            ? originalIntegrity : Math.max(0.0f, Math.min(1.0f, edit.integrity())) * 100.0f);
        final long originalSeed = original.get("seed") instanceof NumberTag number ? number.asLong() : 0L;
        // A changed seed keeps only its low 32 bits, since writeSettings sends it as an unsigned
        // 32-bit value; -1 becomes 4294967295.
        tag.putLong("seed", edit.seed() == originalSeed ? originalSeed : edit.seed() & 0xFFFF_FFFFL);
        tag.putByte("ignoreEntities", (byte) (edit.ignoreEntities() ? 1 : 0));
        tag.putByte("showBoundingBox", (byte) (edit.showBoundingBox() ? 1 : 0));
        return tag;
    }

    /**
     * Each axis compares the Java value with the original clamped to the range Java can hold.
     * Example: original xStructureSize 64 clamps to 48, so Java 48 keeps 64 and Java 30 stores 30.
     */
    private static void mergeAxes(final CompoundTag original, final CompoundTag tag, final String prefix, final BlockPosition javaPosition, final int min, final int max) {
        final int[] java = new int[]{javaPosition.x(), javaPosition.y(), javaPosition.z()};
        final String[] axes = new String[]{"x", "y", "z"};
        for (int i = 0; i < axes.length; i++) {
            final String key = axes[i] + prefix;
            final int originalValue = StructureBlockBlockEntityRewriter.intValue(original, key, 0);
            tag.putInt(key, java[i] == Math.max(min, Math.min(max, originalValue)) ? originalValue : java[i]);
        }
    }

    /**
     * Writes the Bedrock structure-block update fields in wire order; missing tag keys fall back
     * to empty strings, zero or Data mode.
     */
    static void writeUpdate(final PacketWrapper wrapper, final BlockPosition position, final CompoundTag tag, final long lastEditingPlayer, final boolean sendPlayerPreviews) {
        wrapper.write(BedrockTypes.BLOCK_POSITION, position);
        wrapper.write(BedrockTypes.STRING, tag.getString("structureName", ""));
        wrapper.write(Types.BOOLEAN, false);
        wrapper.write(BedrockTypes.STRING, tag.getString("dataField", ""));
        wrapper.write(Types.BOOLEAN, StructureBlockBlockEntityRewriter.intValue(tag, "includePlayers", 0) != 0);
        wrapper.write(Types.BOOLEAN, StructureBlockBlockEntityRewriter.intValue(tag, "showBoundingBox", 0) != 0);
        wrapper.write(BedrockTypes.VAR_INT, StructureBlockBlockEntityRewriter.intValue(tag, "data", StructureBlockType.Data.getValue()));
        writeSettings(wrapper, tag, lastEditingPlayer);
        wrapper.write(BedrockTypes.UNSIGNED_VAR_INT, StructureBlockBlockEntityRewriter.intValue(tag, "redstoneSaveMode", 0));
        wrapper.write(Types.BOOLEAN, sendPlayerPreviews);
        wrapper.write(Types.BOOLEAN, StructureBlockBlockEntityRewriter.intValue(tag, "viabedrock:waterlog", 0) != 0);
    }

    /**
     * Writes a template request for this block with -1 as the last editing player.
     */
    static void writeTemplateRequest(final PacketWrapper wrapper, final BlockPosition position, final CompoundTag tag, final StructureTemplateRequestOperation operation) {
        wrapper.write(BedrockTypes.STRING, tag.getString("structureName", ""));
        wrapper.write(BedrockTypes.BLOCK_POSITION, position);
        writeSettings(wrapper, tag, -1L);
        wrapper.write(Types.UNSIGNED_BYTE, (short) operation.getValue());
    }

    /**
     * Settings block shared by the update and the template request; the palette name is always
     * "default" and missing keys default to zero, except integrity which defaults to 100.
     */
    private static void writeSettings(final PacketWrapper wrapper, final CompoundTag tag, final long lastEditingPlayer) {
        final BlockPosition size = new BlockPosition(
            StructureBlockBlockEntityRewriter.intValue(tag, "xStructureSize", 0),
            StructureBlockBlockEntityRewriter.intValue(tag, "yStructureSize", 0),
            StructureBlockBlockEntityRewriter.intValue(tag, "zStructureSize", 0)
        );
        wrapper.write(BedrockTypes.STRING, "default");
        wrapper.write(Types.BOOLEAN, StructureBlockBlockEntityRewriter.intValue(tag, "ignoreEntities", 0) != 0);
        wrapper.write(Types.BOOLEAN, StructureBlockBlockEntityRewriter.intValue(tag, "removeBlocks", 0) != 0);
        wrapper.write(Types.BOOLEAN, true);
        wrapper.write(BedrockTypes.BLOCK_POSITION, size);
        wrapper.write(BedrockTypes.BLOCK_POSITION, new BlockPosition(
            StructureBlockBlockEntityRewriter.intValue(tag, "xStructureOffset", 0),
            StructureBlockBlockEntityRewriter.intValue(tag, "yStructureOffset", 0),
            StructureBlockBlockEntityRewriter.intValue(tag, "zStructureOffset", 0)
        ));
        wrapper.write(BedrockTypes.VAR_LONG, lastEditingPlayer);
        wrapper.write(Types.UNSIGNED_BYTE, (short) StructureBlockBlockEntityRewriter.intValue(tag, "rotation", 0));
        wrapper.write(Types.UNSIGNED_BYTE, (short) StructureBlockBlockEntityRewriter.intValue(tag, "mirror", 0));
        wrapper.write(Types.UNSIGNED_BYTE, (short) StructureBlockBlockEntityRewriter.intValue(tag, "animationMode", 0));
        wrapper.write(BedrockTypes.FLOAT_LE, tag.get("animationSeconds") instanceof NumberTag number ? number.asFloat() : 0.0f);
        wrapper.write(BedrockTypes.FLOAT_LE, tag.get("integrity") instanceof NumberTag number ? number.asFloat() : 100.0f);
        wrapper.write(BedrockTypes.UNSIGNED_INT_LE, (tag.get("seed") instanceof NumberTag number ? number.asLong() : 0L) & 0xFFFF_FFFFL);
        // The pivot sits at the centre of the structure, (size - 1) / 2 per axis: size 5 gives
        // 2.0, size 0 gives -0.5.
        wrapper.write(BedrockTypes.POSITION_3F, new Position3f((size.x() - 1) * 0.5f, (size.y() - 1) * 0.5f, (size.z() - 1) * 0.5f));
    }

    /**
     * Collects every block entity in each loaded chunk overlapping the square of DETECT_RADIUS
     * around origin; filtering by distance and type happens in detectArea. The shift floors
     * negative coordinates, so origin x = 100 scans chunk columns 1..11.
     */
    static List<BedrockBlockEntity> nearbyStructureBlocks(final ChunkTracker chunks, final BlockPosition origin) {
        final List<BedrockBlockEntity> result = new ArrayList<>();
        for (int x = (origin.x() - DETECT_RADIUS) >> 4; x <= (origin.x() + DETECT_RADIUS) >> 4; x++) {
            for (int z = (origin.z() - DETECT_RADIUS) >> 4; z <= (origin.z() + DETECT_RADIUS) >> 4; z++) {
                final BedrockChunk chunk = chunks.getChunk(x, z);
                if (chunk != null) {
                    for (BlockEntity entity : chunk.blockEntities()) {
                        result.add((BedrockBlockEntity) entity);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Corners must be within DETECT_RADIUS on x and z only (y is unbounded), be in Corner mode and
     * share structureName. A lone corner is paired with origin. The result is the interior of the
     * bounding box, offset from origin: origin (0,60,0) with corner (10,70,6) gives offset (1,1,1)
     * and size (9,9,5).
     */
    static Optional<DetectedArea> detectArea(final BlockPosition origin, final String structureName, final Iterable<BedrockBlockEntity> candidates) {
        final List<BlockPosition> corners = new ArrayList<>();
        for (BedrockBlockEntity candidate : candidates) {
            final BlockPosition position = candidate.position();
            if (Math.abs(position.x() - origin.x()) <= DETECT_RADIUS && Math.abs(position.z() - origin.z()) <= DETECT_RADIUS
                && "StructureBlock".equals(candidate.tag().getString("id"))
                && StructureBlockBlockEntityRewriter.intValue(candidate.tag(), "data", -1) == StructureBlockType.Corner.getValue()
                && Objects.equals(structureName, candidate.tag().getString("structureName", ""))) {
                corners.add(position);
            }
        }
        if (corners.isEmpty()) {
            return Optional.empty();
        }
        if (corners.size() == 1) {
            corners.add(origin);
        }
        int minX = Integer.MAX_VALUE, minY = minX, minZ = minX;
        int maxX = Integer.MIN_VALUE, maxY = maxX, maxZ = maxX;
        for (BlockPosition corner : corners) {
            minX = Math.min(minX, corner.x());
            minY = Math.min(minY, corner.y());
            minZ = Math.min(minZ, corner.z());
            maxX = Math.max(maxX, corner.x());
            maxY = Math.max(maxY, corner.y());
            maxZ = Math.max(maxZ, corner.z());
        }
        // Each axis must span at least 2 so the interior between the corner blocks is at least one
        // block thick.
        if (maxX - minX < 2 || maxY - minY < 2 || maxZ - minZ < 2) {
            return Optional.empty();
        }
        return Optional.of(new DetectedArea(
            new BlockPosition(minX - origin.x() + 1, minY - origin.y() + 1, minZ - origin.z() + 1),
            new BlockPosition(maxX - minX - 1, maxY - minY - 1, maxZ - minZ - 1)));
    }

    /**
     * Accepts only a compound whose "size" list holds exactly three non-negative numbers; anything
     * else yields null.
     */
    static int[] structureSize(final Tag tag) {
        if (!(tag instanceof CompoundTag compound) || !(compound.get("size") instanceof ListTag<?> list) || list.size() != 3) {
            return null;
        }
        final int[] size = new int[3];
        for (int i = 0; i < 3; i++) {
            if (!(list.get(i) instanceof NumberTag number) || number.asInt() < 0) {
                return null;
            }
            size[i] = number.asInt();
        }
        return size;
    }

    private StructureBlockPackets() {
    }

    /**
     * Raw Java-side values from the serverbound packet, before conversion to Bedrock units.
     */
    record JavaStructureEdit(BlockPosition position, int updateType, int mode, String name, BlockPosition offset,
                             BlockPosition size, int mirror, int rotation, String data, float integrity,
                             long seed, boolean ignoreEntities, boolean showBoundingBox) {
    }

    /**
     * Offset relative to the scanned block and interior size; applyTo overwrites the six offset
     * and size keys of the given tag in place.
     */
    record DetectedArea(BlockPosition offset, BlockPosition size) {
        void applyTo(final CompoundTag tag) {
            tag.putInt("xStructureOffset", offset.x());
            tag.putInt("yStructureOffset", offset.y());
            tag.putInt("zStructureOffset", offset.z());
            tag.putInt("xStructureSize", size.x());
            tag.putInt("yStructureSize", size.y());
            tag.putInt("zStructureSize", size.z());
        }
    }
}
