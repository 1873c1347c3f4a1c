package net.draberia.viabedrock.protocol.model;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * A Bedrock player skin. Images are null when the wire carries an empty image. The profile hash is
 * not part of the serialized skin on the wire; a skin read from the wire has an empty one.
 */
public record SkinData(
    String skinId,
    String skinResourcePatch,
    BufferedImage skinData,
    List<AnimationData> animations,
    BufferedImage capeData,
    String geometryData,
    String geometryDataEngineVersion,
    String animationData,
    boolean premium,
    boolean persona,
    boolean capeOnClassic,
    boolean primaryUser,
    String capeId,
    String fullSkinId,
    String armSize,
    String skinColor,
    List<PersonaPieceData> personaPieces,
    List<PersonaPieceTintData> tintColors,
    boolean overridingPlayerAppearance,
    String playFabId,
    String profileHash
) {

    /**
     * An animated surface of the skin: its frames stacked in one image, the animation type (1 face,
     * 2 32x32, 3 128x128), the frame count and the expression type.
     */
    public record AnimationData(BufferedImage image, int type, float frames, int expression) {
    }

    public record PersonaPieceData(String pieceId, String pieceType, String packId, boolean defaultPiece, String productId) {
    }

    public record PersonaPieceTintData(String pieceType, List<String> colors) {
    }

}
