// Stand-in for the game's client class ArmorStandRenderState (plain).
package net.minecraft.client.renderer.entity.state;

public class ArmorStandRenderState extends HumanoidRenderState {
    public float yRot;
    public float wiggle;
    public boolean isMarker;
    public boolean isSmall;
    public boolean showArms;
    public boolean showBasePlate = true;
}
