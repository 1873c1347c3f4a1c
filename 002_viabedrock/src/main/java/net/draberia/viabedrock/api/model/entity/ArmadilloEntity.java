/*
 * Turns Bedrock armadillo state strings into Java armadillo state values and queues entity data
 * only when the Java value changes. A switch to rolled_up from unrolled first shows the rolling
 * state, and tick counts that down before sending scared on its own. Peeking sets a flag that tick
 * turns into a single peek entity event. Repeated or unknown state strings change nothing.
 */
package net.draberia.viabedrock.api.model.entity;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.minecraft.entitydata.types.EntityDataTypes26_3;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;

import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.data.enums.java.EntityEvent;

/**
 * Translates the Bedrock armadillo state to the Java armadillo state: rolling up from the
 * unrolled state plays the rolling state for a short time before switching to scared, and the
 * peeking state sends the peek entity event.
 */
public final class ArmadilloEntity extends MobEntity {

    private static final int IDLE = 0;
    private static final int ROLLING = 1;
    private static final int SCARED = 2;
    private static final int UNROLLING = 3;

    private static final int ROLL_DURATION_TICKS = 10;

    private String bedrockState;
    /**
     * Starts at -1, which no mapped state equals, so the first valid state is always added to the
     * entity data.
     */
    private int javaState = -1;
    private int rollingTicks;
    private boolean pendingPeek;

    public ArmadilloEntity(final UserConnection user, final long uniqueEntityId, final long runtimeEntityId, final String identifier, final int javaEntityId, final UUID javaUuid) {
        super(user, uniqueEntityId, runtimeEntityId, identifier, javaEntityId, javaUuid, EntityTypes26_3.ARMADILLO);
    }

    public void translateState(final String state, final List<EntityData> javaEntityData) {
        // A repeated state returns early, so it neither restarts the rolling countdown nor queues
        // another peek.
        if (state.equals(this.bedrockState)) return;
        final int javaState = switch (state) {
            case "unrolled" -> IDLE;
            case "rolled_up" -> "unrolled".equals(this.bedrockState) ? ROLLING : SCARED; // only rolls when coming from unrolled
            case "rolled_up_peeking", "rolled_up_relaxing" -> SCARED;
            case "rolled_up_unrolling" -> UNROLLING;
            default -> -1;
        };
        // Unknown strings return before any field is written, so the previous state still counts
        // for the unrolled check.
        if (javaState == -1) {
            ViaBedrock.getPlatform().getLogger().warning("Received unknown armadillo state " + state);
            return;
        }
        this.bedrockState = state;
        this.pendingPeek = state.equals("rolled_up_peeking");
        // For example, unrolled then rolled_up gives ROLLING with 10 ticks left; any other state
        // sets this to zero, which cancels a pending switch to scared.
        this.rollingTicks = javaState == ROLLING ? ROLL_DURATION_TICKS : 0;
        if (this.javaState != javaState) {
            this.javaState = javaState;
            javaEntityData.add(this.stateData());
        }
    }

    @Override
    public void tick() {
        super.tick();
        // This only decrements while positive, so it reaches zero once, on the tenth tick; the
        // data is sent directly because there is no caller list to add to.
        if (this.rollingTicks > 0 && --this.rollingTicks == 0) {
            this.javaState = SCARED;
            this.sendEntityData(List.of(this.stateData()));
        }
        // The peek event goes out on the tick after translateState, and only once per peeking
        // state.
        if (this.pendingPeek) {
            this.pendingPeek = false;
            PacketFactory.sendJavaEntityEvent(this.user, this, EntityEvent.ARMADILLO_PEEK);
        }
    }

    private EntityData stateData() {
        return new EntityData(this.getJavaEntityDataIndex("ARMADILLO_STATE"), ((EntityDataTypes26_3) VersionedTypes.V26_3.entityDataTypes()).armadilloState, this.javaState);
    }

}
