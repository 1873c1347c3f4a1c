/*
 * Names the structure block modes by wire id, 0–3.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

/**
 * Modes of a Bedrock structure block.
 */
public enum StructureBlockType {

    Data(0),
    Save(1),
    Load(2),
    Corner(3);

    private final int value;

    StructureBlockType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
