/*
 * Just before vanilla downloads a server resource pack, hands the target directory, URL and
 * requested hash to ServedResourcePacks. The injection only observes and never cancels, so the
 * download itself proceeds unchanged.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.connection;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.ServedResourcePacks;

import java.net.Proxy;
import java.net.URL;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.util.HttpUtil;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(HttpUtil.class)
public abstract class MixinHttpUtil {

    @Inject(method = "downloadFile", at = @At("HEAD"))
    private static void viaFabricPlusBedrock$cacheServedPack(
        final Path targetDir,
        final URL url,
        final Map<String, String> headers,
        final HashFunction hashFunction,
        final @Nullable HashCode requestedHash,
        final int maxSize,
        final Proxy proxy,
        final HttpUtil.DownloadProgressListener listener,
        final CallbackInfoReturnable<Path> cir
    ) {
        // The hash is passed in its string form, or as null when no hash was requested, so
        // ServedResourcePacks receives a String rather than a HashCode.
        ServedResourcePacks.cache(targetDir, url, requestedHash == null ? null : requestedHash.toString());
    }

}
