// Stand-in for the game's client class LightmapRenderState (plain).
package net.minecraft.client.renderer.state;

public class LightmapRenderState {
    public boolean needsUpdate;
    public float blockFactor;
    public float skyFactor;
    public float darknessEffectScale;
    public float nightVisionEffectIntensity;
    public float brightness;
}
