/*
 * Names the debug shape types by wire id, 0–5, and maps an id back to its constant through a
 * static map.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;

/**
 * Types of the server's primitive debug shapes.
 */
public enum ScriptModuleMinecraft_ScriptPrimitiveShapeType {

    Line(0),
    Box(1),
    Sphere(2),
    Circle(3),
    Text(4),
    Arrow(5);

    private static final Int2ObjectMap<ScriptModuleMinecraft_ScriptPrimitiveShapeType> BY_VALUE = new Int2ObjectOpenHashMap<>();

    static {
        for (final ScriptModuleMinecraft_ScriptPrimitiveShapeType value : values()) {
            BY_VALUE.put(value.value, value);
        }
    }

    /**
     * Returns null for ids outside 0–5, for example 6.
     */
    public static ScriptModuleMinecraft_ScriptPrimitiveShapeType getByValue(final int value) {
        return BY_VALUE.get(value);
    }

    private final int value;

    ScriptModuleMinecraft_ScriptPrimitiveShapeType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
