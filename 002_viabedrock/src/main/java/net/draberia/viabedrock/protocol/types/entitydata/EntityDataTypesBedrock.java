/*
 * Pairs each Bedrock actor data value type id with the Type that reads and writes values of that
 * kind, and exposes both through the EntityDataType interface.
 */
package net.draberia.viabedrock.protocol.types.entitydata;

import com.viaversion.viaversion.api.minecraft.entitydata.EntityDataType;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The value types of Bedrock actor data, by their wire id.
 */
public enum EntityDataTypesBedrock implements EntityDataType {

    /**
     * Ids run 0 to 8 in declaration order, so each typeId equals the constant's ordinal; single
     * bytes use the shared Types.BYTE, wider values the little-endian and var-int types of
     * BedrockTypes.
     */
    BYTE(0, Types.BYTE),
    SHORT(1, BedrockTypes.SHORT_LE),
    INT(2, BedrockTypes.VAR_INT),
    FLOAT(3, BedrockTypes.FLOAT_LE),
    STRING(4, BedrockTypes.STRING),
    TAG(5, BedrockTypes.NETWORK_TAG),
    BLOCK_POSITION(6, BedrockTypes.BLOCK_POSITION),
    LONG(7, BedrockTypes.VAR_LONG),
    VECTOR3F(8, BedrockTypes.POSITION_3F);

    private final int typeId;
    private final Type<?> type;

    EntityDataTypesBedrock(final int typeId, final Type<?> type) {
        this.typeId = typeId;
        this.type = type;
    }

    @Override
    public int typeId() {
        return this.typeId;
    }

    @Override
    public Type<?> type() {
        return this.type;
    }

}
