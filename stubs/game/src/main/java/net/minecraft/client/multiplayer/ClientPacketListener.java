// Stand-in for the game's client class ClientPacketListener (plain).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.waypoints.ClientWaypointManager;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.HashedPatchMap;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;

public class ClientPacketListener extends ClientCommonPacketListenerImpl {
    private final GameProfile localGameProfile;
    private final Map<UUID, PlayerInfo> playerInfoMap = new HashMap<>();
    private @Nullable ClientLevel level;
    private RegistryAccess registryAccess;
    private boolean clientLoaded;
    private final ClientWaypointManager waypointManager = new ClientWaypointManager();

    public ClientPacketListener(final Minecraft minecraft, final Connection connection, final @Nullable ServerData serverData, final GameProfile localGameProfile, final RegistryAccess registryAccess) {
        super(minecraft, connection, serverData);
        this.localGameProfile = localGameProfile;
        this.registryAccess = registryAccess;
    }

    public GameProfile getLocalGameProfile() {
        return this.localGameProfile;
    }

    public @Nullable PlayerInfo getPlayerInfo(final UUID id) {
        return this.playerInfoMap.get(id);
    }

    public @Nullable PlayerInfo getPlayerInfo(final String name) {
        for (final PlayerInfo info : this.playerInfoMap.values()) {
            if (info.getProfile().name().equals(name)) return info;
        }
        return null;
    }

    public void addPlayerInfo(final PlayerInfo info) {
        this.playerInfoMap.put(info.getProfile().id(), info);
    }

    public RegistryAccess registryAccess() {
        return this.registryAccess;
    }

    public @Nullable ClientLevel getLevel() {
        return this.level;
    }

    public HashedPatchMap.HashGenerator decoratedHashOpsGenenerator() {
        return ItemStack::hashCode;
    }

    public boolean hasClientLoaded() {
        return this.clientLoaded;
    }

    public void markClientLoaded() {
        this.clientLoaded = true;
    }

    /**
     * Sends nothing back here; the game confirms the teleport and reports the position to the
     * server.
     */
    public void handleMovePlayer(final ClientboundPlayerPositionPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, this.minecraft.packetProcessor());
        final LocalPlayer player = this.minecraft.player;
        if (player != null) setValuesFromPositionPacket(packet.change(), packet.relatives(), player, false);
    }

    private static boolean setValuesFromPositionPacket(final PositionMoveRotation change, final Set<Relative> relatives, final Entity entity, final boolean setCamera) {
        final PositionMoveRotation current = PositionMoveRotation.of(entity);
        final PositionMoveRotation result = PositionMoveRotation.calculateAbsolute(current, change, relatives);
        entity.setPos(result.position());
        entity.setDeltaMovement(result.deltaMovement());
        entity.setYRot(result.yRot());
        entity.setXRot(result.xRot());
        return !current.position().equals(result.position());
    }

    /**
     * Skips the game's hop to the client thread and its reply with the vehicle's position.
     */
    public void handleMoveVehicle(final ClientboundMoveVehiclePacket packet) {
        final LocalPlayer player = this.minecraft.player;
        if (player == null) return;
        final Entity vehicle = player.getRootVehicle();
        if (vehicle != player && vehicle.getControllingPassenger() == player) vehicle.absSnapTo(packet.position().x, packet.position().y, packet.position().z, packet.yRot(), packet.xRot());
    }

    public void handleSetEntityPassengersPacket(final ClientboundSetPassengersPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, this.minecraft.packetProcessor());
        final Entity vehicle = this.level == null ? null : this.level.getEntity(packet.getVehicle());
        if (vehicle == null) return;
        vehicle.ejectPassengers();
        for (final int id : packet.getPassengers()) {
            final Entity passenger = this.level.getEntity(id);
            if (passenger != null) passenger.startRiding(vehicle, true, false);
        }
    }

    /**
     * Empty here; the game applies the attribute values.
     */
    public void handleUpdateAttributes(final ClientboundUpdateAttributesPacket packet) {
    }

    /**
     * Empty here; the game adds or updates the effect.
     */
    public void handleUpdateMobEffect(final ClientboundUpdateMobEffectPacket packet) {
    }

    /**
     * Empty here; the game removes the effect.
     */
    public void handleRemoveMobEffect(final ClientboundRemoveMobEffectPacket packet) {
    }

    /**
     * Empty here; the game fills the container's slots.
     */
    public void handleContainerContent(final ClientboundContainerSetContentPacket packet) {
    }

    /**
     * Here hardcore is always false and nothing checks for immediate respawn, unlike the game.
     */
    public void handlePlayerCombatKill(final ClientboundPlayerCombatKillPacket packet) {
        final LocalPlayer player = this.minecraft.player;
        if (player != null && packet.playerId() == player.getId()) this.minecraft.gui.setScreen(new DeathScreen(packet.message(), false, player));
    }

    public void tick() {
    }

    public ClientWaypointManager getWaypointManager() {
        return this.waypointManager;
    }
}
