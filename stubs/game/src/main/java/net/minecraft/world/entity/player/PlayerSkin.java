// Stand-in for the game's record net.minecraft.world.entity.player.PlayerSkin.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra, PlayerModelType model, boolean secure) {
    public static PlayerSkin insecure(final ClientAsset.Texture body, final ClientAsset.Texture cape, final ClientAsset.Texture elytra,
                                      final PlayerModelType model) {
        return new PlayerSkin(body, cape, elytra, model, false);
    }
}
