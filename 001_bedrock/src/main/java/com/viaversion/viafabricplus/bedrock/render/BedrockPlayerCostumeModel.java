package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/**
 * A server costume part drawn over a player: a player model posed like the avatar, with the
 * costume surface's bone visibility on top.
 */
final class BedrockPlayerCostumeModel extends Model<BedrockPlayerCostumeModel.Draw> {
    private final PlayerModel player;

    BedrockPlayerCostumeModel(final PlayerModel player) {
        super(player.root(), RenderTypes::entityCutout);
        this.player = player;
    }

    @Override
    public void setupAnim(final Draw draw) {
        this.player.setupAnim(draw.state());
        if (this.player instanceof BedrockPlayerModel nativePlayer) nativePlayer.visibility(draw.visibility());
    }

    PlayerModel player() {
        return this.player;
    }

    record Draw(AvatarRenderState state, BedrockActorAnimation.Visibility visibility) {
    }
}
