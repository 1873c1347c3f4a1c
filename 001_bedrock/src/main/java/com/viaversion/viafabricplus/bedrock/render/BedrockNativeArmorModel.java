/*
 * Armor model whose parts are posed from a map of Bedrock bone matrices. setupAnim first resets
 * the pose. Then for each known part it looks up the part's bone, shows or hides the part, and
 * copies the matrix's translation, rotation and scale into it.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.util.Map;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderTypes;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class BedrockNativeArmorModel extends Model<BedrockNativeArmorModel.Pose> {
    /**
     * Maps model part names to bone names in the pose; head and hat both follow the head bone.
     */
    private static final Map<String, String> BONES = Map.of(
            "head", "head",
            "hat", "head",
            "body", "body",
            "right_arm", "rightarm",
            "left_arm", "leftarm",
            "right_leg", "rightleg",
            "left_leg", "leftleg"
    );

    BedrockNativeArmorModel(final ModelPart root) {
        // Parts render with the armorCutoutNoCull render type.
        super(root, RenderTypes::armorCutoutNoCull);
    }

    @Override
    public void setupAnim(final Pose pose) {
        resetPose();
        BONES.forEach((partName, boneName) -> {
            // Parts missing from this root are skipped and stay as resetPose left them.
            if (!root.hasChild(partName)) return;
            final var part = root.getChild(partName);
            final var matrix = pose.bones().get(boneName);
            if (matrix == null) {
                // Parts whose bone is missing from the pose are hidden.
                part.visible = false;
                return;
            }
            part.visible = true;
            final var position = matrix.getTranslation(new Vector3f());
            // The rotation is taken from the unnormalized matrix and normalized so that scale does
            // not distort the angles, then read as ZYX Euler angles.
            final var rotation = matrix.getUnnormalizedRotation(new Quaternionf()).normalize().getEulerAnglesZYX(new Vector3f());
            final var scale = matrix.getScale(new Vector3f());
            part.setPos(position.x, position.y, position.z);
            part.setRotation(rotation.x, rotation.y, rotation.z);
            part.xScale = scale.x;
            part.yScale = scale.y;
            part.zScale = scale.z;
        });
    }

    record Pose(Map<String, Matrix4f> bones) {
    }
}
