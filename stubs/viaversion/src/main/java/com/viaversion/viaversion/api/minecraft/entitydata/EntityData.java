// Working replacement of the packet library's EntityData: one entity data entry, its index, value type and value.
package com.viaversion.viaversion.api.minecraft.entitydata;

import java.util.Objects;

public final class EntityData {

    private int id;
    private EntityDataType dataType;
    private Object value;

    public EntityData(final int id, final EntityDataType dataType, final Object value) {
        this.id = id;
        this.dataType = dataType;
        this.value = value;
    }

    public int id() {
        return this.id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public EntityDataType dataType() {
        return this.dataType;
    }

    public void setDataType(final EntityDataType dataType) {
        this.dataType = dataType;
    }

    @SuppressWarnings("unchecked")
    public <T> T value() {
        return (T) this.value;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(final Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof EntityData other && this.id == other.id && this.dataType == other.dataType && Objects.equals(this.value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.id, this.dataType, this.value);
    }

    @Override
    public String toString() {
        return "EntityData{id=" + this.id + ", type=" + this.dataType + ", value=" + this.value + "}";
    }
}
