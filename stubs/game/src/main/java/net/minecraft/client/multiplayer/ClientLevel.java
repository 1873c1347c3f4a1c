// Stand-in for the game's client class ClientLevel (plain).
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EndFlashState;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class ClientLevel extends Level {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private final ClientLevelData clientLevelData;
    private final Int2ObjectMap<Entity> entities = new Int2ObjectLinkedOpenHashMap<>();
    private final @Nullable EndFlashState endFlashState;

    public ClientLevel(final ClientPacketListener connection, final ClientLevelData levelData, final boolean hasEndFlashes) {
        this.minecraft = Minecraft.getInstance();
        this.connection = connection;
        this.clientLevelData = levelData;
        this.endFlashState = hasEndFlashes ? new EndFlashState() : null;
    }

    public void tick(final BooleanSupplier haveTime) {
        this.clientLevelData.setGameTime(this.clientLevelData.getGameTime() + 1L);
        if (this.endFlashState != null) {
            this.endFlashState.tick(this.clientLevelData.getGameTime());
            if (this.endFlashState.flashStartedThisTick()) this.minecraft.getSoundManager().playDelayed(SimpleSoundInstance.forAmbientAddition(SoundEvents.WEATHER_END_FLASH), 30);
        }
    }

    public @Nullable EndFlashState endFlashState() {
        return this.endFlashState;
    }

    public Iterable<Entity> entitiesForRendering() {
        return this.entities.values();
    }

    public void addEntity(final Entity entity) {
        this.entities.put(entity.getId(), entity);
    }

    public @Nullable Entity getEntity(final int id) {
        return this.entities.get(id);
    }

    public @Nullable Entity getEntity(final UUID id) {
        for (final Entity entity : this.entities.values()) {
            if (entity.getUUID().equals(id)) return entity;
        }
        return null;
    }

    public ClientLevelData getLevelData() {
        return this.clientLevelData;
    }

    public long getOverworldClockTime() {
        return this.clientLevelData.getDayTime();
    }

    public static class ClientLevelData {
        private long gameTime;
        private long dayTime;

        public long getGameTime() {
            return this.gameTime;
        }

        public void setGameTime(final long gameTime) {
            this.gameTime = gameTime;
        }

        public long getDayTime() {
            return this.dayTime;
        }

        public void setDayTime(final long dayTime) {
            this.dayTime = dayTime;
        }
    }
}
