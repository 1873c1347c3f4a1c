/*
 * Intercepts the server list ping. An entry joined with the latest Bedrock version first gets a
 * NetherNet status query on the host and port it would be joined on. If the query answers, its
 * name, version, protocol and player counts fill the entry and the game's own ping is cancelled.
 * If the query throws an IOException, or the entry uses any other version, the original pingServer
 * runs.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.network;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.BedrockConnectionUtil;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.NetherNetServerStatus;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import java.io.IOException;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.EventLoopGroupHolder;
import net.draberia.viabedrock.api.BedrockProtocolVersion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerStatusPinger.class)
public abstract class MixinServerStatusPinger {

    /**
     * An entry pinged as Bedrock whose address answers the NetherNet join info shows that status,
     * on the address it would be joined on. A failed query leaves the entry to the ordinary ping;
     * an interrupt ends the ping.
     */
    @Inject(method = "pingServer", at = @At("HEAD"), cancellable = true)
    private void pingNetherNet(final ServerData data, final Runnable onPersistentDataChange, final Runnable onPingFailed,
                               final EventLoopGroupHolder eventLoopGroupHolder, final CallbackInfo ci) {
        final ProtocolVersion version = BedrockConnectionUtil.connectionVersion(data);
        // Other versions, including older Bedrock ones, go straight to the ordinary ping.
        if (!BedrockProtocolVersion.BEDROCK_LATEST.equals(version)) {
            return;
        }
        // Uses the same default-port replacement as the connect screen, so an entry typed without
        // a port is queried on the port it would join on.
        final ServerAddress address = ServerAddress.parseString(ViaFabricPlusBedrock.impl().settings().replaceDefaultPort(data.ip, version));
        // The timer spans the whole query call, so any waiting inside query counts towards the
        // shown ping.
        final long start = System.nanoTime();
        final NetherNetServerStatus status;
        try {
            status = NetherNetServerStatus.query(address.getHost(), address.getPort());
        } catch (final IOException ignored) {
            return;
        } catch (final InterruptedException ignored) {
            // Catching the exception cleared the thread's interrupt flag, so it is set again. The
            // ping is cancelled without calling onPingFailed.
            Thread.currentThread().interrupt();
            ci.cancel();
            return;
        }
        // The difference in nanoseconds is divided down to milliseconds, for example 25,000,000 ns
        // becomes 25.
        data.ping = (System.nanoTime() - start) / 1_000_000L;
        data.motd = Component.literal(status.name());
        data.version = Component.literal(status.version());
        data.protocol = status.protocol();
        data.status = ServerStatusPinger.formatPlayerCount(status.players(), status.maxPlayers());
        // Cancelling keeps the original method from pinging the server a second time and
        // overwriting these fields.
        ci.cancel();
    }

}
