package net.draberia.viabedrock.api.model.entity;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;

import java.util.UUID;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;

/**
 * A horse-like mount: horses, donkeys, mules, llamas and camels.
 */
public class AbstractHorseEntity extends MobEntity {

    public AbstractHorseEntity(final UserConnection user, final long uniqueId, final long runtimeId, final String type, final int javaId, final UUID javaUuid, final EntityTypes26_3 javaType) {
        super(user, uniqueId, runtimeId, type, javaId, javaUuid, javaType);
    }

    /**
     * A saddled mount is steered by its rider, so the client moves it ahead of the server.
     */
    public boolean isClientPredicted() {
        return this.entityFlags().contains(ActorFlags.SADDLED);
    }

}
