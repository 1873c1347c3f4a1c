package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.draberia.viabedrock.api.model.NativeProjectileOwnerMessage;

/**
 * Gives projectiles the owner the server named, which Java entity data cannot carry, so what is
 * drawn from a projectile to its owner (a returning trident's rope) finds it.
 */
public final class BedrockProjectileOwners {

    private BedrockProjectileOwners() {
    }

    /**
     * A Remove needs nothing: the projectile has left the level with its entity.
     */
    public static void accept(final Minecraft client, final NativeProjectileOwnerMessage message) {
        if (!(message instanceof final NativeProjectileOwnerMessage.SetOwner set) || client.level == null) return;
        // The entity id may have been reused by another entity, so the UUID must also match.
        if (!(client.level.getEntity(set.javaId()) instanceof final Projectile projectile) || !projectile.getUUID().equals(set.projectile())) return;
        final NativeProjectileOwnerMessage.Target target = set.owner();
        Entity owner = null;
        if (target != null) {
            owner = target.localPlayer() ? client.player : client.level.getEntity(target.javaId());
            if (owner != null && !target.localPlayer() && !owner.getUUID().equals(target.uuid())) owner = null;
        }
        projectile.setOwner(owner);
    }
}
