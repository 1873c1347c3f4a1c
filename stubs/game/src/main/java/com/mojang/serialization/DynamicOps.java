// Stand-in for the game library's DynamicOps (plain, no GPU/window/sound).
package com.mojang.serialization;

// Stand-in for the data library's DynamicOps (reading only: what the callers decode).
public interface DynamicOps<T> {
    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<T> get(T input, String key);
}
