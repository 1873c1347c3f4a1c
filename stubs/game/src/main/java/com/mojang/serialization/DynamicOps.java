// Stand-in for the data library's DynamicOps (reading only: what the callers decode).
package com.mojang.serialization;

public interface DynamicOps<T> {
    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<T> get(T input, String key);
}
