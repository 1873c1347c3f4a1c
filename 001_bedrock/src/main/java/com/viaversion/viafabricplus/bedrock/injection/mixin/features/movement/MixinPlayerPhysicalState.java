package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.input.BedrockPlayerModes;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Player.class)
public abstract class MixinPlayerPhysicalState extends Avatar implements PhysicalStateAccess.Player {

    protected MixinPlayerPhysicalState(final EntityType<? extends LivingEntity> type, final Level level) {
        super(type, level);
    }

    @Shadow public abstract Abilities getAbilities();

    @Shadow protected abstract void updatePlayerPose();

    private enum Field {
        FLYING
    }

    @Override
    public void capturePlayerPhysics(final PhysicalState.Builder state) {
        final Abilities abilities = this.getAbilities();
        BedrockPlayerModes.captureAbility((Player) (Object) this, state, Field.FLYING, abilities.flying, value -> abilities.flying = value);
    }

    @Override
    public void replayPlayerTick() {
        // The avatar's tick (movement and AI step) and the pose update, without the player's own
        // food, cooldown, container and statistics work.
        super.tick();
        this.updatePlayerPose();
    }

    @Override
    public void replayPlayerAiStep() {
        // The living entity's AI step, which travels, without inventory ticks and item pickup.
        super.aiStep();
    }

}
