/*
 * Adapts the client channel pipeline for Bedrock right after vanilla's channel initializer has
 * built it. When the connection targets BEDROCK_LATEST, it sets the NetherNet handshake options
 * and drops the read timeout on NetherNet channels. It swaps the "splitter" framing for
 * BatchLengthCodec and puts a Bedrock packet codec ahead of "via-decoder". Any other target
 * version leaves the pipeline exactly as vanilla built it.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.connection;

import com.viaversion.viafabricplus.injection.access.core.IConnection;

import io.netty.channel.Channel;
import io.netty.channel.ChannelConfig;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.timeout.ReadTimeoutHandler;

import net.minecraft.network.Connection;
import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.netty.BatchLengthCodec;
import net.draberia.viabedrock.netty.DisconnectHandler;
import net.draberia.viabedrock.netty.PacketCodec;

import org.cloudburstmc.netty.channel.nethernet.NetherNetClientChannel;
import org.cloudburstmc.netty.channel.nethernet.config.NetherChannelOption;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.network.Connection$1")
public abstract class MixinConnection_1 {

    /**
     * The Connection captured by the anonymous initializer, read to find which protocol version
     * this channel targets.
     */
    @Shadow
    @Final
    Connection val$connection;

    @Inject(method = "initChannel", at = @At("RETURN"))
    private void injectBedrockIntoPipeline(final Channel channel, final CallbackInfo ci) {
        final IConnection mixinConnection = (IConnection) this.val$connection;
        if (!BedrockProtocolVersion.BEDROCK_LATEST.equals(mixinConnection.viaFabricPlus$getTargetVersion())) {
            return;
        }

        final ChannelConfig config = channel.config();
        // The connect timeout is reused as the NetherNet handshake timeout, and only one handshake
        // attempt is allowed, so the handshake is bounded like a normal connect rather than
        // retried.
        config.setOption(NetherChannelOption.NETHER_CLIENT_HANDSHAKE_TIMEOUT_MS, config.getOption(ChannelOption.CONNECT_TIMEOUT_MILLIS));
        config.setOption(NetherChannelOption.NETHER_CLIENT_MAX_HANDSHAKE_ATTEMPTS, 1);

        final ChannelPipeline pipeline = channel.pipeline();
        // The handler is removed only when the channel is NetherNet and the handler under
        // "timeout" is a ReadTimeoutHandler. Netty's remove by name throws if no handler has that
        // name.
        if (channel instanceof NetherNetClientChannel && pipeline.get("timeout") instanceof ReadTimeoutHandler) {
            pipeline.remove("timeout");
        }

        pipeline.addBefore("splitter", "viabedrock-disconnect-handler", new DisconnectHandler());
        // The disconnect handler is added before "splitter" is replaced. The replacement keeps the
        // name "splitter", so lookups keyed on that name still resolve.
        pipeline.replace("splitter", "splitter", new BatchLengthCodec());

        pipeline.remove("prepender");

        pipeline.addBefore("via-decoder", "viabedrock-packet-codec", new PacketCodec());
    }

}
