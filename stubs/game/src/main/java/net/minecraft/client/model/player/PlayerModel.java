// Stand-in for the game's client class PlayerModel (plain).
package net.minecraft.client.model.player;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends Model<AvatarRenderState> {
}
