/*
 * Adds a mutable NetherNet destination to ServerAddress and exposes it through IServerAddress. The
 * connect screen mixins reach it by casting.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.network;

import com.viaversion.viafabricplus.bedrock.injection.access.IServerAddress;

import java.net.SocketAddress;

import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ServerAddress.class)
public abstract class MixinServerAddress implements IServerAddress {

    /**
     * Null for every address parsed from text; only the NetherNet connect path sets it.
     */
    @Unique
    private SocketAddress viaFabricPlusBedrock$netherNetAddress;

    @Override
    public SocketAddress viaFabricPlusBedrock$getNetherNetAddress() {
        return this.viaFabricPlusBedrock$netherNetAddress;
    }

    @Override
    public void viaFabricPlusBedrock$setNetherNetAddress(final SocketAddress address) {
        // No checks are made here, and setting null turns the address back into an ordinary host
        // and port.
        this.viaFabricPlusBedrock$netherNetAddress = address;
    }

}
