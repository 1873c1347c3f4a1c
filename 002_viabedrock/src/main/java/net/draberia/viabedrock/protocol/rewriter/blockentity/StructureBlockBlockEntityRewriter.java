package net.draberia.viabedrock.protocol.rewriter.blockentity;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.blockentity.BlockEntity;
import com.viaversion.viaversion.api.minecraft.blockentity.BlockEntityImpl;

import net.draberia.viabedrock.api.chunk.BedrockBlockEntity;
import net.draberia.viabedrock.api.model.StructureBlockSettings;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.StructureBlockType;
import net.draberia.viabedrock.protocol.rewriter.BlockEntityRewriter;

/**
 * Shows a Bedrock structure block in the Java structure block screen. Java shows offsets only
 * within -48..48 and sizes within 0..48.
 */
public class StructureBlockBlockEntityRewriter implements BlockEntityRewriter.Rewriter {

    private static final String[] JAVA_MODES = {"SAVE", "LOAD", "CORNER", "DATA"};
    private static final String[] JAVA_MIRRORS = {"NONE", "LEFT_RIGHT", "FRONT_BACK"};
    private static final String[] JAVA_ROTATIONS = {"NONE", "CLOCKWISE_90", "CLOCKWISE_180", "COUNTERCLOCKWISE_90"};

    @Override
    public BlockEntity toJava(final UserConnection user, final BedrockBlockEntity bedrockBlockEntity) {
        final CompoundTag bedrockTag = bedrockBlockEntity.tag();
        final CompoundTag javaTag = new CompoundTag();
        javaTag.putString("name", bedrockTag.getString("structureName", ""));
        javaTag.putString("metadata", bedrockTag.getString("dataField", ""));
        javaTag.putString("mode", JAVA_MODES[javaMode(intValue(bedrockTag, "data", StructureBlockType.Data.getValue()))]);
        javaTag.putString("mirror", JAVA_MIRRORS[javaMirror(intValue(bedrockTag, "mirror", 0))]);
        javaTag.putString("rotation", JAVA_ROTATIONS[javaRotation(intValue(bedrockTag, "rotation", 0))]);
        for (final String[] axis : new String[][]{{"x", "X"}, {"y", "Y"}, {"z", "Z"}}) {
            javaTag.putInt("pos" + axis[1], Math.clamp(intValue(bedrockTag, axis[0] + "StructureOffset", 0), -48, 48));
            javaTag.putInt("size" + axis[1], Math.clamp(intValue(bedrockTag, axis[0] + "StructureSize", 0), 0, 48));
        }
        javaTag.putBoolean("ignoreEntities", intValue(bedrockTag, "ignoreEntities", 0) != 0);
        javaTag.putBoolean("showboundingbox", intValue(bedrockTag, "showBoundingBox", 0) != 0);
        javaTag.putBoolean("powered", intValue(bedrockTag, "isPowered", 0) != 0);
        javaTag.putFloat("integrity", (bedrockTag.get("integrity") instanceof final NumberTag integrity ? integrity.asFloat() : 100F) / 100F);
        javaTag.putLong("seed", bedrockTag.get("seed") instanceof final NumberTag seed ? seed.asLong() : 0L);
        // The settings Java lacks go along as they are, so the client's structure editor starts
        // from them.
        for (final String key : new String[]{"removeBlocks", "redstoneSaveMode", "animationMode", "animationSeconds", StructureBlockSettings.WATERLOG_KEY}) {
            this.copy(bedrockTag, javaTag, key, key, NumberTag.class);
        }
        return new BlockEntityImpl(bedrockBlockEntity.packedXZ(), bedrockBlockEntity.y(), -1, javaTag);
    }

    /**
     * The number under key, or the fallback when it is missing or not a number.
     */
    public static int intValue(final CompoundTag tag, final String key, final int fallback) {
        return tag.get(key) instanceof final NumberTag number ? number.asInt() : fallback;
    }

    /**
     * Bedrock data, save, load and corner become Java's data, save, load and corner; unknown modes
     * become data.
     */
    public static int javaMode(final int bedrockMode) {
        if (bedrockMode == StructureBlockType.Save.getValue()) return 0;
        if (bedrockMode == StructureBlockType.Load.getValue()) return 1;
        if (bedrockMode == StructureBlockType.Corner.getValue()) return 2;
        return 3;
    }

    public static int bedrockMode(final int javaMode) {
        return switch (javaMode) {
            case 0 -> StructureBlockType.Save.getValue();
            case 1 -> StructureBlockType.Load.getValue();
            case 2 -> StructureBlockType.Corner.getValue();
            default -> StructureBlockType.Data.getValue();
        };
    }

    /**
     * None, X and Z keep their number; mirroring both ways has no Java counterpart and shows as none.
     */
    public static int javaMirror(final int bedrockMirror) {
        return bedrockMirror >= 0 && bedrockMirror < JAVA_MIRRORS.length ? bedrockMirror : 0;
    }

    /**
     * Both sides count quarter turns clockwise from 0 to 3.
     */
    public static int javaRotation(final int bedrockRotation) {
        return bedrockRotation >= 0 && bedrockRotation < JAVA_ROTATIONS.length ? bedrockRotation : 0;
    }

}
