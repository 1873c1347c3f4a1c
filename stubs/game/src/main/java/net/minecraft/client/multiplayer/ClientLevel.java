// Stand-in for the game's client class ClientLevel (plain).
package net.minecraft.client.multiplayer;

import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EndFlashState;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class ClientLevel extends Level {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private final @Nullable EndFlashState endFlashState;
    private int skyFlashTime;

    public ClientLevel(final ClientPacketListener connection, final ResourceKey<Level> dimension, final int minY, final int height, final boolean hasEndFlashes) {
        super(dimension, connection.registryAccess(), minY, height);
        this.minecraft = Minecraft.getInstance();
        this.connection = connection;
        this.endFlashState = hasEndFlashes ? new EndFlashState() : null;
    }

    public void tick(final BooleanSupplier haveTime) {
        this.getLevelData().setGameTime(this.getLevelData().getGameTime() + 1L);
        if (this.endFlashState != null) {
            this.endFlashState.tick(this.getOverworldClockTime());
            if (this.endFlashState.flashStartedThisTick()) this.minecraft.getSoundManager().playDelayed(new SimpleSoundInstance(SoundEvents.WEATHER_END_FLASH, SoundSource.WEATHER, 2.0F, 1.0F, SoundInstance.createUnseededRandom(), 0.0, 0.0, 0.0), 30);
        }
    }

    public void tickNonPassenger(final Entity entity) {
        entity.tick();
        for (final Entity passenger : entity.getPassengers()) this.tickPassenger(entity, passenger);
    }

    /**
     * Skips the game's check that the passenger is still on this vehicle.
     */
    private void tickPassenger(final Entity vehicle, final Entity passenger) {
        passenger.rideTick();
        for (final Entity rider : passenger.getPassengers()) this.tickPassenger(passenger, rider);
    }

    /**
     * Marks nothing; the game queues these sections for re-rendering.
     */
    public void setSectionDirtyWithNeighbors(final int sectionX, final int sectionY, final int sectionZ) {
    }

    /**
     * Always 0 here, as nothing sets it; the game sets it from lightning and counts down.
     */
    public int getSkyFlashTime() {
        return this.skyFlashTime;
    }

    public @Nullable EndFlashState endFlashState() {
        return this.endFlashState;
    }

    public Iterable<Entity> entitiesForRendering() {
        return this.getAllEntities();
    }
}
