/*
 * Names where a structure block saves, by wire id 0 or 1, and maps an id back to its constant
 * through a static map.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;

/**
 * Where a Bedrock structure block saves a structure.
 */
public enum StructureRedstoneSaveMode {

    SavesToMemory(0),
    SavesToDisk(1);

    private static final Int2ObjectMap<StructureRedstoneSaveMode> BY_VALUE = new Int2ObjectOpenHashMap<>();

    static {
        for (final StructureRedstoneSaveMode value : values()) {
            BY_VALUE.put(value.value, value);
        }
    }

    /**
     * Any id other than 0 or 1 returns null, so callers must check the result.
     */
    public static StructureRedstoneSaveMode getByValue(final int value) {
        return BY_VALUE.get(value);
    }

    private final int value;

    StructureRedstoneSaveMode(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
