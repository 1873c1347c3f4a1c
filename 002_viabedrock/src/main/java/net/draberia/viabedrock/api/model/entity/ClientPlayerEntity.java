package net.draberia.viabedrock.api.model.entity;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;


import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.api.model.BorderBlockAnimation;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.BedrockMappingData;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.data.enums.java.Relative;
import net.draberia.viabedrock.protocol.data.enums.java.generated.GameMode;
import net.draberia.viabedrock.protocol.data.enums.java.generated.InteractionHand;
import net.draberia.viabedrock.protocol.model.PlayerAbilities;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.rewriter.GameTypeRewriter;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;

/**
 * The player the Java client plays as.
 */
public class ClientPlayerEntity extends LivingEntity {

    private final PlayerAbilities abilities = new PlayerAbilities();
    private GameType gameType = GameType.Undefined;
    private boolean initiallySpawned;
    private Dimension dimensionChangeInfo;
    private boolean canReportVehiclePrediction;
    private InteractionHand shieldBlockingHand;
    private int teleportId;

    public ClientPlayerEntity(final UserConnection user, final long uniqueId, final long runtimeId, final int javaId, final UUID javaUuid) {
        super(user, uniqueId, runtimeId, "minecraft:player", javaId, javaUuid, EntityTypes26_3.PLAYER);
    }

    /**
     * The border blocks around the player give off their dust each tick, as the Java particles of
     * the dust.
     */
    @Override
    public void tick() {
        super.tick();
        final ChunkTracker chunks = this.user.get(ChunkTracker.class);
        final BlockStateRewriter blocks = this.user.get(BlockStateRewriter.class);
        if (this.position() == null || chunks == null || blocks == null) return;
        for (final BorderBlockAnimation.Particle particle : BorderBlockAnimation.tick(this.javaPosition(), ThreadLocalRandom.current(), (x, y, z) -> {
            final BlockState state = blocks.bedrockState(chunks.getBlockState(new BlockPosition(x, y, z)));
            return state != null && state.namespacedIdentifier().equals("minecraft:border_block");
        })) {
            final BedrockMappingData.JavaParticle mapping = BedrockProtocol.MAPPINGS.getBedrockToJavaLevelEventParticles().get(particle.type());
            if (mapping == null) continue;
            PacketFactory.sendJavaParticle(this.user, particle.position(), mapping.particle());
        }
    }

    /**
     * Writes a Java player position packet that puts the client at this entity's position. Without
     * rotation, the client keeps its own.
     */
    public void writePlayerPositionPacketToClient(final PacketWrapper wrapper, final Set<Relative> relatives, final boolean rotation) {
        int flags = 0;
        for (final Relative relative : relatives) {
            flags |= 1 << relative.ordinal();
        }
        if (!rotation) {
            flags |= 1 << Relative.X_ROT.ordinal() | 1 << Relative.Y_ROT.ordinal();
        }
        final Position3f position = this.javaPosition();
        wrapper.write(Types.VAR_INT, ++this.teleportId);
        wrapper.write(Types.DOUBLE, (double) position.x());
        wrapper.write(Types.DOUBLE, (double) position.y());
        wrapper.write(Types.DOUBLE, (double) position.z());
        wrapper.write(Types.DOUBLE, 0D); // delta x
        wrapper.write(Types.DOUBLE, 0D); // delta y
        wrapper.write(Types.DOUBLE, 0D); // delta z
        wrapper.write(Types.FLOAT, rotation ? this.javaRotation().y() : 0F);
        wrapper.write(Types.FLOAT, rotation ? this.javaRotation().x() : 0F);
        wrapper.write(Types.INT, flags);
    }

    /**
     * The Java game mode: the player's own game type, or the level's where the player has none.
     */
    public GameMode javaGameMode() {
        final GameSessionStorage session = this.user.get(GameSessionStorage.class);
        return GameTypeRewriter.getEffectiveGameMode(this.gameType, session == null ? GameType.Survival : session.getLevelGameType());
    }

    /**
     * The label of the button that interacts with the actor the player looks at, empty when the
     * server shows none, or null when it sent no label.
     */
    public String interactText() {
        final EntityData text = this.entityData().get(ActorDataIds.INTERACT_TEXT);
        return text != null && text.getValue() instanceof final String value ? value : null;
    }

    /**
     * The id of the last Java position packet written for this player.
     */
    public int teleportId() {
        return this.teleportId;
    }

    public PlayerAbilities abilities() {
        return this.abilities;
    }

    public GameType gameType() {
        return this.gameType;
    }

    public void setGameType(final GameType gameType) {
        this.gameType = gameType;
    }

    /**
     * Whether the server has let the player into the world for the first time.
     */
    public boolean isInitiallySpawned() {
        return this.initiallySpawned;
    }

    public void setInitiallySpawned() {
        this.initiallySpawned = true;
    }

    /**
     * The dimension the player is being moved to, or null when no dimension change is under way.
     */
    public Dimension dimensionChangeInfo() {
        return this.dimensionChangeInfo;
    }

    public void setDimensionChangeInfo(final Dimension dimensionChangeInfo) {
        this.dimensionChangeInfo = dimensionChangeInfo;
    }

    /**
     * Whether the server lets the client move the vehicle it rides.
     */
    public boolean canReportVehiclePrediction() {
        return this.canReportVehiclePrediction;
    }

    public void setCanReportVehiclePrediction(final boolean canReportVehiclePrediction) {
        this.canReportVehiclePrediction = canReportVehiclePrediction;
    }

    public boolean isShieldBlocking() {
        return this.shieldBlockingHand != null;
    }

    /**
     * The hand the player blocks with, or null when not blocking.
     */
    public InteractionHand shieldBlockingHand() {
        return this.shieldBlockingHand;
    }

    public void setShieldBlockingHand(final InteractionHand shieldBlockingHand) {
        this.shieldBlockingHand = shieldBlockingHand;
    }

}
