package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

/**
 * Types of the structure template data response.
 */
public enum StructureTemplateResponseType {

    Query(2);

    private final int value;

    StructureTemplateResponseType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
