/*
 * Turns primitive shapes from the server into client-side visuals: text shapes become text display
 * entities that are spawned, moved and removed with entity packets, and other shapes that carry
 * geometry are batched as line data for a custom payload channel. apply sends each incoming shape
 * first through the line path and then through the text path, then flushes one batch. tick expires
 * timed-out shapes, re-checks visibility and attached positions, and flushes again. onRespawn
 * despawns every text entity and queues a clear-all. Both paths share two maps keyed by the
 * shape's network id, plus pending removals and shapes that sendLines writes out and then empties.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.Quaternion;
import com.viaversion.viaversion.api.minecraft.Vector3d;
import com.viaversion.viaversion.api.minecraft.Vector3f;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.minecraft.entitydata.types.EntityDataTypes26_3;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.libs.fastutil.longs.Long2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.longs.Long2ObjectOpenHashMap;
import com.viaversion.viaversion.libs.fastutil.longs.LongArrayList;
import com.viaversion.viaversion.libs.fastutil.objects.ObjectIterator;
import com.viaversion.viaversion.libs.mcstructs.text.Style;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;
import com.viaversion.viaversion.libs.mcstructs.text.TextFormatting;
import com.viaversion.viaversion.libs.mcstructs.text.components.StringComponent;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.draberia.viabedrock.api.model.PrimitiveShape;
import net.draberia.viabedrock.api.model.PrimitiveShapeGeometry;
import net.draberia.viabedrock.api.model.PrimitiveShapesMessage;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ScriptModuleMinecraft_ScriptPrimitiveShapeType;
import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * Tracks the primitive shapes sent by the server. Text shapes are shown as Java text displays and refreshed every tick; all other
 * shapes are sent as lines over a custom payload channel.
 */
public class PrimitiveShapeTracker extends StoredObject {
    /**
     * Height in blocks given to one text line when shifting the display down. For example, 3 lines
     * at scale 1 give -(3 + 1) / 2 * 0.25 = -0.5.
     */
    static final float JAVA_LINE_HEIGHT = 0.25F;
    // Java text-display background default (0x40000000).
    static final int DEFAULT_BACKGROUND = 0x4000_0000;

    /**
     * FIXED is used when the text carries its own rotation; CENTER is used otherwise.
     */
    private static final byte BILLBOARD_FIXED = 0x00;
    private static final byte BILLBOARD_CENTER = 0x03;
    /**
     * No rotation, used when the text does not use the shape rotation or has none.
     */
    private static final Quaternion IDENTITY = new Quaternion(0F, 0F, 0F, 1F);

    // Bedrock text is unlit and drawn above everything.
    private static final byte STYLE_SEE_THROUGH = 0x02;
    /**
     * Sent as the brightness override so the display ignores world light, matching the unlit
     * comment above.
     */
    private static final int FULL_BRIGHTNESS = 0x00F000F0;

    /**
     * Text state per network id. An entry can exist while no entity is spawned (javaId -1), for
     * example when its attached entity is not tracked yet.
     */
    private final Long2ObjectMap<ShownText> texts = new Long2ObjectOpenHashMap<>();
    /**
     * Non-text shapes with geometry. They are kept while hidden so they can be resent once visible
     * again.
     */
    private final Long2ObjectMap<LineShape> lineShapes = new Long2ObjectOpenHashMap<>();
    // Line shape ids the client must drop with the next send.
    private final LongArrayList removedLines = new LongArrayList();
    // Line shapes to (re)send with the next send.
    private final List<PrimitiveShapesMessage.Shape> shownLines = new ArrayList<>();
    // Whether the next send tells the client to clear all lines (set on respawn).
    private boolean clearLines;

    public PrimitiveShapeTracker(final UserConnection user) {
        super(user);
    }

    /**
     * A shape that changes between text and non-text is dropped from one path and added to the
     * other in the same call. All line changes from the whole list go out in one payload at the
     * end.
     */
    public void apply(final List<PrimitiveShape> shapes) {
        for (final PrimitiveShape shape : shapes) {
            this.applyLines(shape);
            // Removals, non-text shapes and text shapes without text drop any text entity for this
            // id. Ids never seen before are a no-op.
            if (shape.removal() || shape.type() != ScriptModuleMinecraft_ScriptPrimitiveShapeType.Text || shape.text() == null) {
                final ShownText removed = this.texts.remove(shape.networkId());
                if (removed != null) this.despawn(removed);
                continue;
            }

            final ShownText shown = this.texts.computeIfAbsent(shape.networkId(), netId -> new ShownText());
            // Counts as moved on first sight, or when location or attachment changed. A moved,
            // already spawned entity is despawned so refresh spawns it again at the new position
            // with a fresh Java id.
            final boolean moved = shown.shape == null || !Objects.equals(shown.shape.location(), shape.location())
                || !Objects.equals(shown.shape.attachedEntity(), shape.attachedEntity());
            shown.shape = shape;
            shown.expiresAt = expiry(shape);
            if (shown.javaId != -1 && moved) this.despawn(shown);
            // Passing changed = true resends the entity data even when the entity is kept.
            this.refresh(shown, true);
        }
        this.sendLines();
    }

    /**
     * A removal is queued only if the client actually holds the shape (sent). New geometry
     * replaces the old, the expiry restarts from now, and the shape is marked unsent so
     * refreshLines queues it again if it is visible.
     */
    private void applyLines(final PrimitiveShape shape) {
        final boolean lines = !shape.removal() && shape.type() != ScriptModuleMinecraft_ScriptPrimitiveShapeType.Text && shape.data() != null;
        if (!lines) {
            final LineShape removed = this.lineShapes.remove(shape.networkId());
            if (removed != null && removed.sent) this.removedLines.add(shape.networkId());
            return; // removed, text or data-less shapes have no lines
        }
        final LineShape lineShape = this.lineShapes.computeIfAbsent(shape.networkId(), netId -> new LineShape());
        lineShape.shape = shape;
        lineShape.lines = PrimitiveShapeGeometry.lines(shape);
        lineShape.expiresAt = expiry(shape);
        // Resend the shape so the client picks up the updated lines.
        lineShape.sent = false;
        this.refreshLines(shape.networkId(), lineShape);
    }

    /**
     * Visibility needs the channel to be registered, all three trackers, the current dimension,
     * and, for attached shapes, a tracked entity. Movement of the attached entity alone does not
     * resend here. Only an unsent state or a change of the entity's Java id queues a new message.
     */
    private void refreshLines(final long networkId, final LineShape lineShape) {
        final ChannelStorage channels = this.user().get(ChannelStorage.class);
        final EntityTracker entityTracker = this.user().get(EntityTracker.class);
        final ChunkTracker chunkTracker = this.user().get(ChunkTracker.class);
        final PrimitiveShape shape = lineShape.shape;
        Entity attached = null;
        boolean visible = channels != null && channels.hasChannel("viabedrock:primitive_shapes_v1") && entityTracker != null && chunkTracker != null
            && shape.visibleIn(chunkTracker.getDimension().ordinal());
        if (visible && shape.attachedEntity() != null) {
            attached = entityTracker.getEntityByUid(shape.attachedEntity());
            visible = attached != null;
        }
        final int attachedJavaId = attached == null ? -1 : attached.javaId();
        // Becoming hidden after being sent queues a removal and clears sent, so the shape is
        // queued again once it is visible.
        if (visible && (!lineShape.sent || lineShape.attachedJavaId != attachedJavaId)) {
            lineShape.sent = true;
            lineShape.attachedJavaId = attachedJavaId;
            this.shownLines.add(lineMessage(networkId, shape, attachedJavaId, lineShape.lines));
        } else if (!visible && lineShape.sent) {
            lineShape.sent = false;
            this.removedLines.add(networkId);
        }
    }

    /**
     * A null location defaults to the origin, and a null colour to 0xFFFFFFFF. The top byte acts
     * as alpha (see TEXT_OPACITY below), so this default is opaque white.
     */
    static PrimitiveShapesMessage.Shape lineMessage(final long networkId, final PrimitiveShape shape, final int attachedJavaId, final float[] lines) {
        final Position3f location = shape.location() == null ? new Position3f(0F, 0F, 0F) : shape.location();
        final int color = shape.color() == null ? 0xFFFF_FFFF : shape.color();
        // A missing or non-positive range is sent as 0.
        final float maxRenderDistance = shape.maxRenderDistance() != null && shape.maxRenderDistance() > 0F ? shape.maxRenderDistance() : 0F;
        return new PrimitiveShapesMessage.Shape(networkId, attachedJavaId, location.x(), location.y(), location.z(), color, maxRenderDistance, lines);
    }

    /**
     * Returns without writing anything when there is no clear, no removal and no shape pending.
     * Otherwise one payload carries all three together: the channel name first, then the message.
     */
    private void sendLines() {
        if (!this.clearLines && this.removedLines.isEmpty() && this.shownLines.isEmpty()) return;
        final ChannelStorage channels = this.user().get(ChannelStorage.class);
        if (channels != null && channels.hasChannel("viabedrock:primitive_shapes_v1")) {
            final PacketWrapper message = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
            message.write(Types.STRING, "viabedrock:primitive_shapes_v1");
            message.write(PrimitiveShapesMessage.TYPE, new PrimitiveShapesMessage(this.clearLines, this.removedLines.toLongArray(), this.shownLines));
            message.send(BedrockProtocol.class);
        }
        // Always drain, even when the client has no channel, so the batches do not grow.
        this.clearLines = false;
        this.removedLines.clear();
        this.shownLines.clear();
    }

    /**
     * A positive timeLeft in seconds becomes a deadline on the monotonic nanoTime clock. For
     * example, 2.5 gives now + 2_500_000_000. A null or non-positive value gives Long.MAX_VALUE,
     * which the tick check never reaches.
     */
    private static long expiry(final PrimitiveShape shape) {
        return shape.timeLeft() != null && shape.timeLeft() > 0F
            ? System.nanoTime() + (long) (shape.timeLeft() * TimeUnit.SECONDS.toNanos(1L))
            : Long.MAX_VALUE;
    }

    /**
     * Iterator removal is used so that expired entries can leave the maps during the loop. Live
     * texts are refreshed with changed = false, so they only get a position sync when their
     * computed position moved, for example while following an attached entity.
     */
    public void tick() {
        final long now = System.nanoTime();
        for (final ObjectIterator<ShownText> iterator = this.texts.values().iterator(); iterator.hasNext(); ) {
            final ShownText shown = iterator.next();
            if (now >= shown.expiresAt) {
                iterator.remove();
                this.despawn(shown);
            } else {
                this.refresh(shown, false);
            }
        }
        for (final ObjectIterator<Long2ObjectMap.Entry<LineShape>> iterator = this.lineShapes.long2ObjectEntrySet().iterator(); iterator.hasNext(); ) {
            final Long2ObjectMap.Entry<LineShape> entry = iterator.next();
            if (now >= entry.getValue().expiresAt) {
                // An expired line shape is reported to the client only if it had been sent.
                if (entry.getValue().sent) this.removedLines.add(entry.getLongKey());
                iterator.remove();
            } else {
                this.refreshLines(entry.getLongKey(), entry.getValue());
            }
        }
        this.sendLines();
    }

    /**
     * Text entries are kept with javaId reset, so the next tick spawns them again with new ids.
     * Pending removals and shapes are dropped because the clear flag replaces them, and the clear
     * is flushed right away.
     */
    public void onRespawn() {
        for (final ObjectIterator<ShownText> iterator = this.texts.values().iterator(); iterator.hasNext(); ) {
            this.despawn(iterator.next());
        }
        // Keep tracking the line shapes; they are resent on their next refresh after the clear.
        for (final ObjectIterator<LineShape> iterator = this.lineShapes.values().iterator(); iterator.hasNext(); ) {
            iterator.next().sent = false;
        }
        this.clearLines = true;
        this.removedLines.clear();
        this.shownLines.clear();
        this.sendLines();
    }

    /**
     * Despawns when the trackers are missing, when an attached entity is not tracked, or when the
     * shape is not visible in the current dimension. A new entity gets an id from EntityTracker
     * and its data at once. An existing one gets data only when changed, and a position sync only
     * when moved.
     */
    private void refresh(final ShownText shown, final boolean changed) {
        final EntityTracker entityTracker = this.user().get(EntityTracker.class);
        final ChunkTracker chunkTracker = this.user().get(ChunkTracker.class);
        final Position3f position = entityTracker == null || chunkTracker == null ? null : this.position(shown.shape, entityTracker);
        // chunkTracker cannot be null here if position is non-null, because a null tracker makes
        // position null and the || stops before getDimension.
        if (position == null || !shown.shape.visibleIn(chunkTracker.getDimension().ordinal())) {
            this.despawn(shown); // no position or not visible in this dimension
            return;
        }

        if (shown.javaId == -1) {
            shown.javaId = entityTracker.getNextJavaEntityId();
            shown.position = position;
            final PacketWrapper addEntity = PacketWrapper.create(ClientboundPackets26_3.ADD_ENTITY, this.user());
            addEntity.write(Types.VAR_INT, shown.javaId);
            addEntity.write(Types.UUID, UUID.randomUUID());
            addEntity.write(Types.VAR_INT, EntityTypes26_3.TEXT_DISPLAY.getId());
            addEntity.write(Types.DOUBLE, (double) position.x());
            addEntity.write(Types.DOUBLE, (double) position.y());
            addEntity.write(Types.DOUBLE, (double) position.z());
            // Velocity and the remaining spawn fields are written as zero. Scale, rotation and
            // text all come from the entity data sent next.
            addEntity.write(Types.LOW_PRECISION_VECTOR, Vector3d.ZERO);
            addEntity.write(Types.BYTE, (byte) 0);
            addEntity.write(Types.BYTE, (byte) 0);
            addEntity.write(Types.BYTE, (byte) 0);
            addEntity.write(Types.VAR_INT, 0);
            addEntity.send(BedrockProtocol.class);
            this.sendData(shown);
            return;
        } else {
            if (changed) this.sendData(shown);
            // Compared against the last position sent, so a text that is not moving costs no
            // packet on each tick.
            if (!position.equals(shown.position)) {
                shown.position = position;
                final PacketWrapper positionSync = PacketWrapper.create(ClientboundPackets26_3.ENTITY_POSITION_SYNC, this.user());
                positionSync.write(Types.VAR_INT, shown.javaId);
                positionSync.write(Types.VAR_INT, 1);
                positionSync.write(Types.VAR_INT, 1);
                positionSync.write(Types.DOUBLE, (double) position.x());
                positionSync.write(Types.DOUBLE, (double) position.y());
                positionSync.write(Types.DOUBLE, (double) position.z());
                positionSync.write(Types.VAR_INT, 1);
                positionSync.write(Types.FLOAT, 0F);
                positionSync.write(Types.FLOAT, 0F);
                positionSync.write(Types.BOOLEAN, false);
                positionSync.send(BedrockProtocol.class);
            }
        }
    }

    /**
     * A null location acts as a zero offset. Unattached shapes use it as an absolute position.
     * Attached ones add it to the entity position lowered by the entity's eye offset. For example,
     * an entity at y 65.62 with eye offset 1.62 and location (0, 2, 0) gives y 66. Returns null
     * when the entity is not tracked.
     */
    private Position3f position(final PrimitiveShape shape, final EntityTracker entityTracker) {
        final Position3f location = shape.location() == null ? new Position3f(0F, 0F, 0F) : shape.location();
        if (shape.attachedEntity() == null) return location;

        final Entity entity = entityTracker.getEntityByUid(shape.attachedEntity());
        if (entity == null) return null;
        return entity.position().subtract(0F, entity.eyeOffset(), 0F).add(location);
    }

    /**
     * A missing settings storage gives a view distance of 0. The list of text display field names
     * from the mappings turns each field name into its data index.
     */
    private void sendData(final ShownText shown) {
        final ClientSettingsStorage settings = this.user().get(ClientSettingsStorage.class);
        final PacketWrapper setEntityData = PacketWrapper.create(ClientboundPackets26_3.SET_ENTITY_DATA, this.user());
        setEntityData.write(Types.VAR_INT, shown.javaId);
        setEntityData.write(
            VersionedTypes.V26_3.entityDataList,
            javaEntityData(shown.shape, settings == null ? 0 : settings.viewDistance(),
                BedrockProtocol.MAPPINGS.getJavaEntityDataFields().get(EntityTypes26_3.TEXT_DISPLAY))
        );
        setEntityData.send(BedrockProtocol.class);
    }

    /**
     * Field indices come from their position in the display name list. Splitting with limit -1
     * keeps trailing empty lines, so "a\n" counts as 2 lines. For example, a fallback of 10 chunks
     * gives 160 blocks and a view range of 160 / 64 = 2.5. Opacity is the colour's top byte, so
     * 0x80FFFFFF gives 0x80.
     */
    static List<EntityData> javaEntityData(final PrimitiveShape shape, final int viewDistanceChunks, final List<String> display) {
        final EntityDataTypes26_3 types = VersionedTypes.V26_3.entityDataTypes;

        final PrimitiveShape.Text text = shape.text();
        final float scale = shape.scale() == null ? 1F : shape.scale();
        final int color = shape.color() == null ? 0xFFFF_FFFF : shape.color();
        final int lines = text.text().split("\n", -1).length;
        // Falls back to the client's view distance.
        final float maxRenderDistance = shape.maxRenderDistance() != null && shape.maxRenderDistance() > 0F ? shape.maxRenderDistance() : viewDistanceChunks * 16F;

        final TextComponent component = new StringComponent("")
            // Colour the text with the RGB part of the shape colour.
            .setStyle(new Style().setFormatting(new TextFormatting(color & 0xFFFFFF)))
            .append(TextUtil.stringToTextComponent(text.text()));

        // The text is shifted down along its rotated up axis according to its line count.
        final Quaternion rotation = text.useRotation() && shape.rotation() != null ? javaRotation(shape.rotation()) : IDENTITY;

        final List<EntityData> data = new ArrayList<>();
        // For example, 2 lines at scale 2 give a shift of -(3) / 2 * 0.25 * 2 = -0.75 along the
        // rotated up axis.
        data.add(new EntityData(display.indexOf("TRANSLATION"), types.vector3FType, rotate(rotation, new Vector3f(0F, -(lines + 1) / 2F * JAVA_LINE_HEIGHT * scale, 0F))));
        data.add(new EntityData(display.indexOf("SCALE"), types.vector3FType, new Vector3f(scale, scale, scale)));
        data.add(new EntityData(display.indexOf("LEFT_ROTATION"), types.quaternionType, rotation));
        data.add(new EntityData(display.indexOf("BILLBOARD_RENDER_CONSTRAINTS"), types.byteType, text.useRotation() ? BILLBOARD_FIXED : BILLBOARD_CENTER));
        data.add(new EntityData(display.indexOf("BRIGHTNESS_OVERRIDE"), types.varIntType, FULL_BRIGHTNESS));
        data.add(new EntityData(display.indexOf("VIEW_RANGE"), types.floatType, maxRenderDistance / 64F));
        data.add(new EntityData(display.indexOf("TEXT"), types.componentType, TextUtil.textComponentToNbt(component)));
        data.add(new EntityData(display.indexOf("LINE_WIDTH"), types.varIntType, Integer.MAX_VALUE)); // no wrapping
        data.add(new EntityData(display.indexOf("BACKGROUND_COLOR"), types.varIntType, text.backgroundColor() == null ? DEFAULT_BACKGROUND : text.backgroundColor()));
        data.add(new EntityData(display.indexOf("TEXT_OPACITY"), types.byteType, (byte) (color >>> 24)));
        data.add(new EntityData(display.indexOf("STYLE_FLAGS"), types.byteType, STYLE_SEE_THROUGH));
        return data;
    }

    // Converts Bedrock rotation degrees (x: pitch, y: yaw, z: roll) to a quaternion as yaw * pitch * roll, with an extra 180 degree
    // turn around Y.
    private static Quaternion javaRotation(final Position3f rotation) {
        // With all angles zero, the result is only the final turn: (0, 1, 0, 0), since sin 90 = 1
        // and cos 90 = 0.
        Quaternion quaternion = axisAngle(0F, 1F, 0F, rotation.y());
        quaternion = multiply(quaternion, axisAngle(1F, 0F, 0F, rotation.x()));
        quaternion = multiply(quaternion, axisAngle(0F, 0F, 1F, rotation.z()));
        return multiply(quaternion, axisAngle(0F, 1F, 0F, 180F));
    }

    /**
     * The axis is expected to be a unit vector, and the half angle follows the unit quaternion
     * form. For example, 90 degrees about Y gives (0, 0.7071, 0, 0.7071).
     */
    private static Quaternion axisAngle(final float x, final float y, final float z, final float degrees) {
        final double angle = Math.toRadians(degrees) / 2D;
        final float sin = (float) Math.sin(angle);
        return new Quaternion(x * sin, y * sin, z * sin, (float) Math.cos(angle));
    }

    /**
     * Hamilton product a * b, which is not commutative. When vectors are rotated, b is applied
     * first, then a.
     */
    private static Quaternion multiply(final Quaternion a, final Quaternion b) {
        return new Quaternion(
            a.w() * b.x() + a.x() * b.w() + a.y() * b.z() - a.z() * b.y(),
            a.w() * b.y() - a.x() * b.z() + a.y() * b.w() + a.z() * b.x(),
            a.w() * b.z() + a.x() * b.y() - a.y() * b.x() + a.z() * b.w(),
            a.w() * b.w() - a.x() * b.x() - a.y() * b.y() - a.z() * b.z()
        );
    }

    /**
     * Computes q * v * conjugate(q). The conjugate acts as the inverse only for unit quaternions,
     * which every quaternion built here from axisAngle products is. The identity returns v
     * unchanged.
     */
    private static Vector3f rotate(final Quaternion q, final Vector3f v) {
        final Quaternion point = new Quaternion(v.x(), v.y(), v.z(), 0F);
        final Quaternion result = multiply(multiply(q, point), new Quaternion(-q.x(), -q.y(), -q.z(), q.w()));
        return new Vector3f(result.x(), result.y(), result.z());
    }

    /**
     * Idempotent: an unspawned text sends nothing. Resetting javaId to -1 makes the next refresh
     * take the spawn branch.
     */
    private void despawn(final ShownText shown) {
        if (shown.javaId == -1) return;
        final PacketWrapper removeEntities = PacketWrapper.create(ClientboundPackets26_3.REMOVE_ENTITIES, this.user());
        removeEntities.write(Types.VAR_INT_ARRAY_PRIMITIVE, new int[]{shown.javaId});
        removeEntities.send(BedrockProtocol.class);
        shown.javaId = -1;
    }

    /**
     * sent is true while the client is expected to hold this shape's lines from an earlier
     * payload.
     */
    private static final class LineShape {
        private PrimitiveShape shape;
        private float[] lines;
        private long expiresAt;
        private boolean sent;
        // Java id of the entity the line follows, or -1.
        private int attachedJavaId = -1;
    }

    /**
     * javaId is -1 while no entity is spawned, and position is the last position sent to the
     * client.
     */
    private static final class ShownText {
        private PrimitiveShape shape;
        private long expiresAt;
        private int javaId = -1;
        private Position3f position;
    }
}
