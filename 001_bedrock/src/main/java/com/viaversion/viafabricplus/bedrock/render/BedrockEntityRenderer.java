package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

/**
 * Chooses the native renderers for the entities the translator describes as Bedrock actors, and
 * places their models in the world.
 */
public final class BedrockEntityRenderer {
    private static BedrockWorldActorRenderer worldActors;
    private static BedrockGuiActorRenderer guiActors;

    private BedrockEntityRenderer() {
    }

    /**
     * Builds the native renderers for a new set of entity renderers (after each resource reload).
     */
    public static void context(final EntityRendererProvider.Context context) {
        if (worldActors != null) worldActors.clear();
        worldActors = new BedrockWorldActorRenderer(context);
        if (guiActors != null) guiActors.clear();
        guiActors = new BedrockGuiActorRenderer(context);
        BedrockPlayerSkins.rendererContext(context);
    }

    /**
     * The renderer of actor portraits in GUI scenes, once the game built its entity renderers.
     */
    public static BedrockGuiActorRenderer guiActors() {
        return guiActors;
    }

    /**
     * A player with an installed Bedrock skin gets its native player renderer; an entity with a
     * Bedrock actor snapshot that the accepted packs can draw gets the world actor renderer; any
     * other keeps the game's renderer.
     */
    @SuppressWarnings("unchecked")
    public static EntityRenderer<?, ?> renderer(final Entity entity, final EntityRenderer<?, ?> original) {
        if (entity instanceof AbstractClientPlayer player) {
            final AvatarRenderer<?> avatar = BedrockPlayerSkins.renderer(player.getUUID());
            return avatar == null ? original : avatar;
        }
        final BedrockWorldActorRenderer actors = worldActors;
        return actors != null && original != null && actors.prepare(entity, (EntityRenderer<Entity, ?>) original, null) ? actors : original;
    }

    /**
     * The renderer that made a state: native actor states go back to the world actor renderer, GUI
     * actor states to the GUI actor renderer, and avatar states of installed Bedrock skins to their
     * native player renderer.
     */
    public static EntityRenderer<?, ?> renderer(final EntityRenderState state, final EntityRenderer<?, ?> original) {
        if (state instanceof BedrockWorldActorRenderer.State && worldActors != null) return worldActors;
        if (state instanceof BedrockGuiActorRenderer.State && guiActors != null) return guiActors;
        if (state instanceof AvatarRenderState avatar) {
            final AvatarRenderer<?> native$ = BedrockPlayerSkins.renderer(avatar.skin, avatar.ageInTicks);
            if (native$ != null) return native$;
        }
        return original;
    }

    /**
     * Samples the Bedrock actors of a frame in one pass, once all their states are extracted and
     * before any is submitted, and fills their states from the samples.
     */
    public static void sampleTogether(final List<EntityRenderState> states, final CameraRenderState camera) {
        final BedrockWorldActorRenderer actors = worldActors;
        if (actors == null) return;
        for (final EntityRenderState state : states) {
            if (state instanceof BedrockWorldActorRenderer.State actor) actors.sample(actor, camera.pos);
        }
    }

    /**
     * Drops the frame's samples from the Bedrock actor states once they are submitted.
     */
    public static void clearSamples(final List<EntityRenderState> states) {
        for (final EntityRenderState state : states) {
            if (state instanceof BedrockWorldActorRenderer.State actor) BedrockWorldActorRenderer.clearSample(actor);
        }
    }

    /**
     * Turns the model to face the actor's yaw, scales it, and flips it into model-part space
     * (Y down, feet 24 model units below the origin) as the game's living renderers do.
     */
    public static void applyActorTransform(final PoseStack poses, final float yaw, final float scale) {
        poses.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
        poses.scale(scale, scale, scale);
        poses.scale(-1.0F, -1.0F, 1.0F);
        poses.translate(0.0F, -1.501F, 0.0F);
    }
}
