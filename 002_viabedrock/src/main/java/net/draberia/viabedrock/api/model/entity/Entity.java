package net.draberia.viabedrock.api.model.entity;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.draberia.viabedrock.api.model.NativeActorHitboxes;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.SoundPlaybackMessage;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.protocol.model.PlaySound;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.packet.PlayerPackets;

/**
 * A Bedrock actor the server added, with the Java entity it is shown as. Bedrock knows it by a
 * unique id and a runtime id, Java by its own entity id and UUID.
 */
public class Entity {

    /**
     * How far a player's Bedrock position, at its eyes, is above its Java position, at its feet.
     */
    private static final float PLAYER_EYE_OFFSET = 1.62F;

    protected final UserConnection user;
    private final long uniqueId;
    private final long runtimeId;
    private final String type;
    private final int javaId;
    private final UUID javaUuid;
    private final EntityTypes26_3 javaType;
    /**
     * Told apart from an earlier actor that had the same Java id and UUID.
     */
    private final UUID lifetime = UUID.randomUUID();
    private final Map<ActorDataIds, EntityData> entityData = new EnumMap<>(ActorDataIds.class);
    /**
     * The unique ids of the riders, the driver first.
     */
    private final List<Long> passengers = new ArrayList<>();
    private final ClientActorSounds sounds = new ClientActorSounds();
    private Position3f position;
    private Position3f rotation;
    private boolean onGround;
    private long spatialRevision;
    private NativeVehicleLerp spatialInterpolation = new NativeVehicleLerp();
    private long mountEntityRuntimeId = -1L;
    private Map<String, Object> entityProperties = Map.of();
    private boolean hasNectar;
    private Boolean javaSaddled;
    private boolean mainhandShield;
    private boolean offhandShield;
    private List<PickingProxy> pickingProxies = List.of();
    /**
     * The ticks this entity has been ticked.
     */
    private long age;

    public Entity(final UserConnection user, final long uniqueId, final long runtimeId, final String type, final int javaId, final UUID javaUuid, final EntityTypes26_3 javaType) {
        this.user = user;
        this.uniqueId = uniqueId;
        this.runtimeId = runtimeId;
        this.type = type;
        this.javaId = javaId;
        this.javaUuid = javaUuid;
        this.javaType = javaType;
    }

    public void tick() {
        this.spatialInterpolation.tick(this);
        // The ambient sound and the heartbeat its data asks for play where the actor is.
        final ClientActorSounds.Sounds sounds = this.sounds.tick(this.entityData, this.age, this.age == 0, this.entityFlags().contains(ActorFlags.NOAI),
            bound -> ThreadLocalRandom.current().nextInt(bound));
        this.age++;
        this.playSound(sounds.ambient());
        this.playSound(sounds.heartbeat());
    }

    private void playSound(final String name) {
        if (name == null || this.position == null) return;
        final BlockPosition eighths = new BlockPosition((int) (this.position.x() * 8), (int) (this.position.y() * 8), (int) (this.position.z() * 8));
        PlayerPackets.send(this.user, SoundPlaybackMessage.CHANNEL, SoundPlaybackMessage.TYPE,
            new SoundPlaybackMessage.Play(new PlaySound(name, eighths, 1F, 1F, 0, false, null, null), name, 0));
    }

    /**
     * Sends Java entity data for this entity to the client.
     */
    public void sendEntityData(final List<EntityData> javaEntityData) {
        final PacketWrapper setEntityData = PacketWrapper.create(ClientboundPackets26_3.SET_ENTITY_DATA, this.user);
        setEntityData.write(Types.VAR_INT, this.javaId);
        setEntityData.write(VersionedTypes.V26_3.entityDataList, javaEntityData);
        setEntityData.send(BedrockProtocol.class);
    }

    /**
     * The index of a Java entity data field of this entity's Java type.
     */
    public int getJavaEntityDataIndex(final String field) {
        final List<String> fields = BedrockProtocol.MAPPINGS.getJavaEntityDataFields().get(this.javaType);
        final int index = fields == null ? -1 : fields.indexOf(field);
        if (index == -1) {
            throw new IllegalArgumentException("Unknown Java entity data field " + field + " for " + this.javaType);
        }
        return index;
    }

    /**
     * The Bedrock flags, from the two flag masks: the first holds flags 0 to 63, the second the
     * flags from 64.
     */
    public Set<ActorFlags> entityFlags() {
        final Set<ActorFlags> flags = EnumSet.noneOf(ActorFlags.class);
        addFlags(flags, this.entityData.get(ActorDataIds.RESERVED_0), 0);
        addFlags(flags, this.entityData.get(ActorDataIds.RESERVED_092), 64);
        return flags;
    }

    private static void addFlags(final Set<ActorFlags> flags, final EntityData data, final int offset) {
        if (data == null || !(data.getValue() instanceof final Number mask)) return;
        final long bits = mask.longValue();
        for (int bit = 0; bit < Long.SIZE; bit++) {
            if ((bits & 1L << bit) == 0) continue;
            final ActorFlags flag = ActorFlags.getByValue(offset + bit);
            if (flag != null) flags.add(flag);
        }
    }

    public float scale() {
        final EntityData scale = this.entityData.get(ActorDataIds.RESERVED_038);
        return scale != null && scale.getValue() instanceof final Number value ? value.floatValue() : 1F;
    }

    /**
     * The unique id of the actor this one targets, or 0 for none.
     */
    public long nativeTargetId() {
        final EntityData target = this.entityData.get(ActorDataIds.TARGET);
        return target != null && target.getValue() instanceof final Number value ? value.longValue() : 0L;
    }

    public BoundingBoxDimensions boundingBoxDimensions() {
        return new BoundingBoxDimensions(this.floatData(ActorDataIds.RESERVED_053), this.floatData(ActorDataIds.RESERVED_054));
    }

    private Optional<Float> floatData(final ActorDataIds id) {
        final EntityData data = this.entityData.get(id);
        return data != null && data.getValue() instanceof final Number value ? Optional.of(value.floatValue()) : Optional.empty();
    }

    /**
     * The Bedrock position of a player is at its eyes; other actors are at their feet.
     */
    public float eyeOffset() {
        return this.javaType == EntityTypes26_3.PLAYER ? PLAYER_EYE_OFFSET : 0F;
    }

    public Position3f javaPosition() {
        return this.position == null ? null : this.position.subtract(0F, this.eyeOffset(), 0F);
    }

    /**
     * Pitch in x, yaw in y and head yaw in z, the same on both sides.
     */
    public Position3f javaRotation() {
        return this.rotation == null ? Position3f.ZERO : this.rotation;
    }

    /**
     * Lets the next tick place the entity at its position at once instead of interpolating towards
     * it.
     */
    public void clearSpatialInterpolation() {
        this.spatialInterpolation = new NativeVehicleLerp();
    }

    public NativeActorMessage.Snapshot nativeActorSnapshot() {
        final EntityData name = this.entityData.get(ActorDataIds.NAME);
        final EntityData spellColor = this.entityData.get(ActorDataIds.DATA_SPELL_CASTING_COLOR);
        return new NativeActorMessage.Snapshot(
            this.javaUuid,
            this.lifetime,
            this instanceof ClientPlayerEntity,
            this.runtimeId,
            this.type,
            name != null && name.getValue() instanceof final String text ? text : "",
            this.scale(),
            this.entityFlags(),
            this.intData(ActorDataIds.VARIANT),
            this.intData(ActorDataIds.MARK_VARIANT),
            spellColor != null && spellColor.getValue() instanceof final Number color ? color.intValue() : null,
            this.entityProperties,
            this.uniqueId,
            this.nativeTargetId(),
            this.nativeData(Integer.class),
            new NativeActorMessage.Colors(this.intData(ActorDataIds.COLOR_INDEX) & 0xFF, this.intData(ActorDataIds.COLOR_2_INDEX) & 0xFF),
            this.nativeData(Number.class)
        );
    }

    /**
     * The stored actor data whose value is of the given kind: Integer for the int values, Number
     * for the byte, short, long and float values.
     */
    private <T> Map<ActorDataIds, T> nativeData(final Class<T> kind) {
        final Map<ActorDataIds, T> values = new EnumMap<>(ActorDataIds.class);
        for (final Map.Entry<ActorDataIds, EntityData> entry : this.entityData.entrySet()) {
            final Object value = entry.getValue().getValue();
            if (kind == Integer.class ? value instanceof Integer : value instanceof Byte || value instanceof Short || value instanceof Long || value instanceof Float) {
                values.put(entry.getKey(), kind.cast(value));
            }
        }
        return values;
    }

    private int intData(final ActorDataIds id) {
        final EntityData data = this.entityData.get(id);
        return data != null && data.getValue() instanceof final Number value ? value.intValue() : 0;
    }

    public UserConnection user() {
        return this.user;
    }

    /**
     * Tells this actor apart from an earlier one with the same Java id and UUID.
     */
    public UUID lifetime() {
        return this.lifetime;
    }

    public long uniqueId() {
        return this.uniqueId;
    }

    public long runtimeId() {
        return this.runtimeId;
    }

    /**
     * The Bedrock identifier, such as minecraft:pig.
     */
    public String type() {
        return this.type;
    }

    public int javaId() {
        return this.javaId;
    }

    public UUID javaUuid() {
        return this.javaUuid;
    }

    public EntityTypes26_3 javaType() {
        return this.javaType;
    }

    /**
     * The latest Bedrock actor data, by id.
     */
    public Map<ActorDataIds, EntityData> entityData() {
        return this.entityData;
    }

    /**
     * The unique ids of the riders; the first one drives.
     */
    public List<Long> passengers() {
        return this.passengers;
    }

    public Position3f position() {
        return this.position;
    }

    public void setPosition(final Position3f position) {
        this.position = position;
        this.spatialRevision++;
    }

    public Position3f rotation() {
        return this.rotation;
    }

    public void setRotation(final Position3f rotation) {
        this.rotation = rotation;
        this.spatialRevision++;
    }

    /**
     * Counts the changes of position and rotation.
     */
    public long spatialRevision() {
        return this.spatialRevision;
    }

    public boolean isOnGround() {
        return this.onGround;
    }

    public void setOnGround(final boolean onGround) {
        this.onGround = onGround;
    }

    /**
     * The runtime id of the vehicle this entity rides, or -1.
     */
    public long mountEntityRuntimeId() {
        return this.mountEntityRuntimeId;
    }

    public void setMountEntityRuntimeId(final long mountEntityRuntimeId) {
        this.mountEntityRuntimeId = mountEntityRuntimeId;
    }

    /**
     * Keeps the resolved entity property values, by property name.
     */
    public void retainEntityProperties(final Map<String, Object> entityProperties) {
        this.entityProperties = entityProperties;
    }

    public boolean hasNectar() {
        return this.hasNectar;
    }

    public void setHasNectar(final boolean hasNectar) {
        this.hasNectar = hasNectar;
    }

    /**
     * Whether the client was last told that this entity wears a saddle, or null before it was told.
     */
    public Boolean javaSaddled() {
        return this.javaSaddled;
    }

    public void setJavaSaddled(final boolean javaSaddled) {
        this.javaSaddled = javaSaddled;
    }

    public boolean isMainhandShield() {
        return this.mainhandShield;
    }

    public void setMainhandShield(final boolean mainhandShield) {
        this.mainhandShield = mainhandShield;
    }

    public boolean isOffhandShield() {
        return this.offhandShield;
    }

    public void setOffhandShield(final boolean offhandShield) {
        this.offhandShield = offhandShield;
    }

    /**
     * The Java interaction entities that stand in for the actor's hitboxes.
     */
    public List<PickingProxy> pickingProxies() {
        return this.pickingProxies;
    }

    public void setPickingProxies(final List<PickingProxy> pickingProxies) {
        this.pickingProxies = pickingProxies;
    }

    /**
     * A Java interaction entity that the client picks as this actor, for one of its hitboxes.
     */
    public record PickingProxy(int javaId, UUID javaUuid, NativeActorHitboxes.Box box) {
    }

    /**
     * Width and height of the collision box, as far as the server set them.
     */
    public record BoundingBoxDimensions(Optional<Float> width, Optional<Float> height) {
    }

}
