// Working replacement of the packet library's StructuredItem: an item stack with data components.
package com.viaversion.viaversion.api.minecraft.item;

import com.viaversion.viaversion.api.minecraft.data.StructuredDataContainer;

public final class StructuredItem implements Item {

    private final StructuredDataContainer data;
    private int identifier;
    private int amount;

    public StructuredItem(final int identifier, final int amount) {
        this(identifier, amount, new StructuredDataContainer());
    }

    public StructuredItem(final int identifier, final int amount, final StructuredDataContainer data) {
        this.identifier = identifier;
        this.amount = amount;
        this.data = data;
    }

    public static StructuredItem empty() {
        return new StructuredItem(0, 0);
    }

    @Override
    public int identifier() {
        return this.identifier;
    }

    public void setIdentifier(final int identifier) {
        this.identifier = identifier;
    }

    @Override
    public int amount() {
        return this.amount;
    }

    public void setAmount(final int amount) {
        this.amount = amount;
    }

    @Override
    public StructuredDataContainer dataContainer() {
        return this.data;
    }

    @Override
    public StructuredItem copy() {
        return new StructuredItem(this.identifier, this.amount, this.data.copy());
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof StructuredItem other && this.identifier == other.identifier && this.amount == other.amount && this.data.equals(other.data);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * this.identifier + this.amount) + this.data.hashCode();
    }

    @Override
    public String toString() {
        return "StructuredItem{identifier=" + this.identifier + ", amount=" + this.amount + ", data=" + this.data + "}";
    }
}
