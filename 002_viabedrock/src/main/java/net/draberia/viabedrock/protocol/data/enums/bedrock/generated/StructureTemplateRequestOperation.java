/*
 * Names the structure template request operation; the only constant, QuerySavedStructure, has wire
 * id 3.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

/**
 * Operations of the structure template data request.
 */
public enum StructureTemplateRequestOperation {

    QuerySavedStructure(3);

    private final int value;

    StructureTemplateRequestOperation(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
