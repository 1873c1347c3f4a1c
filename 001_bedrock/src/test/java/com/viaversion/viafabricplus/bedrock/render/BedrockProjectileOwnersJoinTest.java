/*
 * Puts a trident-typed projectile (id 40) and a drowned-typed entity (id 41) into a fresh client
 * level, then sends two owner messages through the session's receiver. The first names the owner
 * by its UUID and id and must resolve to it. The second keeps id 41 but names another UUID, and
 * must leave the projectile without an owner. The previous level is put back and the session
 * closed in the finally block.
 */
package com.viaversion.viafabricplus.bedrock.render;

import static com.viaversion.viafabricplus.bedrock.TranslatorJoins.receive;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.UUID;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import net.draberia.viabedrock.api.model.NativeProjectileOwnerMessage;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The owner the translator names for a projectile reaches the projectile through the receiver the
 * entry class registers.
 */
class BedrockProjectileOwnersJoinTest {

    @BeforeAll
    static void start() throws Exception {
        // Runs once for the class, before any session is opened.
        TranslatorJoins.start();
    }

    /**
     * An owner whose entity id now belongs to another entity is no owner.
     */
    @Test
    void projectilesGetTheOwnerTheServerNamed() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel previous = minecraft.level;
        minecraft.level = new ClientLevel(minecraft.getConnection(), Level.OVERWORLD, -64, 384, false);
        // An empty anonymous subclass gives a Projectile instance of the test type.
        final Projectile trident = new Projectile(new EntityType<>("minecraft:trident", EntityDimensions.scalable(0.5F, 0.5F)), minecraft.level) {
        };
        trident.setId(40);
        trident.setUUID(new UUID(1, 2));
        final Entity owner = new Entity(new EntityType<>("minecraft:drowned", EntityDimensions.scalable(0.6F, 1.95F)), minecraft.level);
        owner.setId(41);
        owner.setUUID(new UUID(3, 4));
        // Both entities are added to the level so that the owner lookup by id can find them.
        minecraft.level.addEntity(trident);
        minecraft.level.addEntity(owner);
        try {
            // Both the UUID and the id of the target match the added entity.
            receive(session, NativeProjectileOwnerMessage.CHANNEL, NativeProjectileOwnerMessage.TYPE,
                    new NativeProjectileOwnerMessage.SetOwner(trident.getUUID(), 40, new NativeProjectileOwnerMessage.Target(owner.getUUID(), 41, false)));
            assertSame(owner, trident.getOwner());
            // Id 41 still exists in the level but belongs to an entity with a different UUID, so
            // the owner is cleared rather than set to that entity.
            receive(session, NativeProjectileOwnerMessage.CHANNEL, NativeProjectileOwnerMessage.TYPE,
                    new NativeProjectileOwnerMessage.SetOwner(trident.getUUID(), 40, new NativeProjectileOwnerMessage.Target(new UUID(5, 6), 41, false)));
            assertNull(trident.getOwner());
        } finally {
            // Restores the level that was current before the test.
            minecraft.level = previous;
            session.close();
        }
    }
}
