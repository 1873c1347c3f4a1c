package com.viaversion.viafabricplus.bedrock.appearance;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.draberia.viabedrock.api.model.NativeBlockGeometry;
import net.draberia.viabedrock.api.model.NativeBlockIdentifiers;
import net.draberia.viabedrock.api.model.NativeBlockView;

/**
 * The server's own block states of the client's world, as the native block view holds them: the
 * server's base game version and the camera geometry of a block. No message feeds the view yet, so
 * both stay unknown.
 */
public final class BedrockNativeBlocks {
    private static final NativeBlockView VIEW = new NativeBlockView();

    private BedrockNativeBlocks() {
    }

    /**
     * Null while the view holds no world.
     */
    public static String baseGameVersion() {
        return VIEW.baseGameVersion();
    }

    /**
     * The native camera geometry of the block at pos in the client's level; null elsewhere or when
     * the block has none.
     */
    public static NativeBlockGeometry geometry(final BlockGetter level, final BlockPos pos) {
        if (level != Minecraft.getInstance().level) return null;
        final NativeBlockIdentifiers.Name state = VIEW.state(pos.getX(), pos.getY(), pos.getZ(), 0);
        return state == null || state.geometry().cameraBoxes().isEmpty() ? null : state.geometry();
    }
}
