package com.viaversion.viafabricplus.bedrock.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import io.netty.buffer.Unpooled;
import net.draberia.viabedrock.api.model.CauldronLiquidMessage;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.util.ARGB;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

class BedrockCauldronLiquidsTest {
    private static final int WATER = 0xFF3F76E4;

    /**
     * A dye message from the wire colors the water tint of that cauldron only; a water message
     * gives it back the plain water tint.
     */
    @Test
    void receivedDyeColorsOnlyItsCauldron() {
        final BlockPosition position = new BlockPosition(1, 64, -2);
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), new RegistryAccess());
        CauldronLiquidPayload.CODEC.encode(buffer, new CauldronLiquidPayload(CauldronLiquidMessage.dye(position, 0xFFB02E26)));
        BedrockCauldronLiquids.accept(CauldronLiquidPayload.CODEC.decode(buffer).message());

        final BlockTintSource tint = BedrockCauldronLiquids.tint(List.of(state -> WATER)).getFirst();
        assertEquals(0xFFB02E26, tint.colorInWorld(null, null, new BlockPos(1, 64, -2)));
        assertEquals(WATER, tint.colorInWorld(null, null, new BlockPos(1, 65, -2)));

        BedrockCauldronLiquids.accept(CauldronLiquidMessage.water(position));
        assertEquals(WATER, tint.colorInWorld(null, null, new BlockPos(1, 64, -2)));
    }

    /**
     * Legacy potion colors average the Bedrock effect colors weighted by amplifier + 1 and skip
     * hidden effects: speed once and strength twice give red (124 + 2 * 147) / 3 = 139.
     */
    @Test
    void legacyPotionColorAveragesVisibleEffectsByAmplifier() {
        final int color = BedrockCauldronLiquids.mix(List.of(
                new MobEffectInstance(MobEffects.SPEED, 600, 0),
                new MobEffectInstance(MobEffects.STRENGTH, 600, 1),
                new MobEffectInstance(MobEffects.NIGHT_VISION, 600, 0, false, false, false, null)), true);
        assertEquals(ARGB.color(139, 82, 89), color);
    }
}
