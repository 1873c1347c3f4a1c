/*
 * Names the two text filter origins by wire id: 0 and 11.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

/**
 * Origins of text the server filters.
 */
public enum TextProcessingEventOrigin {

    unknown(0),
    CartographyText(11);

    private final int value;

    TextProcessingEventOrigin(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
